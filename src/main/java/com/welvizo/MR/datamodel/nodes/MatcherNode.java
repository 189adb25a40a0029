/*
 * Defines a matching-exercise node that holds four JSON arrays, content A, content B, value and
 * answer, plus a nested MatchItemNode type for single text items. The arrays come from JSON
 * through populateFromJson, are saved as their JSON text in the text columns T1 to T4, and are
 * parsed back into arrays by obtainValueFromCursor. generateUSCJson places them as nested arrays
 * under their JSON names when their columns are requested. MatchItemNode follows the same pattern
 * as the other single-content nodes, storing its content in T1 and deriving bookmark and search
 * text from it.
 */
package com.welvizo.MR.datamodel.nodes;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.Html;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatcherNode extends BaseNode {

    public final static String NODE_TYPE_DB = "matcher";
    public final static String NODE_TYPE_JSON = "matcher";
    public final static String CONTENT_A_JSON = "contentA";
    public final static String CONTENT_B_JSON = "contentB";
    public final static String VALUE_JSON = "value";
    public final static String ANSWER_JSON = "answer";
    
    public final static String CONTENT_A = "T1";
    public final static String CONTENT_B = "T2";
    public final static String VALUE = "T3";
    public final static String ANSWER = "T4";

    /**
     * Each array is held as a JSONArray object; getters return that same object, so changes made
     * through a getter show up in later saves.
     */
    protected JSONArray mContentA;
    protected JSONArray mContentB;
    protected JSONArray mValue;
    protected JSONArray mAnswer;
    
    @Override
    public ContentValues asContentValues() {
        ContentValues initialValues = super.asContentValues();
        if (mContentA != null) {
            // The database gets the array's JSON text, for example ["a","b"] is stored as the
            // string ["a","b"]; a null array becomes an explicit NULL.
            initialValues.put(CONTENT_A, mContentA.toString());
        } else {
            initialValues.putNull(CONTENT_A);
        }
        if (mContentB != null) {
            initialValues.put(CONTENT_B, mContentB.toString());
        } else {
            initialValues.putNull(CONTENT_B);
        }
        if (mValue != null) {
            initialValues.put(VALUE, mValue.toString());
        } else {
            initialValues.putNull(VALUE);
        }
        if (mAnswer != null) {
            initialValues.put(ANSWER, mAnswer.toString());
        } else {
            initialValues.putNull(ANSWER);
        }
        return initialValues;
    }

    @Override
    public JSONObject generateUSCJson(long uscTimestamp, String... columns){
        JSONObject o = null;
        try {
            o = super.generateUSCJson(uscTimestamp, columns);
            for(String column : columns){
                switch (column){
                    // Unlike the database path, the JSON output carries the arrays themselves, so
                    // the receiving side sees nested arrays rather than strings.
                    case CONTENT_A: o.put(CONTENT_A_JSON, mContentA); break;
                    case CONTENT_B: o.put(CONTENT_B_JSON, mContentB); break;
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

    public JSONArray getAnswer() {
        return mAnswer;
    }

    public JSONArray getContentA() {
        return mContentA;
    }

    public JSONArray getContentB() {
        return mContentB;
    }

    @Override
    public String getJSONType() {
        return NODE_TYPE_JSON;
    }

    @Override
    public String getType() {
        return NODE_TYPE_DB;
    }

    public JSONArray getValue() {
        return mValue;
    }

    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String column, int colIndex) {
        boolean ret = true;
        try {
            switch (column) {
                // Text that does not parse as a JSON array makes this call return false instead of
                // throwing. NULL leaves the field null.
                case CONTENT_A: if (!cursor.isNull(colIndex)) setContentA(new JSONArray(cursor.getString(colIndex))); break;
                case CONTENT_B: if (!cursor.isNull(colIndex)) setContentB(new JSONArray(cursor.getString(colIndex))); break;
                case VALUE: if (!cursor.isNull(colIndex)) setValue(new JSONArray(cursor.getString(colIndex))); break;
                case ANSWER: if (!cursor.isNull(colIndex)) setAnswer(new JSONArray(cursor.getString(colIndex))); break;
                // Columns outside T1 to T4 are resolved by BaseNode, whose result becomes this
                // method's result unless parsing already failed.
                default: ret = super.obtainValueFromCursor(cursor, column, colIndex);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean populateFromJson(JSONObject node, int docId, String parentUid, int orderInParent) {
        if (super.populateFromJson(node, docId, parentUid, orderInParent)) {

            try {
                // Keys are read in the order value, answer, contentA, contentB. A key that is
                // present but not an array throws and returns false, while arrays set before it
                // stay set: a valid value with a bad answer keeps the new value. Missing keys
                // leave their fields unchanged.
                if (node.has(VALUE_JSON)) {
                    setValue(node.getJSONArray(VALUE_JSON));
                }
                if (node.has(ANSWER_JSON)) {
                    setAnswer(node.getJSONArray(ANSWER_JSON));
                }
                if (node.has(CONTENT_A_JSON)) {
                    setContentA(node.getJSONArray(CONTENT_A_JSON));
                }
                if (node.has(CONTENT_B_JSON)) {
                    setContentB(node.getJSONArray(CONTENT_B_JSON));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    public void setAnswer(JSONArray answer) {
        mAnswer = answer;
    }

    public void setContentA(JSONArray contentA) {
        mContentA = contentA;
    }

    public void setContentB(JSONArray contentB) {
        mContentB = contentB;
    }

    public void setValue(JSONArray value) {
        mValue = value;
    }

    /**
     * Stands for one text item of a matcher and is a full node type of its own, with its own type
     * names and its own use of column T1.
     */
    public static class MatchItemNode extends BaseNode {
        public final static String NODE_TYPE_DB = "matchItem";
        public final static String NODE_TYPE_JSON = "matchItem";
        public final static String CONTENT_JSON = "content";

        public final static String CONTENT = "T1";

        protected String mContent;

        @Override
        public ContentValues asContentValues() {
            ContentValues initialValues = super.asContentValues();
            // A null content is stored as an explicit NULL so updates overwrite the column.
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
                // Any JSONException yields null rather than a partly filled object.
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
                // Reads the T1 text as is; other columns go to BaseNode.
                case CONTENT: setContent(cursor.getString(colIndex)); break;
                default: ret = super.obtainValueFromCursor(cursor, column, colIndex);
            }
            return ret;
        }

        @Override
        public boolean populateFromJson(JSONObject node, int docId, String parentUid, int orderInParent) {
            // Returns false without touching the content when BaseNode rejects the JSON.
            if (super.populateFromJson(node, docId, parentUid, orderInParent)) {

                try {
                    if (node.has(CONTENT_JSON)) {
                        setContent(node.getString(CONTENT_JSON));
                        // The bookmark and search values hold the content with HTML removed, so
                        // "<u>Paris</u>" becomes "Paris".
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
}
