/* Stand-in for the transfer engine's lookup of registered devices by id; value 256 holds them. */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;

public class QueryFriendTask extends AuthBaseTask {
    private final String[] deviceIds;

    public QueryFriendTask(Context context, String[] deviceIds, String[] phoneNumbers, boolean downloadImage) {
        super(context);
        this.deviceIds = deviceIds;
    }

    @Override
    protected void execute() {
        Iterable<String> ids = deviceIds != null ? Arrays.asList(deviceIds) : Collections.<String>emptyList();
        setValue(256, server().devices(ids).toArray(new DeviceInfo[0]));
        finish(257);
    }
}
