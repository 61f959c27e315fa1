package com.lanlazo.sdk.transfer.push2

import com.lanlazo.sdk.transfer.database.RecentDeviceTable

/**
 * Stores a device record that was changed on screen, such as a newly trusted device.
 */
class DeviceCallbackRunnable(sessionManager: TransferSessionManager, private val deviceTable: RecentDeviceTable, private val device: RecentDeviceTable.Device) : Runnable {
    override fun run() {
        deviceTable.insertDevice(device)
    }
}
