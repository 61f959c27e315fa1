/*
 * Stand-in for the transfer engine's authenticated task base: the options a task reads and this
 * device's id, kept in the app's preferences.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public abstract class AuthBaseTask extends BaseTask {
    public interface IOption {
        String getProfileName();
        String getPushId();
        String getOneSignalId();
        String getApiServer();
        String getRegion();
        int getSaveToServerTimeout();
        boolean isDetectTorrentSeedInfo();
        String getLauncherIdentifier();
        String getLauncherLinkURL();
        boolean isOnlyWiFiTransfer();
        boolean isUsingParallelTransfer();
        int getKeyType();
    }

    protected AuthBaseTask(Context context) {
        super(context);
    }

    /** This device's id on the server, made once and kept; the server knows every device that uses it. */
    protected String deviceId() {
        SharedPreferences prefs = context.getSharedPreferences("paprika_transfer", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("device_id", id).apply();
        }
        server().device(id);
        return id;
    }

    protected TransferServer server() {
        return TransferServer.get(context);
    }
}
