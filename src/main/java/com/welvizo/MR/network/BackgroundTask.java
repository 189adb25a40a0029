/*
 * NetworkTask with no progress listener, so progress reports from the request are dropped and only
 * the result reaches the callback.
 */
package com.welvizo.MR.network;

import com.welvizo.MR.network.callback.ResultCallback;
import com.welvizo.MR.network.request.base.BaseRequest;

public class BackgroundTask extends NetworkTask {
    private static final String tag = BackgroundTask.class.getSimpleName();

    public BackgroundTask(ResultCallback resultCallback, BaseRequest request) {
        super(null, resultCallback, request);
    }
}
