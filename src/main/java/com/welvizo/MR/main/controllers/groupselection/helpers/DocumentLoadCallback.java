/*
 * Receives the outcome of a whole-document download: it always closes the loader's progress dialog
 * and forgets the task, then logs success or shows an error toast.
 */
package com.welvizo.MR.main.controllers.groupselection.helpers;

import android.util.Log;
import android.widget.Toast;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.network.callback.ResultCallback;

public final class DocumentLoadCallback implements ResultCallback {
    final DocumentLoader owner;

    public DocumentLoadCallback(final DocumentLoader parent) {
        this.owner = parent;
    }

    @Override
    public final void onResult(final boolean success, final Object results, final Error error) {
        owner.dismissDialog(); // убираем прогрессдиалог
        // Clearing the task here keeps a later cancel from cancelling a request that has already
        // finished.
        owner.task = null;     // очищаем поток загрузки

        if (!success) {
            Log.d(DocumentLoader.TAG, "Error while downloading the whole doc Error:" + error);

            Toast.makeText(BaseApplication.getAppContext(), R.string.error_installing_document, Toast.LENGTH_SHORT).show();
        } else {
            // On success the result is expected to be a BookRecord; any other type throws
            // ClassCastException.
            BookRecord document = (BookRecord) results;
            Log.d(DocumentLoader.TAG, "Document " + document.title + " successfully installed!");
        }
    }
}
