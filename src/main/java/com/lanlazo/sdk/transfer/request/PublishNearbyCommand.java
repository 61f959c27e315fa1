/*
 * Command that builds a PublishNearbyTask from the controller's context and reads no parameters.
 */
package com.lanlazo.sdk.transfer.request;

import com.lanlazo.paprika.transfer.BaseTask;
import com.lanlazo.paprika.transfer.PublishNearbyTask;
import com.lanlazo.sdk.transfer.progress.TaskController;

import org.jetbrains.annotations.Nullable;

public final class PublishNearbyCommand extends TaskController {
    @Nullable
    @Override
    public BaseTask createTask() {
        return new PublishNearbyTask(context);
    }
}
