/*
 * Row with a mark and a text view, built from the same regular list item layout as ListItemView.
 * Its two views are kept in a RegularListItemHolder.
 */
package com.welvizo.MR.main.views;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mrendering.unikron.android.R;

public final class RegularListItemView extends LinearLayout
{
    public RegularListItemHolder holder;

    public RegularListItemView(Context context)
    {
        super(context);

        LayoutInflater inflater;
        // Prefers the Activity's inflater; other contexts use the system service.
        if(context instanceof Activity)
        {
            inflater = ((Activity) context).getLayoutInflater();
        }
        else
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Inflated into this layout itself, so the lookups below search the new children.
        inflater.inflate(R.layout.item_regularlistitem, this, true);
        holder = new RegularListItemHolder(this);
        holder.markView = (TextView) findViewById(R.id.item_regularlistitem_mark);
        holder.textView = (TextView) findViewById(R.id.item_regularlistitem_textView);
    }
}
