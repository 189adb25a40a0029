/*
 * Pager adapter that builds one GalleryImageItemView per ImageNode in the list it is given. Each
 * page gets its title from HTML and its image from a file in the content directory, loaded with
 * Picasso. Pages are created and added to the pager in instantiateItem and removed in destroyItem,
 * with the page view itself serving as the key object.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.datamodel.nodes.ImageNode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageGalleryAdapter extends android.support.v4.view.PagerAdapter {
    private static final String TAG = ImageGalleryAdapter.class.getSimpleName();
    private WeakReference<Context> contextRef;
    /**
     * Every element is cast to ImageNode when it is used, so the list must hold only ImageNode
     * instances.
     */
    private ArrayList nodes;

    public ImageGalleryAdapter(Context context, ArrayList arraylist) {
        nodes = arraylist;
        contextRef = new WeakReference<>(context);
    }

    @Override
    public final int getCount() {
        return nodes.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup viewGroup, int i) {
        GalleryImageItemView galleryItemView = new GalleryImageItemView(contextRef.get());
        String s = ((ImageNode) nodes.get(i)).getTitle();
        // A null title removes the label. An empty but non-null title still shows it.
        if (s != null) {
            galleryItemView.views.titleView.setText(Html.fromHtml(s));
            galleryItemView.views.titleView.setVisibility(View.VISIBLE);
        } else {
            galleryItemView.views.titleView.setText(null);
            galleryItemView.views.titleView.setVisibility(View.GONE);
        }
        // The path is the node URI appended to the content directory; for example, URI img/1.png
        // becomes <contentDir>/img/1.png.
        File file = new File(DocumentStore.getContentDir().getAbsolutePath() + "/" + ((ImageNode) nodes.get(i)).getUri());
        ((ViewPager) viewGroup).addView(galleryItemView, 0);
        // The page is already in the pager when Picasso is asked to load, and no callback is
        // given.
        Picasso.with(contextRef.get()).load(file).into(galleryItemView.views.imageView, null);
        return galleryItemView;
    }

    @Override
    public final void destroyItem(ViewGroup viewGroup, int position, Object obj) {
        ((ViewPager) viewGroup).removeView((GalleryImageItemView) obj);
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == (GalleryImageItemView) obj;
    }

    @Override
    public final int getItemPosition(Object obj) {
        // POSITION_NONE marks every existing page as stale on notifyDataSetChanged, so all pages
        // are rebuilt.
        return POSITION_NONE;
    }
}
