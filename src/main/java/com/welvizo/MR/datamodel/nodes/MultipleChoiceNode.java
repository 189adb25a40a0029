/*
 * Defines a multiple-choice question node: a text content plus two flags, multipleSelect and
 * graded, on top of BaseNode's data. The content is stored in text column T1 and the flags in
 * integer columns I1 and I2 as 1 or 0. obtainValueFromCursor reads them back and generateUSCJson
 * emits them under their JSON names for the requested columns. populateFromJson reads the two
 * flags but not the content, so the content only comes from a cursor or setContent.
 * generateWidgetView shows the node in a MultipleChoiceView.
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
import com.welvizo.MR.main.views.MultipleChoiceView;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipleChoiceNode extends BaseNode {
    public final static String NODE_TYPE_DB = "multipleChoice";
    public final static String NODE_TYPE_JSON = "multipleChoice";
    public final static String CONTENT_JSON = "content";
    public final static String MULTIPLE_SELECT_JSON = "multipleSelect";
    public final static String GRADED_JSON = "graded";
    
    public final static String CONTENT = "T1";
    public final static String MULTIPLE_SELECT = "I1";
    public final static String GRADED = "I2";

    protected String mContent;
    /**
     * Both flags default to false and keep that value when the JSON omits them.
     */
    protected boolean mMultipleSelect = false;
    protected boolean mGraded = false;

    @Override
    public ContentValues asContentValues() {
        ContentValues initialValues = super.asContentValues();
        if (mContent != null) {
            initialValues.put(CONTENT, mContent);
        } else {
            initialValues.putNull(CONTENT);
        }
        // Flags are always saved as 1 or 0, so these columns never hold NULL for this type.
        initialValues.put(MULTIPLE_SELECT, (mMultipleSelect ? 1 : 0));
        initialValues.put(GRADED, (mGraded ? 1 : 0));
        return initialValues;
    }

    @Override
    public JSONObject generateUSCJson(long uscTimestamp, String... columns){
        JSONObject o = null;
        try {
            // Database column names pick the fields, while JSON names label them; flags are
            // written as booleans. A JSONException anywhere returns null.
            o = super.generateUSCJson(uscTimestamp, columns);
            for(String column : columns){
                switch (column){
                    case CONTENT: o.put(CONTENT_JSON, mContent); break;
                    case MULTIPLE_SELECT: o.put(MULTIPLE_SELECT_JSON, mMultipleSelect); break;
                    case GRADED: o.put(GRADED_JSON, mGraded); break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            o = null;
        }
        return  o;
    }

    @Override
    public View generateWidgetView(NodeCacheEntry nodeCacheEntry, Context parentActivity, View itemView, ViewGroup parentView, BrowserFragment browserFragment) {
        // A recycled view is rebound only when it is already a MultipleChoiceView; anything else
        // is replaced by a new one built for this entry.
        if (itemView != null && itemView instanceof MultipleChoiceView) {
            ((BaseItemView) itemView).bind(nodeCacheEntry, browserFragment);
        } else {
            itemView = new MultipleChoiceView(parentActivity, nodeCacheEntry, browserFragment);
        }
        return itemView;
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

    public boolean isGraded() {
        return mGraded;
    }

    public boolean isMultipleSelect() {
        return mMultipleSelect;
    }

    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String column, int colIndex) {
        boolean ret = true;
        switch (column) {
            case CONTENT: setContent(cursor.getString(colIndex)); break;
            // Any positive stored integer means true, so 1 gives true and 0 gives false.
            case MULTIPLE_SELECT: setMultipleSelect(cursor.getInt(colIndex) > 0); break;
            case GRADED: setGraded(cursor.getInt(colIndex) > 0); break;
            default: ret = super.obtainValueFromCursor(cursor, column, colIndex);
        }
        return ret;
    }

    @Override
    public boolean populateFromJson(JSONObject node, int docId, String parentUid, int orderInParent) {
        // Returns false with no change here when BaseNode rejects the JSON. The "content" key is
        // not read in this method.
        if (super.populateFromJson(node, docId, parentUid, orderInParent)) {

            // Each flag is read in its own try block. A bad graded value returns false after
            // multipleSelect has already been set, and that setting stays.
            if (node.has(MULTIPLE_SELECT_JSON)) {
                try {
                    setMultipleSelect(node.getBoolean(MULTIPLE_SELECT_JSON));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (node.has(GRADED_JSON)) {
                try {
                    setGraded(node.getBoolean(GRADED_JSON));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    public void setContent(String content) {
        this.mContent = content;
    }

    public void setGraded(boolean graded) {
        mGraded = graded;
    }

    public void setMultipleSelect(boolean multipleSelect) {
        mMultipleSelect = multipleSelect;
    }
}
