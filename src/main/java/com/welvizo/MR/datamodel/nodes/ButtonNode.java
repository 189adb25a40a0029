/*
 * Button node: a title in text column T1 and a list of click actions kept as a JSON array, stored
 * in column T2 as its text form. Loading from the cursor or from document JSON parses that text
 * back into an array through setOnClickActionsFromString, while change messages and the list view
 * use the array and the title directly. Each override runs the base version first and adds only
 * these two columns.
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
import com.welvizo.MR.main.views.ButtonView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonNode extends BaseNode{

    public static final String NODE_TYPE_JSON = "button";
    public static final String NODE_TYPE_DB   = "button";

    // JSON fields
    public static final String TITLE_JSON     = "title";
    public static final String ON_CLICK_JSON  = "onClick";

    // DB fields
    public static final String TITLE     = "T1";
    public static final String ON_CLICK  = "T2";

    // Node fields
    protected String mTitle;
    /**
     * Held parsed; asContentValues writes its toString text, and setOnClickActionsFromString turns
     * that text back into an array.
     */
    protected JSONArray mOnClickActions;

    @Override
    public ContentValues asContentValues() {
        ContentValues contentValues = super.asContentValues();
        if (mTitle != null) {
            contentValues.put(TITLE, mTitle);
        } else {
            contentValues.putNull(TITLE);
        }
        if (mOnClickActions != null) {
            contentValues.put(ON_CLICK, mOnClickActions.toString());
        } else {
            contentValues.putNull(ON_CLICK);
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
                    case TITLE:
                        json.put(TITLE_JSON, mTitle);
                        break;
                    case ON_CLICK:
                        // The array object itself is put under "onClick", not its text.
                        json.put(ON_CLICK_JSON, mOnClickActions);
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

    public String getTitle() { return mTitle; }
    public JSONArray getOnClickActions() { return mOnClickActions; }

    public void setTitle(String title) { mTitle = title; }
    public void setOnClickActions(JSONArray onClickActions) { mOnClickActions = onClickActions; }

    /**
     * A null value clears the actions; text that does not parse as a JSON array is printed and
     * leaves the previous actions in place.
     */
    public void setOnClickActionsFromString(String dbValue) {
        if (dbValue == null) {
            mOnClickActions = null;
        } else {
            try {
                mOnClickActions = new JSONArray(dbValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String columnName, int columnIndex) {
        boolean result = true;
        switch (columnName) {
            case TITLE:
                setTitle(cursor.getString(columnIndex));
                break;
            case ON_CLICK:
                // The column holds array text, so it is parsed rather than kept as a string.
                setOnClickActionsFromString(cursor.getString(columnIndex));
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
            if (json.has(TITLE_JSON)) {
                setTitle(json.getString(TITLE_JSON));
                // Bookmark and search text are the title with its HTML markup removed.
                setBookmarkValue(Html.fromHtml(getTitle()).toString());
                setSearchValue(Html.fromHtml(getTitle()).toString());
            }
            if (json.has(ON_CLICK_JSON)) {
                // getString returns the value as text whether the JSON holds an array or a string,
                // and that text is then parsed into the array.
                setOnClickActionsFromString(json.getString(ON_CLICK_JSON));
            }
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public View generateWidgetView(NodeCacheEntry entry, Context context, View convertView, ViewGroup parent, BrowserFragment browser) {
        // A recycled view is reused only when it is a ButtonView; bind points it at the new entry.
        if (convertView == null || !(convertView instanceof ButtonView)) {
            return new ButtonView(context, entry, browser);
        } else {
            ((BaseItemView) convertView).bind(entry, browser);
            return convertView;
        }
    }
}
