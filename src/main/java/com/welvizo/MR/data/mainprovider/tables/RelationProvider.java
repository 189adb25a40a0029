/*
 * Handles the relation table for the main provider, using the database passed in on each call.
 * Update, delete and insert act only on the whole-table URI and pass the caller's selection
 * through unchanged. Each successful update, delete or single insert notifies the document-set and
 * documents URIs, so cursors registered on those tables refresh when a relation changes. The bulk
 * insert notifies only the relation URI. A URI that matches no handled pattern throws
 * UnsupportedOperationException, except in getType, which returns null.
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

@SuppressWarnings("unused")
public class RelationProvider implements DocumentOperations
{
    private static final String TAG = RelationProvider.class.getSimpleName();

    /**
     * Used only to reach the ContentResolver for change notifications.
     */
    private Context context;

    /**
     * Maps the whole-table path and the numeric id path to the codes at the bottom of the class.
     */
    protected static final UriMatcher URI_MATCHER;

    static
    {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(RelationContract.CONTENT_URI.getAuthority(),
                RelationContract.CONTENT_URI.getPath(),
                RelationProvider.RELATION_DIR);
        URI_MATCHER.addURI(RelationContract.CONTENT_ID_URI.getAuthority(),
                RelationContract.CONTENT_ID_URI.getPath(),
                RelationProvider.RELATION_ITEM);

    }

    public RelationProvider(final Context context)
    {
        this.context = context;
    }

    /**
     * The selection and its arguments go to SQLite unchanged. Notifications go to the two document
     * tables rather than to the relation URI, and only when at least one row was updated.
     */
    @Override
    public final int update(final Uri uri, final ContentValues values,
                            final String selection, final String[] selectionArgs,
                            final SQLiteDatabase db)
    {
        int updateCount = 0;
        switch (URI_MATCHER.match(uri))
        {
            case RELATION_DIR:
                updateCount = db.update("relation", values, selection, selectionArgs);
                if (updateCount > 0)
                {
                    this.context.getContentResolver().notifyChange(DocumentSetContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(DocumentsContract.CONTENT_URI, null);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return updateCount;
    }

    /**
     * Deletes whatever rows the caller's selection matches; a null selection deletes every row.
     * The document tables are notified only when a row was removed.
     */
    @Override
    public final int delete(final Uri uri,
                            final String selection, final String[] selectionArgs,
                            final SQLiteDatabase db)
    {
        int delCount = 0;
        switch (URI_MATCHER.match(uri))
        {
            case RELATION_DIR:
                delCount = db.delete("relation",
                        selection,
                        selectionArgs);
                if (delCount != 0)
                {
                    this.context.getContentResolver().notifyChange(DocumentSetContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(DocumentsContract.CONTENT_URI, null);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }
        return delCount;
    }

    /**
     * The column set comes from the first element, so every row needs the same keys, and an empty
     * array fails on values[0]. Only the relation URI is notified.
     */
    @Override
    public final int bulkInsert(final Uri uri, final ContentValues[] values, final SQLiteDatabase db)
    {
        int addedCount = 0;
        switch (URI_MATCHER.match(uri))
        {
            case RELATION_DIR:
                addedCount = Provider.insertRows("relation", values[0].keySet(), values, db);
                if (addedCount > 0)
                {
                    this.context.getContentResolver().notifyChange(RelationContract.CONTENT_URI, null);
                }
                break;
            default:
                throw new UnsupportedOperationException("unsupported uri: " + uri);

        }
        return addedCount;
    }

    @Override
    public final Cursor query(final Uri uri, final String[] projection,
                              final String selection, final String[] selectionArgs,
                              final String sortOrder, final SQLiteDatabase db)
    {
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, and any non-positive id throws SQLException
     * before any notification is sent. On success the returned URI carries the new row id, and the
     * relation, documents and document-set URIs are all notified.
     */
    @Override
    public final Uri insert(final Uri uri, final ContentValues values,
                            final SQLiteDatabase db)
    {
        Uri addedRelationUri;
        long id;
        switch (URI_MATCHER.match(uri))
        {
            case RELATION_DIR:
                id = db.insert("relation", null, values);
                if (id > 0)
                {
                    addedRelationUri = RelationContract.getRelationUri(id);
                    this.context.getContentResolver().notifyChange(RelationContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(DocumentsContract.CONTENT_URI, null);
                    this.context.getContentResolver().notifyChange(DocumentSetContract.CONTENT_URI, null);
                } else
                {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }
        return addedRelationUri;
    }

    @Override
    public final String getType(final Uri uri)
    {
        String contentType;
        switch (URI_MATCHER.match(uri))
        {
            case RELATION_DIR:
                contentType = RelationContract.CONTENT_ITEM_TYPE;
                break;
            default:
                contentType = null;
                break;
        }
        return contentType;
    }

    /**
     * Match codes registered in the static block. They only need to be distinct from each other
     * and from NO_MATCH.
     */
    private static final int RELATION_DIR = 130;
    private static final int RELATION_ITEM = 131;
}
