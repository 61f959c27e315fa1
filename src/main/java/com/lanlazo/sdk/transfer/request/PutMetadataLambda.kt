/*
 * Copies push-key metadata into a task builder and leaves out blank values.
 */
package com.lanlazo.sdk.transfer.request

import com.lanlazo.sdk.transfer.progress.TaskController

class PutMetadataLambda(private val key: String, private val deviceId: String,
                        private val comment: String, private val thumbnail: ByteArray?)
    : (TaskController.Builder<Any>)->Unit {
    override fun invoke(builder: TaskController.Builder<Any>) {
        // Empty strings and a null thumbnail are not stored. For example, key "k1", deviceId "",
        // comment "hi" and no thumbnail store only Key and Comment.
        if (key.isNotEmpty()) builder.put(PushKeyCommand.PushKeyParam.Key, key)
        if (deviceId.isNotEmpty()) builder.put(PushKeyCommand.PushKeyParam.DeviceId, deviceId)
        if (comment.isNotEmpty()) builder.put(PushKeyCommand.PushKeyParam.Comment, comment)
        thumbnail?.let { builder.put(PushKeyCommand.PushKeyParam.Thumbnail, thumbnail) }
    }
}
