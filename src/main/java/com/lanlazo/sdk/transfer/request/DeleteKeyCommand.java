/*
 * Command that builds a DeleteKeyTask from either a key array or a single key stored as
 * parameters.
 */
package com.lanlazo.sdk.transfer.request;

import com.lanlazo.paprika.transfer.BaseTask;
import com.lanlazo.paprika.transfer.DeleteKeyTask;
import com.lanlazo.sdk.transfer.progress.TaskController;

import org.jetbrains.annotations.Nullable;

public final class DeleteKeyCommand extends TaskController {
    public enum DeleteKeyParam {
        Key,
        KeyArray,
    }

    @Nullable
    @Override
    public BaseTask createTask() {
        // The array is checked first, so it wins when both are set. With neither set, no task is
        // created and null is returned.
        if (hasParam(DeleteKeyParam.KeyArray.name())) {
            return new DeleteKeyTask(context, (String[])getParam(DeleteKeyParam.KeyArray.name()));
        }
        else if (hasParam(DeleteKeyParam.Key.name())) {
            return new DeleteKeyTask(context, (String) getParam(DeleteKeyParam.Key.name()));
        }
        return null;
    }
}
