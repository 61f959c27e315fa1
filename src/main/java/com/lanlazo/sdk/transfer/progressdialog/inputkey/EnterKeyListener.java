/*
 * Treats Enter in the key field as a tap on the receive button: on the key's release it hides the
 * soft keyboard from the key input's window, clicks receiveButton and consumes the event. Other
 * keys, and the Enter press itself, return false, so the field handles them normally.
 */
package com.lanlazo.sdk.transfer.progressdialog.inputkey;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanlazo.sdk.transfer.dialog.view.InputKeyView;

public class EnterKeyListener implements View.OnKeyListener {
    public final InputKeyView view;

    public EnterKeyListener(InputKeyView view) {
        this.view = view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.keyInput.getWindowToken(), 0);
            view.receiveButton.performClick();

            return true;
        }
        return false;
    }
}
