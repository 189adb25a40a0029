/*
 * Defines the content URIs and MIME types under which the main provider exposes the document_sets
 * table, plus helpers that build a concrete single-set URI and query top-level groups. The "#"
 * segments are the UriMatcher numeric wildcard, so the ID, enclosed and contained URIs serve only
 * as match patterns, while buildSetUri produces the concrete item URIs that match them.
 */
package com.welvizo.MR.data.mainprovider.tables;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welvizo.MR.data.mainprovider.ProviderContract;
import com.welvizo.MR.util.FileUtils;

public final class DocumentSetContract implements BaseColumns {

    public static final String
            CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + ProviderContract.AUTHORITY + ".document_sets",
            CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + ProviderContract.AUTHORITY + ".document_sets";

    public static final Uri
            CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("document_sets").build(),
            CONTENT_URI_ID = CONTENT_URI.buildUpon().appendPath("#").build(),
            CONTENT_URI_ENCLOSED = CONTENT_URI.buildUpon().appendPath("#").appendPath("enclosed").build(),
            CONTENT_URI_CONTAINED = CONTENT_URI.buildUpon().appendPath("#").appendPath("contained").build();


    /** Build the URI of a single set below [CONTENT_URI].  */
    public static Uri buildSetUri(long setId) {
        return CONTENT_URI.buildUpon().appendPath(Long.toString(setId)).build();
    }


    public static Cursor queryRootGroups(Context context, String additionalSelection)
    {
        // Root groups are rows with is_group = 1 whose parent is zero or negative, and this
        // condition is joined with the caller's extra selection.
        String sel = FileUtils.andSelection(additionalSelection, "parent<=0 AND is_group = 1");
        return context.getContentResolver().query(CONTENT_URI, null, sel, null, null);
    }

}
