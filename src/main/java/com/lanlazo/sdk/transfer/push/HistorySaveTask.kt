package com.lanlazo.sdk.transfer.push

import com.lanlazo.sdk.transfer.database.TransferHistoryTable
import com.lanlazo.sdk.transfer.push2.DatabaseMigrator

/**
 * Writes a finished transfer to the history table.
 */
class HistorySaveTask(handler: DatabaseMigrator, private val historyTable: TransferHistoryTable, private val entry: TransferHistoryTable.TransferHistory) : Runnable {
    override fun run() {
        historyTable.insertRecord(entry)
    }
}
