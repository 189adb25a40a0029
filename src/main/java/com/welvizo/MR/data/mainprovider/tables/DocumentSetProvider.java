/*
 * Serves the document_sets table for the main provider and keeps each set's is_installed flag in
 * step with the documents linked to it through the relation table. The static sUriMatcher sorts
 * incoming URIs into four codes: 104 for all sets, 101 for one set, 106 for direct children and
 * 105 for all descendants. Each CRUD method switches on that code and throws
 * UnsupportedOperationException for codes it does not handle. Installing walks upward:
 * installSetsForDocument marks a document's uninstalled sets, then markSetInstalled climbs the
 * parent chain. Uninstalling also walks upward: cleanupSetsForDocument hands each installed set to
 * uninstallSetIfUnused, which clears a set only when no child set and no linked document is still
 * installed, then checks its parent.
 */
package com.welvizo.MR.data.mainprovider.tables;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welvizo.MR.data.mainprovider.Provider;
import com.welvizo.MR.datamodel.GroupRecord;
import com.welvizo.MR.util.FileUtils;
import com.welvizo.MR.util.UriSegments;

import java.util.HashSet;
import java.util.Set;

/**
 * Part of the main provider.
 * Implements worker methods for document_sets table.
 */
public class DocumentSetProvider implements DocumentOperations {

    private static final String TAG = DocumentSetProvider.class.getSimpleName();

    /**
     * Shared by every instance, built once in the static block and read by every CRUD method and
     * getType, so a new URI form needs a registration here and a case in each method that should
     * accept it.
     */
    protected static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // all sets
        sUriMatcher.addURI(DocumentSetContract.CONTENT_URI.getAuthority(),
                DocumentSetContract.CONTENT_URI.getPath(), 104);
        // single set
        sUriMatcher.addURI(DocumentSetContract.CONTENT_URI_ID.getAuthority(),
                DocumentSetContract.CONTENT_URI_ID.getPath(), 101);
        // direct children of a set
        sUriMatcher.addURI(DocumentSetContract.CONTENT_URI_ENCLOSED.getAuthority(),
                DocumentSetContract.CONTENT_URI_ENCLOSED.getPath(), 106);
        // all descendants of a set
        sUriMatcher.addURI(DocumentSetContract.CONTENT_URI_CONTAINED.getAuthority(),
                DocumentSetContract.CONTENT_URI_CONTAINED.getPath(), 105);
    }

    /**
     * Used only to reach the ContentResolver, for change notifications and for the notification
     * URI of returned cursors.
     */
    private Context mContext;

    public DocumentSetProvider(Context context) {
        this.mContext = context;
    }


    /**
     * This checks all upper groups to see if they are installed and uninstalls them recursively if needed!
     */
    public static void cleanupSetsForDocument(long docId, SQLiteDatabase db)
    {
        // Joins relation to document_sets on set_id = id and keeps this document's sets that are
        // installed; for docId 12 the condition reads relation.doc_id=12 AND
        // relation.set_id=document_sets.id AND document_sets.is_installed>0.
        Cursor c = db.rawQuery(
                String.format("SELECT * FROM %s , %s WHERE %s.%s=%d AND %s.%s=%s.%s AND %s.%s>0",
                        //tables:
                        "relation", "document_sets",
                        //selection:
                                //table 1 fields:
                        "relation", "doc_id", docId,
                                //connecting the tables
                        "relation", "set_id", "document_sets", "id",
                        //more selection to match table 2
                        "document_sets", "is_installed"
                ),
                null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int idIndex = c.getColumnIndex("id");
                while (!c.isAfterLast()) {
                    long setId = c.getLong(idIndex);
                    // Each set id goes to uninstallSetIfUnused, which reloads the set row and
                    // decides on its own whether the set, and after it each ancestor, can be
                    // cleared.
                    uninstallSetIfUnused(setId, db);
                    c.moveToNext();
                }
            }
            c.close();
        }
    }

    /**
     * Call to install all document sets associated with a doc ID. It will install only uninstalled groups
     * and their parents.
     */
    public static void installSetsForDocument(long docId, SQLiteDatabase db, ContentProvider provider) {
        //My query translated: give me the document sets for this document id which are not installed:
        Cursor c = db.rawQuery(
                String.format("SELECT * FROM %s , %s WHERE %s.%s=%d AND %s.%s=%s.%s AND %s.%s<=0",
                        //tables:
                        "relation", "document_sets",
                        //selection:
                            //table 1 fields:
                        "relation", "doc_id", docId,
                            //connecting the tables
                        "relation", "set_id", "document_sets", "id",
                            //more selection to match table 2
                        "document_sets", "is_installed"
                ),
                null);
        // Rows come from the same join limited to sets with is_installed <= 0, so sets that are
        // already installed are skipped, parent chain included.
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int idIndex = c.getColumnIndex("id");
                while (!c.isAfterLast()) {
                    long setId = c.getLong(idIndex);
                    //mark group (and all parents as installed)
                    ContentValues cv = new ContentValues();
                    cv.put("is_installed", 1);
                    // Goes through provider.update with the set's item URI instead of writing to
                    // db directly, so the change is handled as an update of that URI by the
                    // provider would be.
                    provider.update(DocumentSetContract.buildSetUri(setId), cv, null, null);

                    //also mark all parents as installed
                    long parentId = c.getLong(c.getColumnIndex("parent"));
                    if (parentId != 0 && parentId > 0) {
                        // Ancestors may already be installed; markSetInstalled stops climbing at
                        // the first installed one it reaches.
                        markSetInstalled(parentId, db, provider);
                    }

                    c.moveToNext();
                }
            }
            c.close();
        }

    }


    /**
     * Will return the IDs of all descendant sets, children of its children, etcetera...
     * will not say if there are documents associated or not, it does not care
     *
     * @param setId set to start its search from
     * @param db db to query
     * @return set of all collected descendants
     */
    public static Set getDescendantSetIds(long setId, SQLiteDatabase db) {
        // Breadth-first walk in which each pass queries the children of every id found in the
        // previous pass. Example: set 5 has children 7 and 8, and 8 has child 9; pass 1 finds {7,
        // 8}, pass 2 (parent=7 OR parent=8) finds {9}, pass 3 finds nothing and the loop ends,
        // returning {7, 8, 9}. The start id itself is added only if a cycle leads back to it.
        int levelCounter = 0;
        // A cycle in the parent links keeps the frontier non-empty forever, so the number of
        // passes is capped and reaching the cap ends in the exception below.
        int LEVEL_LIMIT = 1000; //So cyclic parent links do not loop forever.
        Set<Long> allDescendantIds = new HashSet<Long>();
        Set<Long> previousLevelData = new HashSet<Long>();
        previousLevelData.add(setId);

        while (levelCounter < LEVEL_LIMIT && previousLevelData.size() > 0)
        {
            levelCounter++;
            String[] selectionArgs = new String[previousLevelData.size()];
            String[] selectionSubsets = new String[previousLevelData.size()];
            int selsetCounter = 0;
            for (Long aPreviousLevelData : previousLevelData) {
                // One placeholder per frontier id, filled in the same iteration as its argument,
                // so each ? lines up with its value.
                selectionSubsets[selsetCounter] = "parent=? ";
                selectionArgs[selsetCounter] = aPreviousLevelData.toString();
                selsetCounter++;
            }
            //combine the subsets in one selection
            String selection = FileUtils.orSelection(null, selectionSubsets);
            Cursor c = db.query(
                    "document_sets",
                    new String[]{"id"},
                    selection,
                    selectionArgs,
                    null, null, null);
            // The frontier set is reused: it is cleared before the next level is read, so after
            // this pass it holds only the newly found children.
            previousLevelData.clear();
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    int idIndex = c.getColumnIndex("id");
                    while (!c.isAfterLast()) {
                        long id = c.getLong(idIndex);
                        previousLevelData.add(id);
                        c.moveToNext();
                    }
                }
                c.close();
            }
            allDescendantIds.addAll(previousLevelData);
        }

        // Fires whenever 1000 passes ran, even if the last pass found nothing, so callers get an
        // exception rather than a partial result.
        if (levelCounter >= LEVEL_LIMIT)
            throw new UnsupportedOperationException("Error! Too deep!");

        return allDescendantIds;
    }




    /**
     * Internal method for marking a set installed (and his parents in the cascade)
     */
    private static void markSetInstalled(long setId, SQLiteDatabase db, ContentProvider provider)
    {
        // Loads the full row so GroupRecord can supply installed and parentId; an unknown id
        // yields no row and nothing changes.
        Cursor c = db.query(
                "document_sets",
                null,
                "id=?",
                new String[]{Long.toString(setId)},
                null, null, null);

        if (c.getCount() > 0)
        {
            c.moveToFirst();
            GroupRecord gr = GroupRecord.fromCursor(c);

            // Stopping at an installed set ends the climb, and it also ends a climb around a
            // parent cycle, because each set is marked before its parent is visited.
            if (!gr.installed)
            {
                //mark it
                ContentValues cv = new ContentValues();
                cv.put("is_installed", 1);
                provider.update(DocumentSetContract.buildSetUri(setId), cv, null, null);

                //do parents:
                if (gr.parentId != 0 && gr.parentId > 0)
                {
                    markSetInstalled(gr.parentId, db, provider);
                }
            }
            //else - nothing to be done, it's already installed
        }
        c.close();
    }

    /**
     * Recursively go trough a set's parents and uninstall them if they have no children installed.
     */
    private static void uninstallSetIfUnused(long setToCheck, SQLiteDatabase db) {

        Cursor c = db.query(
                "document_sets",
                null,
                "id=?",
                new String[]{Long.toString(setToCheck)},
                null, null, null);
        // A missing row, or a set that is already not installed, ends the walk, so ancestors are
        // reconsidered only after a set was actually cleared.
        if (c.getCount() > 0) {
            c.moveToFirst();
            GroupRecord gr = GroupRecord.fromCursor(c);

            if (gr.installed) {
                // first have a look if there are installed sub groups
                {
                    // Any direct child set that is still installed keeps this set installed; both
                    // open cursors are closed before the early return.
                    Cursor c1 = db.query(
                            "document_sets",
                            null,
                            "parent=? AND is_installed>0",
                            new String[]{Long.toString(setToCheck)},
                            null, null, null);

                    if (c1.getCount() > 0) {
                        c1.close();
                        c.close();
                        return; //can't uninstall that one, some children are installed
                    }
                    c1.close();
                }

                // If no installed sub groups, check if there are any installed documents, if so, nothing must be done!
                {
                    // Joins relation to documents on doc_id = id and looks for any document linked
                    // to this set with installed > 0; if the document that started the cleanup
                    // still has installed > 0 it is found here too, and the set stays installed.
                    Cursor c2 = db.rawQuery(
                            String.format("SELECT * FROM %s , %s WHERE %s.%s=%d AND %s.%s=%s.%s AND %s.%s>0",
                                    //tables:
                                    "relation", "documents",
                                    //selection:
                                        //table 1 fields:
                                    "relation", "set_id", setToCheck,
                                        //connecting the tables
                                    "relation", "doc_id", "documents", "id",
                                        //more selection to match table 2
                                    "documents", "installed"
                            ),
                            null);
                    if (c2.getCount() > 0)
                    {
                        c2.close();
                        c.close();
                        return;
                    }
                    c2.close();
                }

                //mark it as not installed
                {
                    ContentValues cv = new ContentValues();
                    cv.put("is_installed", 0);
                    // Written directly through db, unlike the install path, so no change
                    // notification is sent from here.
                    db.update("document_sets",
                            cv,
                            "id =?",
                            new String[]{Long.toString(gr.id)});
                }

                // Check parents
                if (gr.parentId != 0 && gr.parentId > 0)
                {
                    // The parent now has one installed child fewer and is checked by the same
                    // rules; a cycle ends because a set that was already cleared is skipped when
                    // it is reached again.
                    uninstallSetIfUnused(gr.parentId, db);
                }

            }
        }
        c.close();
    }


    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs, SQLiteDatabase db) {
        int rowsUpdated = 0;
        // Code 104 passes the caller's selection straight to SQLite, while code 101 ignores it and
        // matches only the id taken from the URI.
        switch (sUriMatcher.match(uri)) {
            case 104: // all sets
                rowsUpdated = db.update("document_sets", values, selection, selectionArgs);
                if (rowsUpdated > 0) {
                    mContext.getContentResolver().notifyChange(DocumentSetContract.CONTENT_URI, null);
                }
                break;
            case 101: // single set
                long baseId = UriSegments.getLongSegment(uri, DocumentSetContract.CONTENT_URI_ID);
                String idSel = "id=?";
                String[] idSelArgs = new String[]{String.valueOf(baseId)};
                rowsUpdated = db.update("document_sets", values, idSel, idSelArgs);
                if (rowsUpdated > 0) {
                    // Both the item URI and the collection URI are notified, because every cursor
                    // returned by query watches the collection URI.
                    mContext.getContentResolver().notifyChange(uri, null);
                    mContext.getContentResolver().notifyChange(DocumentSetContract.CONTENT_URI, null);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return rowsUpdated;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs, SQLiteDatabase db) {
        int rowsDeleted = 0;
        switch (sUriMatcher.match(uri)) {
            case 104: // all sets
                rowsDeleted = db.delete("document_sets", selection, selectionArgs);
                if (rowsDeleted != 0) mContext.getContentResolver().notifyChange(DocumentSetContract.CONTENT_URI, null);
                break;
            case 101: // single set
                // Code 101 deletes only by the id in the URI; the caller's selection and args are
                // not used.
                long baseId = UriSegments.getLongSegment(uri, DocumentSetContract.CONTENT_URI_ID);
                String idSel = "id =? ";
                String[] idArgs = new String[]{String.valueOf(baseId)};
                rowsDeleted = db.delete("document_sets", idSel, idArgs);
                if (rowsDeleted != 0)
                {
                    mContext.getContentResolver().notifyChange(DocumentSetContract.CONTENT_URI, null);
                    // A deleted set also notifies the documents and relation URIs, so observers of
                    // those tables refresh as well.
                    mContext.getContentResolver().notifyChange(DocumentsContract.CONTENT_URI, null);
                    mContext.getContentResolver().notifyChange(RelationContract.CONTENT_URI, null);
                    mContext.getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }
        return rowsDeleted;
    }

    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values, SQLiteDatabase database) {
        switch(sUriMatcher.match(uri)) {
            case 104: // all sets
                // The column list comes from the first row only, so every row is expected to carry
                // the same keys, and an empty array fails at values[0].
                int rowsAdded = Provider.insertRows(
                        "document_sets",
                        values[0].keySet(),
                        values,
                        database);
                if(rowsAdded > 0) {
                    mContext.getContentResolver().notifyChange(DocumentSetContract.CONTENT_URI, null);
                }
                return rowsAdded;
            default:
                throw new UnsupportedOperationException("unsupported uri: " + uri);
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs,
                        String sortOrder, SQLiteDatabase db) {
        Cursor retCursor;
        switch (sUriMatcher.match(uri)) {
            case 104: // all sets
                retCursor = db.query("document_sets",
                        columns, selection, selectionArgs, null, null, sortOrder);
                // Every cursor here watches the collection URI, so a notification on CONTENT_URI
                // refreshes it whichever URI it was queried with.
                retCursor.setNotificationUri(mContext.getContentResolver(), DocumentSetContract.CONTENT_URI);
                break;
            case 101: // single set
                // Code 101 replaces the caller's selection and args with the id from the URI; only
                // columns and sortOrder are honoured.
                long baseId = UriSegments.getLongSegment(uri, DocumentSetContract.CONTENT_URI_ID);
                String idSel = "id =?";
                String[] idArgs = new String[]{String.valueOf(baseId)};
                retCursor = db.query("document_sets",
                        columns, idSel, idArgs, null, null, sortOrder);
                retCursor.setNotificationUri(mContext.getContentResolver(), DocumentSetContract.CONTENT_URI);
                break;
            case 106: // direct children of a set
                long parentId = UriSegments.getLongSegment(uri, DocumentSetContract.CONTENT_URI_ENCLOSED);
                // The parent placeholder goes after the caller's selection and its value after the
                // caller's args, keeping placeholders and values in the same order.
                String sel2 = FileUtils.andSelection(selection, "parent=?");
                String[] args2 = FileUtils.mergeArrays(selectionArgs, Long.toString(parentId));

                retCursor = db.query("document_sets", columns, sel2, args2, null, null, sortOrder);
                retCursor.setNotificationUri(mContext.getContentResolver(), DocumentSetContract.CONTENT_URI);
                break;
            case 105: // all descendants of a set
                long setId = UriSegments.getLongSegment(uri, DocumentSetContract.CONTENT_URI_CONTAINED);
                // A chain deeper than the cap raises the exception from getDescendantSetIds here.
                // The ids found become id=? terms joined with OR, and that group is joined with
                // the caller's selection; for descendants {7, 9} there are two id=? terms, and 7
                // and 9 follow the caller's args.
                Set<Long> containedSets = DocumentSetProvider.getDescendantSetIds(setId, db);

                String[] additionalSelArgs = new String[containedSets.size()];
                String[] additionalSelSubsets = new String[containedSets.size()];

                int index2 = 0;
                for (Long cs : containedSets) {
                    additionalSelSubsets[index2] = "id=? ";
                    additionalSelArgs[index2] = cs.toString();
                    index2++;
                }

                String additionalSel = FileUtils.orSelection(null, additionalSelSubsets);

                String finalSel = FileUtils.andSelection(selection, additionalSel);
                String[] finalSelSubs = FileUtils.mergeArrays(selectionArgs, additionalSelArgs);

                retCursor = db.query("document_sets", columns, finalSel, finalSelSubs, null, null, sortOrder);
                retCursor.setNotificationUri(mContext.getContentResolver(), DocumentSetContract.CONTENT_URI);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return retCursor;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values, SQLiteDatabase db) {
        long _id;
        switch (sUriMatcher.match(uri)) {
            case 104: // all sets
                _id = db.insert("document_sets", null, values);
                if ( _id > 0 ) {
                    // The returned URI is built from the id value inside values, not from the
                    // rowid that insert returns, so values is expected to carry id.
                    Uri item = DocumentSetContract.buildSetUri(values.getAsLong("id"));
                    mContext.getContentResolver().notifyChange(DocumentSetContract.CONTENT_URI, null);
                    return item;
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }
    }

    @Override
    public final String getType(Uri uri) {
        // The list URIs (all, enclosed, contained) report the directory type, the single-set URI
        // reports the item type, and any other URI returns null.
        switch (sUriMatcher.match(uri)) {
            case 104:
            case 105:
            case 106:
                return DocumentSetContract.CONTENT_TYPE;
            case 101:
                return DocumentSetContract.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

}
