/*
 * When a content-model run finishes, pairs each transfer with its sub-item's total size and count
 * and posts the resulting history list to the listener on the handler's thread.
 */
package com.lanlazo.sdk.transfer.push2

import android.os.Handler
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.model2.TransferListProvider
import com.lanlazo.sdk.transfer.model3.ContentModelRunner
import java.util.ArrayList

internal class HistoryListNotifier(transferContext: TransferContext, private val historySource: TransferListProvider, private val handler: Handler, private val listener: SendAnywhere.HistoryListener) : ContentModelRunner.EmptyListener()
{
	override fun onFinish(sender: ContentModelRunner<*>, success: Boolean)
	{
		val transferHistories = ArrayList<TransferContext.TransferHistoryItem>()
		if (success)
		{
			var itemIndex = 0
			// The bound is re-read on every pass, and a null transfers list counts as zero. A
			// failed run still posts an empty list.
			while (itemIndex < (historySource.model.transfers?.size ?: 0))
			{
				val item = historySource.getItem(itemIndex)
				val subItem = historySource.getSubItem(itemIndex)
				// An index whose item or sub-item is null is left out, so the list can be shorter
				// than the model.
				if (item != null && subItem != null)
				{
					transferHistories.add(TransferContext.TransferHistoryItem(item, subItem.totalSize, subItem.count))
				}
				itemIndex++
			}
		}

		handler.post {
			listener.onGetHistory(transferHistories)
		}
	}
}
