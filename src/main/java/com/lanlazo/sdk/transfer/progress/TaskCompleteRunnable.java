/*
 * Finishes a task: it stamps the deactivation time, marks the task Finished and calls onEnd on
 * each observer. It resets the task only after every observer has seen the final state.
 */
package com.lanlazo.sdk.transfer.progress;

public final class TaskCompleteRunnable implements Runnable {

    public final TaskController task;

    public TaskCompleteRunnable(TaskController task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.setDeactivatedTime(System.currentTimeMillis());
        task.setStatus(TaskController.State.Finished);

        for (TaskController.TaskObserver observer : task.getObservers()) {
            observer.onEnd(task);
        }
        task.reset();
    }
}
