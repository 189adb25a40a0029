/*
 * Models a section node: a titled block with content, a level, and several flags (nested,
 * collapsible, collapsed, has-active-GC, is-fork). The flags live in integer columns as 1 or 0 and
 * turn back into booleans when read. JSON population sets the flags, title and level, and turns
 * the title's HTML into plain bookmark and search text. generateUSCJson emits six of the
 * properties by request. generateWidgetView shows the node as a SectionView.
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
import com.welvizo.MR.main.views.SectionView;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionNode extends BaseNode {

    /**
     * Node properties (DB column names)
     */
    public static final String NESTED = "I1";
    public static final String TITLE = "T2";
    public static final String COLLAPSIBLE = "I2";
    public static final String COLLAPSED = "I3";
    public static final String LEVEL = "I4";
    public static final String CONTENT = "T1";
    public static final String HAS_ACTIVE_GC = "I5";
    public static final String IS_FORK = "I6";


    /**
     * JSON and DB respective node types and properties
     */
    public static final String NODE_TYPE_JSON = "section";
    public static final String NODE_TYPE_DB = NODE_TYPE_JSON;

    /**
     * JSON key names exist for six properties; HAS_ACTIVE_GC and IS_FORK have none.
     */
    public static final String TITLE_JSON = "title";
    public static final String NESTED_JSON = "nested";
    public static final String COLLAPSED_JSON = "collapsed";
    public static final String COLLAPSIBLE_JSON = "collapsible";
    public static final String CONTENT_JSON = "content";
    public static final String LEVEL_JSON = "level";

    /**
     * Flags start false and mLevel at 0, which is what a new node keeps for any key absent from
     * JSON.
     */
    protected String mContent;
    protected String mTitle;
    protected boolean mNested = false;
    protected boolean mCollapsible = false;
    protected boolean mCollapsed = false;
    protected int mLevel;
    protected boolean mHasActiveGC = false;
    protected boolean mIsFork = false;


    /**
     * No-arg constructor
     */
    public SectionNode() {
        super();
    }


    /**
     * Generate initial USC json
     */
    @Override
    public JSONObject generateUSCJson(long timestampUTC, String... aFields) {
        // Emits a key for each requested column among I1 to I4, T1 and T2. I5 and I6 get no key
        // from this class. Flags go out as JSON booleans, not the 1 or 0 used in the database.
        // Null title or content leaves its key out, and a JSONException makes the result null.
        JSONObject json = null;
        try {
            json = super.generateUSCJson(timestampUTC, aFields);

            for (String field : aFields){
                switch (field) {
                    case NESTED : {
                        json.put(NESTED_JSON, mNested);
                        break;
                    }
                    case TITLE : {
                        json.put(TITLE_JSON, mTitle);
                        break;
                    }
                    case COLLAPSIBLE : {
                        json.put(COLLAPSIBLE_JSON, mCollapsible);
                        break;
                    }
                    case COLLAPSED : {
                        json.put(COLLAPSED_JSON, mCollapsed);
                        break;
                    }
                    case LEVEL :{
                        json.put(LEVEL_JSON, mLevel);
                        break;
                    }
                    case CONTENT : {
                        json.put(CONTENT_JSON, mContent);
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
        // Integer columns become flags through > 0, so the 1 and 0 written by asContentValues read
        // back as true and false, and any negative number reads as false. Level is kept as a plain
        // integer.
        switch (colName) {
            case NESTED : {
                setNested(cursor.getInt(colIndex) > 0);
                return true;
            }
            case TITLE : {
                setTitle(cursor.getString(colIndex));
                return true;
            }
            case COLLAPSIBLE : {
                setCollapsible(cursor.getInt(colIndex) > 0);
                return true;
            }
            case COLLAPSED : {
                setCollapsed(cursor.getInt(colIndex) > 0);
                return true;
            }
            case LEVEL : {
                setLevel(cursor.getInt(colIndex));
                return true;
            }
            case CONTENT : {
                setContent(cursor.getString(colIndex));
                return true;
            }
            case HAS_ACTIVE_GC : {
                setHasActiveGC(cursor.getInt(colIndex) > 0);
                return true;
            }
            case IS_FORK : {
                setIsFork(cursor.getInt(colIndex) > 0);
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
        // All five flags are always written as 1 or 0, and the level as stored. Title and content
        // get an explicit NULL when unset, so an update clears old text.
        ContentValues contentValues = super.asContentValues();
        contentValues. put(NESTED, (mNested)?1:0);
        contentValues. put(COLLAPSED, (mCollapsed)?1:0);
        contentValues. put(COLLAPSIBLE, (mCollapsible)?1:0);
        contentValues. put(HAS_ACTIVE_GC, (mHasActiveGC)?1:0);
        contentValues. put(IS_FORK, (mIsFork)?1:0);
        contentValues. put(LEVEL, mLevel);
        if (mTitle!=null) {
            contentValues. put(TITLE, mTitle);
        } else {
            contentValues.putNull(TITLE);
        }
        if (mContent!=null) {
            contentValues. put(CONTENT, mContent);
        } else {
            contentValues.putNull(CONTENT);
        }
        return contentValues;
    }


    /**
     * Populate this node from json
     */
    @Override
    public boolean populateFromJson(JSONObject jsonNode,int docId,String parentUid,int orderInParent) {
        // Each key is applied only if present, so absent keys keep current values. The title may
        // contain HTML and is reduced to plain text for bookmarks and search, so "<i>Intro</i>"
        // gives "Intro". A value that cannot be read as the expected type, such as a number under
        // "nested", raises JSONException. The method then returns false, with the earlier setters
        // already applied.
        if (super.populateFromJson(jsonNode,docId,parentUid,orderInParent)) {
            try {
                if (jsonNode.has(NESTED_JSON)) {
                    setNested(jsonNode.getBoolean(NESTED_JSON));
                }
                if (jsonNode.has(COLLAPSED_JSON)) {
                    setCollapsed(jsonNode.getBoolean(COLLAPSED_JSON));
                }
                if (jsonNode.has(COLLAPSIBLE_JSON)) {
                    setCollapsible(jsonNode.getBoolean(COLLAPSIBLE_JSON));
                }
                if (jsonNode.has(TITLE_JSON)) {
                    setTitle(jsonNode.getString(TITLE_JSON));
                    setBookmarkValue(Html.fromHtml(getTitle()).toString());
                    setSearchValue(Html.fromHtml(getTitle()).toString());
                }
                if (jsonNode.has(LEVEL_JSON)) {
                    setLevel(jsonNode.getInt(LEVEL_JSON));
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


    public boolean isNested() {
        return mNested;
    }


    public void setNested(boolean nested) {
        mNested = nested;
    }


    public String getTitle() {
        return mTitle;
    }


    public void setTitle(String title) {
        mTitle = title;
    }


    public boolean isCollapsible() {
        return mCollapsible;
    }


    public void setCollapsible(boolean collapsible) {
        mCollapsible = collapsible;
    }


    public boolean isCollapsed() {
        return mCollapsed;
    }


    public void setCollapsed(boolean collapsed) {
        mCollapsed = collapsed;
    }

    public int getLevel() {
        return mLevel;
    }


    public void setLevel(int level) {
        mLevel = level;
    }


    public String getContent() {
        return mContent;
    }


    public void setContent(String content) {
        mContent = content;
    }


    public boolean hasActiveGC() {
        return mHasActiveGC;
    }


    public void setHasActiveGC(boolean hasActiveGC) {
        mHasActiveGC = hasActiveGC;
    }


    public boolean isFork() {
        return mIsFork;
    }


    public void setIsFork(boolean isFork) {
        mIsFork = isFork;
    }


    /**
     * A recycled SectionView is rebound to the new entry; otherwise a new SectionView is built for
     * it.
     */
    @Override
    public View generateWidgetView(NodeCacheEntry cacheEntry, Context context, View convertView, ViewGroup parent, BrowserFragment browser) {
        if (convertView!= null && (convertView instanceof SectionView)) {
            ((BaseItemView)convertView).bind(cacheEntry,browser);
        } else {
            convertView = new SectionView(context,cacheEntry, browser);
        }
        return convertView;
    }
}
