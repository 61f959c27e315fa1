/* Stand-in for the transfer engine's task that takes this device off the nearby list. */
package com.lanlazo.paprika.transfer;

import android.content.Context;

public class CloseNearbyTask extends AuthBaseTask {
    public CloseNearbyTask(Context context) {
        super(context);
    }

    @Override
    protected void execute() {
        TransferServer server = server();
        synchronized (server) {
            server.nearby.remove(deviceId());
        }
        finish(257);
    }
}
