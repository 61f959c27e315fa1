/* Stand-in for the transfer engine's task that puts this device on the nearby list. */
package com.lanlazo.paprika.transfer;

import android.content.Context;

public class PublishNearbyTask extends AuthBaseTask {
    public PublishNearbyTask(Context context) {
        super(context);
    }

    @Override
    protected void execute() {
        TransferServer server = server();
        synchronized (server) {
            server.device(deviceId());
            server.nearby.add(deviceId());
        }
        finish(257);
    }
}
