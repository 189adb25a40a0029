package com.welvizo.MR.main.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mrendering.unikron.android.R;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.ImageNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import java.io.File;

/**
 * Single image with an optional HTML title. A click opens the image in a separate activity.
 */
public final class ImageItemView extends BaseItemView {
    public ImageView imageView;
    public TextView titleView;

    public ImageItemView(Context context, NodeCacheEntry nodecacheentry, BrowserFragment browserfragment1) {
        super(context, R.layout.item_mrimage);
        setOrientation(1);
        setGravity(16);
        titleView = (TextView) findViewById(R.id.item_mrimage_textView);
        imageView = (ImageView) findViewById(R.id.item_mrimage_imageView);
        bind(nodecacheentry, browserfragment1);
    }

    @Override
    public final void bind(NodeCacheEntry nodecacheentry, BrowserFragment browserfragment1) {
        super.bind(nodecacheentry, browserfragment1);
        ImageNode imagenode = (ImageNode) nodecacheentry.node;
        // HTML is stripped, so the content description holds plain text. A null title leaves none.
        imageView.setContentDescription(imagenode.getTitle() != null
                ? Html.fromHtml(imagenode.getTitle()).toString() : null);
        // A null, empty or whitespace-only title hides the label entirely (8, GONE).
        if (imagenode.getTitle() == null || imagenode.getTitle().trim() == null || "".equals(imagenode.getTitle().trim())) {
            titleView.setText(null);
            titleView.setVisibility(8);
        } else {
            titleView.setText(Html.fromHtml(imagenode.getTitle()));
            titleView.setVisibility(0);
            // Reset on every bind, because the view may have shown a linked title before.
            if (imagenode.getTitle().contains("<a href"))
                titleView.setMovementMethod(LinkMovementMethod.getInstance());
            else
                titleView.setMovementMethod(null);
        }
        // Path is content dir + "/" + uri, e.g. uri "x.png" gives "<contentDir>/x.png".
        String s = (new StringBuilder()).append(DocumentStore.getContentDir().getAbsolutePath()).append("/").append(imagenode.getUri()).toString();
        File file = new File(s);
        // Loads with the fragment's activity, so the fragment must be attached during bind.
        Picasso.with(browserfragment1.getActivity()).load(file).into(imageView, null);
        clickListener = new ImageClickListener(this, imagenode);
    }
}
