package com.welvizo.MR.main.views;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.velrelor.image.ak;
import com.velrelor.image.aq;
import com.velrelor.image.ar;
import com.velrelor.image.ax;
import com.velrelor.image.ay;
import com.velrelor.image.az;
import com.velrelor.image.bk;
import com.mrendering.unikron.android.R;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.ImageNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Swipeable pager over the image nodes of one entry. Every image is prefetched while binding.
 */
public final class ImageGalleryView extends BaseItemView {
    public ImageGalleryAdapter adapter;
    public ViewPager pager;

    public ImageGalleryView(Context context, NodeCacheEntry nodecacheentry, BrowserFragment browserfragment1) {
        super(context, R.layout.item_imagegallery);
        pager = (ViewPager) findViewById(R.id.image_gallery);
        pager.setClipToPadding(false);
        // Padding is in pixels. With clipping off, the neighbouring pages show inside the 48 px
        // side padding, 12 px apart.
        pager.setPadding(48, 0, 48, 0);
        pager.setPageMargin(12);
        bind(nodecacheentry, browserfragment1);
    }

    @Override
    public final void bind(NodeCacheEntry nodecacheentry, BrowserFragment browserfragment1) {
        super.bind(nodecacheentry, browserfragment1);
        ArrayList arraylist = new ArrayList();
        for (BaseNode basenode : (ArrayList<BaseNode>) nodecacheentry.nodes) {
            // Every child must be an ImageNode. Any other type throws ClassCastException here.
            arraylist.add((ImageNode) basenode);
            // Path is content dir + "/" + uri, e.g. uri "a/b.png" gives "<contentDir>/a/b.png".
            String s = DocumentStore.getContentDir().getAbsolutePath() + "/" + ((ImageNode) basenode).getUri();
            File file = new File(s);
            file.exists();
            // Prefetch the image into the memory cache unless it is already there
            az imagerequestbuilder = ak.a(getContext()).a(file);
            // One start time per image, passed into the built config.
            long l = System.nanoTime();
            if (imagerequestbuilder.c)
                throw new IllegalStateException("Fit cannot be used with fetch.");
            if (imagerequestbuilder.b.a()) {
                // Priority is set only while still 0. A second set would throw.
                if (imagerequestbuilder.b.o == 0) {
                    ay requestdata = imagerequestbuilder.b;
                    int j = ar.a;
                    if (j == 0)
                        throw new IllegalArgumentException("Priority invalid.");
                    if (requestdata.o != 0)
                        throw new IllegalStateException("Priority already set.");
                    requestdata.o = j;
                }
                ax imageconfig = imagerequestbuilder.a(l);
                String s1 = bk.a(imageconfig, new StringBuilder());
                // A hit under key s1 skips queuing a request. The loop moves on to the next node.
                if (imagerequestbuilder.a.b(s1) != null) {
                    if (imagerequestbuilder.a.n)
                        bk.a("Main", "completed", imageconfig.b(), "from " + aq.MEMORY);
                    continue;
                }
                com.a.a.y fetchrequest = new com.a.a.y(imagerequestbuilder.a, imageconfig, imagerequestbuilder.d,
                        imagerequestbuilder.e, imagerequestbuilder.f, s1);
                imagerequestbuilder.a.b(fetchrequest);
            }
        }

        // A new adapter on every bind, and the pager returns to page 0. Enabled state follows the
        // parent node, not the individual images.
        adapter = new ImageGalleryAdapter(getContext(), arraylist);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        pager.setEnabled(!nodecacheentry.node.isDisabled());
    }

    @Override
    public final NodeCacheEntry getWidget() {
        return super.getWidget();
    }
}
