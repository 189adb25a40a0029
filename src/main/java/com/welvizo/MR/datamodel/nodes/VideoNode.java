/*
 * Holds a video node's title, source and URI and converts them between JSON, database rows and a
 * VideoPreviewView. Short column keys name the fields for storage and for the generateUSCJson
 * field list, while the _JSON keys are the names used in JSON. Each conversion handles the base
 * fields through BaseNode first. A local video's URI is prefixed only on JSON import, so the
 * prefixed URI is what asContentValues stores and what a cursor read returns, with nothing added
 * on that path.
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
import com.welvizo.MR.main.views.BaseItemView;
import com.welvizo.MR.main.views.VideoPreviewView;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoNode extends BaseNode {

    public static final String TITLE = "T1";
    public static final String TITLE_JSON = "title";

    public static final String SOURCE = "T2";
    public static final String SOURCE_JSON = "source";

    /**
     * Known values of the source field; of these, only SOURCE_LOCAL_JSON is checked in this class.
     */
    public static final String SOURCE_YOUTUBE_JSON = "youtube";
    public static final String SOURCE_VIMEO_JSON = "vimeo";
    public static final String SOURCE_REELDX_JSON = "reeldx";
    public static final String SOURCE_LOCAL_JSON = "local";

    public static final String URI = "T3";
    public static final String URI_JSON = "uri";


    public static final String NODE_TYPE_DB = "video";
    public static final String NODE_TYPE_JSON = "video";

    protected String mTitle;
    protected String mSource;
    protected String mUri;


    /**
     * Adds only the requested fields to the base JSON and skips names it does not know. rootJson
     * is assigned only after every put succeeds, so a JSONException returns null instead of a
     * partial object.
     */
    @Override
    public JSONObject generateUSCJson(long timeStamp, String... fields) {
        JSONObject rootJson = null;
        try {
            JSONObject json = super.generateUSCJson(timeStamp, fields);
            for (String field : fields) {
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
            rootJson = json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootJson;
    }

    /**
     * Needs the base class to accept the JSON first. A JSONException returns false at once, before
     * the local-URI step, and leaves any fields already set in place.
     */
    @Override
    public boolean populateFromJson(JSONObject json, int docId, String parentUid, int orderInParent) {
        boolean success = false;
        if (super.populateFromJson(json, docId, parentUid, orderInParent)) {
            try {
                if (json.has(TITLE_JSON)) {
                    setTitle(json.getString(TITLE_JSON));
                    // Bookmark and search texts are the title with HTML removed, so "<i>Intro</i>"
                    // is stored as "Intro".
                    setBookmarkValue(Html.fromHtml(getTitle()).toString());
                    setSearchValue(Html.fromHtml(getTitle()).toString());
                }
                if (json.has(SOURCE_JSON)) {
                    setSource(json.getString(SOURCE_JSON));
                }
                if (json.has(URI_JSON)) {
                    setUri(json.getString(URI_JSON));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            // local videos are stored under the "video/" folder
            if (json.has(SOURCE_JSON) && json.has(URI_JSON) && SOURCE_LOCAL_JSON.equals(getSource())) {
                // The prefix is added only when this JSON sets source to "local" and gives a URI.
                // For example, the URI "clip.mp4" becomes "video/clip.mp4".
                setUri("video/" + getUri());
            }
            success = true;
        }
        return success;
    }

    /**
     * Returns false only when neither this class nor BaseNode knows the column. A URI read here is
     * used exactly as stored.
     */
    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String column, int index) {
        boolean found = true;
        switch (column) {
            case TITLE:
                setTitle(cursor.getString(index));
                break;
            case SOURCE:
                setSource(cursor.getString(index));
                break;
            case URI:
                setUri(cursor.getString(index));
                break;
            default:
                found = super.obtainValueFromCursor(cursor, column, index);
        }
        return found;
    }

    /**
     * Each null field becomes an explicit null, so the column is overwritten rather than omitted.
     */
    @Override
    public ContentValues asContentValues() {
        ContentValues cv = super.asContentValues();
        if (mTitle != null) {
            cv.put(TITLE, mTitle);
        } else {
            cv.putNull(TITLE);
        }
        if (mSource != null) {
            cv.put(SOURCE, mSource);
        } else {
            cv.putNull(SOURCE);
        }
        if (mUri != null) {
            cv.put(URI, mUri);
        } else {
            cv.putNull(URI);
        }
        return cv;
    }

    /**
     * Reuses currentView when it is already a VideoPreviewView, rebinding it to the new entry, so
     * a recycled list row can show a different video without building a new view; any other view
     * gets a fresh VideoPreviewView.
     */
    @Override
    public View generateWidgetView(NodeCacheEntry entry, Context c, View currentView, final ViewGroup parent, BrowserFragment browserFragment) {
        View view;
        if (currentView != null && currentView instanceof VideoPreviewView) {
            ((BaseItemView) currentView).bind(entry, browserFragment);
            view = currentView;
        } else {
            view = new VideoPreviewView(c, entry, browserFragment);
        }
        return view;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        this.mSource = source;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        this.mUri = uri;
    }

    @Override
    public String getJSONType() {
        return NODE_TYPE_JSON;
    }

    @Override
    public String getType() {
        return NODE_TYPE_DB;
    }
}
