/*
 * Defines an image node with a title, a source and a uri, each kept in its own text column (T1 to
 * T3) on top of BaseNode's data. populateFromJson fills the fields from a document's JSON, derives
 * plain-text bookmark and search values from the title, and rewrites local uris to a folder path.
 * asContentValues and obtainValueFromCursor write and read the same three columns. generateUSCJson
 * emits them under their JSON names for the requested columns, and generateWidgetView shows the
 * node in an ImageItemView.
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
import com.welvizo.MR.main.views.ImageItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageNode extends BaseNode {

    public final static String NODE_TYPE_DB = "image";
    public final static String NODE_TYPE_JSON = "image";
    public final static String TITLE_JSON = "title";
    public final static String SOURCE_JSON = "source";
    public final static String SOURCE_LOCAL_JSON = "local";
    public final static String URI_JSON = "uri";
    
    public final static String TITLE = "T1";
    public final static String SOURCE = "T2";
    public final static String URI = "T3";

    protected String mTitle;
    protected String mSource;
    protected String mUri;
    
    @Override
    public ContentValues asContentValues() {
        // Each of the three fields is either written as its text or as an explicit NULL, so saving
        // a node always overwrites all three columns.
        ContentValues initialValues = super.asContentValues();
        if (mTitle != null) {
            initialValues.put(TITLE, mTitle);
        } else {
            initialValues.putNull(TITLE);
        }
        if (mSource != null) {
            initialValues.put(SOURCE, mSource);
        } else {
            initialValues.putNull(SOURCE);
        }
        if (mUri != null) {
            initialValues.put(URI, mUri);
        } else {
            initialValues.putNull(URI);
        }
        return initialValues;
    }

    @Override
    public JSONObject generateUSCJson(long uscTimestamp, String... columns){
        JSONObject o = null;
        try {
            // Requested columns are matched by their database names (T1, T2, T3) but written under
            // the JSON names title, source and uri. Any JSONException makes the method return null
            // instead of a partial object.
            o = super.generateUSCJson(uscTimestamp, columns);
            for(String column : columns){
                switch (column){
                    case SOURCE: o.put(SOURCE_JSON, mSource); break;
                    case TITLE: o.put(TITLE_JSON, mTitle); break;
                    case URI: o.put(URI_JSON, mUri); break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            o = null;
        }
        return  o;
    }

    @Override
    public View generateWidgetView(NodeCacheEntry nodeCacheEntry,
                                   Context parentActivity, View itemView,
                                   ViewGroup parentView,
                                   BrowserFragment browserFragment) {
        // Recycles the given view only if it is an ImageItemView, rebinding it to the new entry;
        // otherwise it builds a fresh one.
        if (itemView != null && itemView instanceof ImageItemView) {
            ((BaseItemView) itemView).bind(nodeCacheEntry, browserFragment);
        } else {
            itemView = new ImageItemView(parentActivity, nodeCacheEntry, browserFragment);
        }
        return itemView;
    }

    @Override
    public String getJSONType() {
        return NODE_TYPE_JSON;
    }

    public String getSource() {
        return mSource;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getType() {
        return NODE_TYPE_DB;
    }

    public String getUri() {
        return mUri;
    }

    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String column, int colIndex) {
        boolean ret = true;
        switch (column) {
            // Values are stored as read, with no prefix handling; a uri saved after
            // populateFromJson already carries its "images/" prefix.
            case TITLE: setTitle(cursor.getString(colIndex)); break;
            case SOURCE: setSource(cursor.getString(colIndex)); break;
            case URI: setUri(cursor.getString(colIndex)); break;
            default: ret = super.obtainValueFromCursor(cursor, column, colIndex);
        }
        return ret;
    }

    @Override
    public boolean populateFromJson(JSONObject node, int docId, String parentUid, int orderInParent) {
        // BaseNode must accept the JSON first; if it fails, none of this class's fields are
        // touched and the call returns false.
        if (super.populateFromJson(node, docId, parentUid, orderInParent)) {

            try {
                if (node.has(TITLE_JSON)) {
                    setTitle(node.getString(TITLE_JSON));
                    // The title may hold HTML, so the bookmark and search values get only its
                    // text: a title of "<b>Map</b>" gives "Map".
                    setBookmarkValue(Html.fromHtml(getTitle()).toString());
                    setSearchValue(Html.fromHtml(getTitle()).toString());
                }
                if (node.has(SOURCE_JSON)) {
                    setSource(node.getString(SOURCE_JSON));
                }
                if (node.has(URI_JSON)) {
                    setUri(node.getString(URI_JSON));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Fields set before the failing key keep their new values, for example a title
                // that was read before a bad source.
                return false;
            }

            // local images are stored under the "images/" folder
            if(node.has(SOURCE_JSON) && node.has(URI_JSON)){
                // Values restored through obtainValueFromCursor already include the prefix and do
                // not pass through this step, nor does a stored uri that this JSON leaves as is.
                if(SOURCE_LOCAL_JSON.equals(getSource())){
                    // With source "local" and uri "cat.png" the stored uri becomes
                    // "images/cat.png". A null or other source fails the comparison and leaves the
                    // uri unchanged, as does a JSON that gives a uri but no source, even if the
                    // stored source is local.
                    setUri("images/"+getUri());
                }
            }

            return true;
        }
        return false;
    }


    public void setSource(String source) {
        mSource = source;
    }

    public void setTitle(String title) {
        mTitle = title;
    }


    public void setUri(String uri) {
        mUri = uri;
    }

}
