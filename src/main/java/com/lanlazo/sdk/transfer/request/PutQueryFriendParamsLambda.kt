package com.lanlazo.sdk.transfer.request

import com.lanlazo.sdk.transfer.progress.TaskController

class PutQueryFriendParamsLambda(private val deviceIds: Array<String>?, private val phoneNumbers: Array<String>?, private val downloadImage: Boolean)
    : (TaskController.Builder) -> Unit {
    override fun invoke(builder: TaskController.Builder) {
        // Null arrays are skipped. DownloadImage is always written, so the request's true default
        // only applies when this lambda is not used.
        if (deviceIds != null) {
            builder[QueryFriendRequest.QueryFriendParam.DeviceIds] = deviceIds
        }
        if (phoneNumbers != null) {
            builder[QueryFriendRequest.QueryFriendParam.PhoneNumbers] = phoneNumbers
        }
        builder[QueryFriendRequest.QueryFriendParam.DownloadImage] = downloadImage
    }
}
