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

/**
 * Pages are built on demand from the image node list. Each page object is its own view.
 */
public class ImageGalleryAdapter extends android.support.v4.view.PagerAdapter {
    private static final String TAG = ImageGalleryAdapter.class.getSimpleName();
    private WeakReference contextRef;
    private ArrayList nodes;

    public ImageGalleryAdapter(Context context, ArrayList arraylist) {
        nodes = arraylist;
        contextRef = new WeakReference(context);
    }

    @Override
    public final int getCount() {
        // Page count equals the number of nodes. An empty list gives no pages.
        return nodes.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup viewgroup, int i) {
        GalleryImageItemView galleryimageitemview = new GalleryImageItemView((Context) contextRef.get());
        String s = ((ImageNode) nodes.get(i)).getTitle();
        // A null title removes the label (8, GONE). An empty but non-null title still shows it (0,
        // VISIBLE).
        if (s != null) {
            galleryimageitemview.views.titleView.setText(Html.fromHtml(s));
            galleryimageitemview.views.titleView.setVisibility(0);
        } else {
            galleryimageitemview.views.titleView.setText(null);
            galleryimageitemview.views.titleView.setVisibility(8);
        }
        String s1 = (new StringBuilder())
                .append(DocumentStore.getContentDir().getAbsolutePath())
                .append("/")
                .append(((ImageNode) nodes.get(i)).getUri())
                .toString();
        File file = new File(s1);
        ((ViewPager) viewgroup).addView(galleryimageitemview, 0);
        Picasso.with((Context) contextRef.get()).load(file).into(galleryimageitemview.views.imageView, null);
        // The view itself is returned as the page key. The identity check below relies on this.
        return galleryimageitemview;
    }

    @Override
    public final void destroyItem(ViewGroup viewgroup, int position, Object obj) {
        ((ViewPager) viewgroup).removeView((GalleryImageItemView) obj);
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj) {
        return view == (GalleryImageItemView) obj;
    }

    @Override
    public final int getItemPosition(Object obj) {
        return -2;
    }
}
