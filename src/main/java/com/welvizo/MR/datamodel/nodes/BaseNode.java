/*
 * Abstract base for every node kept in a single node table: it holds the identity, tree position,
 * visibility and bookmark fields shared by all node types and defines the round trips a node
 * makes. Rows become nodes through populateFromCursor, which offers each column to
 * obtainValueFromCursor, so subclasses claim their own columns and pass the rest up. Document JSON
 * enters through populateFromJson, nodes go back to the database through asContentValues, and
 * change messages are built by generateUSCJson from lists of changed column names.
 * getFieldNameByJsonFieldName links the JSON and column naming schemes by reflection over public
 * constant pairs.
 */
package com.welvizo.MR.datamodel.nodes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.welvizo.MR.data.mainprovider.tables.NodeTableColumns;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNode {

    /**
     * Column names in the node table; these are also the names callers pass as changedFields and
     * the names the cursor reader switches on.
     */
    public static final String ID              = "_id";
    public static final String DOC_ID          = "doc_id";
    public static final String UID             = "uid";
    public static final String TYPE            = "type";
    public static final String INVISIBLE       = "invisible";
    public static final String INACTIVE        = "inactive";
    public static final String DISABLED        = "disabled";
    public static final String BOOKMARKED      = "bookmarked";
    public static final String PARENT          = "parent";
    public static final String BOOKMARK_VALUE  = "bookmark_value";
    public static final String SEARCH_VALUE    = "search_value";
    public static final String ORDER_IN_PARENT = "order_in_parent";

    // USC json fields
    public static final String UID_JSON                      = "uid";
    public static final String TYPE_JSON                     = "type";
    public static final String INVISIBLE_JSON                = "invisible";
    public static final String INACTIVE_JSON                 = "inactive";
    public static final String BOOKMARKED_JSON               = "bookmarked";

    /**
     * Every change message carries this key with the caller's timestamp.
     */
    public static final String TIMESTAMP_JSON               = "timeStamp";

    /**
     * Values for the inactive column; a new node starts at 0, which is VALUE_INHERIT.
     */
    public static final int VALUE_INHERIT  = 0;
    public static final int VALUE_ACTIVE   = 1;
    public static final int VALUE_INACTIVE = 2;

    // Node fields
    private long    mId;
    private int     mDocId;
    private String  mUid;
    private String  mType;
    private boolean mInvisible;
    private boolean mDisabled;
    private int     mInactive;
    private boolean mBookmarked;
    private String  mBookmarkValue;
    private String  mSearchValue;
    private String  mParent;
    private int     mOrderInParent;

    public BaseNode() {
        // Each subclass overrides getType to return a constant, so calling it from this
        // constructor already yields the subclass type, for example "audio".
        mType           = getType();
        mInvisible      = false;
        mDisabled       = false;
        mBookmarked     = false;
        // Bookmark and search text start empty rather than null; only subclasses that load a title
        // or content fill them.
        mBookmarkValue  = "";
        mSearchValue    = "";
        mInactive     = 0;
    }

    public ContentValues asContentValues() {
        ContentValues contentValues = new ContentValues();
        // Every column of the table is first reset by its declared type, TEXT to null and INTEGER
        // to 0, so columns used only by other node types carry no leftover values; the base
        // columns and then the subclass columns are written over these defaults.
        for (int i = 0; i < NodeTableColumns.columnNames.length; i++) {
            if (NodeTableColumns.columnTypes[i].equals("TEXT"))
                contentValues.putNull(NodeTableColumns.columnNames[i]);
            if (NodeTableColumns.columnTypes[i].equals("INTEGER"))
                contentValues.put(NodeTableColumns.columnNames[i], 0);
        }
        // The row id mId is not put here by name.
        contentValues.put(DOC_ID, mDocId);
        if (mUid != null) {
            contentValues.put(UID, mUid);
        } else {
            contentValues.putNull(UID);
        }
        if (mType != null) {
            contentValues.put(TYPE, mType);
        } else {
            contentValues.putNull(TYPE);
        }
        // Booleans are stored as 1 or 0; the cursor reader treats any value above 0 as true.
        contentValues.put(INVISIBLE, mInvisible ? 1:0);
        contentValues.put(INACTIVE, mInactive);
        contentValues.put(DISABLED, mDisabled ? 1:0);
        contentValues.put(BOOKMARKED, mBookmarked ? 1:0);
        if (mParent != null) {
            contentValues.put(PARENT, mParent);
        } else {
            contentValues.putNull(PARENT);
        }
        contentValues.put(ORDER_IN_PARENT, mOrderInParent);
        if (mBookmarkValue != null) {
            contentValues.put(BOOKMARK_VALUE, mBookmarkValue);
        } else {
            contentValues.putNull(BOOKMARK_VALUE);
        }
        if (mSearchValue != null) {
            contentValues.put(SEARCH_VALUE, mSearchValue);
        } else {
            contentValues.putNull(SEARCH_VALUE);
        }
        return contentValues;
    }

    /**
     * Maps a JSON key to its column name by reflection over the public fields of the runtime
     * class, inherited ones included. A field qualifies when its value equals the key and its name
     * contains "_JSON"; the part of the name before "_JSON" names a partner field, whose value is
     * returned. On an AudioNode, "title" matches TITLE_JSON, the partner TITLE holds "T1", and
     * "T1" is returned. With no qualifying field the result is null; a qualifying field without a
     * partner, such as NODE_TYPE_JSON, makes getField throw, and the catch returns null.
     */
    public String getFieldNameByJsonFieldName(String jsonFieldName) {
        Class<?> klass = this.getClass();
        Field[] fields = klass.getFields();
        for (Field field: fields) {
            try {
                if (jsonFieldName.equals(field.get(this)) && field.getName().contains("_JSON")) {
                    int suffixIndex = field.getName().indexOf("_JSON");
                    String extractedName = field.getName().substring(0,suffixIndex);
                    Field extractedField = klass.getField(extractedName);
                    return (String)(extractedField.get(this)); // Value of resulting field
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public JSONObject generateUSCJson(long timeStamp, String... changedFields) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(TIMESTAMP_JSON, timeStamp);
            // The timestamp and uid are written on every call, so a call with no changed fields
            // still yields a two-key object.
            json.put(UID_JSON, mUid);
            // Only the three base columns that have JSON keys are sent here; other names are left
            // for subclasses.
            for (String field: changedFields) {
                switch (field) {
                    case INVISIBLE:
                        json.put(INVISIBLE_JSON, mInvisible);
                        break;
                    case INACTIVE:
                        json.put(INACTIVE_JSON, mInactive);
                        break;
                    case BOOKMARKED:
                        json.put(BOOKMARKED_JSON, mBookmarked);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    public abstract String getType();

    public abstract String getJSONType();

    public BaseNode createNewInstance() {
        BaseNode newInstance = null;
        try {
            // Takes the first public constructor reported for the runtime class and calls it with
            // no arguments, so the new node has the same concrete type; any reflective failure is
            // printed and null is returned.
            Constructor<?> constructor = getClass().getConstructors()[0];
            newInstance = (BaseNode)constructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newInstance;
    }

    public View generateWidgetView(NodeCacheEntry nodeEntry, Context context, View convertView, ViewGroup parent, BrowserFragment browser) {
        // Fallback view for node types without their own widget: a TextView showing type and uid,
        // for example "extra:abc"; a recycled view is reused by casting it to TextView.
        TextView resultView;
        if (convertView == null) {
            resultView = new TextView(context);
            resultView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            resultView = (TextView) convertView;
        }
        resultView.setText(nodeEntry.node.getType() + ":" + nodeEntry.node.getUid());
        resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return resultView;
    }

    protected boolean obtainValueFromCursor(Cursor cursor, String columnName, int columnIndex) {
        boolean result = true;
        // An index past the cursor's column count gives false before anything is read.
        if (columnIndex >= cursor.getColumnCount()) {
            // Column index is out of cursor bounds
            result = false;
        } else {
            switch (columnName) {
                case ID:
                    setId( cursor.getLong(columnIndex) );
                    break;
                case DOC_ID:
                    setDocId( cursor.getInt(columnIndex) );
                    break;
                case UID:
                    setUid(cursor.getString(columnIndex));
                    break;
                // The type column is never copied into the node; a value that differs from getType
                // only makes the result false.
                case TYPE:
                    // Node type must match the type stored in the cursor
                    if (!getType().equals(cursor.getString(columnIndex))) {
                        result = false;
                    }
                    break;
                case INVISIBLE:
                    setInvisible( cursor.getInt(columnIndex) > 0 );
                    break;
                case INACTIVE:
                    setInactive( cursor.getInt(columnIndex) );
                    break;
                case DISABLED:
                    setDisabled( cursor.getInt(columnIndex) > 0 );
                    break;
                case BOOKMARKED:
                    setBookmarked( cursor.getInt(columnIndex) > 0 );
                    break;
                case PARENT:
                    setParent( cursor.getString(columnIndex) );
                    break;
                case ORDER_IN_PARENT:
                    setOrderInParent( cursor.getInt(columnIndex) );
                    break;
                case BOOKMARK_VALUE:
                    setBookmarkValue(cursor.getString(columnIndex));
                    break;
                case SEARCH_VALUE:
                    setSearchValue(cursor.getString(columnIndex));
                    break;
            }
        }
        return result;
    }

    public boolean populateFromCursor(Cursor cursor) {
        // Every column is offered by index; the per-column results, a type mismatch included, are
        // not checked, and true is returned in each case.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            obtainValueFromCursor(cursor, cursor.getColumnName(i), i);
        }
        return true;
    }

    public boolean populateFromJson(JSONObject json, int docId, String parentUid, int orderInParent) {
        try {
            // Document id, parent uid and position come from the caller, not the JSON, and stay
            // set even if a later read fails.
            setDocId(docId);
            setParent(parentUid);
            setOrderInParent(orderInParent);
            // Only keys present in the JSON change the node, so absent keys keep their current or
            // default values.
            if (json.has(INVISIBLE_JSON)) {
                setInvisible( json.getBoolean(INVISIBLE_JSON));
            }
            if (json.has(INACTIVE_JSON)) {
                setInactive(json.getInt(INACTIVE_JSON));
            }
            if (json.has(BOOKMARKED_JSON)) {
                setBookmarked( json.getBoolean(BOOKMARKED_JSON));
            }
            if (json.has(UID_JSON)) {
                setUid(json.getString(UID_JSON));
            }
            if (json.has(TYPE_JSON)) {
                // A type from the JSON is stored directly and replaces the value taken from
                // getType in the constructor, so it is the one asContentValues writes.
                mType = json.getString(TYPE_JSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public int     getDocId() { return mDocId; }
    public boolean isInvisible() { return mInvisible; }
    public boolean isDisabled() { return mDisabled; }
    public int     getInactive() { return mInactive; }
    public boolean isBookmarked() { return mBookmarked; }
    public String  getParent() { return mParent; }
    public int     getOrderInParent() { return mOrderInParent; }
    public String  getUid() { return mUid; }
    public long    getId() { return mId; }
    public String  getBookmarkValue() { return mBookmarkValue; }
    public String  getSearchValue() { return mSearchValue; }

    public void setDocId(int docId) { mDocId = docId; }
    public void setInvisible(boolean invisible) { mInvisible = invisible; }
    public void setDisabled(boolean disabled) { mDisabled = disabled; }
    public void setInactive(int inactive) { mInactive = inactive; }
    public void setBookmarked(boolean bookmarked) { mBookmarked = bookmarked; }
    public void setParent(String parent) { mParent = parent; }
    public void setOrderInParent(int orderInParent) { mOrderInParent = orderInParent; }
    public void setUid(String uid) { mUid = uid; }
    public void setId(long id) { mId = id; }
    public void setBookmarkValue(String bookmarkValue) { mBookmarkValue = bookmarkValue; }
    public void setSearchValue(String searchValue) { this.mSearchValue = searchValue; }

    @Override
    public int hashCode() {
        // The hash follows the uid alone, so two nodes with the same uid hash alike.
        return mUid.hashCode();
    }

    @Override
    public String toString() {
        return mUid;
    }

    private static final String TAG = BaseNode.class.getSimpleName();
}
