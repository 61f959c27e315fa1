/*
 * Turns the cursor's current row into a FileHistoryItem by reading the five file_history columns
 * by name. The cursor must already sit on a row, and its query must include all five columns.
 */
package com.lanlazo.sdk.transfer.database

import android.database.Cursor

internal object FileHistoryMapper : (Cursor) -> FileHistoryTable.FileHistoryItem {
    override fun invoke(cursor: Cursor): FileHistoryTable.FileHistoryItem {
        return FileHistoryTable.FileHistoryItem().apply {
            transferId = cursor.getString(cursor.getColumnIndex(FileHistoryTable.FileHistoryColumn.transfer_id.name))
            path = cursor.getString(cursor.getColumnIndex(FileHistoryTable.FileHistoryColumn.path.name))
            transferSize = cursor.getLong(cursor.getColumnIndex(FileHistoryTable.FileHistoryColumn.transfer_size.name))
            fileLength = cursor.getLong(cursor.getColumnIndex(FileHistoryTable.FileHistoryColumn.file_length.name))
            fileName = cursor.getString(cursor.getColumnIndex(FileHistoryTable.FileHistoryColumn.file_name.name))
        }
    }

}
