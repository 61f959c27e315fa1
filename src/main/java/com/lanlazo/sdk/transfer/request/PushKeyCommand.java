/*
 * Command that collects a key, device id, comment and thumbnail from its parameters and builds a
 * PushKeyTask. Key and device id are required; comment and thumbnail may stay null.
 */
package com.lanlazo.sdk.transfer.request;

import com.lanlazo.paprika.transfer.BaseTask;
import com.lanlazo.paprika.transfer.PushKeyTask;
import com.lanlazo.sdk.transfer.progress.TaskController;

import org.jetbrains.annotations.Nullable;

public final class PushKeyCommand extends TaskController {
    public enum PushKeyParam {
        Key,
        DeviceId,
        Comment,
        Thumbnail
    }

    @Nullable
    @Override
    public BaseTask createTask() {
        String key = null;
        String deviceId = null;
        String comment = null;
        byte[] thumbnail = null;

        if (hasParam(PushKeyParam.Key.name())) {
            key = (String) getParam(PushKeyParam.Key.name());
        }
        if (hasParam(PushKeyParam.DeviceId.name())) {
            deviceId = (String) getParam(PushKeyParam.DeviceId.name());
        }
        if (hasParam(PushKeyParam.Comment.name())) {
            comment = (String) getParam(PushKeyParam.Comment.name());
        }
        if (hasParam(PushKeyParam.Thumbnail.name())) {
            thumbnail = (byte[]) getParam(PushKeyParam.Thumbnail.name());
        }

        // Rejects a missing or zero-length key or device id. For example, a DeviceId of "" throws
        // IllegalArgumentException, and then no task is built.
        if (key == null || key.length() == 0) throw new IllegalArgumentException("key == null");
        if (deviceId == null || deviceId.length() == 0) throw new IllegalArgumentException("deviceId == null");
        return new PushKeyTask(context, key, deviceId, comment, thumbnail);
    }
}
