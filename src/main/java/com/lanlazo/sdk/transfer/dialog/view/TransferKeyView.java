/*
 * Frame layout that counts down the 600 seconds from startTime and writes the time left into
 * timeText. tickRunnable recomputes the time from the clock on each run and reposts itself on the
 * main-thread handler. expireRunnable replaces the text with the expired message and stops both
 * runnables. startTime, timeText and key must be assigned before either runnable runs.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lanlazo.sdk.transfer.R;

/**
 * <pre>
 *    View showing the remaining time of a transfer key.
 * </pre>
 */
public class TransferKeyView extends FrameLayout {
    public static int instanceCount = 0;

    public Handler handler = new Handler(Looper.getMainLooper());
    public String key;

    public TextView timeText;

    public long startTime;
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Elapsed milliseconds are cut to whole seconds, so 30,500 ms elapsed gives 30 and
            // leaves 570 seconds.
            long remaining = 600 - (System.currentTimeMillis() - startTime) / 1000;
            showRemaining(remaining);
            if (remaining > 0) {
                // Reposts every half second while time is left. When remaining reaches zero, the
                // last tick shows 00:00 and nothing is reposted.
                handler.postDelayed(this, 500);
            }
        }
    };
    public Runnable expireRunnable = new Runnable() {
        @Override
        public void run() {
            timeText.setText(String.format(getResources().getString(R.string.message_key_expired), key));
            // Removing both callbacks keeps a pending tick from overwriting the expired message.
            handler.removeCallbacks(expireRunnable);
            handler.removeCallbacks(tickRunnable);
        }
    };

    public TransferKeyView(Context context) {
        super(context);
    }

    public TransferKeyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferKeyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching cancels both pending runnables, so they stop updating a view that is off
        // screen.
        handler.removeCallbacks(expireRunnable);
        handler.removeCallbacks(tickRunnable);
    }

    public final void showRemaining(long sec) {
        // Negative values are clamped so a late tick shows 00:00. For example, 570 renders as
        // "09:30" inside a colored font span in the time message.
        sec = Math.max(sec, 0);
        timeText.setText(Html.fromHtml(String.format(getContext().getString(R.string.message_key_time),
                String.format("<font color=#FF2D55>%02d:%02d</font>", sec / 60, sec % 60))));
    }
}
