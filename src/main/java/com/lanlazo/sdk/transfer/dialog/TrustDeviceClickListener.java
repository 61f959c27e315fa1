/*
 * Confirm handler that marks a device as trusted. It sets the flag on the shared Device record and
 * refreshes that device's cache entry. It then queues a DeviceCallbackRunnable with the session
 * manager, recent-device table and device on the database executor, and shows a toast naming the
 * device.
 */
package com.lanlazo.sdk.transfer.dialog;

import android.content.DialogInterface;
import android.util.LruCache;
import android.widget.Toast;

import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.activity.ActivityActivity;
import com.lanlazo.sdk.transfer.ExecutorManager;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.push2.DeviceCallbackRunnable;
import com.lanlazo.sdk.transfer.push2.TransferContext;
import com.lanlazo.sdk.transfer.push2.TransferSessionManager;

public class TrustDeviceClickListener implements DialogInterface.OnClickListener {
    public final ActivityActivity activity;
    public final RecentDeviceTable.Device device;
    public final String deviceName;
    public TrustDeviceClickListener(ActivityActivity activity, RecentDeviceTable.Device device, String deviceName) {
        this.activity = activity;
        this.device = device;
        this.deviceName = deviceName;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        TransferSessionManager sessionManager = TransferContext.instance.sessionManager;
        // The flag is set on the shared object before it is cached and queued, so both the cache
        // entry and the queued runnable see it as trusted.
        device.isTrusted = true;
        RecentDeviceTable deviceTable = sessionManager.getRecentDevices();
        // A raw LruCache keyed by deviceId: put replaces any earlier entry for the same device,
        // and a null cache skips only this step.
        LruCache deviceLruCache = TransferContext.instance.deviceCache.deviceLruCache;
        if(deviceLruCache != null){
            deviceLruCache.put(device.deviceId, device);
        }
        // The update runs on the Database executor rather than on the UI thread that handles the click.
        ExecutorManager.instance.executors[ExecutorManager.ExecutorType.Database.ordinal()].execute(new DeviceCallbackRunnable(sessionManager, deviceTable, device));
        // String.format puts deviceName into the resource template; the toast appears at once,
        // before the queued update has run.
        Toast.makeText(activity, String.format(
                activity.getString(R.string.toast_trusted_device_added),
                deviceName), Toast.LENGTH_SHORT).show();
    }
}
