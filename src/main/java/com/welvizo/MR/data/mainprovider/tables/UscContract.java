/*
 * Describes how the usc table is addressed through the main provider and builds the rows and URIs
 * callers use for it. Entries can be reached all together, by uid through a text wildcard segment,
 * or by document through a numeric wildcard segment. The two build methods produce concrete URIs
 * that match those patterns.
 */
package com.welvizo.MR.data.mainprovider.tables;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welvizo.MR.data.mainprovider.ProviderContract;
import com.welvizo.MR.datamodel.nodes.BaseNode;

/**
 * Contract for the usc table with the columns:
 *
 * uid
 * doc_id
 * upload_counter //for now set to 0
 * json
 */
public final class UscContract implements BaseColumns {

    public static final Uri
            CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("usc").build(),
            CONTENT_URI_BY_UID = CONTENT_URI.buildUpon().appendPath("byuid").appendPath("*").build(),
            CONTENT_URI_DOC = CONTENT_URI.buildUpon().appendPath("doc").appendPath("#").build();

    public static final String
            CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + ProviderContract.AUTHORITY + ".usc",
            CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + ProviderContract.AUTHORITY + ".usc";


    public static ContentValues buildContentValues(BaseNode node, long additionalPrefixTag, String...additionalPrefixStrings) {

        ContentValues cv = new ContentValues();
        cv.put("uid", node.getUid());
        cv.put("doc_id", node.getDocId());
        // Every row built here starts with an upload_counter of 0.
        cv.put("upload_counter", 0);
        // The node's USC JSON, generated with the given prefix tag and prefix strings, is stored
        // as text.
        cv.put("json", node.generateUSCJson(additionalPrefixTag, additionalPrefixStrings).toString());

        return cv;
    }

    public static Uri buildUriForDocId(long docId) {
        return UscContract.CONTENT_URI.buildUpon().appendPath("doc").appendPath(Long.toString(docId)).build();
    }

    public static Uri buildUriForUid(String uid) {
        return UscContract.CONTENT_URI.buildUpon().appendPath("byuid").appendPath(uid).build();
    }

}
