/*
 * Binds search result rows: each row's title is the node's search value, with every
 * case-insensitive occurrence of the SearchActivity's current query given a background highlight.
 * The query is read from the activity at each bind, and the adapter starts without a cursor.
 */
package com.welvizo.MR.main.controllers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;

final class SearchResultAdapter extends CursorAdapter {
    final SearchActivity searchActivity;

    public SearchResultAdapter(SearchActivity searchActivity, Context context) {
        super(context, null, false);
        this.searchActivity = searchActivity;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        BaseNode node = NodeFactory.fromCursor(cursor);
        TextView tv = (TextView)view.findViewById(R.id.search_list_item_title);
        if (null == node) {
            tv.setText(null);
        } else {
            // Every node stores its search value as plain text, so match offsets count visible
            // characters.
            SpannableString spannableString = new SpannableString(node.getSearchValue());
            // Matching is done on a lowercased copy, and the spans are placed on the original-case
            // text at the same offsets.
            String htmlString = spannableString.toString().toLowerCase();
            String query = searchActivity.query;
            if (query != null && !query.equals("")) {
                String queryLower = query.toLowerCase();
                // Starting at -1 works because indexOf treats a negative start as 0. Advancing by
                // one after each hit also catches overlapping matches: value "aaa" with query "aa"
                // highlights 0-2, then 1-3, then stops when indexOf from 2 returns -1.
                int i = -1;
                do{
                    i = htmlString.indexOf(queryLower, i);
                    if (i >= 0) {
                        spannableString.setSpan(new BackgroundColorSpan(0xFFFFFF00), i,
                                i + queryLower.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        i++;
                    }

                    else
                        break;
                }
                while (i < htmlString.length());
            }
            tv.setText(spannableString);
        }
    }

    @Override
    public View newView(android.content.Context context, Cursor cursor, ViewGroup parent) {
        // Inflation uses the activity's inflater when one is available, otherwise the system
        // service; rows are inflated without a parent.
        if (context instanceof Activity) {
            return ((Activity)context).getLayoutInflater()
                    .inflate(R.layout.list_item_search, null);
        } else {
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.list_item_search, null);
        }
    }
}
