/*
 * The positive-button handler for the info dialog: it ignores its activity and does nothing, so
 * pressing the button only closes the dialog.
 */
package com.lanlazo.sdk.transfer.dialog;

import android.content.DialogInterface;

public class InfoDismissListener implements DialogInterface.OnClickListener {
    public InfoDismissListener(HowItWorksActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
