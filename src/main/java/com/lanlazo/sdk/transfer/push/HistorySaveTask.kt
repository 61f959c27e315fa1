/*
 * A Runnable that holds one finished history entry and its table, and inserts that entry each time
 * it runs.
 */
package com.lanlazo.sdk.transfer.push

import com.lanlazo.sdk.transfer.database.TransferHistoryTable
import com.lanlazo.sdk.transfer.push2.TransferSessionManager

/**
 * Writes a finished transfer to the history table.
 */
class HistorySaveTask(sessionManager: TransferSessionManager, private val historyTable: TransferHistoryTable, private val entry: TransferHistoryTable.TransferHistory) : Runnable {
    override fun run() {
        historyTable.insertRecord(entry)
    }
}
