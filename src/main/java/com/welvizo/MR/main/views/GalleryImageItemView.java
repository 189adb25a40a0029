/*
 * One page of the image gallery pager. It is a vertical layout whose title and image widgets are
 * collected in a GalleryImageViews holder, which ImageGalleryAdapter fills for each page.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mrendering.unikron.android.R;

public final class GalleryImageItemView extends LinearLayout {
    public GalleryImageViews views;

    public GalleryImageItemView(Context context) {
        super(context);
        // Always uses the system inflater service, whereas BaseItemView prefers an Activity's own
        // inflater.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        layoutInflater.inflate(R.layout.item_mrimage_for_gallery, this, true);
        views = new GalleryImageViews(this);
        views.titleView = (TextView) findViewById(R.id.item_mrimage_textView);
        views.imageView = (ImageView) findViewById(R.id.item_mrimage_forgallery_imageView);
    }
}
