/*
 * Holds the callbacks and the cancel flag shared by all requests; subclasses override execute,
 * which returns null here.
 */
package com.welvizo.MR.network.request.base;

import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.callback.ResultCallback;
import com.welvizo.MR.network.TaskResult;

//基类
public class BaseRequest {
	//是否已取消
    protected volatile boolean cancelled = false;

    public ProgressCallback progressListener;
    public ResultCallback callback;

    public TaskResult execute() {
        return null;
    }

    /**
     * The volatile flag lets another thread stop a running request, and clearing the listeners
     * stops further progress calls.
     */
    public void cancel() {
        cancelled = true;
        callback = null;
        progressListener = null;
    }
    
    //判断请求是否已取消
    public final boolean isCancelled() {
        return cancelled;
    }
}
