/*
 * Adapts Device.fromCursor into a function value that maps one cursor row to a Device.
 */
package com.lanlazo.sdk.transfer.database

import android.database.Cursor

object DeviceRowReader : (Cursor) -> RecentDeviceTable.Device {
    override fun invoke(cursor: Cursor) = RecentDeviceTable.Device.fromCursor(cursor)
}
