package com.welvizo.MR.main.controllers.groupselection.helpers;

import android.support.v4.widget.SwipeRefreshLayout;

import com.welvizo.MR.network.NetworkTask;

/**
 * Holds the swipe layout and the refresh task. The layout field is set from outside this class.
 */
public class RefreshController {
    static final String TAG = RefreshController.class.getCanonicalName();

    public SwipeRefreshLayout refreshLayout;  // Refresh лейаут
    public NetworkTask task;                  // Refresh поток

    /**
     * Остановка анимации обновления
     */
    public final void hideRefresh() {
        if (refreshLayout != null) {
            // Runnable в UI потоке, останавливающий Refresh анимацию
            refreshLayout.post(new StopRefreshRunnable(this, refreshLayout));
            // Cleared after posting, so later show or hide calls do nothing until a new layout is
            // set.
            refreshLayout = null;
        }
    }

    /**
     * Отрисовывает активную анимацию загрузки (refresh)
     */
    public final void showRefresh() {
        // Posting runs the change on the layout's UI thread, so this can be called from any
        // thread.
        if (refreshLayout != null)
            refreshLayout.post(new StartRefreshRunnable(this, refreshLayout)); // Runnable в UI потоке, запускающий Refresh анимацию
    }
}
