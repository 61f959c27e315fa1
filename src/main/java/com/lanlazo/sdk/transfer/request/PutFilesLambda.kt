/*
 * Records a FileInfo-list upload together with its transfer mode.
 */
package com.lanlazo.sdk.transfer.request

import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.paprika.transfer.UploadTask
import com.lanlazo.sdk.transfer.progress.TaskController

class PutFilesLambda(private val files: List<UploadTask.FileInfo>, private val mode: TransferTask.Mode) : (TaskController.Builder<Any>) -> Unit {
    override fun invoke(builder: TaskController.Builder<Any>) {
        // Type 7 makes UploadRequest.createTask call UploadTask(context, fileInfoList, mode) with
        // the two values stored below.
        builder.put(UploadRequest.UploadParam.Type.name, 7)
        builder.put(UploadRequest.UploadParam.FileInfoList.name, files)
        builder.put(UploadRequest.UploadParam.Mode.name, mode)
    }
}
