/*
 * Passes device-cache lookups on to a public DeviceListener, posting every answer through the
 * given handler so the listener runs on that handler's thread.
 */
package com.lanlazo.sdk.transfer.push2

import android.os.Handler
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.database.RecentDeviceTable

/**
 * Answers SendAnywhere.getDevice from the device cache, on the caller's handler.
 */
internal class DeviceListenerAdapter(transferContext: TransferContext, private val handler: Handler, private val listener: SendAnywhere.DeviceListener) : DeviceCache.DeviceCacheCallback {
    override fun onDevice(deviceId: String) {
        // A lookup that ends without a record still answers, with null.
        handler.post { listener.onGetDevice(null) }
    }

    override fun onDeviceRecord(deviceId: String, device: RecentDeviceTable.Device?) {
        // A found record is wrapped in TransferContext.DeviceItem; a null record stays null.
        handler.post { listener.onGetDevice(device?.let { TransferContext.DeviceItem(it) }) }
    }
}
