/*
 * Handles the Cancel button of the download progress dialog by cancelling the owning loader.
 */
package com.welvizo.MR.main.controllers.groupselection.helpers;

import android.content.DialogInterface;

final class CancelDownloadListener implements DialogInterface.OnClickListener {
    final DocumentLoader owner;

    CancelDownloadListener(final DocumentLoader parent) {
        this.owner = parent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Dismisses the dialog first, then cancels and clears any running download task.
        owner.cancel();
    }
}
