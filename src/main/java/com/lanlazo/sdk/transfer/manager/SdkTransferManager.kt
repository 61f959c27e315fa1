/*
 * Coordinates SDK transfers: requests built by sendDirect and receive go through enqueueTask,
 * which tags them with a UI mode and options, attaches the shared transferCallback and an optional
 * TimeoutWatcher, and then runs them through a bound TransferService, queuing them in
 * pendingUploads until the binding connects. transferCallback keeps pendingTransfers ordered
 * newest first, records or removes history according to historyOptions, starts media handling for
 * finished receives and notifies listeners. Side commands such as nearby publish and close, key
 * delete, key push and device update start on the executor taken in onAttach, which must run
 * before any of them. A tap on the service notification reaches NotificationIntentService, which
 * opens an activity chosen from the newest pending transfer. onDetach stops all handler callbacks,
 * unbinds the service and clears the cache directory.
 */
package com.lanlazo.sdk.transfer.manager

import android.app.IntentService
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import com.lanlazo.paprika.transfer.AuthBaseTask
import com.lanlazo.paprika.transfer.DownloadTask
import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.paprika.transfer.UploadTask
import com.lanlazo.sdk.transfer.ExecutorManager
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.activity.ActivityActivity
import com.lanlazo.sdk.transfer.activity.DummyActivity
import com.lanlazo.sdk.transfer.activity.ReceiveActivity
import com.lanlazo.sdk.transfer.activity.SendActivity
import com.lanlazo.sdk.transfer.database.TransferHistoryTable
import com.lanlazo.sdk.transfer.log.FileUtils
import com.lanlazo.sdk.transfer.log.Logger
import com.lanlazo.sdk.transfer.model.TransferState
import com.lanlazo.sdk.transfer.notification.NotificationUtils
import com.lanlazo.sdk.transfer.push2.TransferSessionManager
import com.lanlazo.sdk.transfer.push.HistoryRemoveTask
import com.lanlazo.sdk.transfer.push.HistorySaveTask
import com.lanlazo.sdk.transfer.push2.MediaScanTask
import com.lanlazo.sdk.transfer.push2.TransferCommandTask
import com.lanlazo.sdk.transfer.push2.StateUpdateTask
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.lanlazo.sdk.transfer.push.lifecycle.LifecycleComponent
import com.lanlazo.sdk.transfer.request.CloseNearbyCommand
import com.lanlazo.sdk.transfer.request.DeleteKeyCommand
import com.lanlazo.sdk.transfer.request.DownloadRequest
import com.lanlazo.sdk.transfer.request.PublishNearbyCommand
import com.lanlazo.sdk.transfer.request.PushKeyCommand
import com.lanlazo.sdk.transfer.request.PutKeyLambda
import com.lanlazo.sdk.transfer.request.PutMetadataLambda
import com.lanlazo.sdk.transfer.request.UpdateDeviceRequest
import com.lanlazo.sdk.transfer.request.UploadRequest
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.progress.TransferProgress
import com.lanlazo.sdk.transfer.service.TransferService
import com.lanlazo.sdk.transfer.util.UriHelper
import java.io.File
import java.util.EnumSet
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService

/**
 * Both sessionManager and executor are lateinit, so onAttach must run before any member that reads
 * them, or that read throws.
 */
class SdkTransferManager : LifecycleComponent() {
    /**
     * One DefaultOptions instance is shared by reference, and enqueueTask and each command assign
     * it when they start. Replacing this var therefore affects only tasks started afterwards.
     */
    var options = DefaultOptions()
    /**
     * Starts empty, so by default transferCallback records history only for uploads to server.
     * Adding the same option twice changes nothing.
     */
    var historyOptions: EnumSet<HistoryOption> = EnumSet.noneOf(HistoryOption::class.java)

    /**
     * Returns the same options object, typed as the base option interface.
     */
    fun getTaskOptions(): AuthBaseTask.IOption = options

    /**
     * Supplies dbStore, recentDevices and the executor that the history and command tasks in
     * transferCallback.onEnd run on.
     */
    lateinit var sessionManager: TransferSessionManager

    /**
     * This is the CommandManager executor, used by the nearby, key, push-key and device-update
     * commands and by media scanning. Transfers themselves run on the separate Command executor
     * chosen in enqueueTask.
     */
    lateinit var executor: ExecutorService

    /**
     * Each publish run sets this and closeNearby clears it; onDetach sends the close command only
     * while it is true.
     */
    var publishingNearby = false
    /**
     * This main-thread handler is shared by the publish loop and every TimeoutWatcher check, so
     * clearing it stops both.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val publishNearbyTask = object : Runnable {
        override fun run() {
            // The task reschedules itself before starting the command, so the 600000 ms (ten
            // minute) loop keeps going even when the start is rejected.
            mainHandler.postDelayed(this, 10 * 60 * 1000L)
            val command = PublishNearbyCommand()
            publishingNearby = true
            command.options = options
            try {
                // Busy and reuse rejections are dropped here, and the next run ten minutes later
                // tries again.
                command.start(context, executor)
            } catch (ignored: TaskController.BusyException) {
            } catch (ignored: TaskController.ReuseException) {
            }

        }
    }

    override fun onAttach() {
        // With no TransferContext this throws IllegalStateException, and the lateinit fields stay
        // unset.
        val context = TransferContext.instance
                ?: throw java.lang.IllegalStateException()
        sessionManager = context.sessionManager
        // Fails with a null-pointer error if the executor manager or its CommandManager slot is
        // missing.
        executor = ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.CommandManager.ordinal]!!
    }

    /**
     * Closes nearby publishing only if it was active, unbinds the transfer service and
     * removes the cache subdirectory named after SendAnywhere. Delete failures are ignored.
     */
    override fun onDetach() {
        // Passing null drops every callback on mainHandler, including the publish loop and any
        // pending TimeoutWatcher checks.
        mainHandler.removeCallbacksAndMessages(null)
        if (publishingNearby) closeNearby(null)

        // A local copy keeps the null check and the unbind on the same value.
        val connection = serviceConnection
        if (connection != null) context.unbindService(connection)

        val tempDir = File(context.cacheDir, SendAnywhere::class.java.name)
        if (tempDir.exists() && tempDir.isDirectory) {
            try {
                FileUtils.deleteRecursive(tempDir)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * transferCallback fires these: onStarted after the task is put at the front of
     * pendingTransfers, and onCompleted on every onEnd.
     */
    interface TaskListener {
        fun onStarted(task: TransferProgress)
        fun onCompleted(task: TransferProgress)
    }

    val listeners = CopyOnWriteArrayList<TaskListener>()

    /**
     * Holds tasks that have begun and have not yet been removed by the history branch of onEnd or
     * by cancelTransfer.
     */
    var pendingTransfers = LinkedList<TransferProgress>()

    enum class HistoryOption {
        RECORD_TRANSFER_HISTORY,
        RECORD_DEVICE_HISTORY
    }

    fun addHistoryOption(option: HistoryOption) {
        this.historyOptions.add(option)
    }

    /**
     * Stops the nearby publishing loop and sends a close command. The executor may be null, as
     * onDetach passes.
     */
    fun closeNearby(executor: ExecutorService?) {
        // Removes only the publish runnable and leaves other callbacks on mainHandler in place.
        mainHandler.removeCallbacks(publishNearbyTask)
        publishingNearby = false
        val command = CloseNearbyCommand()
        command.options = options
        try {
            // A null executor is passed to start unchanged.
            command.start(context, executor)
        } catch (ignored: TaskController.BusyException) {
        } catch (ignored: TaskController.ReuseException) {
        }

    }


    /**
     * enqueueTask stores one of these on each task. Only UI_MODE_ACTIVITY makes a notification tap
     * open a transfer screen; every other value opens DummyActivity.
     */
    enum class UiMode {
        UI_MODE_NOT_SPECIFIED,
        UI_MODE_ACTIVITY,
        UI_MODE_DIALOG
    }

    /**
     * Its name is the params key under which enqueueTask stores the UiMode and
     * NotificationIntentService reads it.
     */
    enum class UiModeKey {
        SdkUiMode
    }

    fun sendDirect(files: List<UploadTask.FileInfo>?, observer: TaskController.TaskObserver?, ui: UiMode) {
        val request = UploadRequest()
        observer?.let { request.addObserver(it) }
        // A null list becomes an empty one, so the request is still enqueued.
        request.putFiles(files.orEmpty(), TransferTask.Mode.DIRECT)
        request.transferMode = TransferState.SEND_DIRECTLY
        enqueueTask(request, ui)
    }

    fun receive(key: String?, observer: TaskController.TaskObserver?, ui: UiMode) {
        val request = DownloadRequest()
        observer?.let { request.addObserver(it) }

        // Throws if TransferContext is gone. The overload that takes the file pattern is used only
        // when the settings define one.
        val filePattern = TransferContext.instance!!.settings.filePattern
        if (filePattern == null) {
            // A null key is passed on as an empty string.
            request.putDownloadParams(key.orEmpty())
        } else {
            request.putDownloadParams(key.orEmpty(), filePattern)
        }
        request.transferMode = TransferState.RECEIVE
        enqueueTask(request, ui)
    }

    fun deleteKey(key: String?) {
        // A null key starts no command.
        if (key == null) return
        val command = DeleteKeyCommand()
        command.configure(PutKeyLambda(key))
        command.options = options
        try {
            command.start(context, executor)
        } catch (e: TaskController.BusyException) {
            e.printStackTrace()
        } catch (e: TaskController.ReuseException) {
            e.printStackTrace()
        }

    }

    fun cancelTransfer(task: TransferProgress) {
        // Looks for this exact instance (===). A task that is not Running is left untouched and
        // stays in the list.
        val iterator = pendingTransfers.iterator()
        while (iterator.hasNext()) {
            val d = iterator.next()
            if (d.status == TaskController.State.Running && d === task) {
                d.cancel()

                val future = d.future
                // Waits on the calling thread until the task's future finishes, so the removal
                // below happens only after the work has stopped. Failures from the wait are
                // logged.
                if (future != null && !future.isDone) {
                    try {
                        future.get()
                    } catch (e: Exception) {
                        Logger.logException(d, e)
                    }

                }
                // Removing through the list rather than the iterator works here because the method
                // returns at once.
                pendingTransfers.remove(task)
                return
            }
        }
    }

    /**
     * Describes a file for upload, built either from a java.io.File or from a content Uri. isValid
     * tells whether construction gathered enough data to answer the getters.
     */
    class FileEntry : UploadTask.FileInfo {
        @JvmField
        var uri: Uri? = null
        @JvmField
        var size: Long? = null
        @JvmField
        var lastModified: Long? = null
        @JvmField
        var file: File? = null
        @JvmField
        var displayName: String? = null

        constructor(file: File) {
            this.file = file
            // The uri is a file: Uri built from the file's path.
            this.uri = Uri.parse(file.toURI().toString())
        }

        constructor(context: Context, uri: Uri) {
            // A Uri that UriHelper resolves to a local path is used only if that file exists.
            // Otherwise every field stays null and isValid is false.
            val localUri = UriHelper.getLocalFileUri(context, uri)
            if (localUri != null) {
                val file = File(localUri.path)
                if (file.exists()) {
                    this.file = file
                    this.uri = localUri
                }
            } else {
                // For other Uris the name and size come from the content resolver. A null cursor
                // leaves the entry invalid.
                val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return

                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    // uri is set only when both the display-name and size columns exist, so a
                    // missing size column leaves the entry invalid even when a name was read.
                    if (nameIndex >= 0) {
                        this.displayName = cursor.getString(nameIndex)

                        val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                        if (sizeIndex >= 0) {
                            this.size = cursor.getLong(sizeIndex)

                            this.uri = uri
                            // No modification time is read from the provider, so the current time
                            // in seconds is used instead.
                            this.lastModified = System.currentTimeMillis() / 1000L
                        }
                    }
                }
                cursor.close()
            }
        }

        /**
         * Throws on an entry whose uri was never set, so check isValid first.
         */
        override fun getUri(): Uri {
            return this.uri!!
        }

        /**
         * The name, length and time prefer the queried values and fall back to the File; with
         * neither present they throw.
         */
        override fun getFileName(): String {
            return this.displayName ?: this.file!!.name
        }

        override fun getLength(): Long {
            return this.size ?: this.file!!.length()
        }

        override fun getLastModified(): Long {
            // Converts milliseconds to seconds; for example, 5999 ms gives 5.
            return this.lastModified ?: this.file!!.lastModified() / 1000L
        }

        /**
         * Valid when uri is set and either a File backs the entry or all three queried values
         * arrived.
         */
        val isValid: Boolean
            get() = this.uri != null && (this.file != null || this.displayName != null && this.size != null && this.lastModified != null)
    }

    fun enqueueTask(task: TransferProgress, ui: UiMode) {
        // Stores the mode under the key that NotificationIntentService reads.
        task.params[UiModeKey.SdkUiMode.name] = ui
        task.options = options
        // The shared callback keeps pendingTransfers, history and listeners up to date for this
        // task.
        task.addObserver(transferCallback)
        // A watcher is attached only when transferTimeout is positive at enqueue time, and each
        // task gets a new instance.
        if (TransferContext.instance!!.settings.transferTimeout > 0) task.addObserver(TimeoutWatcher())

        // Before the service is bound, tasks wait in pendingUploads, which is created on first
        // use.
        if (serviceBinder == null) {
            if (pendingUploads == null) pendingUploads = CopyOnWriteArrayList()
            pendingUploads!!.add(task)
        }

        val binder = serviceBinder
        // Binds only once. While binding is under way (connection set, binder still null), a new
        // task is only queued, and it runs when onServiceConnected flushes the list.
        if (binder == null && serviceConnection == null) {
            serviceConnection = ServiceConnector()
            val intent = Intent(context, TransferService::class.java)
            context.bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
        } else if (binder != null) {
            // With a live binder the task runs at once on the Command executor and is never
            // queued.
            binder.executeTask(task, ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.Command.ordinal]!!)
        }
    }

    /**
     * Null whenever nothing is waiting, and set back to null after the flush in
     * onServiceConnected.
     */
    var pendingUploads: MutableList<TransferProgress>? = null
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Whether it is null decides
     * queuing in enqueueTask.
     */
    var serviceBinder: TransferService.TransferBinder? = null
    /**
     * Stays non-null from bind until disconnect, which blocks a second bindService call.
     */
    var serviceConnection: ServiceConnection? = null

    inner class ServiceConnector : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes the service hands back a TransferBinder.
            serviceBinder = service as TransferService.TransferBinder
            val title = context.getString(R.string.notification_title_service)
            // Each notification change is skipped when the service has no notification or builder.
            serviceBinder!!.service.notification?.builder?.setContentTitle(title)

            val settings = TransferContext.instance!!.settings
            val smallIcon = settings.notificationSmallIcon
            // Icons come from the settings when set, otherwise from the SDK defaults.
            if (smallIcon != null) serviceBinder!!.service.notification?.builder?.setSmallIcon(smallIcon)
            else serviceBinder!!.service.notification?.builder?.setSmallIcon(NotificationUtils.getSmallIcon())

            val largeIcon = settings.notificationLargeIcon
            if (largeIcon != null) serviceBinder!!.service.notification?.builder?.setLargeIcon(largeIcon)
            else serviceBinder!!.service.notification?.builder?.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification_default))

            val notificationIntent = Intent(context, NotificationIntentService::class.java)
            notificationIntent.action = actionStartActivity

            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for this service and
            // updates it on every connect.
            val intent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            if (serviceBinder!!.service.notification != null && intent != null) serviceBinder!!.service.notification?.builder?.setContentIntent(intent)

            // Runs the tasks queued before binding, in enqueue order, then drops the list so later
            // tasks go straight to the binder.
            if (pendingUploads != null) {
                for (task in pendingUploads!!) {
                    serviceBinder!!.executeTask(task, ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.Command.ordinal]!!)
                }
                pendingUploads = null
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // With both fields cleared, the next enqueueTask queues its task and binds again.
            serviceBinder = null
            serviceConnection = null
        }

    }

    /**
     * Handles taps on the service notification by posting the activity choice to the main looper.
     */
    class NotificationIntentService : IntentService(NotificationIntentService::class.java.simpleName) {
        override fun onHandleIntent(intent: Intent?) {
            // Throws on a null intent or action, and ignores any other action.
            if (intent!!.action!! == actionStartActivity) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // Does nothing when the SDK context is gone.
                        val context = TransferContext.instance ?: return
                        val manager = context.transferManager
                        // Takes the transfer at the front of pendingTransfers, the one most
                        // recently added by onBegin; with none, the tap opens nothing.
                        val task = manager.pendingTransfers.firstOrNull() ?: return

                        val newIntent: Intent
                        // In activity mode, a tap before the first file starts opens the send or
                        // receive screen by direction, and after that it opens ActivityActivity.
                        // Any other UI mode opens DummyActivity.
                        if (task.hasParam(UiModeKey.SdkUiMode.name) && task.getParam<Any>(UiModeKey.SdkUiMode.name) == UiMode.UI_MODE_ACTIVITY) {
                            if (!task.firstFileStarted) {
                                if (task.transferMode.isSending()) newIntent = Intent(manager.context, SendActivity::class.java)
                                else newIntent = Intent(manager.context, ReceiveActivity::class.java)
                                newIntent.action = actionStartActivity
                                // NEW_TASK is required because the activity is started from a
                                // service context.
                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            } else {
                                newIntent = Intent(manager.context, ActivityActivity::class.java)
                                newIntent.action = actionStartActivity
                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        } else {
                            newIntent = Intent(manager.context, DummyActivity::class.java)
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(newIntent)
                    }
                })
            }
        }

    }

    /**
     * These options go to every task and command. Most values are fixed, while the rest read
     * TransferContext at call time, so settings changes reach later tasks.
     */
    inner class DefaultOptions : DownloadTask.IOption, UploadTask.IOption {
        /**
         * Falls back to appName when there is no context or no profile name set.
         */
        override fun getProfileName(): String = TransferContext.instance?.settings?.profileName ?: appName
        override fun getPushId(): String? = TransferContext.instance?.settings?.deviceToken
        /**
         * These getters return fixed null, 0 or false values whatever the settings are.
         */
        override fun getOneSignalId(): String? = null
        override fun getApiServer(): String? = null
        override fun getRegion(): String? = null
        override fun getSaveToServerTimeout(): Int = 0
        override fun isDetectTorrentSeedInfo(): Boolean = false
        override fun getLauncherIdentifier(): String? = null
        override fun getLauncherLinkURL(): String? = null
        override fun isOnlyWiFiTransfer(): Boolean = false
        /**
         * Parallel transfer, original timestamps and resuming incomplete files are always enabled.
         */
        override fun isUsingParallelTransfer(): Boolean = true
        override fun getKeyType(): Int = 0

        override fun isPreserveOriginalTimeStamp(): Boolean = true
        override fun isResumeOfIncompleted(): Boolean = true
        override fun isRenameOfDuplicated(): Boolean {
            val transferContext = TransferContext.instance
            // True only when a context exists and its duplicate option is RENAME; any other
            // option, or no context, gives false.
            return !(transferContext == null || transferContext.settings.duplicateFileOption != SendAnywhere.DuplicateFileOption.RENAME)
        }

        override fun isWatchReceivedFile(): Boolean = false

        /**
         * Uses the configured download directory, or else the public Downloads directory of
         * external storage.
         */
        override fun getDownloadPath(): Uri? {
            val context = TransferContext.instance
            val settings = context?.settings
            val downloadDir = settings?.downloadDir
            return if (context != null && settings != null && downloadDir != null) Uri.fromFile(downloadDir)
            else Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
        }
    }

    /**
     * enqueueTask attaches this observer to every task, so one instance serves all transfers.
     */
    val transferCallback = object : TaskController.TaskObserver() {
        override fun onEnd(sender: TaskController) {
            val task = sender as TransferProgress
            // Only finished tasks record history and handle media; unfinished ones still reach the
            // listener loop.
            if (sender.isFinished) {
                if (ExecutorManager.instance != null) {
                    // Transfer history is handled when its option is set, and also for any upload
                    // to server. Device history applies only when this branch is not taken.
                    if (historyOptions.contains(HistoryOption.RECORD_TRANSFER_HISTORY) || task.transferMode == TransferState.UPLOAD_TO_SERVER) {
                        // Within this class, a task leaves pendingTransfers only here or in
                        // cancelTransfer.
                        pendingTransfers.remove(task)
                        // A run whose first file never started and whose detailedState is not 257
                        // has its history row and device entry removed instead of saved.
                        if (task.detailedState != 257 && !task.firstFileStarted) {
                            val transferId = task.transferId
                            val historyTable = sessionManager.dbStore.getTransferHistory()
                            val deviceTable = sessionManager.recentDevices
                            sessionManager.executor.execute(HistoryRemoveTask(sessionManager, historyTable, transferId, deviceTable))
                        } else {
                            val historyTable = sessionManager.dbStore.getTransferHistory()
                            // A null transferKey is stored as an empty string.
                            val entry = TransferHistoryTable.TransferHistory(task.transferId, task.transferKey ?: "", task.transferMode)
                            entry.startTime = task.activatedTime
                            entry.finishTime = task.deactivatedTime
                            entry.peerDeviceId = task.peerDeviceId
                            // state and detailedState receive the same string.
                            entry.state = task.stateToString(task.detailedState)
                            entry.detailedState = task.stateToString(task.detailedState)
                            // No error text is stored when lastError is 0.
                            entry.error = if (task.lastError != 0) task.stateToString(task.lastError) else null
                            entry.transferType = task.taskMode
                            entry.fileSize = task.sizeToTransfer
                            entry.fileCount = task.fileCountToTransfer
                            entry.expireTime = task.getExpireTime()
                            if (task is UploadRequest) {
                                // Only upload requests store a link, read from task value 4096
                                // with an empty default.
                                entry.link = task.getTaskValueOrDefault(4096, "")
                            }
                            sessionManager.executor.execute(HistorySaveTask(sessionManager, historyTable, entry))
                        }
                        // Submitted to the same session executor after the history task, in both
                        // branches.
                        sessionManager.executor.execute(TransferCommandTask(sessionManager, task))
                    } else if (historyOptions.contains(HistoryOption.RECORD_DEVICE_HISTORY)) {
                        // Runs on the Database executor rather than the session executor.
                        ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.Database.ordinal]!!.execute(StateUpdateTask(this@SdkTransferManager, task))
                    }
                }

                // Media handling runs for every finished receive, whatever the history options
                // are.
                if (sender.transferMode.isReceiving()) {
                    // Before KitKat a media-mounted broadcast is sent for external storage, and a
                    // SecurityException from it is only printed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        try {
                            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())))
                        } catch (e: SecurityException) {
                            e.printStackTrace()
                        }
                    } else {
                        // A receive that failed before its file list came has nothing to scan.
                        task.files?.let { executor.execute(MediaScanTask(this@SdkTransferManager, it.clone())) }
                    }
                }
            }
            // Listeners are notified on every onEnd, whatever the history branch. The
            // copy-on-write list lets listeners be added or removed during notification.
            for (listener in listeners) {
                listener.onCompleted(task)
            }
        }

        override fun onBegin(sender: TaskController) {
            val task = sender as TransferProgress
            // Started tasks are pushed to the front, so index 0 always holds the most
            // recently added one.
            pendingTransfers.add(0, task)
            for (listener in listeners) {
                listener.onStarted(task)
            }
        }
    }

    /**
     * Works as a per-task inactivity watchdog. Progress events refresh lastActivity, and a check
     * that repeats on mainHandler cancels the task once no event has arrived for longer than
     * timeout.
     */
    inner class TimeoutWatcher : TaskController.TaskObserver() {
        var started = false
        var currentTask: TransferProgress? = null

        var checkInterval: Long = 0
        var timeout: Long = 0
        /**
         * Holds the time in ms of the last progress event. It is 0 until the first event, and
         * checks act only after that.
         */
        var lastActivity: Long = 0

        var progressListener: TransferProgress.ProgressObserver =
                object : TransferProgress.ProgressObserver() {
                    override fun onStarted(sender: TransferProgress) {
                        lastActivity = System.currentTimeMillis()
                        if (!this@TimeoutWatcher.started) {
                            this@TimeoutWatcher.started = true
                            // The check loop is armed once per run, on the first onStarted, and
                            // only when the timeout is positive.
                            if (timeout > 0) mainHandler.postDelayed(checkRunnable, checkInterval)
                        }
                    }

                    override fun onFileCompleted(sender: TransferProgress, index: Int, count: Int, file: TransferTask.FileState) {
                        lastActivity = System.currentTimeMillis()
                    }

                    override fun onFileProgress(sender: TransferProgress, progress: Int, max: Int, fileIndex: Int, file: TransferTask.FileState) {
                        super.onFileProgress(sender, progress, max, fileIndex, file)
                        lastActivity = System.currentTimeMillis()
                    }

                    override fun onFileStarted(sender: TransferProgress, index: Int, count: Int, file: TransferTask.FileState) {
                        lastActivity = System.currentTimeMillis()
                    }

                    override fun onCompleted(sender: TransferProgress) {
                        lastActivity = System.currentTimeMillis()
                    }
                }

        var checkRunnable: Runnable = object : Runnable {
            override fun run() {
                var timedOut = false
                // Example: with a timeout of 30000, a last event 31000 ms ago cancels an
                // unfinished task. A finished task, or a gap of 29000 ms, only schedules the next
                // check.
                if (timeout > 0 && lastActivity > 0 && System.currentTimeMillis() - lastActivity > timeout) {
                    val task = currentTask
                    if (task != null && !task.isFinished) {
                        task.cancel()
                        timedOut = true
                    }
                }
                // After a cancel the loop stops; otherwise it repeats every checkInterval.
                if (!timedOut && checkInterval > 0) mainHandler.postDelayed(this, checkInterval)
            }
        }

        override fun onEnd(sender: TaskController) {
            // Stops the checks however the task ended.
            mainHandler.removeCallbacks(checkRunnable)
        }

        /**
         * Each new run attaches the progress observer, rereads the timeout from settings and
         * clears started, so the check loop is armed again on the next onStarted.
         */
        override fun onBegin(sender: TaskController) {
            currentTask = sender as TransferProgress
            currentTask?.addObserver(progressListener)
            timeout = TransferContext.instance!!.settings.transferTimeout
            // Clamps half the timeout to between 1 and 5 seconds: 30000 ms gives 5000, 4000 gives
            // 2000 and 1500 gives 1000.
            checkInterval = Math.min(Math.max(timeout / 2, 1000L), 5000L)
            started = false
        }
    }

    /**
     * On each key change, this observer asks to push the new key to deviceId along with the
     * localized push message.
     */
    inner class PushKeyListener(var deviceId: String) : TransferProgress.KeyObserver() {
        override fun onKeyChanged(sender: TransferProgress, key: String?) {
            val pushKeyTask = PushKeyCommand()
            val message = context.resources.getString(R.string.message_push_key)
            // A null key returns here, before the command is started.
            pushKeyTask.configure(PutMetadataLambda(key ?: return, deviceId, message, null))
            try {
                pushKeyTask.start(context, executor)
            } catch (ignored: TaskController.BusyException) {
            } catch (ignored: TaskController.ReuseException) {
            }

        }
    }

    /**
     * Each run starts one device update on the command executor, and busy and reuse rejections are
     * printed.
     */
    val updateDeviceTask = object : Runnable {
        override fun run() {
            val profileTask = UpdateDeviceRequest()
            profileTask.options = options
            try {
                profileTask.start(context, executor)
            } catch (e: TaskController.BusyException) {
                e.printStackTrace()
            } catch (e: TaskController.ReuseException) {
                e.printStackTrace()
            }

        }
    }

    companion object {
        @JvmField
        val actionStartActivity: String = String.format("%s.ACTION_START_ACTIVITY", TransferContext::class.java.simpleName)

        @JvmField
        var appName = "Send Anywhere SDK"
    }
}
