/*
 * Models a slider-bar node with five settings: current value, minimum, maximum, step and a
 * show-value flag, stored in the generic integer columns I1 to I5. JSON population, cursor
 * reading, ContentValues writing and USC JSON output each handle the same five properties and pass
 * everything else to BaseNode. No method relates value, minimum, maximum and step to one another;
 * they are kept exactly as given. generateWidgetView presents the node as a SliderBarView.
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
import com.welvizo.MR.main.views.SliderBarView;

import org.json.JSONException;
import org.json.JSONObject;

public class SliderBarNode extends BaseNode {

    /**
     * Node properties (DB column names)
     */
    public static final String VALUE        = "I1";
    public static final String MIN_VALUE    = "I2";
    public static final String MAX_VALUE    = "I3";
    public static final String SHOW_VALUE   = "I4";
    public static final String STEP         = "I5";

    /**
     * JSON and DB respective node types and properties
     */
    public static final String NODE_TYPE_JSON = "sliderBar";
    public static final String NODE_TYPE_DB = NODE_TYPE_JSON;
    
    public static final String VALUE_JSON = "value";
    public static final String MIN_VALUE_JSON = "minValue";
    public static final String MAX_VALUE_JSON = "maxValue";
    public static final String SHOW_VALUE_JSON = "showValue";
    public static final String STEP_JSON = "step";

    protected int mValue;
    protected boolean mShowValue;
    protected int mMinValue;
    protected int mMaxValue;
    /**
     * The step defaults to 1 rather than 0, so a node whose step is never set from JSON or a
     * cursor still has a nonzero step.
     */
    protected int mStep = 1;


    /**
     * No-arg constructor
     */
    public SliderBarNode() {
        super();
    }


    /**
     * Generate initial USC json
     */
    @Override
    public JSONObject generateUSCJson(long timestampUTC, String... aFields) {
        // Adds a key for each of the five columns named in aFields. showValue goes out as a JSON
        // boolean, the others as integers, and unset integers as 0 (or 1 for step). A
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
                    case MIN_VALUE: {
                        json.put(MIN_VALUE_JSON, mMinValue);
                        break;
                    }
                    case MAX_VALUE: {
                        json.put(MAX_VALUE_JSON, mMaxValue);
                        break;
                    }
                    case STEP: {
                        json.put(STEP_JSON, mStep);
                        break;
                    }
                    case SHOW_VALUE: {
                        json.put(SHOW_VALUE_JSON, mShowValue);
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
        // Columns are matched by name, so their order in the cursor is irrelevant. SHOW_VALUE
        // becomes a flag through > 0, matching the 1 or 0 written by asContentValues.
        switch (colName) {
            case VALUE : {
                setValue(cursor.getInt(colIndex));
                return true;
            }
            case MAX_VALUE : {
                setMaxValue(cursor.getInt(colIndex));
                return true;
            }
            case MIN_VALUE : {
                setMinValue(cursor.getInt(colIndex));
                return true;
            }
            case SHOW_VALUE : {
                setShowValue(cursor.getInt(colIndex) > 0);
                return true;
            }
            case STEP : {
                setStep(cursor.getInt(colIndex));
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
        // All five values are always written, with the flag stored as 1 or 0. Nothing checks the
        // range, so a minimum of 10, a value of 5 and a maximum of 0 are stored unchanged.
        ContentValues contentValues = super.asContentValues();
        contentValues. put(VALUE, mValue);
        contentValues. put(MIN_VALUE, mMinValue);
        contentValues. put(MAX_VALUE, mMaxValue);
        contentValues. put(STEP, mStep);
        contentValues. put(SHOW_VALUE, (mShowValue)?1:0);
        return contentValues;
    }


    /**
     * Populate this node from json
     */
    @Override
    public boolean populateFromJson(JSONObject jsonNode,int docId,String parentUid,int orderInParent) {
        // Keys are applied in the order value, maximum, minimum, step, show-value, and each only
        // when present. On a new node, {"minValue":0,"maxValue":10,"step":2} gives range 0 to 10
        // with step 2, value 0 and the value hidden. If getInt or getBoolean cannot read a present
        // key, the result is false, and the settings applied before it stay set.
        if (super.populateFromJson(jsonNode,docId,parentUid,orderInParent)) {
            try {
                if (jsonNode.has(VALUE_JSON)) {
                    setValue(jsonNode.getInt(VALUE_JSON));
                }
                if (jsonNode.has(MAX_VALUE_JSON)) {
                    setMaxValue(jsonNode.getInt(MAX_VALUE_JSON));
                }
                if (jsonNode.has(MIN_VALUE_JSON)) {
                    setMinValue(jsonNode.getInt(MIN_VALUE_JSON));
                }
                if (jsonNode.has(STEP_JSON)) {
                    setStep(jsonNode.getInt(STEP_JSON));
                }
                if (jsonNode.has(SHOW_VALUE_JSON)) {
                    setShowValue(jsonNode.getBoolean(SHOW_VALUE_JSON));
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

    public boolean isShowValue() {
        return mShowValue;
    }

    
    public void setShowValue(boolean showValue) {
        mShowValue = showValue;
    }


    public int getMinValue() {
        return mMinValue;
    }


    public void setMinValue(int minValue) {
        mMinValue = minValue;
    }


    public int getMaxValue() {
        return mMaxValue;
    }

    
    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }


    public int getStep() {
        return mStep;
    }


    public void setStep(int step) {
        mStep = step;
    }


    @Override
    public View generateWidgetView(NodeCacheEntry cacheEntry, Context context, View convertView, ViewGroup parent, BrowserFragment browser) {
        // Rebinds a recycled SliderBarView to the new entry; a null or other view is replaced by a
        // new SliderBarView.
        if (convertView != null && (convertView instanceof SliderBarView)) {
            ((BaseItemView) convertView).bind(cacheEntry, browser);
        } else {
            convertView = new SliderBarView(context, cacheEntry, browser);
        }
        return convertView;
    }
}
