/*
 * Serves the usc table for the main provider, choosing behaviour through the static sUriMatcher
 * codes 301 (one entry by uid), 302 (all entries) and 303 (entries of one document). Each CRUD
 * method switches on that code, runs the matching SQLiteDatabase call on the db it is given, and
 * announces changes through the ContentResolver of the context passed at construction. URIs
 * outside a method's cases raise UnsupportedOperationException. Every returned cursor watches the
 * collection URI, and every successful write notifies that URI.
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

/**
 * Part of the main provider.
 * Implements worker methods for {@link UscContract} table.
 */
public class UscProvider implements DocumentOperations {

    private static final String TAG = UscProvider.class.getSimpleName();

    private Context mContext;
    /**
     * Built once in the static block and shared by every instance; a new URI form needs a
     * registration here and a case in each method that should accept it.
     */
    protected static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // single entry by uid
        sUriMatcher.addURI(UscContract.CONTENT_URI_BY_UID.getAuthority(),
                UscContract.CONTENT_URI_BY_UID.getPath(), 301);
        // all entries
        sUriMatcher.addURI(UscContract.CONTENT_URI.getAuthority(),
                UscContract.CONTENT_URI.getPath(), 302);
        // entries of a document
        sUriMatcher.addURI(UscContract.CONTENT_URI_DOC.getAuthority(),
                UscContract.CONTENT_URI_DOC.getPath(), 303);
    }

    public UscProvider(Context context) {
        this.mContext = context;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs, SQLiteDatabase db) {
        int rowsUpdated = 0;
        switch (sUriMatcher.match(uri)) {
            case 302: // all entries
                rowsUpdated = db.update("usc", values, selection, selectionArgs);
                if (rowsUpdated > 0) {
                    mContext.getContentResolver().notifyChange(UscContract.CONTENT_URI, null);
                }
                break;
            case 301: // single entry by uid
                // Code 301 ignores the caller's selection and args and matches only the uid taken
                // from the URI.
                String baseId = UriSegments.getStringSegment(uri, UscContract.CONTENT_URI_BY_UID);
                String idSel = "uid=?";
                String[] idSelArgs = new String[]{baseId};
                rowsUpdated = db.update("usc", values, idSel, idSelArgs);
                if (rowsUpdated > 0) {
                    mContext.getContentResolver().notifyChange(uri, null);
                    mContext.getContentResolver().notifyChange(UscContract.CONTENT_URI, null);
                }
                break;
            case 303: // entries of a document
                Long docId = UriSegments.getLongSegment(uri, UscContract.CONTENT_URI_DOC);
                // Code 303 keeps the caller's selection and adds doc_id=? after it, with the
                // document id placed after the caller's args so placeholders and values stay in
                // the same order.
                String docSel = FileUtils.andSelection(selection, "doc_id=?");
                String[] docSelArgs = FileUtils.mergeArrays(selectionArgs, docId.toString());
                rowsUpdated = db.update("usc", values, docSel, docSelArgs);
                if (rowsUpdated > 0) {
                    // The entry URI and the collection URI are both notified, so observers of
                    // either see the change.
                    mContext.getContentResolver().notifyChange(uri, null);
                    mContext.getContentResolver().notifyChange(UscContract.CONTENT_URI, null);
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
            case 302: // all entries
                rowsDeleted = db.delete("usc", selection, selectionArgs);
                if (rowsDeleted != 0) mContext.getContentResolver().notifyChange(UscContract.CONTENT_URI, null);
                break;
            case 301: // single entry by uid
                // Deletion by uid uses only the URI segment; the caller's selection and args are
                // not used.
                String baseId = UriSegments.getStringSegment(uri, UscContract.CONTENT_URI_BY_UID);
                String idSel = "uid =? ";
                String[] idArgs = new String[]{baseId};
                rowsDeleted = db.delete("usc", idSel, idArgs);
                if (rowsDeleted != 0)
                {
                    mContext.getContentResolver().notifyChange(UscContract.CONTENT_URI, null);
                    mContext.getContentResolver().notifyChange(uri, null);
                }
                break;
            case 303: // entries of a document
                Long docId = UriSegments.getLongSegment(uri, UscContract.CONTENT_URI_DOC);
                // The caller's selection is kept and narrowed to the document's rows in the same
                // way as in update.
                String docSel = FileUtils.andSelection(selection, "doc_id=?");
                String[] docSelArgs = FileUtils.mergeArrays(selectionArgs, docId.toString());
                rowsDeleted = db.delete("usc", docSel, docSelArgs);
                if (rowsDeleted != 0)
                {
                    mContext.getContentResolver().notifyChange(UscContract.CONTENT_URI, null);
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
            case 302: // all entries
                // The column list comes from the first row only, so all rows are expected to share
                // its keys, and an empty array fails at values[0].
                int rowsAdded = Provider.insertRows(
                        "usc",
                        values[0].keySet(),
                        values,
                        database);
                if(rowsAdded > 0) {
                    mContext.getContentResolver().notifyChange(UscContract.CONTENT_URI, null);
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
            case 301: // single entry by uid
                String uid = UriSegments.getStringSegment(uri, UscContract.CONTENT_URI_BY_UID);
                String idSel = "uid=?";
                String[] idArgs = new String[]{uid};
                retCursor = db.query("usc", columns, idSel, idArgs, null, null, sortOrder);
                // Registered on the collection URI rather than the uid URI, so any notification on
                // CONTENT_URI refreshes this cursor.
                retCursor.setNotificationUri(mContext.getContentResolver(), UscContract.CONTENT_URI);
                break;
            case 302: // all entries
                retCursor = db.query("usc",
                        columns, selection, selectionArgs, null, null, sortOrder);
                retCursor.setNotificationUri(mContext.getContentResolver(), UscContract.CONTENT_URI);
                break;
            case 303: // entries of a document
                Long docId = UriSegments.getLongSegment(uri, UscContract.CONTENT_URI_DOC);
                // The document filter is added after the caller's selection, with the document id
                // following the caller's args.
                String docSel = FileUtils.andSelection(selection, "doc_id=?");
                String[] docSelArgs = FileUtils.mergeArrays(selectionArgs, docId.toString());

                retCursor = db.query("usc",
                        columns, docSel, docSelArgs, null, null, sortOrder);
                retCursor.setNotificationUri(mContext.getContentResolver(), UscContract.CONTENT_URI);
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
            case 302: // all entries
                _id = db.insert("usc", null, values);
                if ( _id > 0 ) {
                    // The returned URI is built from the uid inside values, not from the rowid
                    // returned by insert, so values is expected to carry uid.
                    Uri item = UscContract.buildUriForUid(values.getAsString("uid"));
                    mContext.getContentResolver().notifyChange(UscContract.CONTENT_URI, null);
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
        // The list URIs (all entries and a document's entries) report the directory type, the uid
        // URI reports the item type, and unmatched URIs return null.
        switch (sUriMatcher.match(uri)) {
            case 302:
            case 303:
                return UscContract.CONTENT_TYPE;
            case 301:
                return UscContract.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

}
