/*
 * Wraps the runtime CAMERA permission for one activity: checks it, asks for it under the request
 * code fixed at construction, and opens the app's settings page. requestPending records that a
 * request has been made.
 */
package com.lanlazo.sdk.transfer.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The camera permission of the QR scan screen.
 */
public class PermissionHelper {
    private final Activity activity;
    private final int requestCode;
    private boolean requestPending;

    public PermissionHelper(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public boolean isGranted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isRequestPending() {
        return requestPending;
    }

    /**
     * The request goes through the activity passed in, not the stored one; its answer comes back
     * to that activity's onRequestPermissionsResult with requestCode.
     */
    public void requestPermissions(Activity activity) {
        requestPending = true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public static boolean isSupported(Context context) {
        // True when the device has any camera, front or back.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Opens this app's details page in system settings, where a permission the user denied can be
     * granted by hand.
     */
    public static void openPermissionSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
