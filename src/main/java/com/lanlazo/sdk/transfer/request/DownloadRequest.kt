/*
 * Turns stored download parameters into either a peer download task or an HTTP download task, and
 * fans download events out to listeners. putDownloadParams records the key, an optional file
 * pattern and a password through PutDownloadParamsLambda. createTask later reads them back and
 * uses isUrl to choose the kind of task. dispatchEvent runs the base handling first, then calls
 * the matching DownloadEvent hook on each listener that passes DownloadEventFilter.
 */
package com.lanlazo.sdk.transfer.request

import android.net.Uri
import com.lanlazo.paprika.transfer.BaseTask
import com.lanlazo.paprika.transfer.DownloadHttpTask
import com.lanlazo.paprika.transfer.DownloadTask
import com.lanlazo.sdk.transfer.log.Logger
import com.lanlazo.sdk.transfer.progress.TransferProgress
import java.net.URL
import java.util.regex.Pattern

open class DownloadRequest : TransferProgress() {
    enum class DownloadParam {
        Key,
        Uri,
        FilePattern,
        Password,
        KeyInfo,
    }

    /**
     * Listeners override only the hooks they need, since each hook does nothing by default.
     */
    abstract class DownloadEvent : MessageListener() {
        open fun dispatchTransferPhase(sender: DownloadRequest) {}
        open fun dispatchKeyResponse(sender: DownloadRequest) {}
        open fun dispatchReceive(sender: DownloadRequest) {}
        open fun dispatchReceiveItem(sender: DownloadRequest) {}
    }

    /**
     * The defaults leave the pattern and password null, and the lambda URL-decodes the key before
     * storing it.
     */
    fun putDownloadParams(
        key: String,
        filePattern: Pattern? = null,
        password: String? = null
    ) {
        configure(PutDownloadParamsLambda(key, filePattern, password))
    }

    /**
     * A null or empty base peer device id falls back to "external_link" for HTTP downloads, and to
     * null otherwise.
     */
    override val peerDeviceId: String?
        get() = super.peerDeviceId?.takeIf { it.isNotEmpty() } ?: if (currentTask is DownloadHttpTask) "external_link" else null

    override fun createTask(): BaseTask? {
        val key = getParam(DownloadParam.Key.name) as String? ?: return null
        if (!isUrl(key)) {
            val uri = getParam(DownloadParam.Uri) as Uri?
            val filePattern = getParam(DownloadParam.FilePattern) as Pattern?
            val password = getParam(DownloadParam.Password) as String?
            return if (uri == null) {
                if (filePattern != null) {
                    if (password != null) {
                        DownloadTask(context, key, filePattern, password)
                    } else {
                        DownloadTask(context, key, filePattern)
                    }
                } else {
                    if (password != null) {
                        DownloadTask(context, key, password)
                    } else {
                        DownloadTask(context, key)
                    }
                }
            } else {
                if (filePattern != null) {
                    if (password != null) {
                        DownloadTask(context, key, uri, filePattern, password)
                    } else {
                        DownloadTask(context, key, uri, filePattern)
                    }
                } else {
                    if (password != null) {
                        DownloadTask(context, key, uri, password)
                    } else {
                        DownloadTask(context, key, uri)
                    }
                }
            }
        } else {
            // Only the Uri param is consulted for HTTP downloads, so a stored pattern or password
            // has no effect here.
            val uri = getParam(DownloadParam.Uri) as Uri?
            return if (uri != null) DownloadHttpTask(context, key, uri) else DownloadHttpTask(context, key)
        }
    }

    override fun dispatchEvent(category: Int, event: Int, data: Any?) {
        super.dispatchEvent(category, event, data)
        // Listeners that are not DownloadEvent are filtered out before the casts, so the casts
        // cannot fail. Events other than 532 to 535 reach no hook.
        senderListeners.asSequence()
                .filter(DownloadEventFilter.filter)
                .forEach { sender ->
                    when (event) {
                        532 -> (sender as DownloadEvent).dispatchTransferPhase(this)
                        533 -> (sender as DownloadEvent).dispatchKeyResponse(this)
                        534 -> (sender as DownloadEvent).dispatchReceive(this)
                        535 -> (sender as DownloadEvent).dispatchReceiveItem(this)
                    }
                }
    }

    /**
     * Any exception from the URL constructor, including one for a missing or unknown protocol, is
     * logged and yields false.
     */
    fun isUrl(url: String): Boolean {
        var success = false
        try {
            URL(url)
            success = true
        } catch (e: Exception) {
            Logger.logException(this, e)
        }
        return success
    }
}
