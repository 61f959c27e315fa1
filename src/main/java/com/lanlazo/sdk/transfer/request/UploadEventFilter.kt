/*
 * Accepts only UploadRequest.UploadEvent listeners, through one shared companion instance.
 */
package com.lanlazo.sdk.transfer.request

class UploadEventFilter : (Any?)->Boolean {
    companion object {
        val filter = UploadEventFilter()
    }

    override fun invoke(sender: Any?): Boolean
        = sender is UploadRequest.UploadEvent
}
