/*
 * Command that builds a GetDeviceListTask from the context, passing false as the flag and reading
 * no parameters.
 */
package com.lanlazo.sdk.transfer.request;

import com.lanlazo.paprika.transfer.BaseTask;
import com.lanlazo.paprika.transfer.GetDeviceListTask;
import com.lanlazo.sdk.transfer.progress.TaskController;

import org.jetbrains.annotations.Nullable;

public final class DeviceListCommand extends TaskController {

    @Nullable
    @Override
    public BaseTask createTask() {
        return new GetDeviceListTask(context, false);
    }
}
