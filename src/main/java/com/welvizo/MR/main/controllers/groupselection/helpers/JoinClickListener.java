/*
 * Dialog button handler that starts joining an open group: shows the join progress dialog and
 * stores the request on the joiner so Cancel can stop it.
 */
package com.welvizo.MR.main.controllers.groupselection.helpers;

import android.app.Activity;
import android.content.DialogInterface;

import com.welvizo.MR.network.NetworkSession;

public final class JoinClickListener implements DialogInterface.OnClickListener {
    final GroupJoiner joiner;
    final Activity activity;
    final long groupId;

    public JoinClickListener(final GroupJoiner joiner, final Activity activity, final long id) {
        super();
        this.joiner = joiner;
        this.activity = activity;
        this.groupId = id;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        joiner.showDialog();
        // The long id is cast to int, so ids outside the int range wrap around.
        joiner.joinTask = NetworkSession.joinOpenGroup(new JoinCallback(this), (int) groupId);
    }
}
