/*
 * Holds a text-input node's value, validation pattern, character limit and box line count, and
 * moves them between JSON, database rows and a TextInputView. Each field has a short column key
 * used by the database and by the generateUSCJson field list, paired with a longer key used in
 * JSON. Every conversion calls the BaseNode version first and then adds or reads only this class's
 * four fields. Importing a value also derives the plain-text bookmark and search strings from it.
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
import com.welvizo.MR.main.views.TextInputView;

import org.json.JSONException;
import org.json.JSONObject;

public class TextInputNode extends BaseNode {

    /**
     * Column keys like this one are what callers pass as fields to generateUSCJson and what
     * obtainValueFromCursor switches on; the _JSON partner is the name written to or read from
     * JSON.
     */
    public static final String CHARACTER_LIMIT = "I1";
    public static final String CHARACTER_LIMIT_JSON = "characterLimit";


    public static final String BOX_LINES = "I2";
    public static final String BOX_LINES_JSON = "boxLines";


    public static final String VALUE = "T2";
    public static final String VALUE_JSON = "value";


    public static final String REGEX = "T1";
    public static final String REGEX_JSON = "regex";


    /**
     * The same type string is returned for the database by getType and for JSON by getJSONType.
     */
    public static final String NODE_TYPE_DB = "textInput";
    public static final String NODE_TYPE_JSON = "textInput";

    protected String mValue;
    protected String mRegex;
    /**
     * These defaults stay until JSON or a cursor row sets them, so a JSON object without
     * characterLimit or boxLines keeps 2000000 and 1000.
     */
    protected int mCharacterLimit = 2000000;
    protected int mBoxLines = 1000;


    /**
     * Adds only the fields named in fields to the base JSON, so a call naming just VALUE writes
     * value and leaves out regex and the limits; unknown names are ignored. A JSONException from
     * the base call or from a put returns null rather than a partial object.
     */
    @Override
    public JSONObject generateUSCJson(long timeStamp, String... fields) {
        JSONObject json = null;
        try {
            json = super.generateUSCJson(timeStamp, fields);
            for (String field : fields) {
                switch (field) {
                    case VALUE:
                        json.put(VALUE_JSON, mValue);
                        break;
                    case REGEX:
                        json.put(REGEX_JSON, mRegex);
                        break;
                    case CHARACTER_LIMIT:
                        json.put(CHARACTER_LIMIT_JSON, mCharacterLimit);
                        break;
                    case BOX_LINES:
                        json.put(BOX_LINES_JSON, mBoxLines);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Reads nothing unless the base class accepts the JSON, and absent keys keep their current
     * values. A value of the wrong type, such as a non-numeric characterLimit, throws inside the
     * try and returns false, while fields set before it stay set.
     */
    @Override
    public boolean populateFromJson(JSONObject json, int docId, String parentUid, int orderInParent) {
        boolean success = false;
        if (super.populateFromJson(json, docId, parentUid, orderInParent)) {
            try {
                if (json.has(VALUE_JSON)) {
                    setValue(json.getString(VALUE_JSON));
                    // Bookmark and search texts are the value with its HTML markup removed, so a
                    // value of "<b>Dose</b>" is bookmarked and searched as "Dose".
                    setBookmarkValue(Html.fromHtml(getValue()).toString());
                    setSearchValue(Html.fromHtml(getValue()).toString());
                }
                if (json.has(REGEX_JSON)) {
                    setRegex(json.getString(REGEX_JSON));
                }
                if (json.has(CHARACTER_LIMIT_JSON)) {
                    setCharacterLimit(json.getInt(CHARACTER_LIMIT_JSON));
                }
                if (json.has(BOX_LINES_JSON)) {
                    setBoxLines(json.getInt(BOX_LINES_JSON));
                }
                success = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Returns true when this class or the base class knows the column; columns not owned here are
     * passed on to BaseNode.
     */
    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String column, int index) {
        boolean found = true;
        switch (column) {
            case VALUE:
                setValue(cursor.getString(index));
                break;
            case REGEX:
                setRegex(cursor.getString(index));
                break;
            case CHARACTER_LIMIT:
                setCharacterLimit(cursor.getInt(index));
                break;
            case BOX_LINES:
                setBoxLines(cursor.getInt(index));
                break;
            default:
                found = super.obtainValueFromCursor(cursor, column, index);
        }
        return found;
    }

    /**
     * Null strings are written as explicit nulls so the column is set to null instead of being
     * left out; the two int fields are always written.
     */
    @Override
    public ContentValues asContentValues() {
        ContentValues cv = super.asContentValues();
        if (mValue != null) {
            cv.put(VALUE, mValue);
        } else {
            cv.putNull(VALUE);
        }
        if (mRegex != null) {
            cv.put(REGEX, mRegex);
        } else {
            cv.putNull(REGEX);
        }
        cv.put(CHARACTER_LIMIT, mCharacterLimit);
        cv.put(BOX_LINES, mBoxLines);
        return cv;
    }

    /**
     * Builds a new TextInputView on every call; currentView and parent are not used.
     */
    @Override
    public View generateWidgetView(NodeCacheEntry entry, Context c, View currentView, final ViewGroup parent, BrowserFragment browserFragment) {
        return new TextInputView(c, entry, browserFragment);
    }

    public int getBoxLines() {
        return mBoxLines;
    }

    public int getCharacterLimit() {
        return mCharacterLimit;
    }

    @Override
    public String getJSONType() {
        return NODE_TYPE_JSON;
    }

    public String getRegex() {
        return mRegex;
    }

    @Override
    public String getType() {
        return NODE_TYPE_DB;
    }

    public String getValue() {
        return mValue;
    }

    public void setBoxLines(int boxLines) {
        this.mBoxLines = boxLines;
    }

    public void setCharacterLimit(int characterLimit) {
        this.mCharacterLimit = characterLimit;
    }

    public void setRegex(String regex) {
        this.mRegex = regex;
    }

    public void setValue(String value) {
        this.mValue = value;
    }
}
