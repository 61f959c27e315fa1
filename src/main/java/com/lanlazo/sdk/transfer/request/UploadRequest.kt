/*
 * Builds an upload task from a numeric Type parameter and the values that Type selects, and
 * forwards upload events to UploadEvent listeners. It also enforces an expiry deadline. On event
 * 2571, onTaskEvent sets expireTime, and in DIRECT mode it arms a timer that dispatches event 525
 * if the transfer is still unfinished when the deadline passes. Event 2574 and reset disarm that
 * timer. The private Timer.schedule extension at the end of the file wraps the timer callback in a
 * TimerTask.
 */
package com.lanlazo.sdk.transfer.request

import android.net.Uri
import com.lanlazo.paprika.transfer.BaseTask
import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.paprika.transfer.UploadTask
import com.lanlazo.sdk.transfer.model.TransferMode
import com.lanlazo.sdk.transfer.progress.TransferProgress
import java.io.File
import java.util.Timer
import java.util.TimerTask

class UploadRequest() : TransferProgress() {
    /**
     * Expiry timer for direct transfers. It is armed on event 2571 and cancelled on 2574, on a
     * later 2571 and when the task loop ends.
     */
    private var timer: Timer? = null

    /**
     * Type chooses the constructor in createTask, and the other entries name the values that each
     * constructor reads.
     */
    enum class UploadParam {
        Type,
        FileArray,
        FileInfoList,
        Mode,
        ThumbnailData,
        ThumbnailUri,
        Key,
        FeedThumbnailData
    }

    /**
     * Each hook does nothing by default, and dispatchEvent calls at most one hook per event.
     */
    abstract class UploadEvent : MessageListener() {
        open fun dispatchExpired(sender: UploadRequest) {}
        open fun dispatchTransferPhase(sender: UploadRequest) {}
        open fun dispatchKeyResponse(sender: UploadRequest) {}
        open fun dispatchPrepare(sender: UploadRequest) {}
    }

    var customPeerDeviceId: String? = null

    /**
     * When set, a custom peer device id overrides the base one, even if it is empty.
     */
    override val peerDeviceId: String?
        get() = customPeerDeviceId ?: super.peerDeviceId

    /**
     * Types 0 to 5 take a File array and types 6 to 11 take a FileInfo list. Within each group the
     * cases add Mode, then a thumbnail as bytes or as a Uri, optionally followed by a key; cases 8
     * and 9 also pass FeedThumbnailData. A missing or unknown Type returns null, and any absent
     * param is passed as null.
     */
    override fun createTask(): BaseTask? {
        return when (getParam<Int>(UploadParam.Type.name)) {
            0 -> UploadTask(context, getParam(UploadParam.FileArray.name) as Array<File>?)
            1 -> UploadTask(context, getParam(UploadParam.FileArray.name) as Array<File>?, getParam(UploadParam.Mode.name) as TransferTask.Mode?)
            2 -> UploadTask(context, getParam(UploadParam.FileArray.name) as Array<File>?, getParam(UploadParam.Mode.name) as TransferTask.Mode?, getParam(UploadParam.ThumbnailData.name) as ByteArray?)
            3 -> UploadTask(context, getParam(UploadParam.FileArray.name) as Array<File>?, getParam(UploadParam.Mode.name) as TransferTask.Mode?, getParam(UploadParam.ThumbnailData.name) as ByteArray?, getParam(UploadParam.Key.name) as String?)
            4 -> UploadTask(context, getParam(UploadParam.FileArray.name) as Array<File>?, getParam(UploadParam.Mode.name) as TransferTask.Mode?, getParam(UploadParam.ThumbnailUri.name) as Uri?)
            5 -> UploadTask(context, getParam(UploadParam.FileArray.name) as Array<File>?, getParam(UploadParam.Mode.name) as TransferTask.Mode?, getParam(UploadParam.ThumbnailUri.name) as Uri?, getParam(UploadParam.Key.name) as String?)

            6 -> UploadTask(context, getParam(UploadParam.FileInfoList.name) as MutableList<UploadTask.FileInfo>?)
            7 -> UploadTask(context, getParam(UploadParam.FileInfoList.name) as MutableList<UploadTask.FileInfo>?, getParam(UploadParam.Mode.name) as TransferTask.Mode?)
            8 -> UploadTask(context, getParam(UploadParam.FileInfoList.name) as MutableList<UploadTask.FileInfo>?, getParam(UploadParam.Mode.name) as TransferTask.Mode?, getParam(UploadParam.ThumbnailData.name) as ByteArray?, getParam(UploadParam.FeedThumbnailData.name) as ByteArray?)
            9 -> UploadTask(context, getParam(UploadParam.FileInfoList.name) as MutableList<UploadTask.FileInfo>?, getParam(UploadParam.Mode.name) as TransferTask.Mode?, getParam(UploadParam.ThumbnailData.name) as ByteArray?, getParam(UploadParam.FeedThumbnailData.name) as ByteArray?, getParam(UploadParam.Key.name) as String?)
            10 -> UploadTask(context, getParam(UploadParam.FileInfoList.name) as MutableList<UploadTask.FileInfo>?, getParam(UploadParam.Mode.name) as TransferTask.Mode?, getParam(UploadParam.ThumbnailUri.name) as Uri?)
            11 -> UploadTask(context, getParam(UploadParam.FileInfoList.name) as MutableList<UploadTask.FileInfo>?, getParam(UploadParam.Mode.name) as TransferTask.Mode?, getParam(UploadParam.ThumbnailUri.name) as Uri?, getParam(UploadParam.Key.name) as String?)
            else -> null
        }
    }

    override fun dispatchEvent(category: Int, event: Int, data: Any?) {
        super.dispatchEvent(category, event, data)
        // Non-UploadEvent listeners are dropped before the cast. Here event 534 calls
        // dispatchPrepare, while DownloadRequest maps the same number to dispatchReceive.
        senderListeners.asSequence()
                .filter(UploadEventFilter.filter)
                .forEach { sender ->
                    when (event) {
                        525 -> (sender as UploadEvent).dispatchExpired(this)
                        532 -> (sender as UploadEvent).dispatchTransferPhase(this)
                        533 -> (sender as UploadEvent).dispatchKeyResponse(this)
                        534 -> (sender as UploadEvent).dispatchPrepare(this)
                    }
                }
    }

    override fun onTaskEvent(category: Int, event: Int, data: Any?) {
        super.onTaskEvent(category, event, data)
        when (event) {
            2571 -> {
                // The task's configured expire time (in seconds) is used
                val expireTimeMs = (getTaskValueOrDefault(4098, 600L) as Number).toLong() * 1000L
                // expireTime is updated in every mode; only the timer below is limited to DIRECT.
                expireTime = System.currentTimeMillis() + expireTimeMs
                if (taskMode == TransferMode.DIRECT) {
                    // Cancelling the earlier timer keeps at most one deadline pending when event
                    // 2571 repeats.
                    timer?.cancel()
                    // Timer(false) runs its task on a non-daemon thread.
                    Timer(false)
                            .also { timer = it }
                            .schedule(expireTime - System.currentTimeMillis()) {
                                // A finished transfer is left alone. Otherwise lastError is set
                                // before event 525 is dispatched, so the expiry listeners invoked
                                // through dispatchExpired can read it.
                                if (!isFinished) {
                                    lastError = 525
                                    dispatchEvent(2, 525, null)
                                    cancel()
                                }
                            }
                }
            }
            // Drops the pending deadline; cancelling a timer whose task has already run does no
            // harm.
            2574 -> {
                timer?.cancel()
                timer = null
            }
        }
    }

    /**
     * Clears the timer after the base reset, so no earlier deadline stays armed.
     */
    override fun reset() {
        super.reset()
        timer?.cancel()
        timer = null
    }

    /**
     * Records Type 7 through PutFilesLambda, which createTask maps to the constructor that takes a
     * FileInfo list and a mode.
     */
    fun putFiles(files: List<UploadTask.FileInfo>, mode: TransferTask.Mode) {
        configure(PutFilesLambda(files, mode))
    }
}

/**
 * Wraps the receiver-style lambda in an anonymous TimerTask. Timer.schedule rejects a negative
 * delay with IllegalArgumentException, so a deadline that has already passed, for example by 5 ms,
 * is clamped to 0 and runs at once.
 */
private inline fun Timer.schedule(delay: Long, crossinline action: TimerTask.() -> Unit) {
    schedule(object : TimerTask() {
        override fun run() {
            action()
        }
    }, Math.max(0L, delay))
}
