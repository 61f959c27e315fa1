/*
 * Defines the "file_history" table, which holds per-file records linked to a transfer by
 * transfer_id, and the Parcelable FileHistoryItem that carries one row. Rows are read through
 * FileHistoryMapper and written through insertAll, which upserts each item keyed on transfer_id.
 * deleteByTransferId removes the rows of one transfer.
 */
package com.lanlazo.sdk.transfer.database

import android.os.Parcel
import android.os.Parcelable
import com.lanlazo.sdk.transfer.db.DatabaseProvider
import com.lanlazo.sdk.transfer.db.Table

internal class FileHistoryTable(connection: DatabaseProvider)
    : Table(connection, "file_history", createSql) {

    enum class FileHistoryColumn {
        transfer_id,
        path,
        transfer_size,
        file_name,
        file_length
    }

    class FileHistoryItem() : Parcelable {
        var transferId: String? = null
        var path: String? = null
        var transferSize: Long = 0
        var fileName: String? = null
        var fileLength: Long = 0

        override fun describeContents(): Int = 0
        /**
         * The write order (fileLength, fileName, path, transferId, transferSize) differs from the
         * declaration order, and any reader of the parcel must follow it.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeLong(fileLength)
                writeString(fileName)
                writeString(path)
                writeString(transferId)
                writeLong(transferSize)
            }
        }


        companion object CREATOR
    }

    /**
     * An empty or blank id deletes nothing and returns 0. Otherwise the where clause reads
     * transfer_id=? with the id bound as its argument, and the result of deleteRows is returned.
     */
    fun deleteByTransferId(transferId: String) = if (!transferId.isBlank()) {
        deleteRows("${FileHistoryColumn.transfer_id}=?", arrayOf(transferId))
    } else {
        0
    }

    /**
     * Items with a null transferId are skipped and count as 0. The rest pass transfer_id as the
     * key to insertOrUpdate, and the Long results are summed, which gives 0 for an empty
     * collection.
     */
    fun insertAll(dataList: Collection<FileHistoryItem>) = dataList.map {
        if (it.transferId != null)
            with(ContentValuesBuilder()) {
                putString(FileHistoryColumn.transfer_id, it.transferId)
                putString(FileHistoryColumn.path, it.path)
                putLong(FileHistoryColumn.transfer_size, it.transferSize)
                putLong(FileHistoryColumn.file_length, it.fileLength)
                putString(FileHistoryColumn.file_name, it.fileName)
                insertOrUpdate(values, FileHistoryColumn.transfer_id.name, it.transferId!!)
            }
        else {
            0L
        }
    }.sum()

    companion object {
        internal val createSql = schema.buildCreateTable(
                "file_history",
                arrayOf(
                        ColumnDefinition(FileHistoryColumn.transfer_id.toString(), "TEXT DEFAULT NULL"),
                        ColumnDefinition(FileHistoryColumn.path.toString(), "TEXT DEFAULT NULL"),
                        ColumnDefinition(FileHistoryColumn.transfer_size.toString(), "INTEGER DEFAULT 0"),
                        ColumnDefinition(FileHistoryColumn.file_length.toString(), "INTEGER DEFAULT 0"),
                        ColumnDefinition(FileHistoryColumn.file_name.toString(), "TEXT DEFAULT NULL")
                ),
                arrayOf(FileHistoryColumn.transfer_id)
        )
    }
}
