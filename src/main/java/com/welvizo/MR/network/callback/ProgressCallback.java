package com.welvizo.MR.network.callback;

//进度回调
public interface ProgressCallback {
    /**
     * Receives progress from HttpRequest via ProgressForwarder, which always passes null as
     * message.
     */
    public void onProgress(int percent, String message);
}
