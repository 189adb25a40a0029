/*
 * Synchronizes one document's locally recorded node changes (USC rows) with the server and applies
 * the server's reply to the local content provider. execute loads the document record and tags
 * every USC row whose upload_counter is 0 with a fresh counter. If any rows were tagged, it POSTs
 * them; otherwise it GETs the same endpoint with the document's sync and version counters. The
 * reply decides between re-downloading the whole document, merging incoming node changes through
 * applyUpdates, or only storing the new sync counter. The uploadCounter field is state shared by
 * these steps: rows carrying it are deleted once a round succeeds and set back to 0 on failure, so
 * the next round sends them again.
 */
package com.welvizo.MR.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.widget.Toast;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.network.request.base.AuthenticatedJsonObjectRequest;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.data.mainprovider.ProviderContract;
import com.welvizo.MR.data.mainprovider.tables.DocumentsContract;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.data.mainprovider.tables.UscContract;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.util.FileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance performs one sync round for the document id given to the constructor; execute may
 * start a second instance when the server rejected the upload while newer local changes exist.
 */
public class DocumentSyncTask extends AuthenticatedJsonObjectRequest {

    private static final String TAG = DocumentSyncTask.class.getSimpleName();
    /**
     * Application context, used only to reach the content resolver and to show a Toast, so it is
     * not tied to any activity.
     */
    private Context context = BaseApplication.getAppContext();

    protected long docId = 0;
    /**
     * Counter written into the USC rows sent in this round; collectPendingChanges replaces it with
     * the highest stored counter plus one, and it keeps this initial value when the document has
     * no USC rows at all.
     */
    protected long uploadCounter = -155;
    /**
     * True when the round uploads changes with POST, false when it only polls with GET.
     */
    protected boolean posting = false;


    /**
     * Only the document id is stored; the inherited progressListener and callback are cleared, so
     * any DocumentDownloadTask started from execute receives null for both.
     */
    public DocumentSyncTask(long id) {
        super(null);
        this.progressListener = null;
        this.callback = null;
        docId = id;
    }

    /**
     * Merges the server changes in ja with local edits and writes them in one batch. Each incoming
     * entry is applied to the stored node with the same uid, then any local change not part of the
     * current upload is applied on top, so local unsynced values win over server values. Returns
     * an error and resets the upload tagging when no incoming uid matches a stored node of this
     * document.
     */
    private TaskResult applyUpdates(BookRecord doc, JSONArray ja) throws OperationApplicationException, RemoteException, JSONException {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // --- request updated nodes---

        String selectionFragments[] = new String[ja.length()];
        String selectedIds[] = new String[ja.length()];
        String argsString;
        Set<String> collectedUIDs = new HashSet<>();


        ArrayList<JSONObject> updates = new ArrayList<>();

        for (int i = 0; i < ja.length(); i++) {
            JSONObject o = ja.getJSONObject(i);
            updates.add(o);

            collectedUIDs.add(o.getString("uid"));

            // One "uid=?" fragment and one argument per incoming entry; both arrays go to
            // FileUtils.orSelection and the query, so all referenced nodes are fetched in a single
            // query.
            selectionFragments[i] = "uid=?"; // get multiple nodes by uid
            selectedIds[i] = o.getString("uid");
        }

        argsString = null;

        Cursor cs = cr.query(NodesContract.getDocUri(docId),
                null,
                FileUtils.orSelection(argsString, selectionFragments),
                selectedIds,
                null);

        // ---- process updates and collect valid BaseNode objects ---
        if (cs.getCount() > 0) {
            // Nodes that stay active; validNodes and deletedNodes are disjoint, since a node is
            // moved rather than copied between them.
            Map<String, BaseNode> validNodes = new HashMap<>(); // key=UID
            // Nodes whose incoming or local change carries an "inactive" key; they are still
            // written back with an update, not deleted from the provider.
            Map<String, BaseNode> deletedNodes = new HashMap<>(); // key=UID
            // Local change per uid from USC rows not tagged with the current uploadCounter, which
            // includes rows added at 0 while the request was running.
            Map<String, JSONObject> notUploaded = new HashMap<>();

            cs.moveToFirst();
            while (!cs.isAfterLast()) {
                BaseNode origNode = NodeFactory.fromCursor(cs);
                // The cursor advances before the null check, so a row NodeFactory cannot turn into
                // a node is skipped instead of being read again.
                cs.moveToNext();
                if (origNode != null) {
                    validNodes.put(origNode.getUid(), origNode);
                }
            }
            cs.close();

            // collect not yet synced changes, relating to current document
            Cursor csU = cr.query(UscContract.buildUriForDocId(doc.id),
                    null,
                    "upload_counter!=?",
                    new String[]{Long.toString(uploadCounter)},
                    null);

            if (csU.getCount() > 0) {
                csU.moveToFirst();
                while (!csU.isAfterLast()) {
                    JSONObject jo = null;

                    jo = new JSONObject(csU.getString(csU.getColumnIndex("json")));

                    String _uid = jo.getString("uid");
                    // Several rows with the same uid are folded into one object: mergeObjects(jo,
                    // earlier) copies the earlier-read entry's keys over the current row, so keys
                    // from the row read first win. Example: rows {uid:a, title:X} then {uid:a,
                    // title:Y, color:1} give {uid:a, title:X, color:1}.
                    if (notUploaded.containsKey(_uid)) {
                        JSONObject _newerJO = notUploaded.get(_uid);
                        _newerJO = mergeObjects(jo, _newerJO);
                        notUploaded.put(_uid, _newerJO);
                    } else {
                        notUploaded.put(_uid, jo);
                    }

                    csU.moveToNext();
                }
            }
            csU.close();

            for (JSONObject uscEntry : updates) {
                BaseNode node = validNodes.get(uscEntry.getString("uid")); // find my node
                if (node != null) {
                    node.populateFromJson(uscEntry, node.getDocId(), node.getParent(), node.getOrderInParent());
                    if (notUploaded.containsKey(node.getUid())) { // and replace with local unsynced change
                        node.populateFromJson(notUploaded.get(node.getUid()), node.getDocId(), node.getParent(), node.getOrderInParent());
                    }

                    // Only the presence of an "inactive" key is tested, not its value; either the
                    // server entry or the local pending change having it moves the node from
                    // validNodes to deletedNodes.
                    if (uscEntry.has("inactive") || (notUploaded.containsKey(node.getUid()) && notUploaded.get(node.getUid()).has("inactive"))) {
                        validNodes.remove(node.getUid());
                        deletedNodes.put(node.getUid(), node);
                    }

                } else {
                    // A uid already moved to deletedNodes by an earlier entry in the same array
                    // still gets later entries applied here; uids matching no stored node are
                    // ignored.
                    node = deletedNodes.get(uscEntry.getString("uid"));
                    if (node != null) {
                        node.populateFromJson(uscEntry, node.getDocId(), node.getParent(), node.getOrderInParent());
                        if (notUploaded.containsKey(node.getUid())) {
                            node.populateFromJson(notUploaded.get(node.getUid()), node.getDocId(), node.getParent(), node.getOrderInParent());
                        }
                    }
                }
            }

            // ---- now apply validated changes ----
            Collection<BaseNode> valid = validNodes.values();
            // Every collected node, active or inactive, is written as an update on the all-docs
            // node uri keyed by its uid.
            for (BaseNode node : valid) {
                operations.add(ContentProviderOperation.newUpdate(NodesContract.getAllDocsUri(node.getUid())).withValues(node.asContentValues()).build());
            }
            Collection<BaseNode> deleted = deletedNodes.values();
            for (BaseNode node : deleted) {
                operations.add(ContentProviderOperation.newUpdate(NodesContract.getAllDocsUri(node.getUid())).withValues(node.asContentValues()).build());
            }

            // remove processed USC entries
            operations.add(ContentProviderOperation.newDelete(UscContract.buildUriForDocId(doc.id)).withSelection("upload_counter=?", new String[]{Long.toString(uploadCounter)}).build());
            // Node updates and removal of this round's USC rows are applied together in one
            // applyBatch call.
            cr.applyBatch(ProviderContract.AUTHORITY, operations);


            // mark document as completely synced
            ContentValues values = new ContentValues();
            // doc.syncCounter was set by execute to the server's counter, or one less when a
            // rejected upload must be replayed, and is stored as the document's sync counter.
            values.put("sync_counter", doc.syncCounter);
            cr.update(DocumentsContract.buildDocumentUri(docId), values, null, null);

            clearUploaded();
            return new TaskResult(null, null);
        } else {
            cs.close();
            resetUploaded();
            // The tagged rows were reset just above, so they are sent again in the next round.
            return new TaskResult(new Error("Error loading stored nodes!"), null);
        }
    }

    /**
     * Copies every key of newer into older, overwriting equal keys, and returns the mutated older
     * object; a null newer leaves older unchanged.
     */
    private static JSONObject mergeObjects(JSONObject older, JSONObject newer) throws JSONException {
        if (newer != null) {
            Iterator i = newer.keys();
            String key;
            while (i.hasNext()) {
                key = (String) i.next();

                older.put(key, newer.get(key));
            }
        }

        return older;
    }

    /**
     * Sets rows tagged with the current uploadCounter back to 0, the value collectPendingChanges
     * looks for, so a failed round's changes are uploaded again next time.
     */
    private void resetUploaded() {
        ContentValues values = new ContentValues();
        values.put("upload_counter", 0);
        context.getContentResolver().update(UscContract.buildUriForDocId(docId), values, "upload_counter=?", new String[]{Long.toString(uploadCounter)});
    }

    /**
     * Deletes only the rows sent in this round; rows added at 0 while the request ran are kept for
     * the next round.
     */
    private void clearUploaded() {
        context.getContentResolver().delete(UscContract.buildUriForDocId(docId), "upload_counter=?", new String[]{Long.toString(uploadCounter)});
    }

    /**
     * Drops every USC row of the document, sent or not; execute calls it only right before a full
     * re-download.
     */
    private void clearAllChanges() {
        context.getContentResolver().delete(UscContract.buildUriForDocId(docId), null, null);
    }


    /**
     * Returns the stored record for docId, or null when the provider has no row for it.
     */
    private BookRecord findDocument() {
        BookRecord record = null;

        ContentResolver cr = BaseApplication.getAppContext().getContentResolver();

        Cursor cs = cr.query(DocumentsContract.buildDocumentUri(docId),
                null,
                null,
                null,
                null);

        if (cs.getCount() > 0) {
            cs.moveToFirst();
            record = BookRecord.fromCursor(cs).record;
        }
        cs.close();

        return record;
    }

    /**
     * Tags pending changes and returns them as a JSON array, or null when there is nothing new to
     * send. Rows are sorted by upload_counter descending, so the first row holds the highest
     * counter; the new counter is that value plus one. Example: stored counters 3, 0, 0 give
     * uploadCounter 4; both 0 rows become 4 and are returned.
     */
    private JSONArray collectPendingChanges() throws JSONException {
        JSONArray result = null;

        ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
        JSONArray ja = new JSONArray();

        Cursor cs = cr.query(UscContract.buildUriForDocId(docId),
                null,
                null,
                null,
                "upload_counter DESC");

        if (cs.getCount() > 0) {
            cs.moveToFirst();

            uploadCounter = cs.getLong(cs.getColumnIndex("upload_counter")) + 1;
            cs.close();

            ContentValues values = new ContentValues();
            values.put("upload_counter", uploadCounter);

            // Only rows still at 0 are tagged; rows left from earlier rounds with a non-zero
            // counter keep it and are not resent.
            int updatedCount = cr.update(UscContract.buildUriForDocId(docId), values, "upload_counter=0", null);
            // When every row already carries a non-zero counter, nothing is tagged, null is
            // returned and execute falls back to a GET.
            if (updatedCount != 0) {
                Cursor csU = cr.query(UscContract.buildUriForDocId(docId),
                        null,
                        "upload_counter=?",
                        new String[]{Long.toString(uploadCounter)},
                        null);

                // Re-reading by the new counter returns the rows just tagged, because no earlier
                // row can hold the highest counter plus one.
                csU.moveToFirst();
                while (!csU.isAfterLast()) {

                    ja.put(new JSONObject(csU.getString(csU.getColumnIndex("json"))));

                    csU.moveToNext();
                }

                csU.close();

                result = ja;
            }
        } else {
            cs.close();
        }


        return result;
    }

    /**
     * Runs one sync round and always returns a TaskResult; JSON, remote and batch exceptions are
     * caught, the tagged rows are reset to 0 and NetworkSession.jsonError is returned.
     */
    @Override
    public final TaskResult execute() {
        TaskResult tr;
        try {
            BookRecord doc = findDocument();

            // These checks run before any USC row is tagged, so a failing check leaves the pending
            // changes untouched.
            if (doc == null) {
                tr = new TaskResult(new Error("doc not found"), null);
            } else if (!doc.installed) {
                tr = new TaskResult(new Error("Selected document not installed!"), null);
            } else if (!NetworkSession.getInstance().isNetworkAvailable()) {
                tr = new TaskResult(NetworkSession.noConnectionError, null);
            } else if (docId == 0) {
                tr = new TaskResult(new Error("illegal id"), null);
            } else {

                JSONArray usc = collectPendingChanges();

                // Both branches use the same endpoint; only the method and the way the counters
                // travel differ.
                if (usc != null) {
                    url = NetworkSession.apiHost + "documents/" + docId + "/usc";
                    httpMethod = "POST";
                    posting = true;
                } else {
                    url = NetworkSession.apiHost + "documents/" + docId + "/usc";
                    httpMethod = "GET";
                    posting = false;
                }

                if (posting) {
                    JSONObject object = new JSONObject();

                    object.put("lastSyncCounter", doc.syncCounter);
                    object.put("lastVersionCounter", doc.versionCounter);
                    object.put("usc", usc);
                    body = object.toString();
                } else {
                    url += "?lastSyncCounter=" + doc.syncCounter + "&lastVersionCounter=" + doc.versionCounter;
                }

                // On a request error the tagged rows are reset so they are sent in a later round.
                tr = super.execute(); // call superclass for request execution
                if (tr.error != null) {
                    resetUploaded();
                } else { // reply is ok, process message

                    // The reply must hold version_counter and sync_counter; usc_rejected defaults
                    // to false and usc is optional.
                    JSONObject msgObject = (JSONObject) tr.value;

                    int versionCounter = msgObject.getInt("version_counter");
                    int syncCounter = msgObject.getInt("sync_counter");
                    boolean uscRejected = msgObject.has("usc_rejected") ? msgObject.getBoolean("usc_rejected") : false;

                    JSONArray uscArray = null;
                    if (msgObject.has("usc")) {
                        uscArray = msgObject.getJSONArray("usc");
                    }

                    // update doc with received values
                    doc = findDocument();

                    if (doc == null) {
                        resetUploaded();
                        tr = new TaskResult(new Error("doc not found"), null);
                    } else if (!doc.installed) {
                        resetUploaded();
                        tr = new TaskResult(new Error("Selected document not installed!"), null);
                    } else {
                        // A higher server version counter means local nodes are not patched: all
                        // local changes are dropped and the document is downloaded again, and the
                        // download's result becomes this task's result.
                        if (doc.versionCounter < versionCounter) { // if mine < versionCounter -> re-download

                            DocumentDownloadTask downloadTask = new DocumentDownloadTask(docId, callback, progressListener);

                            // clear all locally changed USC
                            clearAllChanges();


                            tr = downloadTask.execute();
                        } else if (doc.syncCounter >= syncCounter && (uscArray == null || uscArray.length() == 0)) { // mine >= incoming

                            //TODO check changes here
                            clearUploaded();
                            // The server counter is not ahead and no changes arrived, so only this
                            // round's uploaded rows are deleted.
                            tr = new TaskResult(null, null);
                        } else if (uscArray != null && uscArray.length() != 0) {
                            // Stored on the in-memory record so applyUpdates writes it as the
                            // document's sync counter.
                            doc.syncCounter = syncCounter;

                            boolean uploadFound = false;
                            // Rows still at 0 here were added after collectPendingChanges tagged
                            // every 0 row, so they are changes made while the request ran.
                            if (uscRejected) {
                                Cursor docUsc = context.getContentResolver().query(
                                        UscContract.buildUriForDocId(docId),
                                        null,
                                        "upload_counter=0",
                                        null,
                                        null
                                );
                                // uploadFound stays false when the query returns null.
                                uploadFound = (docUsc != null && docUsc.getCount() > 0);

                                if (docUsc != null) {
                                    docUsc.close();
                                }
                            }

                            if (uscRejected && uploadFound) {
                                doc.syncCounter = syncCounter - 1; // set to value, so local changes to be considered as part of incoming even if they already reached server
                            }

                            tr = applyUpdates(doc, uscArray);


                            // After a rejected upload with newer local changes, a second
                            // DocumentSyncTask for the same id starts a fresh round that uploads
                            // the rows still at 0. If applying the updates or that round fails,
                            // the user is shown a message and the document is re-downloaded after
                            // all local changes are cleared.
                            if (uscRejected && uploadFound) {
                                if (tr.error == null) {
                                    DocumentSyncTask anotherSyncTaskForPersistance = new DocumentSyncTask(doc.id);
                                    tr = anotherSyncTaskForPersistance.execute();
                                }

                                if (tr.error != null) {
                                    Toast.makeText(BaseApplication.getAppContext(), R.string.need_to_update_doc, Toast.LENGTH_LONG).show();

                                    DocumentDownloadTask downloadTask = new DocumentDownloadTask(docId, callback, progressListener);
                                    // clear all locally changed USC
                                    clearAllChanges();
                                    tr = downloadTask.execute();

                                }
                            }
                        } else { // local changes uploaded, just apply incoming sync number
                            // No changes arrived but the server counter is ahead: only the new
                            // sync counter is stored and this round's rows are deleted.
                            ContentValues values = new ContentValues();
                            values.put("sync_counter", syncCounter);
                            context.getContentResolver().update(DocumentsContract.buildDocumentUri(docId), values, null, null);
                            clearUploaded();
                            //TODO check changes here

                            tr = new TaskResult(null, null);
                        }


                    }
                }
            }
        } catch (JSONException | RemoteException | OperationApplicationException e) {
            e.printStackTrace();

            resetUploaded();
            tr = new TaskResult(NetworkSession.jsonError, null);
        }
        return tr;
    }
}
