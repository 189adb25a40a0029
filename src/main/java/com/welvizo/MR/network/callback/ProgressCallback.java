package com.welvizo.MR.network.callback;

//进度回调
public interface ProgressCallback {
    /**
     * Receives progress from HttpRequest via ProgressForwarder, which passes the message on;
     * HttpRequest itself sends null.
     */
    public void onProgress(int percent, String message);
}
