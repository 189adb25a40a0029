/*
 * Runs on the fragment's handler thread and starts a DocumentSyncTask for the document the
 * presenter has open, doing nothing when no document is open, then posts itself again after 60000
 * ms.
 */
package com.welvizo.MR.main.controllers.Browser;

import android.os.Handler;

import com.welvizo.MR.sync.DocumentSyncTask;

final class HeartbeatTask implements Runnable {

    final BrowserFragment fragment;
    final Handler handler;

    HeartbeatTask(BrowserFragment fragment, Handler handler) {
        this.fragment = fragment;
        this.handler = handler;
    }

    @Override
    public final void run(){

        if (fragment.presenter != null && fragment.presenter.getCurrentDocument() != null) {
            long current = fragment.presenter.getCurrentDocument().id;
            new DocumentSyncTask(current).execute();
        }

        // The task reposts itself only while the fragment holds a handler thread, because onPause
        // quits the thread and sets the field to null.
        if (fragment.handlerThread != null) {
            handler.postDelayed(this, 60000);
        }
    }
}
