/*
 * Holds the public Uris and MIME types for documents. There is a collection Uri, a numeric-id
 * pattern, and two set-scoped pattern Uris. Each is built once in the static block from
 * ProviderContract.CONTENT_URI, and the builder methods fill in concrete ids.
 */
package com.welvizo.MR.data.mainprovider.tables;

import android.net.Uri;
import android.provider.BaseColumns;

import com.welvizo.MR.data.mainprovider.ProviderContract;

public final class DocumentsContract
        implements BaseColumns {

    public static final String CONTENT_TYPE_ITEM;
    public static final String CONTENT_TYPE_DIR;
    /**
     * The "#" segment is a UriMatcher wildcard for any number, so this Uri serves only as a match
     * pattern and as the template UriSegments reads the id from.
     */
    public static final Uri CONTENT_ID_URI_PATTERN;
    public static final Uri CONTENT_URI;
    public static final Uri CONTAINED_URI;
    public static final Uri ENCLOSED_URI;

    static {
        // These follow Android's vnd.android.cursor.item and dir convention: item types describe
        // one row, dir types describe a list of rows.
        CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd."
                + ProviderContract.AUTHORITY + ".documents";
        CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd."
                + ProviderContract.AUTHORITY + ".documents";
        CONTENT_ID_URI_PATTERN = ProviderContract.CONTENT_URI
                .buildUpon().appendPath("documents").appendPath("#").build();
        CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon()
                .appendPath("documents").build();
        CONTAINED_URI = ProviderContract.CONTENT_URI
                .buildUpon().appendPath("documents").appendPath("#")
                .appendPath("contained").build();
        ENCLOSED_URI = ProviderContract.CONTENT_URI.buildUpon()
                .appendPath("documents").appendPath("#")
                .appendPath("enclosed").build();
    }

    /**
     * For example, docId 42 gives CONTENT_URI/documents/42, which matches CONTENT_ID_URI_PATTERN.
     */
    public static Uri buildDocumentUri(long docId) {
        return ProviderContract.CONTENT_URI.buildUpon()
                .appendPath("documents").appendPath(Long.toString(docId)).build();
    }

    /**
     * The handler's query reads the number in this path as a set id and returns documents of that
     * set and of every set below it.
     */
    public static Uri buildContainedUri(long docId) {
        return buildDocumentUri(docId).buildUpon().appendPath("contained")
                .build();
    }

    /**
     * The handler's query reads the number in this path as a set id and returns documents of that
     * set only.
     */
    public static Uri buildEnclosedUri(long docId) {
        return buildDocumentUri(docId).buildUpon().appendPath("enclosed")
                .build();
    }
}
