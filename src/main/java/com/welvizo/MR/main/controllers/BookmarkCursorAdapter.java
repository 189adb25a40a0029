/*
 * Shows each bookmarked node from the activity's cursor as one list row holding a shortened
 * bookmark title. The adapter starts with no cursor; BookmarksActivity supplies one when its
 * loader finishes.
 */
package com.welvizo.MR.main.controllers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;

final class BookmarkCursorAdapter extends CursorAdapter {
    final BookmarksActivity activity;

    public BookmarkCursorAdapter(BookmarksActivity activity, Context context) {
        // Starts with no cursor and no auto-requery, since the activity swaps cursors in from its
        // loader callbacks.
        super(context, null, false);
        this.activity = activity;
    }

    @Override
    public final void bindView(View v, Context context, Cursor c) {
        TextView titleView = (TextView) v.findViewById(R.id.bookmark_list_item_title);
        BaseNode n = NodeFactory.fromCursor(c);

        // A row that NodeFactory cannot turn into a node shows an empty title.
        String bookmarkTitle = "";
        if (n != null) {
            bookmarkTitle = n.getBookmarkValue();
        }
        // Titles over 50 characters are cut to 45 plus "...", so a 60-character title shows as 48
        // characters.
        if (bookmarkTitle.length() > 50) {
            bookmarkTitle = bookmarkTitle.substring(0, 45) + "...";
        }
        titleView.setText(bookmarkTitle);
    }

    @Override
    public final View newView(Context context, Cursor c, ViewGroup parent) {
        View v;
        // Both branches inflate the same layout without a parent; the Activity's inflater is used
        // when the context is an Activity, otherwise the system inflater service.
        if (context instanceof Activity) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(R.layout.list_item_bookmark, null);
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_item_bookmark, null);
        }
        return v;
    }
}
