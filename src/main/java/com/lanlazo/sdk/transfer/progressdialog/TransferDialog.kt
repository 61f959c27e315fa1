/*
 * Shows a modal dialog that follows one transfer, first showing progress and then a result.
 * SenderCallback observes the TaskController. onBegin stores the transfer and attaches
 * transferListener, whose onStarted builds the progress view and whose onFileProgress updates it.
 * onEnd clears the stored transfer, replaces the content with the result view and reports a
 * TransferSummary to resultCallback. Cancelling, whether confirmed by the user or caused by a
 * failed onStarted, reaches release, which asks the transfer manager to cancel the stored
 * transfer. Subclasses can hook onTransferChanged, updateProgress, showResult and release.
 */
package com.lanlazo.sdk.transfer.progressdialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.dialog.view.TransferProgressView
import com.lanlazo.sdk.transfer.dialog.view.TransferResultView
import com.lanlazo.sdk.transfer.log.FileUtils
import com.lanlazo.sdk.transfer.model.TransferState as TransferMode
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.progress.TransferProgress

open class TransferDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    /**
     * Reduces a TransferProgress to the SDK result fields. Example: three files, one excluded and
     * two complete, gives totalFileCount 3, fileCount 2 and transferredFileCount 2.
     */
    class TransferSummary(transfer: TransferProgress) : SendAnywhere.TransferResult {
        override val type: SendAnywhere.TransferType
        override val state: SendAnywhere.TransferState
        override var totalFileCount = 0
        override var fileCount = 0
        override var transferredFileCount = 0

        init {
            // A sending mode of UPLOAD_TO_SERVER is reported as SHARE and other sending modes as
            // SEND. Every non-sending mode is RECEIVE.
            type = if (transfer.transferMode.isSending()) {
                if (transfer.transferMode == TransferMode.UPLOAD_TO_SERVER) {
                    SendAnywhere.TransferType.SHARE
                } else {
                    SendAnywhere.TransferType.SEND
                }
            } else {
                SendAnywhere.TransferType.RECEIVE
            }
            // 257 marks a finished transfer
            state = if (transfer.detailedState == 257) {
                // A finished transfer with no finished files is reported as SKIPPED rather than
                // SUCCEEDED.
                if (transfer.finishedFilesCount > 0) {
                    SendAnywhere.TransferState.SUCCEEDED
                } else {
                    SendAnywhere.TransferState.SKIPPED
                }
            } else if (transfer.canceled) {
                SendAnywhere.TransferState.CANCELLED
            } else {
                SendAnywhere.TransferState.FAILED
            }
            val states = transfer.files
            if (states != null) {
                totalFileCount = states.size
                // Exclusion and completion are counted independently, so an excluded file that is
                // complete counts in transferredFileCount but not in fileCount.
                for (fileState in states) {
                    if (!fileState.isExcluded) {
                        fileCount++
                    }
                    if (fileState.isComplete) {
                        transferredFileCount++
                    }
                }
            }
        }
    }

    /**
     * Set in onStarted and cleared in showResult.
     */
    private var progressView: TransferProgressView? = null
    @JvmField
    protected val cancelListener: View.OnClickListener = View.OnClickListener { confirmCancel() }
    private val transferListener: TransferProgress.ProgressObserver = object : TransferProgress.ProgressObserver() {
        override fun onStarted(task: TransferProgress) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
            val createdView: TransferProgressView?
            if (inflater == null) {
                // Without an inflater no progress view is built, and the dialog cancels itself in
                // the else branch below.
                createdView = null
            } else {
                val inflated = inflater.inflate(R.layout.ts_dialog_progress, null) as TransferProgressView
                createdView = inflated
                inflated.findViewById<View>(R.id.cancel).setOnClickListener(cancelListener)
                // These fields are assigned right after inflation, before view.progressBar is used
                // below.
                inflated.progressBar = inflated.findViewById<ProgressBar>(R.id.progress)
                inflated.sizeText = inflated.findViewById<TextView>(R.id.textFileSize)
            }
            progressView = createdView
            val view = progressView
            if (view != null) {
                // This calls the dialog's overridable hook, which does nothing here, not the
                // view's own updateProgress.
                updateProgress(task)
                setContentView(view)
                // progress is reported on a 0..10000 scale
                view.progressBar.max = 10000
                view.updateProgress(task)
                view.findViewById<TextView>(R.id.textFileCount).text = String.format(view.resources.getString(R.string.file_count), task.fileCountToTransfer)
                view.findViewById<TextView>(R.id.textState).setText(
                    view.context.getString(if (task.transferMode.isSending()) R.string.send else R.string.receive)
                )
            } else {
                // cancel() runs the OnCancelListener set in onCreate, which calls release.
                this@TransferDialog.cancel()
            }
        }

        override fun onFileProgress(
            task: TransferProgress,
            progress: Int,
            max: Int,
            fileIndex: Int,
            state: TransferTask.FileState
        ) {
            // Requires the view built in onStarted; showResult sets progressView to null, so
            // progress must not be reported after the result is shown.
            val view = progressView!!
            view.updateProgress(task)
            // Uses the 0..10000 scale given to the bar in onStarted.
            view.progressBar.progress = task.progress
        }
    }
    var resultCallback: SendAnywhere.ResultCallback? = null
    @JvmField
    protected var transfer: TransferProgress? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialized here so that TransferContext.instance is available to release and the other
        // code that uses it.
        TransferContext.init(context.applicationContext)
        // Back presses and outside touches do nothing; the only cancel paths are the confirm
        // dialog and a failed onStarted.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // The listener receives this dialog, so the cast holds, and release cancels any stored
        // transfer.
        setOnCancelListener { dialog -> (dialog as TransferDialog).release() }
    }

    /**
     * Does nothing once transfer is null, which onEnd sets before showing the result, so a later
     * cancel does not cancel an ended transfer.
     */
    open fun release() {
        val current = transfer
        if (current != null) {
            TransferContext.instance!!.transferManager.cancelTransfer(current)
            transfer = null
        }
    }

    /**
     * A hook called from onBegin before the transfer is stored. It does nothing here.
     */
    open fun onTransferChanged(transfer: TaskController) {}

    open fun showResult(transfer: TaskController): Boolean {
        var shown = false
        val progress = transfer as TransferProgress
        // The result is shown only while the dialog is visible, and only when the transfer is
        // unfinished or had started. The return value tells which happened.
        if (isShowing && (!transfer.isFinished || progress.isStarted)) {
            progressView = null
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
            val doneListener = View.OnClickListener { dismiss() }
            val layout: FrameLayout?
            if (inflater == null) {
                layout = null
            } else {
                val resultView = inflater.inflate(R.layout.ts_dialog_result, null) as TransferResultView
                layout = resultView
                resultView.findViewById<View>(R.id.done).setOnClickListener(doneListener)
                val textFileSize = resultView.findViewById<TextView>(R.id.textFileSize)
                val textResult = resultView.findViewById<TextView>(R.id.textResult)
                val textState: TextView? = resultView.findViewById<TextView>(R.id.textState)
                val markCompleted = resultView.findViewById<ImageView>(R.id.markCompleted)
                // The text is the formatted size, a slash, fileCountToTransfer and the files
                // label, so three files give the size, then "/3 ", then the label.
                textFileSize.text = String.format(
                    "%1\$s/%2\$d %3\$s",
                    FileUtils.formatSize(progress.totalTransferredSize),
                    progress.fileCountToTransfer,
                    resultView.context.getString(R.string.sdk_files)
                )
                if (textState != null) {
                    if (progress.transferMode.isSending()) {
                        textState.setText(R.string.send)
                    } else {
                        textState.setText(R.string.receive)
                    }
                }
                // 257 marks a finished transfer
                if (progress.detailedState == 257) {
                    markCompleted.visibility = View.VISIBLE
                    textResult.setText(R.string.completed)
                } else {
                    markCompleted.visibility = View.INVISIBLE
                    textResult.setTextColor(ContextCompat.getColor(resultView.context, R.color.viewHighlight))
                    // A not-finished transfer marked isCompleted reads as cancelled by the other
                    // party. Next comes the user's own cancel, then the four known error codes.
                    val message: Int? = if (progress.isCompleted) {
                        R.string.other_party_canceled
                    } else if (progress.canceled) {
                        R.string.canceled
                    } else {
                        when (progress.lastError) {
                            524 -> R.string.sdk_transfer_error_bypeer
                            532 -> R.string.sdk_message_invalid_key
                            533 -> R.string.sdk_invalid_download_path
                            534 -> R.string.sdk_storage_full
                            else -> null
                        }
                    }
                    if (message != null) {
                        textResult.setText(message)
                    } else {
                        // Any error code without its own message is shown by number in the generic
                        // error string.
                        textResult.text = String.format(
                            resultView.context.getString(R.string.sdk_transfer_error_with_code),
                            progress.lastError
                        )
                    }
                }
            }
            setContentView(layout)
            shown = true
        }
        return shown
    }

    /**
     * OK runs cancel(), which leads through the cancel listener to release. The negative button
     * only closes the confirmation.
     */
    fun confirmCancel() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.activity_message_cancel_transfer)
        builder.setPositiveButton(R.string.button_ok) { _, _ -> cancel() }
        builder.setNegativeButton(R.string.button_cancel) { _, _ -> }
        builder.show()
    }

    /**
     * A hook called from onStarted before the progress view is set as content. It does nothing
     * here.
     */
    open fun updateProgress(progress: TransferProgress) {}

    /**
     * Must be observing the TaskController from onBegin, because transferListener is attached
     * there and delivers the progress events.
     */
    inner class SenderCallback : TaskController.TaskObserver() {
        override fun onEnd(transfer: TaskController) {
            // Cleared first so that release, if run after the end, does not cancel a transfer that
            // has already ended.
            this@TransferDialog.transfer = null
            showResult(transfer)
            // The summary is delivered whether or not showResult displayed anything.
            resultCallback?.onResult(TransferSummary(transfer as TransferProgress))
        }

        override fun onEvent(sender: TaskController, event: Int, `object`: Any?) {}

        override fun onBegin(transfer: TaskController) {
            onTransferChanged(transfer)
            val progress = transfer as TransferProgress
            this@TransferDialog.transfer = progress
            progress.addObserver(transferListener)
        }
    }
}
