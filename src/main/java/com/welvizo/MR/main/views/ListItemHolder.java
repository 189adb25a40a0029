/*
 * Holds the mark and text views of one ListItemView, which its constructor fills in, plus a
 * reference back to that view.
 */
package com.welvizo.MR.main.views;

import android.widget.TextView;

public final class ListItemHolder
{
    public TextView markView;
    public TextView textView;
    final ListItemView owner;

    public ListItemHolder(ListItemView itemView)
    {
        owner = itemView;
    }
}
