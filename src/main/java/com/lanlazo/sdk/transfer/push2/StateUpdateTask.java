package com.lanlazo.sdk.transfer.push2;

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
        if (context == null) return;
        context.database.saveLastTransfer(task.getName2(), task.key, task.describeState(task.detailedState), task.deactivatedTime);
        TransferContext.instance.sessionManager.getRecentDeviceTable().updateTransfer(task.getName2(), task.key, task.describeState(task.detailedState), task.deactivatedTime);
    }
}
