/*
 * Defines one answer option of a multiple-choice question: a text content plus two flags, value
 * and answer, kept alongside BaseNode's data. The text goes to column T1 and the flags to the
 * integer columns I1 and I2 as 1 or 0. obtainValueFromCursor turns those integers back into flags,
 * and generateUSCJson emits the flags as JSON booleans. populateFromJson reads both flags and the
 * content and derives plain-text bookmark and search values from the content, while the view is
 * left to BaseNode.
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

public class MultipleChoiceAnswerNode extends BaseNode {
    public final static String NODE_TYPE_DB = "multipleChoiceAnswer";
    public final static String NODE_TYPE_JSON = "multipleChoiceAnswer";
    public final static String CONTENT_JSON = "content";
    public final static String VALUE_JSON = "value";
    public final static String ANSWER_JSON = "answer";
    
    public final static String CONTENT = "T1";
    public final static String VALUE = "I1";
    public final static String ANSWER = "I2";

    protected String mContent;
    /**
     * Both flags start false (mAnswer by Java default), so a node whose JSON omits them saves 0
     * for each.
     */
    protected boolean mValue = false;
    protected boolean mAnswer;

    @Override
    public ContentValues asContentValues() {
        ContentValues initialValues = super.asContentValues();
        if (mContent != null) {
            initialValues.put(CONTENT, mContent);
        } else {
            initialValues.putNull(CONTENT);
        }
        // Flags are always written, never NULL: true is stored as 1 and false as 0.
        initialValues.put(VALUE, (mValue? 1:0));
        initialValues.put(ANSWER, (mAnswer? 1:0));
        return initialValues;
    }

    @Override
    public JSONObject generateUSCJson(long uscTimestamp, String... columns){
        JSONObject o = null;
        try {
            // The flags go out as JSON true or false, not as the 1 and 0 held in the database. Any
            // JSONException makes the result null.
            o = super.generateUSCJson(uscTimestamp, columns);
            for(String column : columns){
                switch (column){
                    case CONTENT: o.put(CONTENT_JSON, mContent); break;
                    case VALUE: o.put(VALUE_JSON, mValue); break;
                    case ANSWER: o.put(ANSWER_JSON, mAnswer); break;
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
        // Hands every argument to BaseNode, so this class adds no view of its own.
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

    public boolean isAnswer() {
        return mAnswer;
    }

    public boolean isValue() {
        return mValue;
    }

    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String column, int colIndex) {
        boolean ret = true;
        switch (column) {
            case CONTENT: setContent(cursor.getString(colIndex)); break;
            // Any stored integer above zero reads as true; 0 or a negative number reads as false.
            case VALUE: setValue(cursor.getInt(colIndex) > 0); break;
            case ANSWER: setAnswer(cursor.getInt(colIndex) > 0); break;
            default: ret = super.obtainValueFromCursor(cursor, column, colIndex);
        }
        return ret;
    }

    @Override
    public boolean populateFromJson(JSONObject node, int docId, String parentUid, int orderInParent) {
        // If BaseNode rejects the JSON, no field here is changed and false is returned.
        if (super.populateFromJson(node, docId, parentUid, orderInParent)) {

            try {
                // Reading order is answer, value, content. A value that cannot be read as a
                // boolean throws and returns false, but flags read before it keep their new
                // values.
                if (node.has(ANSWER_JSON)) {
                    setAnswer(node.getBoolean(ANSWER_JSON));
                }
                if (node.has(VALUE_JSON)) {
                    setValue(node.getBoolean(VALUE_JSON));
                }
                if (node.has(CONTENT_JSON)) {
                    setContent(node.getString(CONTENT_JSON));
                    // HTML in the content is reduced to its text for bookmarks and search;
                    // "<b>True</b>" becomes "True".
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
    
    public void setAnswer(boolean answer) {
        mAnswer = answer;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public void setValue(boolean value) {
        mValue = value;
    }

}
