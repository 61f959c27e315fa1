/*
 * Asks the input method to show the soft keyboard for the view's key field with SHOW_IMPLICIT;
 * posted to the view's handler, it runs after the code that posted it, such as the focus request
 * in KeyboardToggleListener.
 */
package com.lanlazo.sdk.transfer.progressdialog.inputkey;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.lanlazo.sdk.transfer.dialog.view.InputKeyView;

public class ShowKeyboardRunnable implements Runnable {
    public final InputKeyView view;

    public ShowKeyboardRunnable(InputKeyView view) {
        this.view = view;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view.keyInput, InputMethodManager.SHOW_IMPLICIT);
    }
}
