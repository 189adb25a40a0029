/*
 * Declares the operations a table handler serves for a content provider. Each data method takes
 * the request Uri and an SQLiteDatabase passed in by its caller, while getType maps a Uri to a
 * MIME type with no database at all.
 */
package com.welvizo.MR.data.mainprovider.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public interface DocumentOperations {
    public abstract int update(Uri uri, ContentValues values, String selection, String selectionArgs[], SQLiteDatabase database);

    public abstract int delete(Uri uri, String selection, String selectionArgs[], SQLiteDatabase database);

    public abstract int bulkInsert(Uri uri, ContentValues valuesArray[], SQLiteDatabase database);

    public abstract Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder,
                                 SQLiteDatabase database);

    public abstract Uri insert(Uri uri, ContentValues values, SQLiteDatabase database);

    public abstract String getType(Uri uri);
}
