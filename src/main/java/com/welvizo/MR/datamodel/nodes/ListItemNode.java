/*
 * Defines a list item node that adds one text content field, stored in column T1, to BaseNode.
 * populateFromJson reads the content and derives plain-text bookmark and search values from it.
 * asContentValues and obtainValueFromCursor write and read the column, and generateUSCJson emits
 * it under "content" when T1 is requested. The view is left entirely to BaseNode.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ListItemNode extends BaseNode {
    public final static String NODE_TYPE_DB = "listItem";
    public final static String NODE_TYPE_JSON = "listItem";
    public final static String CONTENT_JSON = "content";
    
    public final static String CONTENT = "T1";
    
    protected String mContent;
    
    @Override
    public ContentValues asContentValues() {
        ContentValues initialValues = super.asContentValues();
        // A null content is saved as an explicit NULL, so an update clears the stored text rather
        // than keeping it.
        if (mContent != null) {
            initialValues.put(CONTENT, mContent);
        } else {
            initialValues.putNull(CONTENT);
        }

        return initialValues;
    }

    @Override
    public JSONObject generateUSCJson(long uscTimestamp, String... columns){
        JSONObject o = null;
        try {
            // Any JSONException, from the base class or from adding the content, makes the result
            // null.
            o = super.generateUSCJson(uscTimestamp, columns);
            for(String column : columns){
                switch (column){
                    case CONTENT: o.put(CONTENT_JSON, mContent); break;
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
   			Context parentActivity, View itemView, ViewGroup parentView, BrowserFragment browserFragment) {
   		// Passes every argument unchanged to BaseNode, so list items get whatever view the base
   		// class builds.
   		return super.generateWidgetView(nodeCacheEntry, parentActivity, itemView, parentView, browserFragment);
   	}
    
    public String getContent() {
        return mContent;
    }

    @Override
    public String getJSONType() {
        return NODE_TYPE_JSON;
    }

    @Override
    public String getType() {
        return NODE_TYPE_DB;
    }

    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String column, int colIndex) {
        boolean ret = true;
        switch (column) {
            // Only T1 is handled here; every other column is handed to BaseNode, whose result is
            // returned.
            case CONTENT: setContent(cursor.getString(colIndex)); break;
            default: ret = super.obtainValueFromCursor(cursor, column, colIndex);
        }
        return ret;
    }

    @Override
    public boolean populateFromJson(JSONObject node, int docId, String parentUid, int orderInParent) {
        // When BaseNode rejects the JSON the method returns false at once and the content is left
        // as it was.
        if (super.populateFromJson(node, docId, parentUid, orderInParent)) {

            try {
                if (node.has(CONTENT_JSON)) {
                    setContent(node.getString(CONTENT_JSON));
                    // Content may be HTML; "<i>Step one</i>" yields the bookmark and search value
                    // "Step one". Without a "content" key, neither the content nor these two
                    // values are changed.
                    setBookmarkValue(Html.fromHtml(getContent()).toString());
                    setSearchValue(Html.fromHtml(getContent()).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }
    
    public void setContent(String content) {
        this.mContent = content;
    }
    
}
