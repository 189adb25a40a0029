/*
 * Ends a refresh request regardless of outcome: clears the controller's task and stops the
 * animation.
 */
package com.welvizo.MR.main.controllers.groupselection.helpers;

import com.welvizo.MR.network.callback.ResultCallback;

public final class RefreshCallback implements ResultCallback {
    final RefreshController controller;

    public RefreshCallback(final RefreshController parent) {
        this.controller = parent;
    }

    @Override
    public final void onResult(final boolean success, final Object results, final Error error) {
        controller.task = null;
        // hideRefresh also drops the layout reference, so only one stop is posted.
        controller.hideRefresh();
    }
}
