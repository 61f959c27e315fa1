/*
 * Creates a friend-query task from parameters stored on the controller.
 */
package com.lanlazo.sdk.transfer.request

import com.lanlazo.paprika.transfer.BaseTask
import com.lanlazo.paprika.transfer.QueryFriendTask
import com.lanlazo.sdk.transfer.progress.TaskController

class QueryFriendRequest : TaskController() {
    /**
     * A missing id array or phone array is passed as null, and a missing DownloadImage flag
     * defaults to true.
     */
    override fun createTask(): BaseTask? =
        QueryFriendTask(context, getParam(QueryFriendParam.DeviceIds.name) as Array<String>?,
            getParam(QueryFriendParam.PhoneNumbers.name) as Array<String>?,
            (getParam(QueryFriendParam.DownloadImage.name) ?: true) as Boolean)

    enum class QueryFriendParam {
        DeviceIds,
        PhoneNumbers,
        DownloadImage,
    }
}
