package com.lanlazo.sdk.transfer.push

import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.database.TransferHistoryTable
import com.lanlazo.sdk.transfer.push2.DatabaseMigrator

/**
 * Removes a transfer's history record and its file rows.
 */
class HistoryRemoveTask(private val handler: DatabaseMigrator, historyTable: TransferHistoryTable, private val transferId: String, deviceTable: RecentDeviceTable) : Runnable {
    override fun run() {
        handler.dbStore.deleteTransfer(transferId)
    }
}
