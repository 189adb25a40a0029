/*
 * Callback passed to the sync upload that storeNode starts. Its onResult takes no action for any
 * outcome.
 */
package com.welvizo.MR.network;

import com.welvizo.MR.network.callback.ResultCallback;

final class UploadCompleteListener implements ResultCallback {

    final NetworkSession session;

    UploadCompleteListener(NetworkSession session) {
        this.session = session;
    }

    @Override
    public final void onResult(boolean success, Object o, Error error) {
    }
}
