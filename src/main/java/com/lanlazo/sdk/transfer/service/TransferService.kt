/*
 * A bound service whose binder starts TransferProgress tasks on the executor it is given. A shared
 * counter of running tasks keeps the service in the foreground, with its notification, from the
 * first start until the last end.
 */
package com.lanlazo.sdk.transfer.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.notification.BaseNotification
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.progress.TransferProgress
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the transfers that SdkTransferManager queues, in the foreground with the service
 * notification while any of them runs.
 */
class TransferService : Service() {
    inner class TransferBinder : Binder() {
        val service: TransferService
            get() = this@TransferService

        fun executeTask(task: TransferProgress, executor: ExecutorService) {
            // The observer is added before start, so even a task that ends at once is counted
            // down.
            task.addObserver(object : TaskController.TaskObserver() {
                override fun onEnd(sender: TaskController) {
                    // stopForeground(true) also removes the notification, and only the task that
                    // brings the count back to zero calls it.
                    if (running.decrementAndGet() == 0) stopForeground(true)
                }
            })
            // Only the start that raises the count from zero goes foreground: with two tasks, the
            // first moves 0 to 1 and calls startForeground, the second moves 1 to 2 and does not.
            if (running.getAndIncrement() == 0) {
                notification?.let { startForeground(it.notificationId, it.builder.build()) }
            }
            task.start<TransferProgress>(this@TransferService, executor)
        }
    }

    var notification: BaseNotification? = null
    /**
     * Tasks started through the binder that have not yet ended.
     */
    private val running = AtomicInteger()
    private val binder = TransferBinder()

    override fun onCreate() {
        super.onCreate()
        notification = object : BaseNotification(this, R.id.sdk_service_notification) {}
    }

    override fun onBind(intent: Intent?): IBinder = binder
}
