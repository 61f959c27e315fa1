/*
 * Keeps only DownloadRequest.DownloadEvent listeners; the shared companion instance serves every
 * caller.
 */
package com.lanlazo.sdk.transfer.request

class DownloadEventFilter : (Any?)->Boolean {
    companion object {
        val filter = DownloadEventFilter()
    }

    override fun invoke(sender: Any?): Boolean
        = sender is DownloadRequest.DownloadEvent
}
