/*
 * Builds one TransferHistory from the row the cursor is currently on, looking up each column by
 * its Column enum name. The object is itself a function from Cursor to TransferHistory, so it can
 * be passed wherever that mapping is expected. It is the reverse of
 * TransferHistoryTable.insertRecord. It reads the three constructor values first and sets every
 * other field inside the apply block.
 */
package com.lanlazo.sdk.transfer.database

import android.database.Cursor
import com.lanlazo.sdk.transfer.database.TransferHistoryTable.TransferHistory
import com.lanlazo.sdk.transfer.model.TransferMode
import com.lanlazo.sdk.transfer.model.TransferState

object TransferHistoryMapper : (Cursor) -> TransferHistory {
    override fun invoke(cursor: Cursor): TransferHistory {
        // getColumnIndex gives -1 for a name the cursor lacks, so the query must select every
        // column in Column.
        val transferId = cursor.getString(cursor.getColumnIndex(TransferHistoryTable.Column.transfer_id.name))
        val key = cursor.getString(cursor.getColumnIndex(TransferHistoryTable.Column.key.name))

        val mode = cursor.getString(cursor.getColumnIndex(TransferHistoryTable.Column.mode.name))
        // insertRecord stores the mode as the enum constant's name, and TransferState.parse turns
        // that text back into a state.
        return TransferHistory(transferId, key, TransferState.parse(mode)).apply {
            link = cursor.getString(cursor.getColumnIndex(TransferHistoryTable.Column.link.name))

            val transferTypeName: String = cursor.getString(cursor.getColumnIndex(TransferHistoryTable.Column.transfer_type.name))
            // Only valueOf is inside the try, so a stored name that matches no TransferMode
            // constant after upper-casing becomes UNKNOWN instead of throwing.
            transferType = try {
                TransferMode.valueOf(transferTypeName.toUpperCase())
            } catch (ignore: Exception) {
                TransferMode.UNKNOWN
            }
            expireTime = cursor.getLong(cursor.getColumnIndex(TransferHistoryTable.Column.expire_time.name))

            state = cursor.getString(cursor.getColumnIndex(TransferHistoryTable.Column.state.name))
            detailedState = cursor.getString(cursor.getColumnIndex(TransferHistoryTable.Column.detailed_state.name))
            error = cursor.getString(cursor.getColumnIndex(TransferHistoryTable.Column.error.name))
            peerDeviceId = cursor.getString(cursor.getColumnIndex(TransferHistoryTable.Column.peer_device_id.name))
            // Booleans are kept as integers, and any non-zero value reads as true.
            cancelByOpponent = cursor.getInt(cursor.getColumnIndex(TransferHistoryTable.Column.cancel_by_opponent.name)) != 0
            startTime = cursor.getLong(cursor.getColumnIndex(TransferHistoryTable.Column.start_time.name))
            finishTime = cursor.getLong(cursor.getColumnIndex(TransferHistoryTable.Column.finish_time.name))
            // Same integer-to-boolean rule as cancel_by_opponent.
            temporary = cursor.getInt(cursor.getColumnIndex(TransferHistoryTable.Column.temporary.name)) != 0

            peerState = cursor.getInt(cursor.getColumnIndex(TransferHistoryTable.Column.peer_state.name))

            fileCount = cursor.getInt(cursor.getColumnIndex(TransferHistoryTable.Column.file_count.name))
            fileSize = cursor.getLong(cursor.getColumnIndex(TransferHistoryTable.Column.file_size.name))
            transferSize = cursor.getLong(cursor.getColumnIndex(TransferHistoryTable.Column.transfer_size.name))
            useStorage = cursor.getInt(cursor.getColumnIndex(TransferHistoryTable.Column.use_storage.name)) != 0
        }
    }
}
