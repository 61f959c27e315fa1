/*
 * Frame layout that holds the widgets for typing a transfer key. Its constructors only pass
 * through to FrameLayout, so the widget fields and the handler stay null until the code that
 * inflates the view assigns them, as ReceiveKeyDialog does. getKey and setKey both work through
 * keyInput, so it must be set first.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.google.android.material.internal.CheckableImageButton;

/**
 * <pre>
 *    View for entering a key to receive.
 * </pre>
 */
public class InputKeyView extends FrameLayout {
    public static int instanceCount = 0;

    public Handler handler;

    public EditText keyInput;
    public CheckableImageButton keyboardButton;
    public Button receiveButton;
    public Button cancelButton;
    public ProgressBar progressBar;

    /**
     * Input type that keyInput had in the layout, saved before the dialog switches the field to
     * numeric input.
     */
    public int inputType;

    public InputKeyView(Context context) {
        super(context);
    }

    public InputKeyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InputKeyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getKey() {
        // Trims surrounding whitespace, so "  1234 " gives "1234" and blank input gives an empty
        // string, which callers check with isEmpty.
        return this.keyInput.getText().toString().trim();
    }

    public void setKey(String key) {
        this.keyInput.setText(key);
    }
}
