/*
 * Result callback that keeps a NetworkSession reference. Its onResult takes no action for any
 * outcome.
 */
package com.welvizo.MR.network;

import com.welvizo.MR.network.callback.ResultCallback;

public final class DocUpdateListener implements ResultCallback {
    final NetworkSession session;

    public DocUpdateListener(NetworkSession session) {
        this.session = session;
    }

    @Override
    public final void onResult(boolean success, Object o, Error error) {
    }
}
