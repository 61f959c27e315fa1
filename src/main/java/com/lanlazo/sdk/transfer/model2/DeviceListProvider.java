/*
 * Binds a new DeviceListModel, together with the given context, to the ContentModelRunner base; it
 * adds no members of its own.
 */
package com.lanlazo.sdk.transfer.model2;

import android.content.Context;

import com.lanlazo.sdk.transfer.model3.ContentModelRunner;

public class DeviceListProvider extends ContentModelRunner<DeviceListModel> {
    public DeviceListProvider(Context context) {
        super(context, new DeviceListModel());

    }
}
