/*
 * Runs a group sync, then updates the documents it reports. Documents listed under
 * "docsWithUpdatedVersion" are downloaded again one at a time through DocumentDownloadTask with no
 * callbacks; after that, each document under "docsWithUpdatedUsc" is handled by DocumentSyncTask.
 * The first error at any point ends the run and is returned.
 */
package com.welvizo.MR.sync;

import android.content.Context;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.network.request.base.BaseRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class DocumentUpdater extends BaseRequest {

    @SuppressWarnings("unused")
    private static final String TAG = DocumentUpdater.class.getSimpleName();

    private Context context = BaseApplication.getAppContext();

    /**
     * Passed unchanged to GroupSyncTask.
     */
    private boolean forceUpdate = false;


    public DocumentUpdater() {
        this(false);
    }

    public DocumentUpdater(boolean forceUpdate) {
        progressListener = null;

        callback = null;

        this.forceUpdate = forceUpdate;
    }

    /**
     * Downloads the ids in list order and returns the first failing result, leaving later ids
     * unattempted; an empty list gives success.
     */
    private static TaskResult updateDocuments(ArrayList<Long> ids) {

        for (long documentId : ids) {

            TaskResult result = new DocumentDownloadTask(documentId, null, null).execute();

            if (result.error != null) {
                return result;
            }
        }

        return new TaskResult(null, null);
    }


    @Override
    public final TaskResult execute() {

        TaskResult result = new GroupSyncTask(forceUpdate).execute();

        // A null value returns the group sync's result unchanged, with no documents updated.
        if (result.error != null || (result.value == null)) {
            return result;
        }


        @SuppressWarnings("unchecked")
        HashMap<String, ArrayList<Long>> values = (HashMap<String, ArrayList<Long>>) result.value;


        ArrayList<Long> updatedDocsVersions = values.get("docsWithUpdatedVersion");

        ArrayList<Long> updatedUscDocs = values.get("docsWithUpdatedUsc");

        String updatedVersionDocsString = "";

        for (Long i : updatedDocsVersions) {
            updatedVersionDocsString = updatedVersionDocsString + " " + i;
        }

        String updatedUscDocsString = "";

        for (Long i : updatedUscDocs) {
            updatedUscDocsString = updatedUscDocsString + " " + i;
        }


        // Version updates are all done before any usc sync starts.
        result = updateDocuments(updatedDocsVersions);

        if (result.error != null) {
            return result;
        }

        // Each id is synced in order; the first error stops the loop.
        for (long id : updatedUscDocs) {
            result = new DocumentSyncTask(id).execute();

            if (result.error != null) {
                return result;
            }

        }

        return new TaskResult(null, null);

    }

}
