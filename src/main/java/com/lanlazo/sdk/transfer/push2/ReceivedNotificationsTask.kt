package com.lanlazo.sdk.transfer.push2

import android.os.Handler
import com.lanlazo.sdk.transfer.SendAnywhere

/**
 * Reads the unread received keys and hands them to the listener on the caller's handler.
 */
internal class ReceivedNotificationsTask(private val transferContext: TransferContext, private val handler: Handler, private val listener: SendAnywhere.ReceivedNotificationListener) : Runnable {
    override fun run() {
        val notifications = transferContext.sessionManager.receivedKeys.queryUnread().map { TransferContext.ReceivedNotificationItem(it) }
        handler.post { listener.onGetReceivedNotifications(notifications) }
    }
}
