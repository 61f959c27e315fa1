/*
 * Persists incoming transfer records (file count and size, comment, thumbnail, sender device
 * details, read flag) in one SQLite table and maps them to ReceivedKey objects. The companion
 * builds the CREATE statement from the Column enum and hands it with the table name to the Table
 * base class. insert copies an object into content values and writes the generated id back onto
 * that same object. queryUnread reads rows back through the same column names, and deleteById
 * removes a row by that id. sendInsertedBroadcast passes a parcelled record to in-process
 * listeners.
 */
package com.lanlazo.sdk.transfer.database

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanlazo.sdk.transfer.db.DatabaseProvider
import com.lanlazo.sdk.transfer.db.Table
import java.util.ArrayList

class ReceivedKeysTable(connection: DatabaseProvider) : Table(connection, TABLE_NAME, CREATE_SQL) {

    /**
     * Each constant's name is used verbatim as the SQL column name, so renaming a constant changes
     * the schema, the projection and every selection string built from it.
     */
    enum class Column {
        _id,
        key,
        file_count,
        file_size,
        comment,
        thumbnail,
        sent_at,
        expire_at,
        device_id,
        device_name,
        profile_name,
        os_type,
        read
    }

    companion object {
        internal const val TABLE_NAME = "received_keys"

        const val ACTION_INSERTED = "action.ACTION_RECEIVED_KEYS_TABLE_INSERTED"

        /**
         * Projection for queryUnread; it names every Column so the cursor mapper can look each one
         * up by name.
         */
        private val ALL_COLUMNS = arrayOf(
            Column._id.name,
            Column.key.name,
            Column.file_count.name,
            Column.file_size.name,
            Column.comment.name,
            Column.thumbnail.name,
            Column.sent_at.name,
            Column.expire_at.name,
            Column.device_id.name,
            Column.device_name.name,
            Column.profile_name.name,
            Column.os_type.name,
            Column.read.name
        )

        @JvmStatic
        fun sendInsertedBroadcast(context: Context, data: ReceivedKey): Boolean {
            val intent = Intent(ACTION_INSERTED).apply {
                putExtra("data", data)
            }

            return LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        /**
         * Schema handed to the Table constructor; the second array lists the indexed columns, of
         * which read and sent_at are the filter and sort keys in queryUnread.
         */
        @JvmStatic
        private val CREATE_SQL = Table.schema.buildCreateTable(
            TABLE_NAME,
            arrayOf(
                Table.ColumnDefinition.create(Column._id, "INTEGER PRIMARY KEY AUTOINCREMENT"),
                Table.ColumnDefinition.create(Column.key, "TEXT"),
                Table.ColumnDefinition.create(Column.file_count, "INTEGER NOT NULL"),
                Table.ColumnDefinition.create(Column.file_size, "INTEGER NOT NULL"),
                Table.ColumnDefinition.create(Column.comment, "TEXT"),
                Table.ColumnDefinition.create(Column.thumbnail, "BLOB"),
                Table.ColumnDefinition.create(Column.sent_at, "INTEGER NOT NULL"),
                Table.ColumnDefinition.create(Column.expire_at, "INTEGER NOT NULL"),
                Table.ColumnDefinition.create(Column.device_id, "TEXT NOT NULL"),
                Table.ColumnDefinition.create(Column.device_name, "TEXT"),
                Table.ColumnDefinition.create(Column.profile_name, "TEXT"),
                Table.ColumnDefinition.create(Column.os_type, "TEXT"),
                Table.ColumnDefinition.create(Column.read, "INTEGER NOT NULL")
            ),
            // indexed columns
            arrayOf<Any>(
                Column.key,
                Column.read,
                Column.device_id,
                Column.sent_at
            )
        )
    }

    /**
     * Returns at most 100 rows with read=0, newest sent_at first. getColumnIndexOrThrow throws if
     * the table lacks any projected column, so the schema and this mapper must stay in step.
     */
    fun queryUnread(): List<ReceivedKey> {
        return queryInto(
            ArrayList<ReceivedKey>(),
            ALL_COLUMNS,
            "${Column.read.name}=0",
            null,
            null,
            null,
            "${Column.sent_at.name} DESC",
            "100",
            { cursor ->
                val _id = cursor.getLong(cursor.getColumnIndexOrThrow(Column._id.name))
                val key = cursor.getString(cursor.getColumnIndexOrThrow(Column.key.name))
                val sentAt = cursor.getInt(cursor.getColumnIndexOrThrow(Column.sent_at.name))
                val expireAt = cursor.getInt(cursor.getColumnIndexOrThrow(Column.expire_at.name))
                val fileCount = cursor.getInt(cursor.getColumnIndexOrThrow(Column.file_count.name))
                val fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(Column.file_size.name))
                val comment = cursor.getString(cursor.getColumnIndexOrThrow(Column.comment.name))
                val thumbnail = cursor.getBlob(cursor.getColumnIndexOrThrow(Column.thumbnail.name))
                val deviceId = cursor.getString(cursor.getColumnIndexOrThrow(Column.device_id.name))
                val deviceName =
                    cursor.getString(cursor.getColumnIndexOrThrow(Column.device_name.name))
                val profileName =
                    cursor.getString(cursor.getColumnIndexOrThrow(Column.profile_name.name))
                val osType =
                    cursor.getString(cursor.getColumnIndexOrThrow(Column.os_type.name))
                // Only the stored value 1 maps to true; since the selection keeps read=0 rows,
                // every record built here has read false.
                val read = cursor.getInt(cursor.getColumnIndexOrThrow(Column.read.name)) == 1
                ReceivedKey(
                    rowId = _id,
                    key = key,
                    sentAt = sentAt,
                    expireAt = expireAt,
                    fileCount = fileCount,
                    fileSize = fileSize,
                    comment = comment,
                    thumbnail = thumbnail,
                    deviceId = deviceId,
                    deviceName = deviceName,
                    profileName = profileName,
                    osType = osType,
                    read = read
                )
            })
    }

    /**
     * rowId on the input is not written, so the AUTOINCREMENT _id supplies it. The new id is both
     * returned and assigned to data.rowId, so the same object can later be passed to deleteById or
     * broadcast with its id.
     */
    fun insert(data: ReceivedKey): Long {
        return Table.ContentValuesBuilder()
            .putString(Column.key, data.key)
            .putInt(Column.sent_at, data.sentAt)
            .putInt(Column.expire_at, data.expireAt)
            .putInt(Column.file_count, data.fileCount)
            .putLong(Column.file_size, data.fileSize)
            .putString(Column.comment, data.comment)
            .apply { values.put(Column.thumbnail.name, data.thumbnail) } // binary
            .putString(Column.device_id, data.deviceId)
            .putString(Column.device_name, data.deviceName)
            .putString(Column.profile_name, data.profileName)
            .putString(Column.os_type, data.osType)
            .putBoolean(Column.read, data.read)
            .build { data.rowId = insertRow(it); data.rowId }
    }

    fun deleteById(id: Long): Int {
        // The id is bound as a selection argument rather than spliced into the SQL text.
        return deleteRows("${Column._id.name}=?", arrayOf(id.toString()))
    }

    /**
     * Mutable record shared by insert, queryUnread and the broadcast; rowId stays 0 until insert
     * assigns the generated id.
     */
    class ReceivedKey(
        @JvmField var rowId: Long = 0,
        var key: String? = null,
        var fileCount: Int = 0,
        var fileSize: Long = 0L,
        var comment: String? = null,
        var thumbnail: ByteArray? = null,
        var sentAt: Int = 0,
        var expireAt: Int = 0,
        var deviceId: String? = null,
        var deviceName: String? = null,
        var profileName: String? = null,
        var osType: String? = null,
        var read: Boolean = false
    ) : Parcelable {

        companion object {}

        override fun describeContents(): Int = 0

        /**
         * Fields are written in a fixed order that differs from the constructor's. Any reader must
         * consume them in exactly this sequence: a long rowId first, then the strings and ints,
         * and the thumbnail byte array last.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                writeLong(rowId)
                writeString(comment)
                writeString(deviceId)
                writeString(deviceName)
                writeInt(expireAt)
                writeInt(fileCount)
                writeLong(fileSize)
                // read travels as a single byte, 1 for true and 0 for false.
                writeByte((if (read) 1 else 0).toByte())
                writeString(key)
                writeString(osType)
                writeString(profileName)
                writeInt(sentAt)
                writeByteArray(thumbnail)
            }
        }
    }
}
