/*
 * Applies the given column values to every recent_device row whose is_trusted column equals 1 and
 * returns how many rows were updated.
 */
package com.lanlazo.sdk.transfer.database

import android.content.ContentValues

class TrustedDeviceUpdater(private val table: RecentDeviceTable) : (ContentValues) -> Int {
    override fun invoke(values: ContentValues): Int {
        return table.connection.writableDatabase.update(
            table.tableName,
            values,
            "${RecentDeviceTable.Properties.is_trusted}=?",
            arrayOf("1")
        )
    }
}
