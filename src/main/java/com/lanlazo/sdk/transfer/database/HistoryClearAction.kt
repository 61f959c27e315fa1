/*
 * Clears both history tables by calling deleteRows with no filter, transfer history first and then
 * file history.
 */
package com.lanlazo.sdk.transfer.database

internal class HistoryClearAction(private val owner: HistoryDatabase) : () -> Unit {
    override fun invoke() {
        owner.getTransferHistory().deleteRows(null, null)
        owner.getFileHistory().deleteRows(null, null)
    }

}
