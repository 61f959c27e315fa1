/* Stand-in for the transfer engine's task that registers this device's profile and push id. */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.os.Build;

public class UpdateDeviceTask extends AuthBaseTask {
    public UpdateDeviceTask(Context context) {
        super(context);
    }

    @Override
    protected void execute() {
        TransferServer server = server();
        synchronized (server) {
            DeviceInfo device = server.device(deviceId());
            device.deviceName = Build.MODEL;
            device.profileName = option != null ? option.getProfileName() : null;
            device.hasPushId = option != null && option.getPushId() != null;
        }
        finish(257);
    }
}
