/* Stand-in for the transfer engine's task that delivers a key to a registered device. */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.util.ArrayList;

public class PushKeyTask extends AuthBaseTask {
    private final QueryPushKeyTask.KeyInfo info;
    private final String deviceId;

    public PushKeyTask(Context context, String key, String deviceId, String comment, byte[] thumbnail) {
        super(context);
        this.deviceId = deviceId;
        this.info = new QueryPushKeyTask.KeyInfo(key, comment);
    }

    @Override
    protected void execute() {
        TransferServer server = server();
        TransferServer.Session s = server.find(info.key);
        if (s == null) {
            fail(532);
            return;
        }
        synchronized (server) {
            if (!server.devices.containsKey(deviceId)) {
                fail(524);
                return;
            }
            info.fill(s);
            server.pushedKeys.computeIfAbsent(deviceId, id -> new ArrayList<>()).add(info);
        }
        finish(257);
    }
}
