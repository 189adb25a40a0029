/*
 * Serves the documents table for the content provider. A static UriMatcher maps four Uri shapes to
 * codes 120 to 123: all documents, one document by id, documents of a set and the sets below it,
 * and documents of one set only. Each operation then switches on that code. Set-based queries
 * first collect doc_id values from the relation table, then fetch the matching documents rows by
 * id. When a single document's installed flag changes, the update calls DocumentSetProvider to
 * install or clean up that document's sets. Successful writes notify the documents Uri that every
 * returned cursor watches, and most also notify the set or relation Uris.
 */
package com.welvizo.MR.data.mainprovider.tables;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welvizo.MR.data.mainprovider.Provider;
import com.welvizo.MR.util.FileUtils;
import com.welvizo.MR.util.UriSegments;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class DocumentsProviderHandler
        implements DocumentOperations {
    private static final String TAG = DocumentsProviderHandler.class.getSimpleName();
    private Context context;
    /**
     * A weak reference, so this handler does not keep the provider reachable. The value of get()
     * is passed to installSetsForDocument as is.
     */
    private WeakReference<Provider> providerRef;
    protected static final UriMatcher uriMatcher;

    static {
        // -1 is the code returned for Uris that match no pattern. Such Uris fall to each switch's
        // default branch.
        uriMatcher = new UriMatcher(-1);
        uriMatcher
                .addURI(
                        DocumentsContract.CONTENT_URI.getAuthority(),
                        DocumentsContract.CONTENT_URI.getPath(), 120);
        uriMatcher.addURI(
                DocumentsContract.CONTENT_ID_URI_PATTERN.getAuthority(),
                DocumentsContract.CONTENT_ID_URI_PATTERN.getPath(), 121);
        uriMatcher
                .addURI(
                        DocumentsContract.ENCLOSED_URI.getAuthority(),
                        DocumentsContract.ENCLOSED_URI.getPath(), 123);
        uriMatcher
                .addURI(
                        DocumentsContract.CONTAINED_URI.getAuthority(),
                        DocumentsContract.CONTAINED_URI.getPath(), 122);
    }


    /**
     * The context supplies the ContentResolver used for every change notification and notification
     * Uri.
     */
    public DocumentsProviderHandler(Context context, Provider provider) {
        this.context = context;
        this.providerRef = new WeakReference<Provider>(provider);
    }

    /**
     * Returns documents rows whose id is in the given set and that also satisfy the caller's
     * selection. Clauses and args are built in the same loop, so the nth id=? binds the nth id.
     * For example, ids {5, 9} give two id=? clauses OR-ed together, with args "5" and "9". Set
     * order does not matter because every clause is identical.
     */
    private static Cursor queryDocumentsByIds(SQLiteDatabase database, String projection[], String selection, String selectionArgs[], String sortOrder, Set<Long> set) {
        String idArgs[];
        String idClauses[];
        int i;
        idArgs = new String[set.size()];
        idClauses = new String[set.size()];
        i = 0;
        String where = selection;
        String whereArgs[];
        for (Long docId : set) {
            idClauses[i] = "id=?";
            int j = i + 1;
            idArgs[i] = docId.toString();
            i = j;
        }
        where = FileUtils.andSelection(where, FileUtils.orSelection(null, idClauses));
        whereArgs = FileUtils.mergeArrays(selectionArgs, idArgs);
        // An empty id set must match no rows
        if (set.size() == 0) {
            where = "1=2";
            whereArgs = null;
        }
        return database.query("documents", projection, where, whereArgs, null, null, sortOrder);
    }

    /**
     * Reads every relation row for setId and gathers its doc_id values, then hands them to
     * queryDocumentsByIds. The HashSet drops duplicate ids. A set with no relation rows yields an
     * empty cursor through the 1=2 branch.
     */
    private static Cursor queryDocumentsInSet(String projection[], String selection, String selectionArgs[], String sortOrder, long setId, SQLiteDatabase database) {
        Cursor cursor = database.query("relation", null, "set_id=? ", new String[]{
                Long.toString(setId)}, null, null, null);
        Set<Long> set = new HashSet<Long>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int j = cursor.getColumnIndex("doc_id");
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(j);
                set.add(id);
                cursor.moveToNext();
            }
        }
        // Closed before the second query, since its ids are already copied into the set.
        if (cursor != null) cursor.close();
        return queryDocumentsByIds(database, projection, selection, selectionArgs, sortOrder, set);
    }

    /**
     * Documents in set parentSetId or in any set below it. The result of getDescendantSetIds must be
     * modifiable, because parentSetId is added to it.
     */
    private static Cursor queryDocumentsInSetAndChildren(String projection[], String selection, String selectionArgs[], String sortOrder, long parentSetId, SQLiteDatabase database) {
        Set<Long> descendantSetIds;
        Set<Long> docIds;
        String setArgs[];
        String setClauses[];
        int i;
        descendantSetIds = DocumentSetProvider
                .getDescendantSetIds(parentSetId, database);
        // Without this, documents linked straight to parentSetId would be left out.
        descendantSetIds.add(parentSetId);
        // A HashSet, so a document linked to several of these sets is fetched once.
        docIds = new HashSet<Long>();
        setArgs = new String[descendantSetIds.size()];
        setClauses = new String[descendantSetIds.size()];
        i = 0;
        for (long setId : descendantSetIds) {
            setClauses[i] = "set_id=?";
            int j = i + 1;
            setArgs[i] = Long.toString(setId);
            i = j;
        }
        // One set_id=? per set, OR-ed together. The list is never empty, because parentSetId was
        // added above.
        Cursor cursor = database.query("relation", null, FileUtils.orSelection(null, setClauses), setArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int k = cursor.getColumnIndex("doc_id");
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(k);
                docIds.add(id);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return queryDocumentsByIds(database, projection, selection, selectionArgs, sortOrder, docIds);
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String selectionArgs[], SQLiteDatabase database) {
        int count;
        // Code 120 updates any rows matching the caller's selection. Code 121 ignores selection
        // and targets only the id taken from the Uri.
        switch (uriMatcher.match(uri)) {
            case 120:
                count = database.update("documents", values, selection, selectionArgs);
                if (count > 0) {
                    context.getContentResolver().notifyChange(
                            DocumentSetContract.CONTENT_URI, null);
                    context.getContentResolver().notifyChange(
                            DocumentsContract.CONTENT_URI, null);
                }
                break;
            // Single-document update. For example, if the stored installed value is 1 and values
            // carry 0, installedChanged is true and cleanup runs after the row is written. If
            // values carry 1 again, only the row is written.
            case 121:
                long docId = UriSegments.getLongSegment(uri,
                        DocumentsContract.CONTENT_ID_URI_PATTERN);
                boolean installedChanged = false;
                // The stored flag is read before the update. Reading it afterwards would always
                // match the new value, and the install or cleanup step would never run. A
                // missing document row updates nothing.
                if (values.containsKey("installed")) {
                    Cursor cursor = database.query("documents", null,
                            "id=?",
                            new String[]{Long.toString(docId)}, null, null,
                            null);
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        return 0;
                    }
                    int storedInstalled = cursor.getInt(cursor
                            .getColumnIndex("installed"));
                    int newInstalled = values.getAsInteger("installed");
                    installedChanged = false;
                    if (newInstalled != storedInstalled)
                        installedChanged = true;
                    cursor.close();
                    count = database.update("documents", values, "id=?",
                            new String[]{String.valueOf(docId)});
                    if (installedChanged) {
                        // Exactly 0 means uninstalled and triggers cleanup. Any other new value
                        // installs the document's sets.
                        if (values.getAsInteger("installed").intValue() == 0) {
                            DocumentSetProvider.cleanupSetsForDocument(docId,
                                    database);
                        } else {
                            DocumentSetProvider.installSetsForDocument(docId,
                                    database, providerRef.get());
                        }
                    }
                } else {
                    count = database.update("documents",
                            values, "id=?", new String[]{String.valueOf(docId)});
                }
                // Besides the two collection Uris, the item Uri itself is notified so observers of
                // this one document are told as well.
                if (count > 0) {
                    context.getContentResolver().notifyChange(uri, null);
                    context.getContentResolver().notifyChange(
                            DocumentSetContract.CONTENT_URI, null);
                    context.getContentResolver().notifyChange(
                            DocumentsContract.CONTENT_URI, null);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return count;
    }

    @Override
    public final int delete(Uri uri, String selection, String selectionArgs[], SQLiteDatabase database) {
        int count;
        // Both branches return the number of deleted rows. Notifications go out only when at least
        // one row was removed.
        switch (uriMatcher.match(uri)) {
            case 120:
                count = database.delete("documents", selection, selectionArgs);
                if (count != 0) {
                    context.getContentResolver().notifyChange(
                            DocumentSetContract.CONTENT_URI, null);
                    context.getContentResolver().notifyChange(
                            DocumentsContract.CONTENT_URI, null);
                    // The relations collection is notified too, so observers of the relation table
                    // re-query after documents disappear.
                    context.getContentResolver().notifyChange(
                            RelationContract.CONTENT_URI, null);
                }
                break;
            case 121:
                long docId = UriSegments.getLongSegment(uri,
                        DocumentsContract.CONTENT_ID_URI_PATTERN);
                // Code 121 ignores the caller's selection and deletes by the id in the Uri only.
                count = database.delete("documents", "id =? ", new String[]{String.valueOf(docId)});
                if (count != 0) {
                    context.getContentResolver().notifyChange(
                            DocumentSetContract.CONTENT_URI, null);
                    context.getContentResolver().notifyChange(
                            DocumentsContract.CONTENT_URI, null);
                    context.getContentResolver().notifyChange(
                            RelationContract.CONTENT_URI, null);
                }
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unsupported uri: " + uri);
        }
        return count;
    }

    @Override
    public final int bulkInsert(Uri uri, ContentValues valuesArray[], SQLiteDatabase database) {
        java.util.Set<String> set;
        // Only code 120 is accepted. The default branch throws, so nothing after the switch runs
        // for other Uris.
        switch (uriMatcher.match(uri)) {
            default:
                throw new UnsupportedOperationException("unsupported uri: " + uri);
            case 120:
                // Column names come from the first entry alone and are passed to
                // Provider.insertRows for all rows. An empty array throws
                // ArrayIndexOutOfBoundsException here.
                set = valuesArray[0].keySet();
        }
        int insertedRows = Provider.insertRows("documents", set, valuesArray, database);
        // Only the documents Uri is notified, not the set Uri.
        if (insertedRows > 0) {
            context.getContentResolver().notifyChange(
                    DocumentsContract.CONTENT_URI, null);
        }
        return insertedRows;
    }

    @Override
    public final Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder,
                              SQLiteDatabase database) {
        Cursor cursor;
        // All four cases register the cursor on CONTENT_URI, which every write path here notifies
        // on success, so any document write makes open cursors re-query.
        switch (uriMatcher.match(uri)) {
            case 120:
                cursor = database.query("documents", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(context.getContentResolver(),
                        DocumentsContract.CONTENT_URI);
                break;
            case 121:
                long docId = UriSegments.getLongSegment(uri,
                        DocumentsContract.CONTENT_ID_URI_PATTERN);
                // The caller's selection is ignored, and the row is chosen only by the id in the
                // Uri.
                cursor = database.query("documents", projection, "id =?",
                        new String[]{String.valueOf(docId)}, null, null, sortOrder);
                cursor.setNotificationUri(context.getContentResolver(),
                        DocumentsContract.CONTENT_URI);
                break;
            // Documents in the set from the Uri or in any set below it. The caller's selection
            // still applies on top of the id filter.
            case 122:
                long setId = UriSegments.getLongSegment(uri,
                        DocumentsContract.CONTAINED_URI);
                cursor = queryDocumentsInSetAndChildren(projection, selection, selectionArgs, sortOrder, setId,
                        database);
                cursor.setNotificationUri(context.getContentResolver(),
                        DocumentsContract.CONTENT_URI);
                break;
            // Documents linked directly to the set from the Uri, with the caller's selection
            // applied on top.
            case 123:
                long enclId = UriSegments.getLongSegment(uri,
                        DocumentsContract.ENCLOSED_URI);
                cursor = queryDocumentsInSet(projection, selection, selectionArgs, sortOrder, enclId, database);
                cursor.setNotificationUri(context.getContentResolver(),
                        DocumentsContract.CONTENT_URI);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return cursor;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values, SQLiteDatabase database) {
        // Only code 120 is accepted. Any other Uri throws before the database is touched.
        switch (uriMatcher.match(uri)) {
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
            case 120:
                long rowId = database.insert("documents", null,
                        values);
                boolean installed;
                // Only the value 1 counts as installed here. An absent key or any other value
                // skips set installation.
                if (values.containsKey("installed")
                        && values.getAsInteger("installed").intValue() == 1)
                    installed = true;
                else
                    installed = false;
                // SQLiteDatabase.insert returns -1 on failure. The check here also rejects 0, so
                // the insert must yield a positive row id.
                if (rowId <= 0L) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                // The returned Uri and the set installation use the caller-supplied "id" value,
                // not rowId, so values must contain "id".
                long docId = values.getAsLong("id");
                if (installed)
                    DocumentSetProvider.installSetsForDocument(docId, database,
                            providerRef.get());
                // For example, an id of 42 gives documents/42, which getType reports as an item
                // type.
                Uri newDocumentUri = DocumentsContract.buildDocumentUri(docId);
                context.getContentResolver().notifyChange(
                        DocumentsContract.CONTENT_URI, null);
                context.getContentResolver().notifyChange(
                        DocumentSetContract.CONTENT_URI, null);
                return newDocumentUri;
        }
    }

    @Override
    public final String getType(Uri uri) {
        String s;
        // Codes 120, 122 and 123 return lists of rows, and 121 returns one row.
        switch (uriMatcher.match(uri)) {
            case 120:
            case 122:
            case 123:
                s = DocumentsContract.CONTENT_TYPE_DIR;
                break;

            case 121:
                s = DocumentsContract.CONTENT_TYPE_ITEM;
                break;

            default:
                // Unknown Uris return null here, while the other operations throw
                // UnsupportedOperationException.
                s = null;
                break;
        }
        return s;
    }
}
