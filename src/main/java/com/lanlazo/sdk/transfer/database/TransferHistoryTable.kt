/*
 * Defines the transfer_history SQLite table and the TransferHistory record kept in it, with one
 * row per transfer_id. The create statement is built once in the companion from the Column names
 * plus SQL types and defaults, and the Table base class receives it together with the table name.
 * insertRecord flattens a record into ContentValues for insertOrUpdate, and TransferHistoryMapper
 * rebuilds a record from a cursor row. TransferHistory is also Parcelable, and its writer and
 * CREATOR must list the same fields in the same order.
 */
package com.lanlazo.sdk.transfer.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.lanlazo.sdk.transfer.db.DatabaseProvider
import com.lanlazo.sdk.transfer.db.Table
import com.lanlazo.sdk.transfer.model.TransferMode
import com.lanlazo.sdk.transfer.model.TransferState

class TransferHistoryTable(connection: DatabaseProvider)
    : Table(connection, "transfer_history", createSql) {

    companion object {
        /**
         * The time columns default to the current epoch time in milliseconds, because
         * strftime('%s','now') gives seconds and is multiplied by 1000, so 1,700,000,000 s becomes
         * 1,700,000,000,000 ms. The second array passes peer_state and peer_device_id to
         * buildCreateTable.
         */
        @JvmField
        var createSql = Table.schema.buildCreateTable("transfer_history",
                arrayOf(
                        Table.ColumnDefinition.create(Column.transfer_id, "TEXT PRIMARY KEY"),
                        Table.ColumnDefinition.create(Column.key, "TEXT DEFAULT NULL"),
                        Table.ColumnDefinition.create(Column.link, "TEXT DEFAULT NULL"),
                        Table.ColumnDefinition.create(Column.mode, "TEXT DEFAULT NULL"),
                        Table.ColumnDefinition.create(Column.transfer_type, "TEXT DEFAULT NULL"),
                        Table.ColumnDefinition.create(Column.expire_time, "DATETIME DEFAULT (strftime('%s','now') * 1000)"),
                        Table.ColumnDefinition.create(Column.state, "TEXT DEFAULT NULL"),
                        Table.ColumnDefinition.create(Column.detailed_state, "TEXT DEFAULT NULL"),
                        Table.ColumnDefinition.create(Column.error, "TEXT DEFAULT NULL"),
                        Table.ColumnDefinition.create(Column.peer_device_id, "TEXT DEFAULT NULL"),
                        Table.ColumnDefinition.create(Column.cancel_by_opponent, "BOOLEAN DEFAULT 0"),
                        Table.ColumnDefinition.create(Column.start_time, "DATETIME DEFAULT (strftime('%s','now') * 1000)"),
                        Table.ColumnDefinition.create(Column.finish_time, "DATETIME DEFAULT (strftime('%s','now') * 1000)"),
                        Table.ColumnDefinition.create(Column.temporary, "BOOLEAN DEFAULT 0"),
                        Table.ColumnDefinition.create(Column.peer_state, "INTEGER DEFAULT 0"),
                        Table.ColumnDefinition.create(Column.file_count, "INTEGER DEFAULT 0"),
                        Table.ColumnDefinition.create(Column.file_size, "INTEGER DEFAULT 0"),
                        Table.ColumnDefinition.create(Column.transfer_size, "INTEGER DEFAULT 0"),
                        Table.ColumnDefinition.create(Column.use_storage, "INTEGER DEFAULT 0")
                ),
                arrayOf(Column.peer_state, Column.peer_device_id)
        )
    }

    /**
     * The constant names are used unchanged as SQL column names in the schema, in ContentValues
     * and in the mapper's cursor lookups, so renaming a constant renames the column.
     */
    enum class Column {
        transfer_id, key, link, mode, transfer_type, expire_time, state, detailed_state, error,
        peer_device_id, cancel_by_opponent, start_time, finish_time, temporary, peer_state, file_count, file_size, transfer_size,
        use_storage
    }

    /**
     * An upgrade leaves this table's existing columns and rows as they are.
     */
    override fun onUpgradeTable(db: SQLiteDatabase) {
        // no table-specific setup
    }

    /**
     * An empty id returns 0 without touching the database. Otherwise it returns deleteRows' result
     * for the row whose transfer_id matches.
     */
    fun deleteById(transferId: String): Int {
        return if (!TextUtils.isEmpty(transferId)) {
            deleteRows("${Column.transfer_id.name}=?", arrayOf(transferId))
        } else 0
    }

    /**
     * Every column is given an explicit value, so the SQL defaults never apply through this path.
     * A record whose times are still 0 stores 0, not the current time.
     */
    fun insertRecord(data: TransferHistory): Long {
        val cv = ContentValues()

        cv.put(Column.transfer_id.name, data.transferId)
        cv.put(Column.key.name, data.key)
        cv.put(Column.link.name, data.link)
        // Stored as the constant name, which the mapper passes to TransferState.parse.
        cv.put(Column.mode.name, data.mode.name)
        // The mapper upper-cases this text and calls valueOf. If toString is not a case variant of
        // the constant's name, the value reads back as UNKNOWN.
        cv.put(Column.transfer_type.name, data.transferType.toString())
        cv.put(Column.expire_time.name, data.expireTime)
        cv.put(Column.state.name, data.state)
        cv.put(Column.detailed_state.name, data.detailedState)
        cv.put(Column.error.name, data.error)
        cv.put(Column.peer_device_id.name, data.peerDeviceId)
        // ContentValues stores Boolean as 1 or 0, which matches the mapper's != 0 test.
        cv.put(Column.cancel_by_opponent.name, data.cancelByOpponent)
        cv.put(Column.start_time.name, data.startTime)
        cv.put(Column.finish_time.name, data.finishTime)
        cv.put(Column.temporary.name, data.temporary)
        cv.put(Column.peer_state.name, data.peerState)
        cv.put(Column.file_count.name, data.fileCount)
        cv.put(Column.file_size.name, data.fileSize)
        cv.put(Column.transfer_size.name, data.transferSize)
        cv.put(Column.use_storage.name, data.useStorage)

        // transfer_id is both the primary key and the column insertOrUpdate matches on. The Long
        // result comes straight from insertOrUpdate.
        return insertOrUpdate(cv, Column.transfer_id.name, data.transferId)
    }

    /**
     * Only transferId, key and mode are required to construct a record. The other fields start as
     * null, 0, false or UNKNOWN until the mapper or CREATOR sets them.
     */
    class TransferHistory(
            var transferId: String,
            var key: String,
            var mode: TransferState,)
        : Parcelable {
        var link: String? = null
        var transferType = TransferMode.UNKNOWN
        var expireTime: Long = 0
        var state: String? = null
        var detailedState: String? = null
        var error: String? = null
        var peerDeviceId: String? = null
        var cancelByOpponent = false
        var startTime: Long = 0
        var finishTime: Long = 0
        var temporary = false
        var peerState = 0
        var fileCount = 0
        var fileSize: Long = 0
        var transferSize: Long = 0
        var useStorage = false

        /**
         * No file descriptors are written, so no content flags are reported.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The order here is the wire format and must stay in step with createFromParcel. Booleans
         * go out as a single byte 1 or 0, and the two enums go out through writeSerializable.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeByte(if (cancelByOpponent) 1.toByte() else 0.toByte())
            dest.writeString(detailedState)
            dest.writeString(error)
            dest.writeLong(expireTime)
            dest.writeLong(finishTime)
            dest.writeByte(if (temporary) 1.toByte() else 0.toByte())
            dest.writeString(key)
            dest.writeString(link)
            dest.writeString(peerDeviceId)
            dest.writeLong(startTime)
            dest.writeString(state)
            dest.writeString(transferId)
            dest.writeSerializable(mode)
            dest.writeSerializable(transferType)
            dest.writeInt(peerState)
            dest.writeInt(fileCount)
            dest.writeLong(fileSize)
            dest.writeLong(transferSize)
            dest.writeByte(if (useStorage) 1.toByte() else 0.toByte())
        }

        companion object {
            /**
             * Reads the fields back in writeToParcel's order; the constructor's three come late in
             * it, so the ones before them are held until then.
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<TransferHistory> {
                override fun createFromParcel(source: Parcel): TransferHistory {
                    val cancelByOpponent = source.readByte() != 0.toByte()
                    val detailedState = source.readString()
                    val error = source.readString()
                    val expireTime = source.readLong()
                    val finishTime = source.readLong()
                    val temporary = source.readByte() != 0.toByte()
                    // The !! matches the non-null constructor parameter. writeToParcel writes key
                    // from a non-null property, so the value read here is not null.
                    val key = source.readString()!!
                    val link = source.readString()
                    val peerDeviceId = source.readString()
                    val startTime = source.readLong()
                    val state = source.readString()
                    val transferId = source.readString()!!
                    // mode is the thirteenth value, right after transferId, and is read here so
                    // the constructor can run.
                    return TransferHistory(transferId, key, source.readSerializable() as TransferState).also {
                        it.cancelByOpponent = cancelByOpponent
                        it.detailedState = detailedState
                        it.error = error
                        it.expireTime = expireTime
                        it.finishTime = finishTime
                        it.temporary = temporary
                        it.link = link
                        it.peerDeviceId = peerDeviceId
                        it.startTime = startTime
                        it.state = state
                        // The six fields written after mode are read here in the same order:
                        // transferType, peerState, fileCount, fileSize, transferSize and
                        // useStorage.
                        it.transferType = source.readSerializable() as TransferMode
                        it.peerState = source.readInt()
                        it.fileCount = source.readInt()
                        it.fileSize = source.readLong()
                        it.transferSize = source.readLong()
                        it.useStorage = source.readByte() != 0.toByte()
                    }
                }

                // Gives an array of the requested size with every slot null, as Parcelable.Creator
                // requires.
                override fun newArray(size: Int) = arrayOfNulls<TransferHistory>(size)
            }
        }
    }
}
