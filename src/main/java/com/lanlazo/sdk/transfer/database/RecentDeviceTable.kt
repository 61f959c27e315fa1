/*
 * Stores one row per remote device in the recent_device SQLite table and maps those rows to Device
 * objects. Device.fromCursor reads a row by column name. insertDevice and updateTransfer build
 * ContentValues that flow through upsertDevice into the inherited insertOrUpdate, keyed on
 * device_id, and the count and find methods query by that same key. Device also passes between
 * components as a Parcelable, whose reader and writer must keep one field order. A static map
 * holds one pseudo device per ConnectionType and answers lookups for those ids before the database
 * is queried.
 */
package com.lanlazo.sdk.transfer.database

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.Parcel
import android.os.Parcelable
import com.lanlazo.sdk.transfer.db.DatabaseProvider
import com.lanlazo.sdk.transfer.db.Table
import com.lanlazo.sdk.transfer.model.DeviceType

class RecentDeviceTable(
    connection: DatabaseProvider,
) : Table(connection, "recent_device", RecentDeviceTable.createSql) {
    /**
     * Constant names are used verbatim as column names, both through .name and through string
     * templates, whose toString gives the same text. Renaming a constant renames its column in
     * every query and in createSql, including the mixed-case is_my_Device.
     */
    enum class Properties {
        device_id,
        profile_name,
        device_name,
        os_type,
        create_date,
        modified_date,
        has_push_id,
        is_hidden,
        is_my_Device,
        is_trusted,
        last_transfer_id,
        last_transfer_time,
        last_transfer_message,
        device_type,
        unread_count
    }

    /**
     * key doubles as the device_id of the matching pseudo device in devicesByConnection;
     * displayName fills that device's profileName and label fills its deviceName.
     */
    enum class ConnectionType(val key: String, val displayName: String, val label: String) {
        Server(key = "id_server", displayName = "Server", label = "Server"),
        ExternalLink(key = "external_link", displayName = "External Link", label = "Web"),
        WifiDirect(key = "wifi_direct", displayName = "Unknown", label = "WIFI-Direct")
    }

    /**
     * Mutable in-memory form of one recent_device row with a property per column. It also has tag,
     * which is neither stored in the table nor written to a parcel, so it is lost on either round
     * trip.
     */
    class Device(
        @JvmField val deviceId: String,
    ) : Parcelable {
        @JvmField
        var profileName: String? = null
        @JvmField
        var deviceName: String? = null
        /**
         * Parsed from the os_type text column and stored back as the enum name; it is separate
         * from the integer deviceType column.
         */
        var type: DeviceType = DeviceType.Unknown
        var createDate: Long = 0
        var modifiedDate: Long = 0
        var hasPushId: Boolean = false
        var isHidden: Boolean = false
        var isMyDevice: Boolean = false
        @JvmField
        var isTrusted: Boolean = false
        var lastTransferId: String? = null
        var lastTransferTime: Long = 0
        var lastTransferMessage: String? = null
        var deviceType: Int = 0
        var unreadCount: Int = 0
        var tag: Any? = null

        /**
         * Prefers profileName, then deviceName, then an empty string; for example, the Server
         * pseudo device shows "Server" from its profileName.
         */
        val displayName: String get() = profileName ?: deviceName ?: ""

        companion object {
            /**
             * Reads the cursor's current row, so the caller positions the cursor first, and the
             * cursor must contain every Properties column because each is found by name. A null
             * os_type reaches DeviceType.parse as an empty string. Integer flags become true for
             * any nonzero value, so a stored 1 or 2 both read as true.
             */
            @JvmStatic
            fun fromCursor(c: Cursor): Device {
                return Device(deviceId = c.getString(c.getColumnIndex(Properties.device_id.name))).apply {
                    profileName = c.getString(c.getColumnIndex(Properties.profile_name.name))
                    deviceName = c.getString(c.getColumnIndex(Properties.device_name.name))
                    type = DeviceType.parse(c.getString(c.getColumnIndex(Properties.os_type.name)) ?: "")
                    createDate = c.getLong(c.getColumnIndex(Properties.create_date.name))
                    modifiedDate = c.getLong(c.getColumnIndex(Properties.modified_date.name))
                    hasPushId = c.getInt(c.getColumnIndex(Properties.has_push_id.name)) != 0
                    isHidden = c.getInt(c.getColumnIndex(Properties.is_hidden.name)) != 0
                    isMyDevice = c.getInt(c.getColumnIndex(Properties.is_my_Device.name)) != 0
                    isTrusted = c.getInt(c.getColumnIndex(Properties.is_trusted.name)) != 0
                    lastTransferId = c.getString(c.getColumnIndex(Properties.last_transfer_id.name))
                    lastTransferTime = c.getLong(c.getColumnIndex(Properties.last_transfer_time.name))
                    lastTransferMessage = c.getString(c.getColumnIndex(Properties.last_transfer_message.name))
                    deviceType = c.getInt(c.getColumnIndex(Properties.device_type.name))
                    unreadCount = c.getInt(c.getColumnIndex(Properties.unread_count.name))
                }
            }

            /**
             * Reads the fields back in writeToParcel's order.
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<Device> {
                // The !! relies on writeToParcel having written a non-null deviceId first, which
                // the non-null constructor parameter ensures.
                override fun createFromParcel(source: Parcel) = Device(deviceId = source.readString()!!).apply {
                    createDate = source.readLong()
                    deviceName = source.readString()
                    deviceType = source.readInt()
                    hasPushId = source.readByte() != 0.toByte()
                    isHidden = source.readByte() != 0.toByte()
                    isMyDevice = source.readByte() != 0.toByte()
                    isTrusted = source.readByte() != 0.toByte()
                    lastTransferId = source.readString()
                    lastTransferMessage = source.readString()
                    lastTransferTime = source.readLong()
                    modifiedDate = source.readLong()
                    profileName = source.readString()
                    unreadCount = source.readInt()
                    type = source.readSerializable() as DeviceType
                }

                override fun newArray(size: Int) = arrayOfNulls<Device>(size)
            }
        }

        override fun describeContents(): Int = 0

        /**
         * Adding, removing or moving a write needs the same change in CREATOR, or every later
         * field is read from the wrong bytes. Each boolean takes one byte, 1 or 0.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(deviceId)
            dest.writeLong(createDate)
            dest.writeString(deviceName)
            dest.writeInt(deviceType)
            dest.writeByte(if (hasPushId) 1.toByte() else 0.toByte())
            dest.writeByte(if (isHidden) 1.toByte() else 0.toByte())
            dest.writeByte(if (isMyDevice) 1.toByte() else 0.toByte())
            dest.writeByte(if (isTrusted) 1.toByte() else 0.toByte())
            dest.writeString(lastTransferId)
            dest.writeString(lastTransferMessage)
            dest.writeLong(lastTransferTime)
            dest.writeLong(modifiedDate)
            dest.writeString(profileName)
            dest.writeInt(unreadCount)
            dest.writeSerializable(type)
        }
    }

    /**
     * A blank id returns 0 without touching the database. Otherwise it counts the rows whose
     * device_id equals the argument, which is 0 or 1 because device_id is the primary key. The
     * template renders as device_id=? because enum toString gives the constant name.
     */
    fun countByDeviceId(deviceId: String): Int {
        return if (deviceId.isNotBlank()) DatabaseUtils.queryNumEntries(connection.getReadableDatabase(), tableName, "${Properties.device_id}=?", arrayOf(deviceId)).toInt() else 0
    }

    /**
     * A pseudo device id returns the shared map instance, so a caller that changes its fields
     * changes it for every later lookup. Otherwise the first matching row is mapped, and null is
     * returned when no row matches.
     */
    fun findByDeviceId(deviceId: String): Device? {
        // Built-in pseudo devices are served without touching the database
        devicesByConnection[deviceId]?.let { return it }

        val where = "${Properties.device_id}=?"
        val whereArgs = arrayOf(deviceId)
        return queryInto(ArrayList<Device>(), null, where, whereArgs, null, null, null, "1") { Device.fromCursor(it) }.firstOrNull()
    }

    /**
     * Returns 0 without writing when value has no device_id. Otherwise insertOrUpdate receives
     * device_id as the key column along with its value, and its Long result is passed through.
     */
    fun upsertDevice(value: ContentValues): Long {
        return if (value.containsKey(Properties.device_id.name)) {
            insertOrUpdate(value, Properties.device_id.name, value.getAsString(Properties.device_id.name))
        } else 0
    }

    /**
     * Maps every Device property except tag to its column. is_my_Device is always written as false
     * whatever data.isMyDevice holds. type is saved by its enum name into os_type, the column that
     * fromCursor hands to DeviceType.parse.
     */
    fun insertDevice(data: Device) = upsertDevice(
        value = ContentValuesBuilder()
            .putString(Properties.device_id, data.deviceId)
            .putString(Properties.profile_name, data.profileName)
            .putString(Properties.device_name, data.deviceName)
            .putLong(Properties.create_date, data.createDate)
            .putLong(Properties.modified_date, data.modifiedDate)
            .putBoolean(Properties.has_push_id, data.hasPushId)
            .putBoolean(Properties.is_hidden, data.isHidden)
            .putBoolean(Properties.is_my_Device, false)
            .putBoolean(Properties.is_trusted, data.isTrusted)
            .putString(Properties.last_transfer_id, data.lastTransferId)
            .putLong(Properties.last_transfer_time, data.lastTransferTime)
            .putString(Properties.last_transfer_message, data.lastTransferMessage)
            .putInt(Properties.device_type, data.deviceType)
            .putInt(Properties.unread_count, data.unreadCount)
            .putString(Properties.os_type, data.type.name)
            .values
    )

    /**
     * Only the id, the three last_transfer columns and is_hidden=false go into values, so a hidden
     * device is marked visible again by any transfer update.
     */
    fun updateTransfer(deviceId: String, transferId: String, detailedStateString: String, timestamp: Long): Long {
        val values = ContentValues().apply {
            put(Properties.device_id.name, deviceId)
            put(Properties.last_transfer_id.name, transferId)
            put(Properties.last_transfer_message.name, detailedStateString)
            put(Properties.last_transfer_time.name, timestamp)
            put(Properties.is_hidden.name, false)
        }
        return upsertDevice(values)
    }

    companion object {
        /**
         * The CREATE TABLE statement passed to Table. The three timestamp defaults take
         * strftime('%s','now'), whole Unix seconds, and multiply by 1000, giving millisecond
         * values that always end in 000. Boolean flags default to 0, which fromCursor reads back
         * as false.
         */
        @JvmField
        var createSql: String = Table.schema.buildCreateTable(
            "recent_device",
            arrayOf(
                Table.ColumnDefinition.create(Properties.device_id, "TEXT PRIMARY KEY"),
                Table.ColumnDefinition.create(Properties.profile_name, "TEXT DEFAULT NULL"),
                Table.ColumnDefinition.create(Properties.device_name, "TEXT DEFAULT NULL"),
                Table.ColumnDefinition.create(Properties.os_type, "TEXT DEFAULT NULL"),
                Table.ColumnDefinition.create(Properties.create_date, "DATETIME DEFAULT (strftime('%s','now') * 1000)"),
                Table.ColumnDefinition.create(Properties.modified_date, "DATETIME DEFAULT (strftime('%s','now') * 1000)"),
                Table.ColumnDefinition.create(Properties.has_push_id, "BOOLEAN DEFAULT 0"),
                Table.ColumnDefinition.create(Properties.is_hidden, "BOOLEAN DEFAULT 0"),
                Table.ColumnDefinition.create(Properties.is_my_Device, "BOOLEAN DEFAULT 0"),
                Table.ColumnDefinition.create(Properties.is_trusted, "BOOLEAN DEFAULT 0"),
                Table.ColumnDefinition.create(Properties.last_transfer_id, "TEXT DEFAULT NULL"),
                Table.ColumnDefinition.create(Properties.last_transfer_time, "DATETIME DEFAULT (strftime('%s','now') * 1000)"),
                Table.ColumnDefinition.create(Properties.last_transfer_message, "TEXT DEFAULT NULL"),
                Table.ColumnDefinition.create(Properties.device_type, "INTEGER DEFAULT 0"),
                Table.ColumnDefinition.create(Properties.unread_count, "INTEGER DEFAULT 0")
            ),
            arrayOf(Properties.device_id),
        )

        // Pseudo devices for transfers that do not go to a peer device, keyed by connection type
        @JvmField
        val devicesByConnection = hashMapOf(
            ConnectionType.Server.key to Device(deviceId = ConnectionType.Server.key).apply {
                // All three pseudo devices are hidden and untrusted, with zeroed dates and
                // counters. Each deviceId equals its map key, so findByDeviceId("id_server")
                // returns this instance.
                profileName = ConnectionType.Server.displayName
                deviceName = ConnectionType.Server.label
                type = DeviceType.Share24Server
                createDate = 0
                modifiedDate = 0
                hasPushId = false
                isHidden = true
                isMyDevice = false
                isTrusted = false
                lastTransferId = null
                lastTransferTime = 0
                lastTransferMessage = null
                deviceType = 0
                unreadCount = 0
            },
            ConnectionType.ExternalLink.key to Device(deviceId = ConnectionType.ExternalLink.key).apply {
                profileName = ConnectionType.ExternalLink.displayName
                deviceName = ConnectionType.ExternalLink.label
                type = DeviceType.ExternalLink
                createDate = 0
                modifiedDate = 0
                hasPushId = false
                isHidden = true
                isMyDevice = false
                isTrusted = false
                lastTransferId = null
                lastTransferTime = 0
                lastTransferMessage = null
                deviceType = 0
                unreadCount = 0
            },
            ConnectionType.WifiDirect.key to Device(deviceId = ConnectionType.WifiDirect.key).apply {
                // The Wi-Fi Direct entry is typed Android, and its displayName reads "Unknown"
                // because profileName comes from ConnectionType.displayName.
                profileName = ConnectionType.WifiDirect.displayName
                deviceName = ConnectionType.WifiDirect.label
                type = DeviceType.Android
                createDate = 0
                modifiedDate = 0
                hasPushId = false
                isHidden = true
                isMyDevice = false
                isTrusted = false
                lastTransferId = null
                lastTransferTime = 0
                lastTransferMessage = null
                deviceType = 0
                unreadCount = 0
            }
        )
    }
}
