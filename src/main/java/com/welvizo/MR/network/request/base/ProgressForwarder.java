/*
 * Forwards progress to the request's current progressListener, which is read on every call, so a
 * listener cleared by cancel gets no further reports.
 */
package com.welvizo.MR.network.request.base;

import com.welvizo.MR.network.callback.ProgressCallback;

final class ProgressForwarder implements ProgressCallback {
    final HttpRequest request;

    ProgressForwarder(HttpRequest r) {
        request = r;
    }
    //把进度转发给请求的监听者
    @Override public final void onProgress(int percent, String message) {
        if (request.progressListener != null) {
            request.progressListener.onProgress(percent, message);
        }
    }
}
