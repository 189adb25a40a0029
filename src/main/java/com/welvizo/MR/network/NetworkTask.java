/*
 * AsyncTask that runs one BaseRequest off the main thread and passes its progress and result to
 * listeners on the thread that built the task. The request gets this task as its progress listener
 * and as its callback. Reports are posted through the Handler as ProgressRunnable and
 * ResultRunnable, which check for cancellation again when they run. onPostExecute then passes on
 * the returned TaskResult, and a null error counts as success.
 */
package com.welvizo.MR.network;

import android.os.AsyncTask;
import android.os.Handler;

import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.callback.ResultCallback;
import com.welvizo.MR.network.request.base.BaseRequest;

public class NetworkTask extends AsyncTask implements ProgressCallback, ResultCallback {

    private static final String tag = NetworkTask.class.getSimpleName();
    ProgressCallback progressListener;
    ResultCallback resultListener;
    BaseRequest request;
    Handler handler;

    private NetworkTask(ProgressCallback progressListener, ResultCallback resultListener) {
        this.progressListener = progressListener;
        this.resultListener = resultListener;
        // The Handler binds to the Looper of the constructing thread, so a task must be built on a
        // thread that has one, such as the main thread.
        this.handler = new Handler();
    }

    public NetworkTask(ProgressCallback progressListener, ResultCallback resultListener, BaseRequest request) {
        this(progressListener, resultListener);
        this.request = request;
    }

    public final void cancelTask() {
        // cancel(false) lets doInBackground finish. Clearing the listeners keeps any later or
        // already posted report from reaching them.
        cancel(false);
        this.progressListener = null;
        this.resultListener = null;
        if (this.request != null) {
            this.request.cancel();
        }
    }

    @Override
    public final void onProgress(int code, String message) {
        if (this.progressListener != null && !isCancelled()) {
            this.handler.post(new ProgressRunnable(this, code, message));
        }
    }

    @Override
    public final void onResult(boolean success, Object value, Error error) {
        if (this.resultListener != null) {
            this.handler.post(new ResultRunnable(this, success, value, error));
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        TaskResult result;
        if (this.request != null) {
            this.request.progressListener = this;
            this.request.callback = this;
            result = this.request.execute();
        } else {
            // Without a request the task fails with an empty Error.
            result = new TaskResult(new Error(), null);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        TaskResult taskResult = (TaskResult) result;
        if (this.resultListener != null) {
            this.resultListener.onResult(taskResult.error == null, taskResult.value, taskResult.error);
        }
    }
}
