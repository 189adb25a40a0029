/*
 * Forwards download progress to the loader's progress dialog.
 */
package com.welvizo.MR.main.controllers.groupselection.helpers;

import com.welvizo.MR.network.callback.ProgressCallback;

public final class DownloadProgressListener implements ProgressCallback {
    final DocumentLoader owner;

    public DownloadProgressListener(final DocumentLoader item) {
        this.owner = item;
    }

    @Override
    public final void onProgress(final int progress, final String overallBytes) {
        // The dialog may already be dismissed or never shown, so progress is dropped then; the
        // byte count is ignored.
        if (owner.progressDialog != null)
            owner.progressDialog.setProgress(progress);
    }
}
