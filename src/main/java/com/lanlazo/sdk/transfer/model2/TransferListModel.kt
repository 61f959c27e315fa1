/*
 * Reads transfer history for the values in filters: the unread received keys when asked for, the
 * transfers whose mode matches the chosen filter groups ordered by finish time descending, and for
 * each transfer a summary of its files' count and total size. doWork builds the results in locals
 * and assigns them to the public fields at the end.
 */
package com.lanlazo.sdk.transfer.model2

import android.content.Context
import com.lanlazo.sdk.transfer.database.FileHistoryMapper
import com.lanlazo.sdk.transfer.database.FileHistoryTable
import com.lanlazo.sdk.transfer.database.HistoryDatabase.HistoryTable
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable.ReceivedKey
import com.lanlazo.sdk.transfer.database.TransferHistoryMapper
import com.lanlazo.sdk.transfer.database.TransferHistoryTable.Column
import com.lanlazo.sdk.transfer.database.TransferHistoryTable.TransferHistory
import com.lanlazo.sdk.transfer.model.TransferState
import com.lanlazo.sdk.transfer.model3.ContentModel
import com.lanlazo.sdk.transfer.push2.TransferContext
import java.util.ArrayList
import java.util.EnumSet

class TransferListModel : ContentModel() {


    /**
     * Null until doWork first completes; after that each of the three lists holds the latest run's
     * result.
     */
    @JvmField


    var receivedKeys: List<ReceivedKey>? = null
    @JvmField
    var transfers: List<TransferHistory>? = null
    @JvmField
    var summaries: List<TransferSummary>? = null
    /**
     * Resolved at construction, so TransferContext must be initialized before the model is
     * created, or the !! throws.
     */
    private var sessionManager = TransferContext.getInstance()!!.sessionManager

    /**
     * Starts empty; callers add TransferFilter values before doWork runs.
     */
    var filters = EnumSet.noneOf(TransferFilter::class.java)

    override fun doWork(context: Context, code: Int) {
        var receivedKeys: List<ReceivedKey>? = if (filters.contains(TransferFilter.RECEIVED_KEY)) {
            sessionManager.dbStore.getTable<ReceivedKeysTable>(HistoryTable.ReceivedKeys).queryUnread()
        } else {
            ArrayList()
        }

        val transferListTable = sessionManager.dbStore.getTransferHistory()

        // SEND maps to two modes, and the size of flagSet sets the placeholder count: SEND alone
        // yields mode IN (?,?) with the arguments SEND_DIRECTLY and UPLOAD_TO_DEVICE.
        val flagSet = EnumSet.noneOf(TransferState::class.java)

        if (filters.contains(TransferFilter.RECEIVE)) {
            flagSet.add(TransferState.RECEIVE)
        }
        if (filters.contains(TransferFilter.SEND)) {
            flagSet.add(TransferState.SEND_DIRECTLY)
            flagSet.add(TransferState.UPLOAD_TO_DEVICE)
        }
        if (filters.contains(TransferFilter.SHARE)) {
            flagSet.add(TransferState.UPLOAD_TO_SERVER)
        }
        val transfers: MutableList<TransferHistory> = transferListTable.queryInto(ArrayList(),
                null, "${Column.mode.name} IN (${flagSet.joinToString(",") { "?" }})", flagSet.map { it.name }.toTypedArray(), null, null, Column.finish_time.name + " DESC",
                null, TransferHistoryMapper)


        // summaries[i] describes transfers[i]; one file query runs for each transfer.
        val summaries = ArrayList<TransferSummary>(transfers.size)


        val fileHistoryTable = sessionManager.dbStore.getFileHistory()
        transfers.forEach {
            val files = fileHistoryTable.queryInto(ArrayList(), null, "${FileHistoryTable.FileHistoryColumn.transfer_id.name}=?", arrayOf(it.transferId), null, null, null, null, FileHistoryMapper)
            var totalSize = 0L
            // Files of 100 and 250 bytes give TransferSummary(2, 350); a null query result gives
            // (0, 0).
            files?.forEach {
                totalSize += it.fileLength
            }

            val item = if (files != null) {
                TransferSummary(files.size, totalSize)
            } else {
                TransferSummary(0, 0)
            }
            summaries.add(item)
        }

        this.receivedKeys = receivedKeys
        this.transfers = transfers
        this.summaries = summaries
    }

    class TransferSummary(val count: Int, val totalSize: Long)

    enum class TransferFilter {
        RECEIVED_KEY, SHARE, SEND, RECEIVE
    }
}
