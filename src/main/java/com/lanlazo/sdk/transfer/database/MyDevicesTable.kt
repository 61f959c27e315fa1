/*
 * Defines the "my_devices" table, which has a single device_id column declared TEXT PRIMARY KEY,
 * so each device id can appear at most once.
 */
package com.lanlazo.sdk.transfer.database

import com.lanlazo.sdk.transfer.db.DatabaseProvider
import com.lanlazo.sdk.transfer.db.Table

internal class MyDevicesTable(connection: DatabaseProvider)
    : Table(connection, "my_devices", createSql) {

    enum class MyDevicesColumn {
        device_id
    }
    companion object {
        internal val createSql = schema.buildCreateTable(
            "my_devices",
            arrayOf(
                ColumnDefinition(MyDevicesColumn.device_id.toString(),"TEXT PRIMARY KEY")
            ),
            null
        )
    }
}
