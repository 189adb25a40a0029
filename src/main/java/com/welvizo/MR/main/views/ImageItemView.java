/*
 * Renders a single image node as an HTML title label above an image loaded from the content
 * directory with Picasso. A click listener opens the image viewer. bind also sets the image's
 * content description from the title with markup stripped, so accessibility services read plain
 * text.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mrendering.unikron.android.R;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.ImageNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import java.io.File;

public final class ImageItemView extends BaseItemView {
    public ImageView imageView;
    public TextView titleView;

    public ImageItemView(Context context, NodeCacheEntry nodeCacheEntry, BrowserFragment browserFragment) {
        super(context, R.layout.item_mrimage);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = (TextView) findViewById(R.id.item_mrimage_textView);
        imageView = (ImageView) findViewById(R.id.item_mrimage_imageView);
        bind(nodeCacheEntry, browserFragment);
    }

    @Override
    public final void bind(NodeCacheEntry nodeCacheEntry, BrowserFragment browserFragment) {
        super.bind(nodeCacheEntry, browserFragment);
        ImageNode imageNode = (ImageNode) nodeCacheEntry.node;
        // Converting through fromHtml and toString drops the tags; for example, a title of
        // <b>Map</b> is read out as Map.
        imageView.setContentDescription(imageNode.getTitle() != null
                ? Html.fromHtml(imageNode.getTitle()).toString() : null);
        // A null, empty or whitespace-only title hides the label entirely.
        if (imageNode.getTitle() == null || imageNode.getTitle().trim() == null || "".equals(imageNode.getTitle().trim())) {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(Html.fromHtml(imageNode.getTitle()));
            titleView.setVisibility(VISIBLE);
            // Anchors get link movement so taps open links; other titles reset it, because the
            // view may be bound again.
            if (imageNode.getTitle().contains("<a href"))
                titleView.setMovementMethod(LinkMovementMethod.getInstance());
            else
                titleView.setMovementMethod(null);
        }
        File file = new File(DocumentStore.getContentDir().getAbsolutePath() + "/" + imageNode.getUri());
        // The fragment's activity is the Picasso context, so the fragment must be attached when
        // bind runs.
        Picasso.with(browserFragment.getActivity()).load(file).into(imageView, null);
        // This listener runs only through dispatchClick, which skips disabled nodes.
        clickListener = new ImageClickListener(this, imageNode);
    }
}
