/*
 * Runs a device-update task and, after the base event handling, notifies UpdateDeviceEvent
 * listeners when event 522 arrives.
 */
package com.lanlazo.sdk.transfer.request

import com.lanlazo.paprika.transfer.BaseTask
import com.lanlazo.paprika.transfer.UpdateDeviceTask
import com.lanlazo.sdk.transfer.progress.TaskController

class UpdateDeviceRequest : TaskController() {
    open class UpdateDeviceEvent : SenderListener() {
        open fun dispatchReceive(sender: UpdateDeviceRequest) {}
    }

    override fun createTask(): BaseTask? = UpdateDeviceTask(context)

    override fun dispatchEvent(category: Int, event: Int, data: Any?) {
        super.dispatchEvent(category, event, data)

        if (event == 522) {
            // The safe cast skips listeners of other types instead of throwing.
            for (sender in senderListeners) {
                (sender as? UpdateDeviceEvent)?.dispatchReceive(this)
            }
        }
    }
}
