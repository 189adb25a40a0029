/*
 * Shows a node's child image nodes as a horizontally paged gallery. bind copies the children into
 * a list and starts a Picasso prefetch for each image file. It then installs a fresh
 * ImageGalleryAdapter and resets to the first page. Side padding with clipToPadding off lets
 * neighbouring pages show at the edges.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.squareup.picasso.Picasso;
import com.mrendering.unikron.android.R;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.ImageNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import java.io.File;
import java.util.ArrayList;

public final class ImageGalleryView extends BaseItemView {
    public ImageGalleryAdapter adapter;
    public ViewPager pager;

    public ImageGalleryView(Context context, NodeCacheEntry nodeCacheEntry, BrowserFragment browserFragment) {
        super(context, R.layout.item_imagegallery);
        pager = (ViewPager) findViewById(R.id.image_gallery);
        pager.setClipToPadding(false);
        // These values are raw pixels, not dp, so how much of the neighbouring pages shows varies
        // with screen density.
        pager.setPadding(48, 0, 48, 0);
        pager.setPageMargin(12);
        bind(nodeCacheEntry, browserFragment);
    }

    @Override
    public final void bind(NodeCacheEntry nodeCacheEntry, BrowserFragment browserFragment) {
        super.bind(nodeCacheEntry, browserFragment);
        ArrayList arraylist = new ArrayList();
        // Every child in entry.nodes must be an ImageNode; any other type throws
        // ClassCastException.
        for (BaseNode baseNode : (ArrayList<BaseNode>) nodeCacheEntry.nodes) {
            arraylist.add((ImageNode) baseNode);
            String s = DocumentStore.getContentDir().getAbsolutePath() + "/" + ((ImageNode) baseNode).getUri();
            File file = new File(s);
            file.exists();
            // Prefetch the image into the memory cache unless it is already there
            Picasso.with(getContext()).load(file).fetch();
        }

        // A new adapter on each bind replaces any pages left from a previous entry.
        adapter = new ImageGalleryAdapter(getContext(), arraylist);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        pager.setEnabled(!nodeCacheEntry.node.isDisabled());
    }

    @Override
    public final NodeCacheEntry getWidget() {
        return super.getWidget();
    }
}
