/*
 * Checklist entry node: its text lives in column T1 and its checked state in the integer column I1
 * as 1 or 0. It reads these from a cursor or from document JSON after the base fields, writes them
 * in asContentValues, reports them by column name in change messages, and is shown as a
 * CheckListItemView in the browser list. The content, with HTML removed, also becomes the node's
 * bookmark and search text.
 */
package com.welvizo.MR.datamodel.nodes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;
import com.welvizo.MR.main.views.BaseItemView;
import com.welvizo.MR.main.views.CheckListItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBoxNode extends BaseNode {


    public static final String NODE_TYPE_JSON = "checkbox";
    public static final String NODE_TYPE_DB  = "checkbox";

    // JSON fields
    public static final String CONTENT_JSON   = "content";
    public static final String VALUE_JSON     = "value";

    // DB fields
    public static final String VALUE     = "I1";
    public static final String CONTENT   = "T1";

    // Node fields
    protected String mContent;
    protected boolean mValue;

    @Override
    public ContentValues asContentValues() {
        ContentValues contentValues = super.asContentValues();
        if (mContent != null) {
            contentValues.put(CONTENT, mContent);
        } else {
            contentValues.putNull(CONTENT);
        }
        // The checked state is stored as 1 or 0, and the cursor reader below treats any value
        // above 0 as checked.
        contentValues.put(VALUE, mValue ? 1 : 0);
        return contentValues;
    }

    @Override
    public JSONObject generateUSCJson(long timeStamp, String... changedFields) {
        JSONObject json = null;
        try {
            json = super.generateUSCJson(timeStamp, changedFields);
            for (String field: changedFields) {
                switch (field) {
                    // Passing "T1" adds "content" and passing "I1" adds the boolean "value"; other
                    // names were handled, or left out, by the base.
                    case CONTENT:
                        json.put(CONTENT_JSON, mContent);
                        break;
                    case VALUE:
                        json.put(VALUE_JSON, mValue);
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

    public boolean isValue() {return mValue; }

    public void setContent(String content) { mContent = content; }

    public void setValue(boolean value) { mValue = value; }

    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String columnName, int columnIndex) {
        boolean result = true;
        switch (columnName) {
            case CONTENT:
                setContent(cursor.getString(columnIndex));
                break;
            case VALUE:
                setValue( cursor.getInt(columnIndex) > 0 );
                break;
            default:
                // Columns other than T1 and I1 go to the base reader, which checks the index and
                // the stored type.
                result = super.obtainValueFromCursor(cursor, columnName, columnIndex);
        }
        return result;
    }

    @Override
    public boolean populateFromJson(JSONObject json, int docId, String parentUid, int orderInParent) {
        boolean result = super.populateFromJson(json, docId, parentUid, orderInParent);
        if (!result) return false;
        try {
            if (json.has(CONTENT_JSON)) {
                setContent(json.getString(CONTENT_JSON));
                // Bookmark and search text are the content with its HTML removed, so "Buy &amp;
                // pay" becomes "Buy & pay".
                setBookmarkValue(Html.fromHtml(getContent()).toString());
                setSearchValue(Html.fromHtml(getContent()).toString());
            }
            if (json.has(VALUE_JSON)) {
                // A value getBoolean cannot read throws, and the load returns false with the
                // content already set.
                setValue(json.getBoolean(VALUE_JSON));
            }
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public View generateWidgetView(NodeCacheEntry entry, Context context, View convertView, ViewGroup parent, BrowserFragment browser) {
        View resultView;
        if (convertView == null || !(convertView instanceof CheckListItemView)) {
            resultView = new CheckListItemView( context, entry, browser);
        } else {
            resultView = convertView;
            ((BaseItemView) resultView).bind(entry, browser);
        }
        // Layout params are set on both new and reused views, so each row fills the list width and
        // wraps its height.
        resultView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return resultView;
    }
}
