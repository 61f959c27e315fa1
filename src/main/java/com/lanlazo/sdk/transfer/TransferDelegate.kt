/*
 * Lets a subclass drive uploads, sends and receives and report on them through open hooks that do
 * nothing by default. The constructor initializes TransferContext, and upload, send and receive
 * each pass the same senderListener to the transfer manager; all three return silently when no
 * context exists. When a TransferProgress begins, senderListener attaches the key and progress
 * observers, stores the progress as transferCommand and calls onCommandStart; when it ends, it
 * wraps the progress in a CommandResult for onCommandFinish. cancel and the state getters all read
 * transferCommand, so they return defaults until onBegin has run.
 */
package com.lanlazo.sdk.transfer

import android.content.Context
import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.paprika.transfer.UploadTask
import com.lanlazo.sdk.transfer.SendAnywhere.TransferResult
import com.lanlazo.sdk.transfer.SendAnywhere.TransferState
import com.lanlazo.sdk.transfer.SendAnywhere.TransferType
import com.lanlazo.sdk.transfer.manager.SdkTransferManager
import com.lanlazo.sdk.transfer.model.TransferState as TransferMode
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.lanlazo.sdk.transfer.request.UploadRequest
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.progress.TransferProgress

open class TransferDelegate(context: Context) {

    open fun onCommandStart() {}

    open fun onKeyUpdated(key: String) {}

    open fun onCommandFinish(result: TransferResult) {}

    open fun onTransferStart() {}

    open fun onProgress(progress: Int, max: Int, fileIndex: Int, file: TransferTask.FileState) {}

    private val keyListener: TransferProgress.KeyObserver = object : TransferProgress.KeyObserver() {
        // Null keys are dropped, so onKeyUpdated only ever receives a non-null key.
        override fun onKeyChanged(sender: TransferProgress, key: String?) {
            if (key != null) {
                this@TransferDelegate.onKeyUpdated(key)
            }
        }
    }

    private val progressListener = object : TransferProgress.ProgressObserver() {
        override fun onFileProgress(sender: TransferProgress, progress: Int, max: Int, fileIndex: Int, file: TransferTask.FileState) {
            // The base handler runs first, and then the per-file figures are forwarded unchanged
            // to onProgress.
            super.onFileProgress(sender, progress, max, fileIndex, file)
            this@TransferDelegate.onProgress(progress, max, fileIndex, file)
        }

        override fun onStarted(sender: TransferProgress) {
            this@TransferDelegate.onTransferStart()
        }
    }

    /**
     * Senders that are not a TransferProgress are ignored at both begin and end.
     */
    private val senderListener = object : TaskController.TaskObserver() {
        override fun onEnd(sender: TaskController) {
            if (sender is TransferProgress) {
                this@TransferDelegate.onCommandFinish(CommandResult(sender))
            }
        }

        override fun onBegin(sender: TaskController) {
            if (sender is TransferProgress) {
                // The observers are attached and transferCommand is set before onCommandStart
                // runs, so the hook can already query the getters.
                sender.addTaskEventListener(keyListener)
                sender.addObserver(progressListener)
                transferCommand = sender
                this@TransferDelegate.onCommandStart()
            }
        }
    }

    init {
        TransferContext.init(context.applicationContext)
    }

    /**
     * Unlike send and receive, this method builds its request here: it puts the files in upload
     * mode and sets the mode to UPLOAD_TO_SERVER, which CommandResult reports as SHARE.
     */
    fun upload(files: List<UploadTask.FileInfo>) {
        val transferManager = TransferContext.instance?.transferManager ?: return
        val request = UploadRequest()
        request.addObserver(senderListener)
        request.putFiles(files, TransferTask.Mode.UPLOAD)
        request.transferMode = TransferMode.UPLOAD_TO_SERVER
        transferManager.enqueueTask(request, SdkTransferManager.UiMode.UI_MODE_NOT_SPECIFIED)
    }

    fun send(files: List<UploadTask.FileInfo>) {
        val transferManager = TransferContext.instance?.transferManager ?: return
        transferManager.sendDirect(files, senderListener, SdkTransferManager.UiMode.UI_MODE_NOT_SPECIFIED)
    }

    fun receive(key: String) {
        val transferManager = TransferContext.instance?.transferManager ?: return
        transferManager.receive(key, senderListener, SdkTransferManager.UiMode.UI_MODE_NOT_SPECIFIED)
    }

    /**
     * Does nothing until onBegin has stored a command, or when the context is gone.
     */
    fun cancel() {
        val command = transferCommand
        val transferManager = TransferContext.instance?.transferManager
        if (command != null && transferManager != null) {
            transferManager.cancelTransfer(command)
        }
    }

    val hasError: Boolean get() = transferCommand?.hasError ?: false

    fun getLastError(): Int {
        return transferCommand?.lastError ?: 0
    }

    val isTransferStarted: Boolean get() = transferCommand?.firstFileStarted ?: false

    val isCanceled: Boolean get() = transferCommand?.canceled ?: false

    val isOtherPartyCanceled: Boolean get() = transferCommand?.isCompleted ?: false

    fun getTransferredSize(): Long {
        return transferCommand?.totalTransferredSize ?: 0L
    }

    fun getFileCountToTransfer(): Int {
        return transferCommand?.fileCountToTransfer ?: 0
    }

    fun getSizeToTransfer(): Long {
        return transferCommand?.sizeToTransfer ?: 0L
    }

    fun getProgress(): Int {
        return transferCommand?.progress ?: 0
    }

    fun getMaxProgress(): Int {
        // Returns a fixed maximum that does not depend on any transfer.
        return 10000
    }

    fun getDetailedState(): Int {
        return transferCommand?.detailedState ?: 0
    }

    /**
     * Returns true when no command has begun, so a delegate that never started a transfer counts
     * as finished.
     */
    fun isFinished(): Boolean {
        val transferCommand = transferCommand
        return transferCommand == null || transferCommand.isFinished
    }

    private var transferCommand: TransferProgress? = null

    /**
     * Takes a snapshot of a command's outcome in its constructor. The file counts stay at zero
     * unless the command had started.
     */
    class CommandResult : TransferResult {
        override var fileCount = 0
            private set
        override var totalFileCount = 0
            private set
        override var transferredFileCount = 0
            private set

        constructor(command: TransferProgress) {
            val transferMode = command.transferMode
            type = if (transferMode.isSending()) {
                if (command.transferMode === TransferMode.UPLOAD_TO_SERVER) TransferType.SHARE else TransferType.SEND
            } else {
                TransferType.RECEIVE
            }

            // When detailedState is 257, the state is SUCCEEDED if at least one file finished and
            // SKIPPED if none did. Any other detailedState gives CANCELLED when the command was
            // canceled, and FAILED otherwise.
            state = if (command.detailedState == 257) {
                if (command.finishedFilesCount > 0) TransferState.SUCCEEDED
                else TransferState.SKIPPED
            } else if (command.canceled) {
                TransferState.CANCELLED
            } else {
                TransferState.FAILED
            }

            val files = if (command.isStarted) command.files else null
            // For 3 files where 1 is excluded and 2 are complete, fileCount is 2, totalFileCount
            // is 3 and transferredFileCount is 2. The two checks are independent, so an excluded
            // file that is complete still counts as transferred.
            if (files != null) {
                totalFileCount = files.size
                for (file: TransferTask.FileState in files) {
                    if (!file.isExcluded) fileCount++
                    if (file.isComplete()) transferredFileCount++
                }
            }
        }

        override val type: TransferType
        override val state: TransferState
    }
}
