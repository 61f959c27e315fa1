/*
 * Finishes the SendActivity when its snackbar goes away by timeout, swipe or action tap, but not
 * when it is dismissed from code or replaced by another snackbar.
 */
package com.lanlazo.sdk.transfer.dialog;

import com.lanlazo.sdk.transfer.activity.SendActivity;
import com.google.android.material.snackbar.Snackbar;

public class SendSnackbarCallback extends Snackbar.Callback {
    public final SendActivity activity;

    public SendSnackbarCallback(SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);
        // With showSnackbar's 5000 ms duration, a timeout after five seconds finishes the
        // activity, while showing a second snackbar (the consecutive event) keeps it open.
        if (event != DISMISS_EVENT_MANUAL && event != DISMISS_EVENT_CONSECUTIVE) {
            activity.finish();
        }
    }
}
