/*
 * Builds a numbered list from a cache entry: each of the entry's nodes becomes a
 * RegularListItemView showing its 1-based position and its HTML content. The constructor inflates
 * the layout, finds the item container and then binds. A later bind call replaces any rows from an
 * earlier one.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.ListItemNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import java.util.ArrayList;
import java.util.Collections;

public final class ItemListView extends BaseItemView {
    public LinearLayout itemsContainer;
    public NodeCacheEntry widget;

    public ItemListView(Context context, NodeCacheEntry widget, BrowserFragment browserFragment) {
        super(context, R.layout.item_list);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        this.itemsContainer = (LinearLayout) findViewById(R.id.item_list_widget);

        bind(widget, browserFragment);
    }

    @Override
    public final void bind(NodeCacheEntry widget, BrowserFragment fragment) {
        super.bind(widget, fragment);
        this.widget = widget;

        ArrayList<BaseNode> list = widget.nodes;
        // Sorts the entry's own node list in place, so the order stays changed for other users of
        // widget.nodes.
        Collections.sort(list, new NodeOrderComparator(this));

        // Clears rows from an earlier bind so rebinding does not append duplicates.
        if (itemsContainer.getChildCount() > 0) { itemsContainer.removeAllViews(); }

        for (BaseNode item : list) {
            RegularListItemView view = new RegularListItemView(fragment.getActivity());
            // The number comes from indexOf on the sorted list, so the first node shows 1; a node
            // that appears twice gets the number of its first match both times.
            view.holder.markView.setText(Integer.toString(list.indexOf(item) + 1));

            // Every node must be a ListItemNode, or the cast throws ClassCastException.
            String text = ((ListItemNode) item).getContent();
            // Null content becomes an empty row, so fromHtml and contains always get a string.
            if (text == null) { text = ""; }

            view.holder.textView.setText(Html.fromHtml(text));
            // Links are only clickable when the content contains an anchor
            if (text.contains("<a href")) {
                view.holder.textView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                view.holder.textView.setMovementMethod(null);
            }

            itemsContainer.addView(view);
        }
    }

    @Override
    public final NodeCacheEntry getWidget() {
        return widget;
    }
}
