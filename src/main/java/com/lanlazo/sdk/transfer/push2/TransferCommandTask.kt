/*
 * Records a transfer when its detailedState is 257 or its first file has started. It stores one
 * file-history row per non-excluded file, then writes the last-transfer state to the peer device
 * in both the device cache and the recent-devices table. Finally it notifies the session listeners
 * on the main handler.
 */
package com.lanlazo.sdk.transfer.push2

import android.text.TextUtils
import android.util.Log
import com.lanlazo.sdk.transfer.database.FileHistoryTable
import com.lanlazo.sdk.transfer.progress.TransferProgress
import java.util.LinkedList

internal class TransferCommandTask(private val session: TransferSessionManager, private val command: TransferProgress) : Runnable
{
	override fun run() {
		if (command.detailedState == 257 || command.firstFileStarted) {
			val fileHistories = LinkedList<FileHistoryTable.FileHistoryItem>()
			// In this branch the files list must be non-null.
			val files = command.files!!

			for (i in files.indices) {
				val transferState = files[i]
				if (!transferState.isExcluded) {
					val item = FileHistoryTable.FileHistoryItem()
					item.fileLength = transferState.totalSize
					item.transferId = command.transferId
					item.transferSize = transferState.transferSize
					item.path = transferState.file.toString()
					item.fileName = transferState.pathName
					fileHistories.add(item)
				}
			}

			val fileHistoryTable = session.dbStore.getFileHistory()
			// A failed insert is printed and ignored, so the device update and the listeners still
			// run.
			try {
				fileHistoryTable.insertAll(fileHistories)
			} catch (e: Exception) {
				e.printStackTrace()
			}

			// A null or empty peer id skips both device updates, but the listeners are still
			// notified.
			if (!TextUtils.isEmpty(command.peerDeviceId)) {
				TransferContext.getInstance()!!.deviceCache.saveLastTransfer(command.peerDeviceId!!, command.transferId, command.stateToString(command.detailedState), command.deactivatedTime)
				session.recentDevices.updateTransfer(command.peerDeviceId!!, command.transferId, command.stateToString(command.detailedState)!!, command.deactivatedTime)
			} else {
				Log.d("SdkDatabaseManager", "Peer device id is null.")
			}

			// Listeners run on the main thread, after the database writes above.
			session.mainHandler.post {
				for (listener in session.listeners) {
					listener.onTransferRecorded(command)
				}
			}
		}
	}
}
