/*
 * Synchronizes locally stored groups, their nested document sets, documents and set-to-document
 * relations with a server through the content provider. execute() first checks connectivity, then
 * picks the groups to ask about: in single-group mode it reads the one configured group (or builds
 * a placeholder), otherwise reconcileLocalGroups fetches the remote group list, deletes local rows
 * of groups the server no longer has and returns records for the rest. Each group's id, version
 * counter and sync counter go to the updates endpoint as query parameters. For every returned
 * group all of its rows are deleted and rebuilt, keeping local-only fields of installed documents,
 * and the ids of installed documents whose server counters rose are returned to the caller.
 */
package com.welvizo.MR.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.network.request.base.AuthenticatedJsonObjectRequest;
import com.welvizo.MR.network.request.base.BaseRequest;
import com.welvizo.MR.network.request.MergedGroupsRequest;
import com.welvizo.MR.data.mainprovider.ProviderContract;
import com.welvizo.MR.data.mainprovider.tables.DocumentSetContract;
import com.welvizo.MR.data.mainprovider.tables.DocumentsContract;
import com.welvizo.MR.data.mainprovider.tables.RelationContract;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.GroupRecord;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * execute() issues its own requests instead of one request for this task.
 */
public class GroupSyncTask extends BaseRequest {

    /**
     * Log tag; every log call here is guarded by isLoggable at VERBOSE, so nothing is built or
     * written otherwise.
     */
    private static final String TAG = GroupSyncTask.class.getSimpleName();

    /**
     * Application context, used in both methods to reach the content resolver.
     */
    private Context context = BaseApplication.getAppContext();

    /**
     * Passed on to MergedGroupsRequest; when false the local query is limited to rows with
     * joined>0, so only joined groups are compared against the server and can be deleted.
     */
    private boolean includeAll = false;

    public GroupSyncTask(boolean all) {
        includeAll = all;
    }

    /**
     * Returns a TaskResult whose value is a Set<GroupRecord> with one entry per remote group id,
     * after deleting local data for groups missing remotely; an error from the remote request is
     * returned unchanged, and any exception, including a failed batch, becomes jsonError.
     */
    private TaskResult reconcileLocalGroups() {
        TaskResult result;
        try {
            // The request's value is cast to a map keyed by group id, and its key set drives both
            // the deletion and the final set.
            result = (new MergedGroupsRequest(includeAll)).execute();

            if (result.error == null) {
                Map<Integer, GroupRecord> remoteGroups = (Map<Integer, GroupRecord>) result.value;
                String sel = null;
                // A null selection makes the query return every root group, so with includeAll
                // every local group is subject to deletion.
                if (!includeAll) {
                    sel = "joined>0";
                }
                Cursor cur = DocumentSetContract.queryRootGroups(context, sel);
                Map<Integer, GroupRecord> localGroups = new HashMap<Integer, GroupRecord>();
                // Builds the id-keyed map of local groups; if two rows share an id, the later row
                // replaces the earlier.
                if (cur != null && cur.getCount() > 0) {
                    for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                        GroupRecord localRec = GroupRecord.fromCursor(cur);
                        localGroups.put(localRec.id, localRec);
                    }
                }
                if (cur != null) cur.close();

                // check which local groups are absent on remote
                Set<Integer> sLocal = new HashSet<Integer>(localGroups.keySet());
                Set<Integer> sRemote = new HashSet<Integer>(remoteGroups.keySet());
                // sLocal then holds exactly the local ids missing remotely, and nothing is deleted
                // when there are none.
                sLocal.removeAll(sRemote);
                if (!sLocal.isEmpty()) {
                    // build list to delete them
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    // Each missing group gets three deletes on group_id, for sets, documents and
                    // relations; for example local {1,2,3} and remote {2,3,4} leave sLocal {1},
                    // giving three operations for group 1.
                    for (Integer nonExists: sLocal) {
                        ContentProviderOperation delFromSets = ContentProviderOperation
                                .newDelete(DocumentSetContract.CONTENT_URI)
                                .withSelection("group_id=?", new String[] {nonExists.toString()})
                                .build();
                        ContentProviderOperation delFromDocs = ContentProviderOperation
                                .newDelete(DocumentsContract.CONTENT_URI)
                                .withSelection("group_id=?", new String[] {nonExists.toString()})
                                .build();
                        ContentProviderOperation delRalations = ContentProviderOperation
                                .newDelete(RelationContract.CONTENT_URI)
                                .withSelection("group_id=?", new String[] {nonExists.toString()})
                                .build();
                        ops.add(delFromSets);
                        ops.add(delFromDocs);
                        ops.add(delRalations);
                    }
                    ContentResolver cr = context.getContentResolver();
                    // All deletes run as one batch; an OperationApplicationException or
                    // RemoteException here lands in the catch below.
                    cr.applyBatch(ProviderContract.AUTHORITY, ops);
                }

                // generate final groups set
                Set<Integer> lIdsSet = localGroups.keySet();
                // Built from remote ids only: continuing the example, 2 and 3 get copies of their
                // local records with local counters, while 4 gets a bare record with just its id
                // and counters of -1, the same values the single-group path uses for a group not
                // stored locally.
                Set<GroupRecord> result_set = new HashSet<GroupRecord>();
                for (Integer rKey: sRemote) {
                    if (lIdsSet.contains(rKey)) {
                        // has a local counterpart
                        GroupRecord updated = localGroups.get(rKey);
                        result_set.add(GroupRecord.toBuilder(updated).record);
                    } else {
                        GroupRecord updated = remoteGroups.get(rKey);
                        result_set.add(GroupRecord.toBuilder(null).withId(updated.id).withVersionCounter(-1).withSyncCounter(-1).record);
                    }
                }
                // Replaces the request's result, so the caller sees the group set rather than the
                // remote map.
                result = new TaskResult(null, result_set);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = new TaskResult(NetworkSession.jsonError, null);
        }
        return result;
    }

    /**
     * Returns noConnectionError without any request when offline; otherwise the value on success
     * is a map with the keys docsWithUpdatedUsc and docsWithUpdatedVersion, or null when the
     * server reports no groups.
     */
    @Override
    public final TaskResult execute() {
        TaskResult result;

        if (!NetworkSession.getInstance().isNetworkAvailable()) {
            result = new TaskResult(NetworkSession.noConnectionError, null);
        } else {
            // first, get local info
            List<GroupRecord> relevantGroups = new ArrayList<GroupRecord>();
            // In single-group mode no remote group list is fetched and nothing is deleted up
            // front; only the configured group id is queried.
            if (BaseApplication.singleGroup) {
                int g = BaseApplication.singleGroupValue;
                Uri gUri = DocumentSetContract.buildSetUri(g);
                Cursor cur = context.getContentResolver().query(gUri, null, null, null, null);
                GroupRecord lr = null;
                // Only the first row of the set query is read.
                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    lr = GroupRecord.fromCursor(cur);
                } else {
                    // When the group is not stored yet, a placeholder marked as a group, not
                    // joined, with both counters at -1 is sent instead.
                    lr = GroupRecord.toBuilder(null).withId(g).withGroup(true).withJoined(false)
                            .withSyncCounter(-1).withVersionCounter(-1)
                            .record;
                }
                if (cur != null) cur.close();
                relevantGroups.add(lr);
            } else {
                // Any error from reconciliation is returned as is and the updates request is not
                // made.
                result = reconcileLocalGroups();
                if (result.error != null) {
                    return result;
                } else {
                    relevantGroups.addAll((Set<GroupRecord>) result.value);
                }
            }

            // build params
            String params = "?";
            // Serializes groups as indexed query parameters; ids 5 (vc 3, sc 7) and 9 (vc -1, sc
            // -1) give
            // "?groups[0][id]=5&groups[0][version_counter]=3&groups[0][sync_counter]=7&groups[1][id]=9&..."
            // with -1 for group 9's counters. In multi-group mode the order follows HashSet
            // iteration, and an empty list leaves just "?".
            for (int i = 0; i < relevantGroups.size(); i++) {
                GroupRecord gr = relevantGroups.get(i);
                if (i > 0) params += "&";
                params += "groups[" + i + "][id]=" + gr.id + "&groups[" + i + "][version_counter]=" + gr.versionCounter +
                        "&groups[" + i + "][sync_counter]=" + gr.syncCounter;
            }
            // The response value is later cast to JSONObject; a failed request skips the database
            // work and its error is returned.
            result = (new AuthenticatedJsonObjectRequest(NetworkSession.apiHost + "groups/updates" + params, "GET", (byte) 0)).execute();
            if (result.error == null) {
                // These collections gather work for all groups and are applied only after the
                // loop, in a fixed order below.
                ArrayList<ContentProviderOperation> opsDelete = new ArrayList<ContentProviderOperation>();
                ArrayList<ContentValues> opsInsertSets = new ArrayList<ContentValues>();
                ArrayList<ContentValues> opsInsertDocs = new ArrayList<ContentValues>();
                ArrayList<ContentProviderOperation> opsUpdateParents = new ArrayList<ContentProviderOperation>();
                ArrayList<ContentProviderOperation> opsUpdateInstalledDocs = new ArrayList<ContentProviderOperation>();
                ArrayList<ContentValues> opsInsertRelations = new ArrayList<ContentValues>();

                // records to be handled within upper level
                ArrayList<Long> docsWithUpdatedVersion = new ArrayList<Long>();
                // Filled only for documents that were installed locally, since only those are in
                // oldDocs.
                ArrayList<Long> docsWithUpdatedUsc = new ArrayList<Long>();

                try {
                    JSONObject obj = (JSONObject) result.value;
                    JSONArray groups = obj.getJSONArray("groups");
                    // the response must carry this array, otherwise it is treated as malformed
                    obj.getJSONArray("rejected_group_ids");
                    // A missing "groups" or "rejected_group_ids" array throws JSONException before
                    // any database change.
                    ContentResolver cr = context.getContentResolver();
                    // if we just received an empty set there is nothing to do here

                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "Received updates for " + groups.length() + " groups");

                    // An empty update list returns success with a null value and leaves the
                    // database untouched.
                    if (groups.length() == 0) {
                        return new TaskResult(null, null);
                    }

                    long startTime = System.currentTimeMillis();
                    // Per group: read installed docs, queue deletes, then queue set, relation,
                    // parent, document and installed-flag work.
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject obj_grp = groups.getJSONObject(i);
                        // The top-level group is parsed with true and the nested sets with false;
                        // the record is stored as a set row like the nested ones.
                        GroupRecord grp = GroupRecord.fromJson(obj_grp, true).record;
                        if (Log.isLoggable(TAG, Log.VERBOSE))
                            Log.v(TAG, "Received group: " + grp.name + "  vc:" + grp.versionCounter + "  sc:" + grp.syncCounter);

                        if (Log.isLoggable(TAG, Log.VERBOSE))
                            Log.v(TAG, "!!!Received: " + obj_grp);
                        //see what docs for this group we have
                        // we need to collect them along with their versions
                        Map<Integer, BookRecord> oldDocs = new HashMap<Integer, BookRecord>();
                        // Installed documents of the group are read before the deletes run,
                        // because those deletes remove them and their local-only fields would
                        // otherwise be lost.
                        Cursor c = context.getContentResolver().query(DocumentsContract.CONTENT_URI,
                                null,
                                "group_id=? AND installed>0",
                                new String[] { Integer.toString(grp.id) },
                                null);
                        if (c != null) {
                            if (c.getCount() > 0) {
                                c.moveToFirst();
                                while (!c.isAfterLast()) {
                                    BookRecord br = BookRecord.fromCursor(c).record;
                                    oldDocs.put(br.id, br);
                                    c.moveToNext();
                                }
                            }
                            c.close();
                        }

                        // wipe out old info
                        opsDelete.add(ContentProviderOperation
                                .newDelete(DocumentSetContract.CONTENT_URI)
                                .withSelection("group_id=?", new String[] {Integer.toString(grp.id)})
                                .build());
                        // Deletes are keyed by group_id, which is why every relation row queued
                        // below stores the top-level group id even for nested sets.
                        opsDelete.add(ContentProviderOperation
                                .newDelete(DocumentsContract.CONTENT_URI)
                                .withSelection("group_id=?", new String[] {Integer.toString(grp.id)})
                                .build());
                        opsDelete.add(ContentProviderOperation
                                .newDelete(RelationContract.CONTENT_URI)
                                .withSelection("group_id=?", new String[] {Integer.toString(grp.id)})
                                .build());

                        // store group info
                        opsInsertSets.add(grp.toContentValues());
                        // get all relations
                        JSONArray relations = obj_grp.getJSONArray("nested_document_ids");
                        // Direct documents of the group are related with set_id equal to the group
                        // id itself.
                        for (int j = 0; j < relations.length(); j++) {
                            ContentValues relation = new ContentValues();
                            relation.put("set_id", grp.id);
                            relation.put("doc_id", relations.getLong(j));
                            relation.put("group_id", grp.id);
                            opsInsertRelations.add(relation);
                        }

                        // Parent links are queued as updates on nested set URIs and run after the
                        // set bulk insert, so the target rows already exist.
                        relations = obj_grp.getJSONArray("nested_document_set_ids");
                        for (int j = 0; j < relations.length(); j++) {
                            opsUpdateParents.add(ContentProviderOperation
                                    .newUpdate(DocumentSetContract.buildSetUri(relations.getLong(j)))
                                    .withValue("parent", grp.id)
                                    .build());
                        }

                        // store all catalogue info
                        JSONArray allDocs = obj_grp.getJSONArray("all_documents");
                        // Every document of the group is rebuilt from the server entry, merged
                        // with the old row when that document was installed.
                        for (int k = 0; k < allDocs.length(); k++) {
                            JSONObject obj_doc = allDocs.getJSONObject(k);
                            BookRecord douInfo = BookRecord.fromJson(obj_doc).record;

                            // overwrite attributes, which are set locally only
                            if (oldDocs.containsKey(douInfo.id)) {
                                BookRecord oldDocInfo = oldDocs.get(douInfo.id);
                                // Server counters are compared with local ones: old vc 2, new vc 3
                                // goes to the version list; equal vc with old sc 3 and new sc 4
                                // goes to the sync list; if both rose, only the version list gets
                                // it because of the else-if.
                                if (oldDocInfo.versionCounter < douInfo.versionCounter) {
                                    docsWithUpdatedVersion.add((long) oldDocInfo.id);
                                } else if (oldDocInfo.syncCounter < douInfo.syncCounter) {
                                    docsWithUpdatedUsc.add((long) oldDocInfo.id);
                                }

                                // Local-only fields overwrite the parsed ones, including both
                                // counters, so the stored counters stay at their local values.
                                douInfo.rootSectionUid = oldDocInfo.rootSectionUid;
                                douInfo.storageKey = oldDocInfo.storageKey;
                                douInfo.installed = oldDocInfo.installed;
                                douInfo.syncCounter = oldDocInfo.syncCounter;
                                douInfo.versionCounter = oldDocInfo.versionCounter;
                                douInfo.contentPathName = oldDocInfo.contentPathName;
                                douInfo.thumbnailFileName = oldDocInfo.thumbnailFileName;
                            }

                            // The row is inserted with installed false and an update afterwards
                            // sets installed to 1, so the flag is set by a separate operation
                            // after the insert.
                            if (douInfo.installed) {
                                // we have that doc installed, have to force change its status to installed again
                                opsUpdateInstalledDocs.add(ContentProviderOperation
                                        .newUpdate(DocumentsContract.buildDocumentUri(douInfo.id))
                                        .withValue("id", douInfo.id)
                                        .withValue("installed", 1)
                                        .build());
                                // don't mark it installed to force the most actual update coming from the DB
                                douInfo.installed = false;
                            }

                            opsInsertDocs.add(douInfo.toContentValues());
                        }

                        // put all sets info
                        JSONArray allGroupsInternal = obj_grp.getJSONArray("all_document_sets");
                        // Nested sets of the group are inserted alongside it, with their own
                        // parent links and relations; their relation rows carry the top-level
                        // group id so a later sync of that group deletes them.
                        for (int k = 0; k < allGroupsInternal.length(); k++) {
                            JSONObject group_int = allGroupsInternal.getJSONObject(k);
                            GroupRecord grpInternal = GroupRecord.fromJson(group_int, false).record;
                            opsInsertSets.add(grpInternal.toContentValues());

                            JSONArray relationsInt = group_int.getJSONArray("nested_document_set_ids");
                            for (int j = 0; j < relationsInt.length(); j++) {
                                opsUpdateParents.add(ContentProviderOperation
                                        .newUpdate(DocumentSetContract.buildSetUri(relationsInt.getLong(j)))
                                        .withValue("parent", grpInternal.id)
                                        .build());
                            }

                            relationsInt = group_int.getJSONArray("nested_document_ids");
                            for (int j = 0; j < relationsInt.length(); j++) {
                                ContentValues relation = new ContentValues();
                                relation.put("set_id", grpInternal.id);
                                relation.put("doc_id", relationsInt.getLong(j));
                                relation.put("group_id", grp.id);
                                opsInsertRelations.add(relation);
                            }

                        }
                    }

                    long stopTime = System.currentTimeMillis();
                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "Preparation of operations took " + (stopTime - startTime) + " ms");

                    // Order matters: deletes run first so re-inserted rows are not removed, sets
                    // precede parent updates, and documents precede the installed-flag updates.
                    // Each step is a separate provider call.
                    int delete_ops = opsDelete.size();
                    cr.applyBatch(ProviderContract.AUTHORITY, opsDelete);
                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "Delete took " + (System.currentTimeMillis() - startTime) + " ms with " + delete_ops + " operations");

                    // bulk writes
                    long tsInsertSets = System.currentTimeMillis();
                    // toArray fills the presized array; an empty list gives an empty bulk insert.
                    int opsSize = opsInsertSets.size();
                    ContentValues[] valuesP = new ContentValues[opsSize];
                    valuesP = opsInsertSets.toArray(valuesP);
                    cr.bulkInsert(DocumentSetContract.CONTENT_URI, valuesP);
                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "Insert sets took " + (System.currentTimeMillis() - tsInsertSets) + " ms with " + opsSize + " operations");

                    long tsInsertRel = System.currentTimeMillis();
                    opsSize = opsInsertRelations.size();
                    valuesP = new ContentValues[opsSize];
                    valuesP = opsInsertRelations.toArray(valuesP);
                    cr.bulkInsert(RelationContract.CONTENT_URI, valuesP);
                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "Insert relations took " + (System.currentTimeMillis() - tsInsertRel) + " ms with " + opsSize + " operations");

                    long startStep2 = System.currentTimeMillis();
                    opsSize = opsUpdateParents.size();
                    cr.applyBatch(ProviderContract.AUTHORITY, opsUpdateParents);
                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "Update parents took " + (System.currentTimeMillis() - startStep2) + " ms with " + opsSize + " operations");

                    startStep2 = System.currentTimeMillis();
                    opsSize = opsInsertDocs.size();
                    valuesP = new ContentValues[opsSize];
                    valuesP = opsInsertDocs.toArray(valuesP);
                    cr.bulkInsert(DocumentsContract.CONTENT_URI, valuesP);
                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "Insert docs took " + (System.currentTimeMillis() - startStep2) + " ms with " + opsSize + " operations");

                    opsSize = opsUpdateInstalledDocs.size();
                    cr.applyBatch(ProviderContract.AUTHORITY, opsUpdateInstalledDocs);
                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "Update installed docs took " + (System.currentTimeMillis() - startStep2) + " ms with " + opsSize + " operations");

                    // Document ids whose server sync counter or version counter was ahead are
                    // handed to the caller under these two keys.
                    HashMap<String, ArrayList<Long>> result_stats = new HashMap<String, ArrayList<Long>>();
                    result_stats.put("docsWithUpdatedUsc", docsWithUpdatedUsc);
                    result_stats.put("docsWithUpdatedVersion", docsWithUpdatedVersion);

                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "DB operations regarding all groups update took: " + (System.currentTimeMillis() - stopTime) + " ms");

                    result = new TaskResult(null, result_stats);
                } catch (JSONException ex) {
                    // Any missing key or wrong type in the response is reported as jsonError, even
                    // if earlier batches already ran.
                    result = new TaskResult(NetworkSession.jsonError, null);
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    // Provider batch failures are reported with the same jsonError value as
                    // malformed JSON.
                    result = new TaskResult(NetworkSession.jsonError, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    result = new TaskResult(NetworkSession.jsonError, null);
                }
            }
        }

        return result;
    }
}
