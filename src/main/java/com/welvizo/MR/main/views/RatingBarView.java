/*
 * Shows a rating node as a star bar whose star count and maximum both equal the node's max value,
 * stepping by whole stars. User changes are saved through RatingBarChangeListener. Disabled nodes
 * show their value but cannot be changed.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.RatingBar;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.RatingBarNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

public final class RatingBarView extends BaseItemView
{
    public RatingBar ratingBar;
    public NodeCacheEntry widget;

    public RatingBarView(Context context, NodeCacheEntry entry, BrowserFragment activity)
    {
        super(context, R.layout.item_ratingbar);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        ratingBar = (RatingBar) findViewById(R.id.item_ratingBar);
        bind(entry, activity);
    }

    @Override
    public final void bind(NodeCacheEntry entry, BrowserFragment activity)
    {
        super.bind(entry, activity);

        widget = entry;
        RatingBarNode ratingNode = (RatingBarNode) entry.node;
        // Max and star count match, so each star is worth one point.
        ratingBar.setMax(ratingNode.getMaxValue());
        ratingBar.setNumStars(ratingNode.getMaxValue());
        ratingBar.setRating(ratingNode.getValue());
        // Whole steps keep ratings integral, matching the int the listener stores.
        ratingBar.setStepSize(1.0f);
        // Attached after the value is set. A listener left from an earlier bind sees that
        // setRating with fromUser false and ignores it.
        ratingBar.setOnRatingBarChangeListener(new RatingBarChangeListener(this));
        ratingBar.setEnabled(!ratingNode.isDisabled());
    }

    @Override
    public final NodeCacheEntry getWidget()
    {
        return widget;
    }
}
