/*
 * Renders a list widget entry as a vertical stack of bullet rows, one ListItemView per child node,
 * sorted by order in parent. Each bind rebuilds the rows and keeps the entry for getWidget.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.ListItemNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class ListWidgetView extends BaseItemView
{
    public LinearLayout listContainer;
    public NodeCacheEntry widget;

    public ListWidgetView(Context context, NodeCacheEntry entry, BrowserFragment activity)
    {
        super(context, R.layout.item_list);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        listContainer = (LinearLayout) findViewById(R.id.item_list_widget);
        bind(entry, activity);
    }

    @Override
    public final void bind(NodeCacheEntry entry, BrowserFragment activity)
    {
        super.bind(entry, activity);

        widget = entry;
        ArrayList nodesList = widget.nodes;
        // Sorts the entry's own list in place, so the cached entry's nodes stay in this order
        // after binding.
        Collections.sort(nodesList, new ListNodeOrderComparator(this));

        // Clears the rows left from an earlier bind when the view is rebound.
        if(listContainer.getChildCount() > 0)
        {
            listContainer.removeAllViews();
        }

        for(Iterator iterator1 = nodesList.iterator(); iterator1.hasNext(); )
        {
            Object obj = iterator1.next();
            // Rows are built with the fragment's activity as context.
            ListItemView itemView = new ListItemView(activity.getActivity());

            itemView.holder.markView.setText("*");
            String text = ((ListItemNode) obj).getContent();
            // A null content becomes an empty row, so Html.fromHtml and contains below get a
            // string.
            if(text == null)
            {
                text = "";
            }
            itemView.holder.textView.setText(Html.fromHtml(text));
            // Anchors make the row's links clickable; otherwise the movement method is reset, as
            // the row may show plain text.
            if(text.contains("<a href"))
            {
                itemView.holder.textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
            {
                itemView.holder.textView.setMovementMethod(null);
            }

            listContainer.addView(itemView);
        }
    }

    @Override
    public final NodeCacheEntry getWidget()
    {
        return widget;
    }
}
