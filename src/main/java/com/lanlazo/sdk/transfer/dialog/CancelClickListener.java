/*
 * The negative-button handler for the trust prompt: the constructor ignores the activity and
 * onClick does nothing, so pressing the button only closes the dialog.
 */
package com.lanlazo.sdk.transfer.dialog;

import android.content.DialogInterface;

import com.lanlazo.sdk.transfer.activity.ActivityActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener(ActivityActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
