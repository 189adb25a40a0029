/*
 * Audio node kept in the shared node table: it adds a title, a source and a uri to the base
 * fields, writing them to text columns T1 to T3 and reading them back from a cursor or from
 * document JSON. Each override runs the base version first and then handles only the audio
 * columns, so the base columns keep their own rules. When loaded from JSON, a "local" source puts
 * the uri under the "audio/" folder, and the same source later picks a player view instead of the
 * plain audio view when the node is shown in the browser list.
 */
package com.welvizo.MR.datamodel.nodes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;
import com.welvizo.MR.main.views.AudioNodeView;
import com.welvizo.MR.main.views.BaseItemView;
import com.welvizo.MR.main.views.AudioPlayerView;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioNode extends BaseNode {

    /**
     * The type name is the same in JSON and in the database; getType returns the database one,
     * which the base cursor reader compares against the stored type column.
     */
    public static final String  NODE_TYPE_JSON  = "audio";
    public static final String  NODE_TYPE_DB    = "audio";

    // JSON fields
    public static final String TITLE_JSON                   = "title";

    public static final String SOURCE_JSON                  = "source";
    public static final String SOURCE_SOUNDCLOUD_JSON       = "soundcloud";
    /**
     * Only this source value counts as local; any other source, soundcloud or none, is shown with
     * AudioNodeView.
     */
    public static final String SOURCE_LOCAL_JSON            = "local";

    public static final String URI_JSON                     = "uri";

    // DB fields
    public static final String  TITLE  = "T1";
    /**
     * T1 to T3 are generic text columns that other node types also use with their own meanings, so
     * what they hold depends on the row's type column.
     */
    public static final String  SOURCE = "T2";
    public static final String  URI    = "T3";

    // Node fields
    protected String   mTitle;
    protected String   mSource;
    protected String   mUri;

    @Override
    public ContentValues asContentValues() {
        // Starts from the base values, in which every table column has already been reset, then
        // writes the three audio columns; a null field is written as SQL NULL.
        ContentValues contentValues = super.asContentValues();
        if (mTitle != null) {
            contentValues.put(TITLE, mTitle);
        } else {
            contentValues.putNull(TITLE);
        }
        if (mSource != null) {
            contentValues.put(SOURCE, mSource);
        } else {
            contentValues.putNull(SOURCE);
        }
        if (mUri != null) {
            contentValues.put(URI, mUri);
        } else {
            contentValues.putNull(URI);
        }
        return contentValues;
    }

    @Override
    public JSONObject generateUSCJson(long timeStamp, String... changedFields) {
        JSONObject json = null;
        try {
            // changedFields holds database column names, not JSON keys: passing "T1" adds "title"
            // with the current title next to the timeStamp and uid the base has put.
            json = super.generateUSCJson(timeStamp, changedFields);
            // Names not listed here are skipped, since the base has already handled its own.
            for (String field: changedFields) {
                switch (field) {
                    case TITLE:
                        json.put(TITLE_JSON, mTitle);
                        break;
                    case SOURCE:
                        json.put(SOURCE_JSON, mSource);
                        break;
                    case URI:
                        json.put(URI_JSON, mUri);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the partly built object is dropped and null is returned.
            json = null;
        }
        return json;
    }

    @Override
    public String getType() {
        return NODE_TYPE_DB;
    }

    @Override
    public String getJSONType() {
        return NODE_TYPE_JSON;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String columnName, int columnIndex) {
        boolean result = true;
        switch (columnName) {
            case TITLE:
                setTitle(cursor.getString(columnIndex));
                break;
            case SOURCE:
                setSource(cursor.getString(columnIndex));
                break;
            case URI:
                setUri(cursor.getString(columnIndex));
                break;
            default:
                // Any other column goes to the base reader, which also returns false when the
                // stored type is not "audio".
                result = super.obtainValueFromCursor(cursor, columnName, columnIndex);
        }
        return result;
    }

    @Override
    public boolean populateFromJson(JSONObject json, int docId, String parentUid, int orderInParent) {
        // If the base load fails, none of the audio fields are touched.
        boolean result = super.populateFromJson(json, docId, parentUid, orderInParent);
        if (!result) return false;
        try {
            if (json.has(TITLE_JSON)) {
                setTitle( json.getString(TITLE_JSON) );
                // Bookmark and search text are the title with its HTML markup removed.
                setBookmarkValue(Html.fromHtml(getTitle()).toString());
                setSearchValue(Html.fromHtml(getTitle()).toString());
            }
            if ( json.has(SOURCE_JSON)) {
                setSource(json.getString(SOURCE_JSON));
            }
            if (json.has(URI_JSON)) {
                setUri( json.getString(URI_JSON));
            }

            // Local audio is addressed relative to the "audio/" folder
            if ( json.has(SOURCE_JSON) && json.has(URI_JSON) && SOURCE_LOCAL_JSON.equals(getSource())) {
                // For example, source "local" with uri "intro.mp3" is stored as "audio/intro.mp3".
                // The prefix is added only to a uri given here, so a uri loaded from the cursor
                // is used as stored.
                setUri("audio/" + getUri());
            }

            result = true;
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public View generateWidgetView(NodeCacheEntry entry, Context context, View convertView, ViewGroup parent, BrowserFragment browser) {
        Class targetClass;
        // Audio without a source is not local.
        if (AudioNode.SOURCE_LOCAL_JSON.equals(getSource())) {
            targetClass = AudioPlayerView.class;
        } else {
            targetClass = AudioNodeView.class;
        }

        // A recycled view is reused only when it is already of the chosen class; bind points it at
        // the new entry.
        if (convertView != null && targetClass.isInstance(convertView)) {
            ((BaseItemView) convertView).bind(entry, browser);
        } else {
            try {
                // Both view classes are built through a constructor taking context, entry and
                // browser; if construction throws, the convertView passed in is returned
                // unchanged.
                convertView = (BaseItemView) targetClass
                        .getDeclaredConstructor(Context.class, NodeCacheEntry.class, BrowserFragment.class)
                        .newInstance(context, entry, browser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

}
