/*
 * Models a paragraph node: an HTML content string kept in column T1, sent as "content" in USC
 * JSON, and shown as a styled TextView. populateFromJson fills the content and also derives
 * plain-text bookmark and search values from it. Cursor reads and asContentValues move the same
 * string to and from the database. generateWidgetView renders the HTML and, when the content has a
 * link tag, makes the links clickable.
 */
package com.welvizo.MR.datamodel.nodes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ParagraphNode extends BaseNode {

    /**
     * Node properties (DB column names)
     */
    public static final String CONTENT = "T1";


    /**
     * JSON and DB respective node types and properties
     */
    public static final String NODE_TYPE_JSON = "paragraph";
    public static final String NODE_TYPE_DB = NODE_TYPE_JSON;

    public static final String CONTENT_JSON = "content";

    private static final String TAG = ParagraphNode.class.getSimpleName();
    protected String mContent;


    /**
     * No-arg constructor
     */
    public ParagraphNode() {
        super();
    }


    /**
     * Generate initial USC json
     */
    @Override
    public JSONObject generateUSCJson(long timestampUTC, String... aFields) {
        // Adds "content" only when T1 is among the requested fields; the rest of the object comes
        // from the base class. A null content leaves the key out, since org.json drops a key put
        // with null. A JSONException makes the whole result null.
        JSONObject json = null;
        try {
            json = super.generateUSCJson(timestampUTC, aFields);

            for (String field : aFields){
                switch (field) {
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
        // Returns true only for T1; any other column is passed to BaseNode, which decides whether
        // it is used.
        switch (colName) {
            case CONTENT : {
                setContent(cursor.getString(colIndex));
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
        ContentValues contentValues = super.asContentValues();
        // An explicit NULL is stored for missing content, so an update overwrites earlier text
        // rather than keeping it.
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
        // Content is set only when the key is present; a missing key leaves mContent as it was.
        // The HTML is reduced to plain text by Html.fromHtml for the bookmark and search values,
        // so "<b>Red</b> wine" becomes "Red wine". If the base class rejects the object or a
        // JSONException occurs, the result is false.
        if (super.populateFromJson(jsonNode,docId,parentUid,orderInParent)) {
            try {
                if (jsonNode.has(CONTENT_JSON)) {
                    setContent(jsonNode.getString(CONTENT_JSON));
                    setBookmarkValue(Html.fromHtml(getContent()).toString());
                    setSearchValue(Html.fromHtml(getContent()).toString());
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


    public String getContent() {
        return mContent;
    }


    public void setContent(String content) {
        mContent = content;
    }


    @Override
    public View generateWidgetView(NodeCacheEntry cacheEntry, Context context, View convertView, ViewGroup parent, BrowserFragment browser) {

        // Any TextView can be reused, because every styling step below is applied again on each
        // call.
        TextView view = (convertView!=null && (convertView instanceof TextView))
                ? (TextView)convertView
                : new TextView(context);

        // freshly created views need list layout params
        if (view != convertView) {
            // MATCH_PARENT width with WRAP_CONTENT height lets the paragraph span the list row and
            // grow to fit its text; recycled views already carry these params.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);
        }
        // Set on every call, so a recycled view always ends at 19sp whatever it showed before.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);

        // defaultString turns null content into "", so a paragraph without content shows as blank
        // text.
        view.setText(Html.fromHtml(StringUtils.defaultString(((ParagraphNode)cacheEntry.node).getContent())));
        // Links become clickable only when the raw content contains the literal "<a href".
        // Otherwise the movement method is cleared, so a recycled view does not keep link handling
        // from an earlier paragraph.
        if (StringUtils.contains(((ParagraphNode)cacheEntry.node).getContent(), "<a href"))
            view.setMovementMethod(LinkMovementMethod.getInstance());
        else view.setMovementMethod(null);
        // Converts 4dp to pixels, rounding to nearest by adding 0.5 before truncating. At density
        // 2.625, 10.5 + 0.5 gives 11 px; at density 1.5, 6 + 0.5 gives 6 px.
        int sidespadding = (int) ((4 * context.getResources().getDisplayMetrics().density) + 0.5f);
        view.setPadding(sidespadding, sidespadding, sidespadding, sidespadding);
        return view;
    }
}
