package com.lanlazo.sdk.transfer.model2;

import android.content.Context;

import com.lanlazo.sdk.transfer.model3.ContentModelRunner;

/**
 * Runs a DeviceListModel with the given context.
 */
public class SecondaryProvider extends ContentModelRunner<DeviceListModel> {
    public SecondaryProvider(Context context) {
        super(context, new DeviceListModel());

    }
}
