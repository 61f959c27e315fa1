/*
 * Shows Android notifications for SDK transfers and handles taps on them. onAttach registers
 * taskListener with the transfer manager. Each started transfer is added to a single shared
 * TransferNotification as a TransferEntry. Each entry observes its TransferProgress and calls
 * updateNotification, which rebuilds the text from every started entry and posts it. Taps and
 * dismissals go through PendingIntents to TransferIntentService, which posts work to the main
 * looper: a tap opens an activity for the newest entry, and a dismissal clears the entries.
 * cancelNotifications drops both notification objects.
 */
package com.lanlazo.sdk.transfer.manager

import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.lanlazo.paprika.transfer.QueryPushKeyTask
import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.activity.ActivityActivity
import com.lanlazo.sdk.transfer.activity.DummyActivity
import com.lanlazo.sdk.transfer.log.FileUtils
import com.lanlazo.sdk.transfer.model.TransferState
import com.lanlazo.sdk.transfer.notification.BaseNotification
import com.lanlazo.sdk.transfer.notification.NotificationUtils
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.lanlazo.sdk.transfer.push.lifecycle.LifecycleComponent
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.progress.TransferProgress
import java.util.LinkedList

/**
 * Holds at most one transfer notification and one push notification, each null until created and
 * reset to null by cancelNotifications.
 */
class SdkNotificationManager : LifecycleComponent() {

    // Notification Class

    // Applies the configured small and large icons, falling back to the SDK defaults.
    open inner class SdkBaseNotification(context: Context, notificationId: Int) : BaseNotification(context, notificationId) {

        /**
         * Needs TransferContext to exist, since the !! throws otherwise. Icons from the settings
         * take priority over the NotificationUtils defaults.
         */
        init {
            val settings = TransferContext.getInstance()!!.settings
            if (settings.notificationSmallIcon != null ) {
                builder.setSmallIcon(settings.notificationSmallIcon!!)
            } else {
                builder.setSmallIcon(NotificationUtils.getSmallIcon())
            }
            if (settings.notificationLargeIcon != null) {
                builder.setLargeIcon(settings.notificationLargeIcon)
            } else {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, NotificationUtils.getDefaultIcon()))
            }
        }
    }

    /**
     * Uses one fixed notification id, so each notify call replaces the previously shown transfer
     * notification instead of adding another.
     */
    open inner class TransferNotification : SdkBaseNotification(contextOf(this@SdkNotificationManager), R.id.sdk_transfer_notification) {
        /**
         * Builds one row of the notification from one TransferProgress. Creating an entry
         * subscribes both observers in init, and they update the owning notification from then on.
         */
        open inner class TransferEntry(var progress: TransferProgress) {
            val owner: TransferNotification = this@TransferNotification
            /**
             * started, fileCount and size are recorded once, when the progress first reports
             * started. percent changes on every file-progress callback.
             */
            var started = false
            var fileCount = 0
            var size: Long = 0
            var percent = 0

            init {
                progress.addObserver(object : TaskController.TaskObserver() {
                    override fun onEnd(sender: TaskController) {
                        // Stamps the notification time with the moment the task ends.
                        builder.setWhen(System.currentTimeMillis())
                        updateNotification()
                    }
                })
                progress.addObserver(object : TransferProgress.ProgressObserver() {
                    override fun onFileProgress(transfer: TransferProgress, done: Int, total: Int, fileIndex: Int, state: TransferTask.FileState) {
                        super.onFileProgress(transfer, done, total, fileIndex, state)
                        // The also writes isStarted into started while the condition tests it.
                        // With started false and isStarted true, counts and time are recorded
                        // once. Later calls skip because started is already true. While isStarted
                        // stays false, updateNotification keeps skipping this entry.
                        if (!started && progress.isStarted.also { started = it }) {
                            fileCount = progress.fileCountToTransfer
                            size = progress.sizeToTransfer
                            builder.setWhen(System.currentTimeMillis())
                            updateNotification()
                        }
                        // Integer percentage of the progress, e.g. done 7500 of total 10000 gives 75.
                        percent = done * 100 / total
                        updateNotification()
                    }
                })
            }
        }

        /**
         * Null before the first onStarted and after cancelNotifications or a dismissal. Ordered
         * newest first.
         */
        var entries: MutableList<TransferEntry>? = null

        init {
            builder.setContentTitle(context.getString(R.string.notification_title_transfer))
            // Both intents target TransferIntentService but differ in action and request code (0
            // and 1), so they stay two separate PendingIntents. FLAG_UPDATE_CURRENT reuses an
            // existing match.
            val contentIntent = Intent(context, TransferIntentService::class.java).setAction("SdkNotificationManager.ACTION_NOTIFICATION_CONTENT")
            builder.setContentIntent(PendingIntent.getService(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            val dismissIntent = Intent(context, TransferIntentService::class.java).setAction("SdkNotificationManager.ACTION_NOTIFICATION_DISMISS")
            builder.setDeleteIntent(PendingIntent.getService(context, 1, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        }

        /**
         * Rebuilds the whole notification on each call and ignores entries that have not started.
         * The first started entry, which is the newest, supplies the collapsed text. Every started
         * entry adds an inbox line, and the badge number is the count of started entries.
         */
        fun updateNotification() {
            val list = entries
            if (list == null || list.isEmpty()) {
                return
            }
            val files = context.getString(R.string.sdk_files)
            var inboxStyle: NotificationCompat.InboxStyle? = null
            var index = 0
            for (entry in list) {
                if (entry.started) {
                    var state: String? = null
                    val p = entry.progress
                    // A finished entry shows a word picked from detailedState. An unfinished one
                    // shows its percent, e.g. "75%".
                    if (p.isFinished) {
                        var stateId: Int? = null
                        // For 257 the transfer mode picks the text: upload to server gives
                        // link_shared, receiving modes give received, and all others give sent.
                        if (p.detailedState == 257) {
                            val mode = p.transferMode
                            if (mode == TransferState.UPLOAD_TO_SERVER) {
                                stateId = R.string.link_shared
                            } else if (mode.isReceiving()) {
                                stateId = R.string.received
                            } else {
                                stateId = R.string.sent
                            }
                        } else if (p.detailedState == 258) {
                            // For 258, isCompleted picks other_party_canceled over canceled.
                            if (p.isCompleted) {
                                stateId = R.string.other_party_canceled
                            } else {
                                stateId = R.string.canceled
                            }
                        } else if (p.detailedState == 259) {
                            stateId = R.string.failed
                        }
                        // Any other detailedState leaves stateId null, so the state text is empty.
                        if (stateId != null) {
                            state = entry.owner.context.getString(stateId)
                        } else {
                            state = ""
                        }
                    } else {
                        state = String.format("%d%%", entry.percent)
                    }
                    // For example, state "75%" and fileCount 3 give "75% <formatted size>/3 <files
                    // text>".
                    val infoString = String.format("%1\$s %2\$s/%3\$d %4\$s", state,
                            FileUtils.formatSize(entry.size), entry.fileCount, files)
                    // The post-increment tests for 0 before counting, so only the first started
                    // entry sets the content text and creates the style. After the loop, index
                    // equals the number of started entries.
                    if (index++ == 0) {
                        builder.setContentText(infoString)
                        inboxStyle = NotificationCompat.InboxStyle().setBigContentTitle(context.getString(R.string.notification_title_transfer))
                    }
                    inboxStyle?.addLine(infoString)
                }
            }
            // If no entry has started, nothing is posted and whatever was shown before stays.
            if (index > 0) {
                builder.setStyle(inboxStyle)
                builder.setNumber(index)
                notificationManager.notify(notificationId, builder.build())
            }
        }
    }


    /**
     * Tapping it opens ActivityActivity in a new task. keys is cleared by cancelNotifications.
     */
    open inner class PushNotification : SdkBaseNotification(contextOf(this@SdkNotificationManager), R.id.sdk_push_notification) {
        var keys: List<QueryPushKeyTask.KeyInfo>? = null

        init {
            val contentIntent = Intent(context, ActivityActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(contentPendingIntent)
        }

    }

    /**
     * Registered in onAttach and removed in onDetach. Only onStarted acts.
     */
    val taskListener: SdkTransferManager.TaskListener = object : SdkTransferManager.TaskListener {
        override fun onCompleted(transfer: TransferProgress) {
        }

        override fun onStarted(transfer: TransferProgress) {
            // The notification is created when the first transfer starts and reused until
            // cancelNotifications drops it.
            if (transferNotification == null) {
                transferNotification = TransferNotification()
            }
            val notification = transferNotification!!
            if (notification.entries == null) {
                notification.entries = LinkedList()
            }
            // New transfers go to the front, so entries[0] is always the most recent one.
            notification.entries!!.add(0, notification.TransferEntry(transfer))
            notification.updateNotification()
        }
    }

    var pushNotification: PushNotification? = null
    var transferNotification: TransferNotification? = null

    /**
     * TransferContext.instance must already be set, or the !! throws. Pair each attach with a
     * detach so the listener is not left registered.
     */
    override fun onAttach() {
        val transferManager = TransferContext.instance!!.transferManager
        transferManager.listeners.add(taskListener)
    }

    override fun onDetach() {
        val transferManager = TransferContext.instance!!.transferManager
        transferManager.listeners.remove(taskListener)
    }

    /**
     * Nulling entries makes later observer callbacks from old entries return early in
     * updateNotification. Nulling the fields makes the next onStarted build fresh notification
     * objects.
     */
    fun cancelNotifications() {
        pushNotification?.let {
            it.keys = null
            it.notificationManager.cancel(it.notificationId)
            pushNotification = null
        }
        transferNotification?.let {
            it.entries = null
            it.notificationManager.cancel(it.notificationId)
            transferNotification = null
        }
    }

    // Handles taps on and dismissals of the transfer notification.
    class TransferIntentService : IntentService(TransferIntentService::class.java.simpleName) {
        /**
         * Runs on the IntentService worker thread. Both branches post to the main looper, so
         * notification state is only touched there. A null intent or an unknown action does
         * nothing.
         */
        override fun onHandleIntent(intent: Intent?) {
            if (intent == null) {
                return
            }
            if (intent.action == "SdkNotificationManager.ACTION_NOTIFICATION_CONTENT") {
                Handler(Looper.getMainLooper()).post {
                    // If TransferContext does not exist at that moment, the tap is ignored.
                    val context = TransferContext.instance ?: return@post
                    val notificationManager = context.notificationManager
                    var task: TaskController? = null
                    notificationManager.transferNotification?.let { notification ->
                        if (!(notification.entries == null || notification.entries!!.isEmpty())) {
                            // entries[0] is the newest entry, so a tap opens the UI for the most
                            // recently started transfer, even if it has not reported started yet.
                            task = notification.entries!![0].progress
                        }
                    }

                    if (task != null) {
                        val intentSdk: Intent?
                        val uiModeKey = SdkTransferManager.UiModeKey.SdkUiMode
                        // ActivityActivity is chosen only when the SdkUiMode param is present and
                        // equals UI_MODE_ACTIVITY; otherwise DummyActivity. FLAG_ACTIVITY_NEW_TASK
                        // is needed because the start comes from a service context.
                        if (task!!.hasParam(uiModeKey.name) && task!!.getParam<Any>(uiModeKey.name) == SdkTransferManager.UiMode.UI_MODE_ACTIVITY) {
                            intentSdk = Intent(notificationManager.context, ActivityActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        } else {
                            intentSdk = Intent(notificationManager.context, DummyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intentSdk)
                    }
                }
            } else if (intent.action == "SdkNotificationManager.ACTION_NOTIFICATION_DISMISS") {
                Handler(Looper.getMainLooper()).post {
                    val transferContext = TransferContext.instance ?: return@post
                    val sdkManager = transferContext.notificationManager
                    // Unlike cancelNotifications, this keeps the TransferNotification object. The
                    // next onStarted reuses it with a fresh entry list, and observers of old
                    // entries stop posting while entries is null.
                    sdkManager.transferNotification?.let {
                        it.entries = null
                        it.notificationManager.cancel(it.notificationId)
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Supplies the manager's context to the notification superclass constructors.
         */
        fun contextOf(manager: SdkNotificationManager): Context {
            return manager.context
        }
    }
}
