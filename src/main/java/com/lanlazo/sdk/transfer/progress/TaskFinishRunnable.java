package com.lanlazo.sdk.transfer.progress;

/**
 * Runnable that holds one controller and acts on it when run.
 */
public final class TaskFinishRunnable implements Runnable {

    public final TaskController finishedTask;

    public TaskFinishRunnable(TaskController finishedTask) {
        this.finishedTask = finishedTask;
    }

    @Override
    public final void run() {
        finishedTask.markRunning();
    }
}
