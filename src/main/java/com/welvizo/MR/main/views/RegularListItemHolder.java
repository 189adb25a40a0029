/*
 * Holds the mark and text views of one RegularListItemView, which its constructor sets, and a
 * reference back to that view.
 */
package com.welvizo.MR.main.views;

import android.widget.TextView;

public final class RegularListItemHolder
{
    public TextView markView;
    public TextView textView;
    final RegularListItemView owner;

    public RegularListItemHolder(RegularListItemView itemView)
    {
        owner = itemView;
    }
}
