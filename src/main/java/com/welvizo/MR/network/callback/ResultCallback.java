/*
 * Delivers a request's outcome as a success flag, a result value and an error.
 */
package com.welvizo.MR.network.callback;

//结果回调
public interface ResultCallback {
    public void onResult(boolean success, Object value, Error error);
}
