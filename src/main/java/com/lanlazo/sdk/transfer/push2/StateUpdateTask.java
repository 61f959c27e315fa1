/*
 * Records a transfer's final state and its deactivation time in two places: the per-device
 * last-transfer cache and the session's recent-devices list, both keyed by peer device id and
 * transfer id. The state is written as text from stateToString of the detailed state. Nothing
 * happens when TransferContext has no instance.
 */
package com.lanlazo.sdk.transfer.push2;

import android.text.TextUtils;

import com.lanlazo.sdk.transfer.progress.TransferProgress;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;

public class StateUpdateTask implements Runnable {
    public final TransferProgress task;

    public StateUpdateTask(SdkTransferManager manager, TransferProgress task) {
        this.task = task;
    }

    @Override
    public void run() {
        TransferContext context = TransferContext.instance;
        // A transfer that ended before a peer joined has no device to update.
        if (context == null || TextUtils.isEmpty(task.getPeerDeviceId())) return;
        // Each store gets the peer id, the transfer id, the state text and the deactivation time,
        // in that order.
        context.deviceCache.saveLastTransfer(task.getPeerDeviceId(), task.getTransferId(), task.stateToString(task.getDetailedState()), task.getDeactivatedTime());
        context.sessionManager.getRecentDevices().updateTransfer(task.getPeerDeviceId(), task.getTransferId(), task.stateToString(task.getDetailedState()), task.getDeactivatedTime());
    }
}
