/*
 * Models a numbered-list node whose own property is a content string kept in the generic text
 * column T1. The value moves between three forms. One is a database row, read one column at a time
 * by obtainValueFromCursor and written by asContentValues. Another is a USC JSON object holding
 * only the fields the caller names. The last is the list item view returned by generateWidgetView.
 * Each override handles its own column and hands every other column to BaseNode.
 */
package com.welvizo.MR.datamodel.nodes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;
import com.welvizo.MR.main.views.BaseItemView;
import com.welvizo.MR.main.views.ItemListView;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberedListNode extends BaseNode {

    /**
     * Node properties (DB column names)
     */
    public static final String CONTENT = "T1";

    /**
     * JSON and DB respective node types and properties
     */
    public static final String NODE_TYPE_JSON = "numberedList";
    /**
     * The type string is the same in the database and in JSON, so getType and getJSONType return
     * equal values.
     */
    public static final String NODE_TYPE_DB = NODE_TYPE_JSON;

    public static final String CONTENT_JSON = "content";

    protected String mContent;


    /**
     * No-arg constructor
     */
    public NumberedListNode() {
        super();
    }


    /**
     * Generate initial USC json
     */
    @Override
    public JSONObject generateUSCJson(long timestampUTC, String... aFields) {
        // The base class builds the object from aFields, and this loop adds content only when T1
        // is among the requested fields. Other names get no key from this class. A null mContent
        // leaves the key out, because org.json removes a mapping put with null. Any JSONException
        // yields null rather than a partly filled object.
        JSONObject json = null;
        try {
            json = super.generateUSCJson(timestampUTC, aFields);

            for (String field : aFields){
                switch (field) {
                    case CONTENT : {
                        json.put(CONTENT_JSON, mContent);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }


    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String colName, int colIndex) {
        // Claims only the T1 column and returns true for it. Every other name goes to BaseNode,
        // whose answer tells the caller whether the column was taken.
        switch (colName) {
            case CONTENT : {
                setContent(cursor.getString(colIndex));
                return true;
            }
            default: {
                return super.obtainValueFromCursor(cursor, colName, colIndex);
            }
        }
    }


    /**
     * Create ContentValues that can be used to store data in DB
     */
    @Override
    public ContentValues asContentValues() {
        ContentValues contentValues = super.asContentValues();
        // Null content is written as an explicit SQL NULL, so an update clears any earlier text in
        // T1 instead of leaving it in place.
        if (mContent!=null) {
            contentValues. put(CONTENT, mContent);
        } else {
            contentValues.putNull(CONTENT);
        }
        return contentValues;
    }


    /**
     * Populate this node from json
     */
    @Override
    public boolean populateFromJson(JSONObject jsonNode,int docId,String parentUid,int orderInParent) {
        // The result is exactly the base class result; this override reads no field of its own
        // from the JSON.
        if (super.populateFromJson(jsonNode,docId,parentUid,orderInParent)) {
            return true;
        }
        return false;
    }


    @Override
    public String getType() {
        return NODE_TYPE_DB;
    }

    @Override
    public String getJSONType() {
        return NODE_TYPE_JSON;
    }


    public String getContent() {
        return mContent;
    }


    public void setContent(String content) {
        mContent = content;
    }


    @Override
    public View generateWidgetView(NodeCacheEntry cacheEntry, Context context, View convertView, ViewGroup parent, BrowserFragment browser) {
        // A recycled ItemListView is rebound to the new entry and returned. A missing view or one
        // of another class is replaced by a fresh ItemListView, so the list never shows a view
        // built for another node type.
        if (convertView!=null && (convertView instanceof ItemListView)) {
            ((BaseItemView)convertView).bind(cacheEntry,browser);
        } else {
            convertView = new ItemListView(context,cacheEntry,browser);
        }
        return convertView;
    }
}
