/*
 * Opens the history database file at schema version 3, creates its tables on construction, and
 * gives typed access to them through HistoryTable keys.
 */
package com.lanlazo.sdk.transfer.database

import android.content.Context
import com.lanlazo.sdk.transfer.db.Database

internal class HistoryDatabase(context: Context,
                               fileName: String) :
        Database<HistoryDatabase.HistoryTable>(context, fileName, DB_VERSION) {

    /**
     * The cast throws ClassCastException if the table registered under this key is not a
     * FileHistoryTable.
     */
    fun getFileHistory() = getTable(HistoryTable.FileHistory) as FileHistoryTable

    fun getTransferHistory() = getTable(HistoryTable.TransferHistory) as TransferHistoryTable

    /**
     * Removes the transfer row and then its file rows inside a single runInTransaction block.
     */
    fun deleteTransfer(transferId: String) {
        runInTransaction {
            getTransferHistory().deleteById(transferId)
            getFileHistory().deleteByTransferId(transferId)
        }
    }

    enum class HistoryTable {
        FileHistory,
        MyDevices,
        ReceivedKeys,
        RecentDevices,
        TransferHistory,
        MyLink,
        Devices
    }

    companion object {
        private const val DB_VERSION = 3
    }

    init {
        createTables(context)
    }
}
