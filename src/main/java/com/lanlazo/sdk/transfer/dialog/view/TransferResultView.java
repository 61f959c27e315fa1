/*
 * Frame layout that adds only the three standard constructors and a static counter; it has no
 * fields or methods of its own.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class TransferResultView extends FrameLayout {

    public static int instanceCount = 0;

    public TransferResultView(Context context) {
        super(context);
    }

    public TransferResultView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferResultView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
