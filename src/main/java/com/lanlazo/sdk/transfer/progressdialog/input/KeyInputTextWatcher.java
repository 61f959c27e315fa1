/*
 * Rechecks the receive button of an InputKeyView after every edit of its key field; the two
 * callbacks before the edit is applied do nothing.
 */
package com.lanlazo.sdk.transfer.progressdialog.input;

import android.text.Editable;
import android.text.TextWatcher;

import com.lanlazo.sdk.transfer.dialog.view.InputKeyView;

/**
 * Enables the receive button only while the key field holds a key.
 */
public class KeyInputTextWatcher implements TextWatcher {
    public final InputKeyView view;

    public KeyInputTextWatcher(InputKeyView view) {
        this.view = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty key from getKey() disables the button and any other key enables it, so deleting
        // the last character turns it off again.
        view.receiveButton.setEnabled(!view.getKey().isEmpty());
    }
}
