package com.lanlazo.sdk.transfer.progress;

public final class TaskCompleteRunnable implements Runnable {

    public final TaskController task;

    public TaskCompleteRunnable(TaskController task) {
        this.task = task;
    }

    @Override
    public final void run() {
        TaskController taskController = task;
        // Finish time and Finished state are set before any observer is called, and the controller
        // is reset last.
        taskController.setDeactivatedTime(System.currentTimeMillis());
        taskController.setStatus(TaskController.State.Finished);

        for (TaskController.TaskObserver observer : taskController.getObservers()) {
            observer.onEnd(taskController);
        }
        taskController.reset();
    }
}
