/* Stand-in for the transfer engine's list of registered devices; value 256 holds them. */
package com.lanlazo.paprika.transfer;

import android.content.Context;

public class GetDeviceListTask extends AuthBaseTask {
    public GetDeviceListTask(Context context, boolean flag) {
        super(context);
    }

    @Override
    protected void execute() {
        TransferServer server = server();
        synchronized (server) {
            setValue(256, server.devices(server.devices.keySet()).toArray(new DeviceInfo[0]));
        }
        finish(257);
    }
}
