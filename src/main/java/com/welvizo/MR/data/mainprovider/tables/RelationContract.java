/*
 * Builds the URIs and the item MIME type for the relation table under the shared provider
 * authority. CONTENT_ID_URI is the "#" pattern for one numeric row id, and getRelationUri fills
 * it. For example, id 12 gives .../relation/12, the form RelationProvider.insert returns.
 */
package com.welvizo.MR.data.mainprovider.tables;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welvizo.MR.data.mainprovider.ProviderContract;

public final class RelationContract implements BaseColumns
{
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." +
            ProviderContract.AUTHORITY + "." +
            "relation";

    public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("relation").build();
    public static final Uri CONTENT_ID_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("relation").appendPath("#").build();

    public static Uri getRelationUri(long id)
    {
        return ProviderContract.CONTENT_URI.
                buildUpon().
                appendPath("relation").
                appendPath(Long.toString(id)).
                build();
    }
}
