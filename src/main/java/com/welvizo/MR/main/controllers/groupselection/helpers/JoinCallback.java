/*
 * Finishes a group-join request: closes the join dialog, clears the task and shows the outcome as
 * a toast through the click listener's activity.
 */
package com.welvizo.MR.main.controllers.groupselection.helpers;

import android.widget.Toast;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.callback.ResultCallback;

final class JoinCallback implements ResultCallback {
    final JoinClickListener listener;

    JoinCallback(final JoinClickListener parent) {
        this.listener = parent;
    }

    @Override
    public final void onResult(final boolean success, final Object results, final Error error) {
        listener.joiner.dismissDialog();
        listener.joiner.joinTask = null;

        // A failure whose error is the very object NetworkSession.unprocessableError is still
        // reported as joined; the comparison is by identity, not equals.
        if (success || error == NetworkSession.unprocessableError)
            Toast.makeText(listener.activity, R.string.successfully_joined_group, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(listener.activity, R.string.unable_to_join_group, Toast.LENGTH_SHORT).show();
    }
}
