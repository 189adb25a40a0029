/*
 * Models a rating-bar node holding two integers, a current value and a maximum, stored in the
 * generic integer columns I1 and I2. Values arrive from JSON through populateFromJson or from a
 * database row through obtainValueFromCursor. They leave through asContentValues or through
 * generateUSCJson for the fields the caller names. generateWidgetView shows the node as a
 * RatingBarView, reusing a recycled one when it can.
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
import com.welvizo.MR.main.views.RatingBarView;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingBarNode extends BaseNode {

    /**
     * Node properties (DB column names)
     */
    public static final String VALUE        = "I1";
    public static final String MAX_VALUE    = "I2";

    /**
     * JSON and DB respective node types and properties
     */
    public static final String NODE_TYPE_JSON = "ratingBar";
    public static final String NODE_TYPE_DB = NODE_TYPE_JSON;
    
    public static final String VALUE_JSON = "value";
    public static final String MAX_VALUE_JSON = "maxValue";

    protected int mValue;
    protected int mMaxValue;


    /**
     * No-arg constructor
     */
    public RatingBarNode() {
        super();
    }


    /**
     * Generate initial USC json
     */
    @Override
    public JSONObject generateUSCJson(long timestampUTC, String... aFields) {
        // Adds "value" for I1 and "maxValue" for I2 only when those names are in aFields. Both are
        // primitives, so when asked for, the key is always present, with 0 if never set. A
        // JSONException makes the result null.
        JSONObject json = null;
        try {
            json = super.generateUSCJson(timestampUTC, aFields);

            for (String field : aFields) {
                switch (field) {
                    case VALUE: {
                        json.put(VALUE_JSON, mValue);
                        break;
                    }
                    case MAX_VALUE: {
                        json.put(MAX_VALUE_JSON, mMaxValue);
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
        // Each integer column is matched by name, so the order of columns in the cursor does not
        // matter. Unknown columns go to BaseNode.
        switch (colName) {
            case VALUE : {
                setValue(cursor.getInt(colIndex));
                return true;
            }
            case MAX_VALUE : {
                setMaxValue(cursor.getInt(colIndex));
                return true;
            }
            default: {
                return super.obtainValueFromCursor(cursor, colName, colIndex);
            }
        }
    }

    
    @Override
    public ContentValues asContentValues() {
        // Both integers are always written, with no null case. The value is not checked against
        // the maximum, so a value of 7 with a maximum of 5 is stored as given.
        ContentValues contentValues = super.asContentValues();
        contentValues. put(VALUE, mValue);
        contentValues. put(MAX_VALUE, mMaxValue);
        return contentValues;
    }


    /**
     * Populate this node from json
     */
    @Override
    public boolean populateFromJson(JSONObject jsonNode,int docId,String parentUid,int orderInParent) {
        // Each key is applied only if present; a missing key leaves the field as it was, which is
        // 0 on a new node. For example, {"value":3} sets the value to 3 and leaves the maximum
        // unchanged. A value that getInt cannot read raises JSONException and makes the result
        // false, though a value set before it stays set.
        if (super.populateFromJson(jsonNode,docId,parentUid,orderInParent)) {
            try {
                if (jsonNode.has(VALUE_JSON)) {
                    setValue(jsonNode.getInt(VALUE_JSON));
                }
                if (jsonNode.has(MAX_VALUE_JSON)) {
                    setMaxValue(jsonNode.getInt(MAX_VALUE_JSON));
                }

                return true;

            } catch (JSONException e) {
                e.printStackTrace();
            }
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


    public int getValue() {
        return mValue;
    }

    
    public void setValue(int value) {
        mValue = value;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    
    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }


    @Override
    public View generateWidgetView(NodeCacheEntry cacheEntry, Context context, View convertView, ViewGroup parent, BrowserFragment browser) {
        // Rebinds a recycled RatingBarView to the new entry; anything else is replaced by a new
        // RatingBarView.
        if (convertView != null && (convertView instanceof RatingBarView)) {
            ((BaseItemView) convertView).bind(cacheEntry, browser);
        } else {
            convertView = new RatingBarView(context, cacheEntry, browser);
        }
        return convertView;
    }
}
