/*
 * Stores friend-query inputs into a task builder.
 */
package com.lanlazo.sdk.transfer.request

import com.lanlazo.sdk.transfer.progress.TaskController

class PutQueryFriendParamsLambda(private val deviceIds: Array<String>?, private val phoneNumbers: Array<String>?, private val downloadImage: Boolean)
    : (TaskController.Builder<Any>) -> Unit {
    override fun invoke(builder: TaskController.Builder<Any>) {
        // A null id array or a null phone array is left out, although an empty array is still
        // stored. The downloadImage flag is always stored.
        if (deviceIds != null) {
            builder.put(QueryFriendRequest.QueryFriendParam.DeviceIds, deviceIds)
        }
        if (phoneNumbers != null) {
            builder.put(QueryFriendRequest.QueryFriendParam.PhoneNumbers, phoneNumbers)
        }
        builder.put(QueryFriendRequest.QueryFriendParam.DownloadImage, downloadImage)
    }
}
