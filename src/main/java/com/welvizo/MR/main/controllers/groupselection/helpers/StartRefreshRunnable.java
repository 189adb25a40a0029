/*
 * Turns the refresh spinner on when run from the layout's message queue.
 */
package com.welvizo.MR.main.controllers.groupselection.helpers;

import android.support.v4.widget.SwipeRefreshLayout;

final class StartRefreshRunnable implements Runnable {

    final RefreshController controller;
    final SwipeRefreshLayout layout;

    StartRefreshRunnable(final RefreshController parent, final SwipeRefreshLayout layout) {
        this.controller = parent;
        this.layout = layout;
    }

    @Override
    public final void run() {
        // Uses the layout captured when posted, since the controller's field may be null by then.
        layout.setRefreshing(true);
    }
}
