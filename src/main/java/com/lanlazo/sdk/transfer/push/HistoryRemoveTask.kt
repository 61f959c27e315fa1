/*
 * A Runnable that deletes one transfer by its id through the session manager's history database
 * when it runs, typically queued on an executor.
 */
package com.lanlazo.sdk.transfer.push

import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.database.TransferHistoryTable
import com.lanlazo.sdk.transfer.push2.TransferSessionManager

/**
 * Removes a transfer's history record and its file rows.
 */
class HistoryRemoveTask(private val sessionManager: TransferSessionManager, historyTable: TransferHistoryTable, private val transferId: String, deviceTable: RecentDeviceTable) : Runnable {
    override fun run() {
        sessionManager.dbStore.deleteTransfer(transferId)
    }
}
