/*
 * DeviceCache callback that asks the user whether to trust a device whose record arrives
 * untrusted. onDeviceRecord posts a yes/no dialog wired to TrustDeviceClickListener and
 * CancelClickListener, while onDevice ignores id-only notices. A trusted device prompts nothing.
 */
package com.lanlazo.sdk.transfer.dialog;

import androidx.appcompat.app.AlertDialog;

import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.activity.ActivityActivity;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.push2.DeviceCache;

public class TrustRequestListener implements DeviceCache.DeviceCacheCallback {
    public final ActivityActivity activity;
    public TrustRequestListener(ActivityActivity activity){
        this.activity = activity;
    }
    @Override
    public void onDevice(String deviceId) {
    }

    @Override
    public void onDeviceRecord(String deviceId, final RecentDeviceTable.Device device) {
        if(!device.isTrusted) {
            // Building and showing the dialog is posted to the activity's UI handler, so it runs
            // on that handler's thread whichever thread calls onDeviceRecord.
            activity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Prefer the profile name, fall back to the device name.
                    String name;
                    // profileName must be non-null here; an empty one falls back, so profileName
                    // "" with deviceName "Tablet" shows "Tablet".
                    if (device.profileName.isEmpty()) {
                        name = device.deviceName;
                    } else {
                        name = device.profileName;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(String.format(activity.getString(R.string.ask_for_trusted_device), name));
                    // The chosen name is passed on so the confirmation toast uses the same label
                    // as the prompt.
                    builder.setPositiveButton(R.string.button_ok, new TrustDeviceClickListener(activity, device, name));
                    builder.setNegativeButton(R.string.button_no, new CancelClickListener(activity));
                    builder.show();
                }
            });
        }
    }
}
