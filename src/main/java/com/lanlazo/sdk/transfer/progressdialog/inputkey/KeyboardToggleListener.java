/*
 * The input type is chosen from the button's checked state before that state is flipped: checked
 * gives number entry, and unchecked restores the view's saved inputType. The field then takes
 * focus and ShowKeyboardRunnable is posted to reopen the keyboard.
 */
package com.lanlazo.sdk.transfer.progressdialog.inputkey;

import android.text.InputType;
import android.view.View;

import com.lanlazo.sdk.transfer.dialog.view.InputKeyView;

/**
 * Switches the key field between number and text entry.
 */
public class KeyboardToggleListener implements View.OnClickListener {
    public final InputKeyView view;

    public KeyboardToggleListener(InputKeyView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.keyboardButton.isChecked()) {
            view.keyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            view.keyInput.setInputType(view.inputType);
        }

        view.keyboardButton.setChecked(!view.keyboardButton.isChecked());

        view.keyInput.requestFocus();

        view.handler.post(new ShowKeyboardRunnable(view));
    }
}
