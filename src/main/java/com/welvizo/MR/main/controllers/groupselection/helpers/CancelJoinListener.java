/*
 * Handles the Cancel button of the group-join dialog by cancelling the owning joiner.
 */
package com.welvizo.MR.main.controllers.groupselection.helpers;

import android.content.DialogInterface;

final class CancelJoinListener implements DialogInterface.OnClickListener {
    final GroupJoiner joiner;

    CancelJoinListener(final GroupJoiner joiner) {
        super();
        this.joiner = joiner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Cancels and clears the running join task, then dismisses the dialog.
        joiner.cancel();
    }
}
