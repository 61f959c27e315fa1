/*
 * Command that builds a QueryPushKeyTask from the parameter stored under the literal name "key".
 */
package com.lanlazo.sdk.transfer.request;

import android.text.TextUtils;

import com.lanlazo.paprika.transfer.BaseTask;
import com.lanlazo.paprika.transfer.QueryPushKeyTask;
import com.lanlazo.sdk.transfer.progress.TaskController;

import org.jetbrains.annotations.Nullable;

public final class QueryPushKeyCommand extends TaskController {
    @Nullable
    @Override
    public BaseTask createTask() {
        String key = null;

        if (hasParam("key")) {
            key = (String) getParam("key");
        }

        // TextUtils.isEmpty covers both null and "", so a key that is absent or empty throws
        // instead of building a task.
        if (TextUtils.isEmpty(key)) throw new IllegalArgumentException("key == null");
        return new QueryPushKeyTask(context, key);
    }
}
