/*
 * Holds the title and image widgets of one gallery page; GalleryImageItemView fills them right
 * after creating the holder.
 */
package com.welvizo.MR.main.views;

import android.widget.ImageView;
import android.widget.TextView;

public final class GalleryImageViews {
    final GalleryImageItemView owner;
    public ImageView imageView;
    public TextView titleView;

    public GalleryImageViews(GalleryImageItemView galleryItemView) {
        super();
        owner = galleryItemView;
    }
}
