package com.lanlazo.sdk.transfer.util;

import android.view.View;

import com.lanlazo.sdk.transfer.R;

/**
 * Shows the screen's balloon (R.id.balloon1) that asks for the missing permission; tapping it
 * runs the action.
 */
public class BalloonTooltip {
    public interface TooltipCallback {
        void onAction();
    }

    private final View balloon;

    public BalloonTooltip(View anchor, PermissionHelper permissionHelper) {
        balloon = anchor.findViewById(R.id.balloon1);
    }

    public BalloonTooltip showWithAction(final TooltipCallback callback) {
        balloon.setOnClickListener(v -> callback.onAction());
        balloon.setVisibility(View.VISIBLE);
        return this;
    }

    public boolean isShown() {
        return balloon.getVisibility() == View.VISIBLE;
    }

    public void dismiss() {
        balloon.setVisibility(View.GONE);
    }
}
