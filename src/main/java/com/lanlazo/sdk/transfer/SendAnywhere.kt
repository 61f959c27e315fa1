/*
 * Exposes the SDK's public entry points as a singleton of static methods: setup and teardown,
 * intent builders and dialogs for sending and receiving, and queries and deletions over devices,
 * history and received notifications. init must run first, because it installs the ExecutorManager
 * that shutdown later clears and that getDeviceList and getHistory dereference with !!. The
 * device, history, notification and nearby calls read TransferContext.instance and return silently
 * when it is null, while getSettings creates that context on demand. Calls that report results
 * build a Handler from the calling thread's Looper, so they must run on a thread that has one, and
 * they hand the work to a provider, a cache or an executor.
 */
package com.lanlazo.sdk.transfer

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.lanlazo.paprika.transfer.BaseTask
import com.lanlazo.sdk.transfer.activity.ActivityActivity
import com.lanlazo.sdk.transfer.activity.ReceiveActivity
import com.lanlazo.sdk.transfer.activity.SendActivity
import com.lanlazo.sdk.transfer.database.HistoryClearAction
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.model2.TransferListProvider
import com.lanlazo.sdk.transfer.model2.DeviceListProvider
import com.lanlazo.sdk.transfer.model2.TransferListModel
import com.lanlazo.sdk.transfer.model2.DeviceListModel
import com.lanlazo.sdk.transfer.progressdialog.ReceiveKeyDialog
import com.lanlazo.sdk.transfer.progressdialog.SendKeyDialog
import com.lanlazo.sdk.transfer.push2.DeviceListNotifier
import com.lanlazo.sdk.transfer.push2.DeviceListenerAdapter
import com.lanlazo.sdk.transfer.push2.HistoryListNotifier
import com.lanlazo.sdk.transfer.push2.ReceivedNotificationsTask
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.lanlazo.sdk.transfer.push2.TrustedDevicesResetTask
import java.io.File
import java.util.regex.Pattern

object SendAnywhere {

    /**
     * Callers reach this through getSettings; recordHistory is read-only here and is changed
     * through setRecordTransferHistory.
     */
    interface Settings {
        var filePattern: Pattern?
        var transferTimeout: Long
        var deviceToken: String?
        var trustedDevicesOption: TrustedDevicesOption
        var profileName: String?
        var duplicateFileOption: DuplicateFileOption
        var downloadDir: File?
        var theme: Theme
        var notificationLargeIcon: Bitmap?
        var notificationSmallIcon: Int?
        val recordHistory: Boolean
        fun setRecordTransferHistory(value: Boolean)
    }

    interface TransferResult {
        val type: TransferType
        val state: TransferState
        /**
         * In CommandResult, fileCount counts the files that are not excluded, totalFileCount
         * counts every file, and transferredFileCount counts the completed ones.
         */
        val fileCount: Int
        val totalFileCount: Int
        val transferredFileCount: Int
    }

    interface ResultCallback {
        fun onResult(result: TransferResult)
    }

    /**
     * Setters write into extras and return the builder for chaining; nothing reaches an Intent
     * until build copies the whole bundle into the one that createIntent returns.
     */
    abstract class IntentBuilder(val context: Context) {
        val extras: Bundle = Bundle()

        fun setInformationTitle(textId: Int): IntentBuilder {
            extras.putInt("INFORMATION_TITLE", textId)
            return this
        }

        fun setInformationText(textId: Int): IntentBuilder {
            extras.putInt("INFORMATION_TEXT", textId)
            return this
        }

        /**
         * When createIntent returns null, build returns null and adds no flags or extras. NEW_TASK
         * is added only for non-Activity contexts, because Android will not start an activity from
         * such a context without it; an Activity context keeps the caller's task.
         */
        fun build(): Intent? {
            val intent = createIntent(context)
            if (intent != null) {
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.putExtras(extras)
            }
            return intent
        }

        abstract fun createIntent(context: Context): Intent?
    }

    class SendIntentBuilder(context: Context, files: Array<File>?) : IntentBuilder(context) {

        /**
         * The typed null makes this call resolve to the primary constructor, whose init block then
         * stores no files. URIs are kept under their own key, so a builder made here carries URIs
         * and no files.
         */
        constructor(context: Context, uris: Array<Uri>?) : this(context, null as Array<File>?) {
            if (uris != null) {
                extras.putParcelableArray("uri", uris)
            }
        }

        init {
            if (files != null) {
                extras.putSerializable("file", files)
            }
        }

        fun setFeatureName(textId: Int): SendIntentBuilder {
            extras.putInt("FEATURE_NAME", textId)
            return this
        }

        fun setFeatureUri(uri: Uri?): SendIntentBuilder {
            extras.putParcelable("FEATURE_URI", uri)
            return this
        }

        override fun createIntent(context: Context): Intent {
            return Intent(context, SendActivity::class.java)
        }
    }

    class ReceiveIntentBuilder(context: Context) : IntentBuilder(context) {
        fun setKey(key: String?): ReceiveIntentBuilder {
            // A null key returns the builder unchanged, so no key extra is added.
            var key = key ?: return this
            val prefixes = arrayOf(
                "http://shortlink.example/",
                "https://shortlink.example/",
                "shortlink.example/",
                "https://quicklink.example/",
                "http://quicklink.example/",
                "quicklink.example/",
                "https://keylink.example/",
                "http://keylink.example/",
                "keylink.example/",
                "https://filelink.example/web/link/")
            // Strip a known link prefix so only the key remains
            val lower = key.toLowerCase()
            // Matching uses the lowercased copy, but the cut is made on the original, so the key
            // keeps its case. Only the first matching prefix is removed, and a key with no listed
            // prefix is stored as given. For example, a listed prefix written in capitals and
            // followed by AbC1 stores AbC1.
            for (s in prefixes) {
                if (lower.startsWith(s)) {
                    key = key.substring(s.length)
                    break
                }
            }

            extras.putString("key", key)
            return this
        }

        override fun createIntent(context: Context): Intent {
            return Intent(context, ReceiveActivity::class.java)
        }
    }

    enum class TrustedDevicesOption {
        ON,
        OFF,
        ASK
    }

    enum class TransferState {
        SUCCEEDED,
        CANCELLED,
        FAILED,
        SKIPPED
    }

    enum class DuplicateFileOption {
        RENAME,
        OVERWRITE
    }

    enum class TransferType {
        SEND,
        RECEIVE,
        SHARE
    }

    enum class Theme {
        DEFAULT,
        DARK
    }

    interface DeviceInfo {
        val id: String?
        val deviceName: String?
        val profileName: String?
        val isTrusted: Boolean?
    }

    interface DeviceListener {
        fun onGetDevice(device: DeviceInfo?)
    }

    interface DeviceListListener {
        fun onGetDeviceList(devices: List<DeviceInfo>)
    }

    interface TransferHistory {
        val id: String?
        val link: String?
        val key: String?
        val type: TransferType
        val finishedTime: Long
        val startTime: Long
        val state: TransferState
        val size: Long
        val fileCount: Int
        val peerDeviceId: String?
        val expireAt: Long
    }

    interface HistoryListener {
        fun onGetHistory(histories: List<TransferHistory>)
    }

    interface ReceivedNotification {
        val id: Long
        val profileName: String?
        val deviceName: String?
        val deviceId: String?
        val exireAt: Long
        val sendAt: Long
        val fileCount: Int
        val size: Long
    }

    interface ReceivedNotificationListener {
        fun onGetReceivedNotifications(notifications: List<ReceivedNotification>)
    }

    /**
     * Sets the API key and installs a new ExecutorManager on every call. The notification channel
     * step runs only when both the app's target SDK and the running device are at Android O or
     * later; if reading targetSdkVersion throws, the value stays 0 and the step is skipped.
     */
    @JvmStatic
    fun init(context: Context, apiKey: String?) {
        BaseTask.setApiKey(apiKey)
        ExecutorManager.instance = ExecutorManager(context)

        var targetSdkVersion = 0
        try {
            targetSdkVersion = context.applicationContext.applicationInfo.targetSdkVersion
        } catch (ignored: Exception) {
        }

        if (targetSdkVersion >= Build.VERSION_CODES.O) {
            // create notification channel
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (notificationManager != null) {
                val sdkVersion = Build.VERSION.SDK_INT
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    val channelName = context.getString(R.string.app_name)
                    // An existing channel with this id is reused, with its name and importance
                    // refreshed; otherwise a new channel is built. createNotificationChannel is
                    // called in both cases.
                    val channel = notificationManager.getNotificationChannel("9_SEND_ANYWHERE_NOTIFICATION_CHANNEL")
                            ?.apply {
                                name = channelName
                                importance = NotificationManager.IMPORTANCE_LOW
                            }
                            ?: NotificationChannel("9_SEND_ANYWHERE_NOTIFICATION_CHANNEL", channelName, NotificationManager.IMPORTANCE_LOW)
                    notificationManager.createNotificationChannel(channel)
                }
            }
        }
    }

    /**
     * Detaches the context's components before clearing the instance, then shuts down the main
     * executor and each typed executor. If a TransferContext is later recreated through
     * getSettings or a new TransferDelegate without init running again, getDeviceList and
     * getHistory throw on the cleared ExecutorManager.
     */
    @JvmStatic
    fun shutdown() {
        val transferContext = TransferContext.instance
        if (transferContext != null) {
            transferContext.components.detach()
            TransferContext.instance = null
        }

        val manager = ExecutorManager.instance
        if (manager != null) {
            manager.shutdownExecutor(manager.executor)
            for (executor in manager.executors) {
                manager.shutdownExecutor(executor)
            }
            ExecutorManager.instance = null
        }
    }

    @JvmStatic
    fun startSendActivity(context: Context, uris: Array<Uri>?) {
        // build cannot return null here, because SendIntentBuilder.createIntent always returns an
        // Intent.
        context.startActivity(SendIntentBuilder(context, uris).build())
    }

    @JvmStatic
    fun startSendActivity(context: Context, files: Array<File>?) {
        context.startActivity(SendIntentBuilder(context, files).build())
    }

    @JvmStatic
    fun showSendDialog(context: Context?, uris: Array<Uri>?, listener: DialogInterface.OnDismissListener?): DialogInterface? {
        return showSendDialog(context, uris, listener, null)
    }

    @JvmStatic
    fun showSendDialog(context: Context?, uris: Array<Uri>?, listener: DialogInterface.OnDismissListener?, callback: ResultCallback?): DialogInterface? {
        if (context == null || uris == null || uris.isEmpty()) return null

        val dialog = SendKeyDialog(context, R.style.SdkTheme_Dialog)
        if (listener != null) dialog.setOnDismissListener(listener)
        if (callback != null) dialog.resultCallback = callback
        dialog.fileUris = uris
        dialog.show()
        return dialog
    }

    @JvmStatic
    fun startReceiveActivity(context: Context) {
        startReceiveActivity(context, null)
    }

    @JvmStatic
    fun startReceiveActivity(context: Context, key: String?) {
        // With a null key, setKey adds nothing, which is how the one-argument overload opens the
        // receive screen without a key.
        context.startActivity(ReceiveIntentBuilder(context).setKey(key).build())
    }

    @JvmStatic
    fun showReceiveDialog(context: Context?, listener: DialogInterface.OnDismissListener?): DialogInterface? {
        return showReceiveDialog(context, listener, null)
    }

    @JvmStatic
    fun showReceiveDialog(context: Context?, listener: DialogInterface.OnDismissListener?, callback: ResultCallback?): DialogInterface? {
        // Follows the same null-context rule as showSendDialog, but no files or key are handed to
        // the dialog.
        if (context == null) return null
        val dialog = ReceiveKeyDialog(context, R.style.SdkTheme_Dialog)
        if (listener != null) dialog.setOnDismissListener(listener)
        if (callback != null) dialog.resultCallback = callback
        dialog.show()
        return dialog
    }

    /**
     * Runs the first publish synchronously on the calling thread, and only when publishing is not
     * already active, so repeated calls do not start a second publishing loop.
     */
    @JvmStatic
    fun publishNearBy() {
        val transferContext = TransferContext.instance ?: return

        val manager = transferContext.transferManager
        if (!manager.publishingNearby) {
            manager.publishNearbyTask.run()
        }
    }

    @JvmStatic
    fun closeNearBy() {
        val transferContext = TransferContext.instance ?: return
        val manager = transferContext.transferManager
        // Mirrors publishNearBy: it closes only while publishing is active, and it hands the
        // manager's own executor to closeNearby.
        if (manager.publishingNearby) {
            manager.closeNearby(manager.executor)
        }
    }

    @JvmStatic
    fun getDeviceList(listener: DeviceListListener?) {
        val transferContext = TransferContext.instance ?: return
        // Unlike getHistory, this method ignores a null listener instead of rejecting it.
        if (listener == null) return

        val provider = DeviceListProvider(transferContext)
        val notifier = DeviceListNotifier(transferContext, provider, Handler(Looper.myLooper()!!), listener)
        provider.listeners.addIfAbsent(notifier)
        provider.model.let { list ->
            list.putExtra(DeviceListModel.MODEL_EXTRA_INCLUDE_MY_DEVICES, false)
            list.putExtra(DeviceListModel.MODEL_EXTRA_INCLUDE_NEARBY_DEVICES, false)
        }
        // Runs on the ContentProvider executor and throws if init has not run.
        provider.start(ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.ContentProvider.ordinal])
    }

    @JvmStatic
    fun getDevice(deviceId: String?, listener: DeviceListener?) {
        val transferContext = TransferContext.instance
        if (transferContext == null || listener == null) {
            return
        } else if (deviceId.isNullOrEmpty()) {
            listener.onGetDevice(null)
            return
        }

        val handler = Handler(Looper.myLooper()!!)
        transferContext.deviceCache.getDevice(deviceId, DeviceListenerAdapter(transferContext, handler, listener))
    }

    @JvmStatic
    fun getHistory(listener: HistoryListener?) {
        val transferContext = TransferContext.instance ?: return
        // A null listener throws IllegalArgumentException only after the context check, so without
        // a context the call returns silently whatever the listener is.
        if (listener == null) {
            throw IllegalArgumentException()
        }

        val handler = Handler(Looper.myLooper()!!)

        val provider = TransferListProvider(transferContext)
        val model = provider.model
        // Adding all three filters requests sent, received and shared transfers together.
        model.filters.add(TransferListModel.TransferFilter.SEND)
        model.filters.add(TransferListModel.TransferFilter.RECEIVE)
        model.filters.add(TransferListModel.TransferFilter.SHARE)

        val notifier = HistoryListNotifier(transferContext, provider, handler, listener)
        provider.listeners.addIfAbsent(notifier)
        provider.start(ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.ContentProvider.ordinal])
    }

    @JvmStatic
    fun deleteDevice(deviceId: String) {
        val transferContext = TransferContext.instance ?: return
        // The id is bound through the ? placeholder instead of being written into the selection
        // string.
        transferContext.sessionManager.recentDevices.deleteRows("${RecentDeviceTable.Properties.device_id}=?", arrayOf(deviceId))
    }

    @JvmStatic
    fun deleteAllDevices() {
        val transferContext = TransferContext.instance ?: return
        // Passes no selection or arguments, unlike the device_id filter in deleteDevice.
        transferContext.sessionManager.recentDevices.deleteRows(null, null)
    }

    @JvmStatic
    fun deleteHistory(transferId: String) {
        val transferContext = TransferContext.instance ?: return
        transferContext.sessionManager.dbStore.deleteTransfer(transferId)
    }

    @JvmStatic
    fun deleteAllHistory() {
        val transferContext = TransferContext.instance ?: return
        val store = transferContext.sessionManager.dbStore
        // The clear action runs inside runInTransaction on the same store it was built with.
        store.runInTransaction(HistoryClearAction(store))
    }

    @JvmStatic
    fun deleteKey(key: String) {
        val transferContext = TransferContext.instance ?: return
        transferContext.transferManager.deleteKey(key)
    }

    @JvmStatic
    fun getReceivedNotifications(listener: ReceivedNotificationListener?) {
        val transferContext = TransferContext.instance ?: return
        if (listener == null) return

        val sessionManager = transferContext.sessionManager
        // The task runs on the session manager's executor and receives a Handler for the calling
        // thread, which therefore needs a Looper.
        sessionManager.executor.execute(ReceivedNotificationsTask(transferContext, Handler(Looper.myLooper()!!), listener))
    }

    @JvmStatic
    fun deleteReceivedNotification(sendAt: Long) {
        val transferContext = TransferContext.instance ?: return
        // Integer division by 1000 is applied, and the result is matched as a string. For example,
        // 1700000123456 becomes "1700000123", so any sendAt within the same thousand matches the
        // same rows.
        transferContext.sessionManager.receivedKeys.deleteRows("${ReceivedKeysTable.Column.sent_at}=?", arrayOf((sendAt / 1000L).toString()))
    }

    @JvmStatic
    fun deleteAllReceivedNotifications() {
        val transferContext = TransferContext.instance ?: return
        transferContext.sessionManager.receivedKeys.deleteRows(null, null)
    }

    @JvmStatic
    fun resetAllTrustedDevices() {
        val transferContext = TransferContext.instance ?: return
        val sessionManager = transferContext.sessionManager
        // The reset runs on the session manager's executor with no callback, so it may still be
        // running when this method returns.
        sessionManager.executor.execute(TrustedDevicesResetTask(sessionManager, sessionManager.recentDevices))
    }

    @JvmStatic
    fun showActivity(context: Context) {
        Intent(context, ActivityActivity::class.java).apply {
            // Always adds NEW_TASK, unlike IntentBuilder.build, which adds it only for
            // non-Activity contexts.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.run {
            context.startActivity(this)
        }
    }

    @JvmStatic
    fun getSettings(context: Context): Settings {
        // Creates the TransferContext from the application context on first use, so settings can
        // be read before any other call. The !! below throws if TransferContext.init leaves the
        // instance null.
        if (TransferContext.instance == null) {
            TransferContext.init(context.applicationContext)
        }
        return TransferContext.instance!!.settings
    }

}
