/*
 * Builds the content URIs, MIME types and column names for the nodes table under the shared
 * provider authority. The pattern URIs contain "*" and "#" wildcards and are registered with the
 * UriMatcher in NodesProvider. The getter methods build concrete URIs of the same shapes by
 * putting a real uid or document id where the wildcard is. For example, getDocNodeUri(7, "a1")
 * gives .../nodes/doc/7/a1, which matches DOC_NODE_URI.
 */
package com.welvizo.MR.data.mainprovider.tables;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welvizo.MR.data.mainprovider.ProviderContract;

@SuppressWarnings("unused")
public final class NodesContract implements BaseColumns
{
    /**
     * Root of every nodes URI. NodesProvider matches this exact path as the whole table, and most
     * of its writes notify it.
     */
    public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("nodes").build();

    /**
     * The "*" wildcard matches one path segment of any text, here a node uid looked up across all
     * documents.
     */
    public static final Uri ALLDOCS_URI = CONTENT_URI.buildUpon().
            appendPath("alldocs").
            appendPath("*").
            build();

    /**
     * Adds the nested segment after the uid wildcard. The provider reads that uid as the root of a
     * subtree query.
     */
    public static final Uri NESTED_URI = ALLDOCS_URI.buildUpon().
            appendPath(NodesContract.NEST_PATH_SEGMENT).
            build();

    /**
     * The "#" wildcard matches digits only, so a document id that getDocUri puts here must be
     * non-negative to match.
     */
    public static final Uri DOC_URI = CONTENT_URI.buildUpon().
            appendPath(NodesContract.ONEDOC_PATH_SEGMENT).
            appendPath("#").
            build();

    public static final Uri DOC_NODE_URI = DOC_URI.buildUpon().
            appendPath("*").
            build();

    public static final Uri DOC_NODE_NESTED_URI = DOC_NODE_URI.buildUpon().
            appendPath(NodesContract.NEST_PATH_SEGMENT).
            build();

    /**
     * Shares the alldocs prefix and the uid wildcard, so it differs from NESTED_URI only in its
     * last segment.
     */
    public static final Uri NEAREST_NEW_URI = ALLDOCS_URI.buildUpon().
            appendPath("nearest_new").
            build();

    /**
     * Carries no wildcard, because the provider builds the whole filter and sort order for this
     * URI itself.
     */
    public static final Uri TOP_ENABLED_URI = CONTENT_URI.buildUpon().
            appendPath("top_enabled").
            build();

    /**
     * The directory and item MIME types differ only in the cursor base type. Both end in
     * vnd.<authority>.nodes.
     */
    public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." +
            ProviderContract.AUTHORITY + "." +
            "nodes";
    public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." +
            ProviderContract.AUTHORITY + "." +
            "nodes";

    /**
     * колонки таблицы узлов
     */
    public static final class Columns
    {
        public static final String I1 = "I1";
        public static final String I3 = "I3";
        public static final String I4 = "I4";

        public static final String UID = "uid";
        public static final String PARENT = "parent";
        public static final String TYPE = "type";

        public static final String DOC = "doc_id";

        public static final String INVISIBLE = "invisible";
        public static final String DISABLED = "disabled";
        public static final String INACTIVE = "inactive";
    }

    /**
     * These constants are referenced through the class name in initializers above their
     * declaration. That compiles, and the initializers see the real values, because they are
     * compile-time constant strings. As a result, the pattern URIs and the getter URIs always use
     * the same segments.
     */
    private static final String ONEDOC_PATH_SEGMENT = "doc";
    private static final String NEST_PATH_SEGMENT = "nested";

    public static final Uri getDocUri(final long docId)
    {
        return CONTENT_URI.buildUpon().
                appendPath(ONEDOC_PATH_SEGMENT).
                appendPath(Long.toString(docId)).
                build();
    }

    /**
     * Appends the uid as one encoded segment to getDocUri's result, giving the concrete form of
     * DOC_NODE_URI.
     */
    public static Uri getDocNodeUri(final long docId, final String uid)
    {
        return getDocUri(docId).buildUpon().
                appendPath(uid).
                build();
    }


    public static Uri getAllDocsUri(String uid)
    {
        return CONTENT_URI.buildUpon().
                appendPath("alldocs").
                appendPath(uid).
                build();
    }

    public static Uri getNestedUri(String uid)
    {
        return getAllDocsUri(uid).buildUpon().
                appendPath(NEST_PATH_SEGMENT).
                build();
    }

    /**
     * Concrete form of NEAREST_NEW_URI. The provider starts its upward section search at
     * currentUid.
     */
    public static Uri getNearestNewUri(String currentUid)
    {
        return getAllDocsUri(currentUid).buildUpon().
                appendPath("nearest_new").
                build();
    }
}
