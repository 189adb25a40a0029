/*
 * Extra text node: content held in text column T1 on a node that starts invisible, since the
 * constructor sets the invisible flag on every new instance. The base handles the shared columns
 * and this class adds only the content column in each direction, database, cursor, JSON and change
 * messages. Its content does not feed the bookmark or search text, and a view request falls back
 * to the base text view.
 */
package com.welvizo.MR.datamodel.nodes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraTextNode extends BaseNode {

    public static final String NODE_TYPE_JSON = "extra";
    public static final String NODE_TYPE_DB   = "extra";

    // JSON fields
    public static final String CONTENT_JSON   = "content";

    // DB fields
    public static final String CONTENT   = "T1";

    // Node fields
    protected String mContent;

    public ExtraTextNode() {
        super();
        // New nodes start invisible, so asContentValues writes 1 to the invisible column unless
        // JSON or a cursor row has set the flag otherwise.
        setInvisible(true);
    }

    @Override
    public ContentValues asContentValues() {
        ContentValues contentValues = super.asContentValues();
        if (mContent != null) {
            contentValues.put(CONTENT, mContent);
        } else {
            contentValues.putNull(CONTENT);
        }
        return contentValues;
    }

    @Override
    public JSONObject generateUSCJson(long timeStamp, String... changedFields) {
        JSONObject json = null;
        try {
            json = super.generateUSCJson(timeStamp, changedFields);
            for (String field: changedFields) {
                switch (field) {
                    // Only "T1" maps to a JSON key here, sent as "content".
                    case CONTENT:
                        json.put(CONTENT_JSON, mContent);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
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

    public String getContent() { return mContent; }

    public void setContent(String mContent) { this.mContent = mContent; }

    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String columnName, int columnIndex) {
        boolean result = true;
        switch (columnName) {
            case CONTENT:
                setContent(cursor.getString(columnIndex));
                break;
            default:
                result = super.obtainValueFromCursor(cursor, columnName, columnIndex);
        }
        return result;
    }

    @Override
    public boolean populateFromJson(JSONObject json, int docId, String parentUid, int orderInParent) {
        boolean result = super.populateFromJson(json, docId, parentUid, orderInParent);
        if (!result) return false;
        try {
            if (json.has(ExtraTextNode.CONTENT_JSON)) {
                setContent( json.getString(ExtraTextNode.CONTENT_JSON) );
            }
            // Without an "invisible" key the flag set in the constructor stays true.
            if (json.has(INVISIBLE_JSON)) {
                setInvisible( json.getBoolean(INVISIBLE_JSON) );
            }
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public View generateWidgetView(NodeCacheEntry entry, Context context, View convertView, ViewGroup parent, BrowserFragment browser) {
        // Uses the base TextView, which shows "extra:" followed by the uid.
        return super.generateWidgetView(entry, context, convertView, parent, browser);
    }

}
