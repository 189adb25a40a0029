/*
 * Section header row. bind sets the title from HTML at 26sp and chooses the icon and dividers from
 * the node. Top-level sections get a next arrow and both dividers. Nested ones show only the top
 * divider, except collapsible ones: a collapsed section gets an expand icon and both dividers, an
 * expanded one a collapse icon. Each bind installs a new SectionClickListener.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.SectionNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

public class SectionView extends BaseItemView
{
    static final String TAG5 = SectionView.class.getSimpleName();

    public TextView titleText;
    public ImageView iconView;
    public ImageView topDivider;
    public ImageView bottomDivider;

    public SectionView(Context context, NodeCacheEntry entry, BrowserFragment activity)
    {
        super(context, R.layout.item_mrsection);
        titleText = (TextView) findViewById(R.id.item_mrsection_textView);
        iconView = (ImageView) findViewById(R.id.item_mrsection_imageView);
        topDivider = (ImageView) findViewById(R.id.dividerTop);
        bottomDivider = (ImageView) findViewById(R.id.dividerBottom);

        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, given as AbsListView params so
        // the row can sit in a list.
        setLayoutParams(new AbsListView.LayoutParams(-1, -2));

        bind(entry, activity);
    }

    @Override
    public final void bind(NodeCacheEntry entry, BrowserFragment activity)
    {
        super.bind(entry, activity);

        SectionNode sectionNode = (SectionNode) entry.node;
        titleText.setText(Html.fromHtml(sectionNode.getTitle()));
        // Unit 2 is scaled pixels, so the title follows the user's font size setting.
        titleText.setTextSize(2, 26f);
        // Cleared first so a rebound view drops the previous entry's icon; nested sections that
        // cannot collapse end up with no icon.
        iconView.setImageDrawable(null);
        if(!sectionNode.isNested())
        {
            iconView.setImageResource(R.drawable.ic_action_next_item);
            titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            topDivider.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            // Default for nested sections: only the top divider shows.
            topDivider.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.INVISIBLE);
            if(sectionNode.isCollapsible())
            {
                if(sectionNode.isCollapsed())
                {
                    // A collapsed section shows the bottom divider again, closing off the row.
                    topDivider.setVisibility(View.VISIBLE);
                    bottomDivider.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.ic_action_expand);
                }
                else
                {
                    iconView.setImageResource(R.drawable.ic_action_collapse);
                }
            }
        }
        // Replaces any listener from an earlier bind.
        clickListener = new SectionClickListener(this);
    }
}
