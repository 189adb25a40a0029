/*
 * Carries one progress report onto the task's Handler thread. The report is delivered only if,
 * when it runs, the task still has a listener and is not cancelled.
 */
package com.welvizo.MR.network;

final class ProgressRunnable implements Runnable {

    final NetworkTask task;
    final int code;
    final String message;

    ProgressRunnable(NetworkTask task, int code, String message) {
        this.task = task;
        this.code = code;
        this.message = message;
    }

    @Override
    public final void run() {
        if (task.progressListener != null && !task.isCancelled()) {
            task.progressListener.onProgress(code, message);
        }
    }
}
