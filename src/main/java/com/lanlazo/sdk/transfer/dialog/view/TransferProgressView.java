/*
 * Frame layout whose public widget fields are assigned by the code that inflates it.
 * updateProgress reads a TransferProgress snapshot and writes the transferred and total sizes into
 * sizeText.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lanlazo.sdk.transfer.log.FileUtils;
import com.lanlazo.sdk.transfer.progress.TransferProgress;

/**
 * <pre>
 *    View showing transfer progress.
 * </pre>
 */
public class TransferProgressView extends FrameLayout {

    public static int instanceCount = 0;

    public TextView speedText;
    public TextView percentText;
    public TextView sizeText;
    public ProgressBar progressBar;

    public TransferProgressView(Context context) {
        super(context);
    }

    public TransferProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void updateProgress(TransferProgress progress) {
        // Both byte counts go through FileUtils.formatSize and are joined as "transferred /
        // total", so the line shows how much of the size to transfer has arrived.
        sizeText.setText(String.format("%s / %s", FileUtils.formatSize(progress.getTotalTransferredSize()), FileUtils.formatSize(progress.getSizeToTransfer())));
    }
}
