/*
 * Defines the "devices" table, which keeps one row per device_id with its names, OS type, last
 * transfer time and transfer count. It also holds the Parcelable DeviceInfo record and the
 * ConnectionType keys for the built-in entries. The schema string is built once in the companion
 * object and passed to Table. On upgrade, onUpgradeTable copies qualifying rows from an existing
 * recent_device table into devices.
 */
package com.lanlazo.sdk.transfer.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Parcel
import android.os.Parcelable
import com.lanlazo.sdk.transfer.db.DatabaseProvider
import com.lanlazo.sdk.transfer.db.Table
import com.lanlazo.sdk.transfer.model.DeviceType

internal class DevicesTable(connection: DatabaseProvider)
    : Table(connection, "devices", createSql) {

    /**
     * Constant names double as SQL column names through name and toString, so renaming a constant
     * renames the column.
     */
    enum class DevicesColumn {
        device_id,
        profile_name,
        device_name,
        os_type,
        last_transfer_time,
        transfer_count
    }

    // 디바이스 정보
    class DeviceInfo(val deviceId: String) : Parcelable {
        var alias: String? = null
        var name: String? = null
        var type: DeviceType = DeviceType.Unknown
        var lastTransferTime: Long = 0L
        var transferCount: Int = 0
        var enabled = false

        override fun describeContents(): Int = 0
        /**
         * Fields are written in a fixed order: deviceId, alias, name, type, time, count, then
         * enabled as one byte. Any code that reads this parcel must take them in the same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(deviceId)
                writeString(alias)
                writeString(name)
                // The enum is written as a Serializable object, which works because Kotlin enums
                // are Serializable.
                writeSerializable(type)
                writeLong(lastTransferTime)
                writeInt(transferCount)
                writeByte(if (enabled) 1 else 0)
            }
        }

        companion object CREATOR
    }

    // recent_device 테이블이 있으면 직접 전송한 디바이스를 옮김
    override fun onUpgradeTable(db: SQLiteDatabase) {
        // Looks up a table named recent_device in sqlite_master; the copy runs only if this query
        // returns a row.
        val cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name=? AND type='table'", arrayOf("recent_device"))
        cursor?.apply {
            if (moveToFirst()) {
                try {
                    val deviceIdColumn = RecentDeviceTable.Properties.device_id
                    val transferColumn = TransferHistoryTable.Column.transfer_type
                    // The INSERT has no column list, so the SELECT must yield device_id,
                    // profile_name, device_name, os_type and last_transfer_time, then a literal 0
                    // for transfer_count, in the order set by createSql. Only recent_device rows
                    // with has_push_id=1 are copied, and only if their device_id appears as a peer
                    // in a DIRECT or HYBRID transfer_history row.
                    db.execSQL("INSERT INTO devices " +
                            "SELECT " +
                            "${deviceIdColumn.name}, " +
                            "${RecentDeviceTable.Properties.profile_name.name}, " +
                            "${RecentDeviceTable.Properties.device_name.name}, " +
                            "${RecentDeviceTable.Properties.os_type.name}, " +
                            "${RecentDeviceTable.Properties.last_transfer_time.name}, " +
                            "0" +
                            " FROM recent_device" +
                            " WHERE ${RecentDeviceTable.Properties.has_push_id.name}=1 AND ${deviceIdColumn.name}" +
                            " IN (SELECT ${TransferHistoryTable.Column.peer_device_id.name}" +
                            " FROM transfer_history" +
                            " WHERE ${transferColumn.name}='DIRECT'" +
                            " OR ${transferColumn.name}='HYBRID')")
                } catch (e: SQLiteException) {
                    // Any SQLiteException is logged and onUpgradeTable returns without the copied
                    // rows. This includes a device_id already present under the primary key and a
                    // missing transfer_history table.
                    e.printStackTrace()
                }
            }
            // Closes the cursor whether or not recent_device was found.
            close()
        }
    }

    /**
     * Fixed connection kinds. getKey gives the string used as the deviceId of their built-in
     * DeviceInfo entries; getAlias and getLabel give the alias and name assigned to them in the
     * companion init.
     */
    internal enum class ConnectionType {
        Server, ExternalLink, WifiDirect;

        fun getKey() = when (this) {
            Server -> "id_server"
            ExternalLink -> "external_link"
            WifiDirect -> "wifi_direct"
        }

        fun getAlias() = when (this) {
            Server -> "Server"
            ExternalLink -> "Web"
            WifiDirect -> "WIFI-Direct"
        }

        fun getLabel() = when (this) {
            Server -> "Server"
            ExternalLink -> "External Link"
            WifiDirect -> "Unknown"
        }
    }

    companion object {

        /**
         * last_transfer_time defaults to the insertion time in epoch milliseconds:
         * strftime('%s','now') returns seconds, which are multiplied by 1000.
         */
        internal val createSql = schema.buildCreateTable(
                "devices",
                arrayOf(
                        ColumnDefinition(DevicesColumn.device_id.toString(), "TEXT PRIMARY KEY"),
                        ColumnDefinition(DevicesColumn.profile_name.toString(), "TEXT DEFAULT NULL"),
                        ColumnDefinition(DevicesColumn.device_name.toString(), "TEXT DEFAULT NULL"),
                        ColumnDefinition(DevicesColumn.os_type.toString(), "TEXT DEFAULT NULL"),
                        ColumnDefinition(DevicesColumn.last_transfer_time.toString(), "DATETIME DEFAULT (strftime('%s','now') * 1000)"),
                        ColumnDefinition(DevicesColumn.transfer_count.toString(), "INTEGER DEFAULT 0")
                ),
                arrayOf(DevicesColumn.device_id)
        )

        /**
         * Builds a map from each ConnectionType key to a DeviceInfo whose deviceId equals that
         * key, with enabled false and lastTransferTime 0.
         */
        init {
            // 기본 디바이스 항목들을 맵으로 변환
            hashMapOf(
                    Pair(ConnectionType.Server.getKey(), DeviceInfo(ConnectionType.Server.getKey()).apply {
                        name = ConnectionType.Server.getLabel()
                        alias = ConnectionType.Server.getAlias()
                        type = DeviceType.Share24Server
                        lastTransferTime = 0
                        transferCount = 0
                        enabled = false
                    }),
                    Pair(ConnectionType.ExternalLink.getKey(), DeviceInfo(ConnectionType.ExternalLink.getKey()).apply {
                        name = ConnectionType.ExternalLink.getLabel()
                        alias = ConnectionType.ExternalLink.getAlias()
                        type = DeviceType.ExternalLink
                        lastTransferTime = 0
                        transferCount = 0
                        enabled = false
                    }),
                    Pair(
                            ConnectionType.WifiDirect.getKey(), DeviceInfo(ConnectionType.WifiDirect.getKey()).apply {
                        name = ConnectionType.WifiDirect.getLabel()
                        alias = ConnectionType.WifiDirect.getAlias()
                        type = DeviceType.Android
                        lastTransferTime = 0
                        enabled = false
                    })
            )
        }
    }
}
