/*
 * Outcome of a request: a null error means success, and value defaults to null.
 */
package com.welvizo.MR.network;

public final class TaskResult {

    public Error error;
    public Object value;

    public TaskResult(Error error) {
        this.error = error;
        this.value = null;
    }

    public TaskResult(Error error, Object value) {
        this(error);
        this.value = value;
    }
}
