/* Stand-in for the transfer engine's search of the nearby list; value 256 holds the devices. */
package com.lanlazo.paprika.transfer;

import android.content.Context;

public class SearchNearbyTask extends AuthBaseTask {
    public SearchNearbyTask(Context context, String[] historyIds, boolean flag) {
        super(context);
    }

    @Override
    protected void execute() {
        TransferServer server = server();
        setValue(256, server.devices(server.nearby).toArray(new DeviceInfo[0]));
        finish(257);
    }
}
