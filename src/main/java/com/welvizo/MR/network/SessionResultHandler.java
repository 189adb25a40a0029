package com.welvizo.MR.network;

import com.welvizo.MR.network.callback.ResultCallback;

public final class SessionResultHandler implements ResultCallback {

    final NetworkSession session;
    final ResultCallback listener;

    public SessionResultHandler(NetworkSession session, ResultCallback listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public final void onResult(boolean success, Object o, Error error) {
        if (success) {
            this.session.setAuthenticated(true);
            this.session.setAnonymous(false);
        } else {
            this.session.setAuthenticated(false);
            this.session.setAnonymous(false);
        }
        this.listener.onResult(success, o, error);
    }
}
