/*
 * Turns the refresh spinner off when run from the layout's message queue.
 */
package com.welvizo.MR.main.controllers.groupselection.helpers;

import android.support.v4.widget.SwipeRefreshLayout;

final class StopRefreshRunnable implements Runnable {
    final RefreshController controller;
    final SwipeRefreshLayout layout;

    StopRefreshRunnable(final RefreshController parent, final SwipeRefreshLayout layout) {
        this.controller = parent;
        this.layout = layout;
    }

    @Override
    public final void run() {
        // The captured layout is needed because hideRefresh nulls the controller's reference right
        // after posting.
        layout.setRefreshing(false);
    }
}
