package com.lanlazo.sdk.transfer.request

import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.paprika.transfer.UploadTask
import com.lanlazo.sdk.transfer.progress.TaskController

class PutFilesLambda(private val files: List<UploadTask.FileInfo>, private val mode: TransferTask.Mode) : (TaskController.Builder) -> Unit {
    override fun invoke(builder: TaskController.Builder) {
        // Type 7 makes UploadRequest.createTask pick the UploadTask overload that takes a FileInfo
        // list and a mode.
        builder[UploadRequest.UploadParam.Type.name] = 7
        builder[UploadRequest.UploadParam.FileInfoList.name] = files
        builder[UploadRequest.UploadParam.Mode.name] = mode
    }
}
