/*
 * Carries one result onto the task's Handler thread. The listener and the cancel state are checked
 * when it runs, so a cancelTask call after posting still stops delivery.
 */
package com.welvizo.MR.network;

final class ResultRunnable implements Runnable {

    final NetworkTask task;
    final boolean success;
    final Object result;
    final Error error;

    ResultRunnable(NetworkTask task, boolean success, Object result, Error error) {
        this.task = task;
        this.success = success;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        if (task.resultListener != null && !task.isCancelled()) {
            task.resultListener.onResult(success, result, error);
        }
    }
}
