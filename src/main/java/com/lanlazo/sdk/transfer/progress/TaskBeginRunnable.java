package com.lanlazo.sdk.transfer.progress;

/**
 * Posted when the task loop begins: marks its controller as running on the main thread.
 */
public final class TaskBeginRunnable implements Runnable {

    public final TaskController task;

    public TaskBeginRunnable(TaskController task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.markRunning();
    }
}
