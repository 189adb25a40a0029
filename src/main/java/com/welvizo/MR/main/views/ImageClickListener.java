/*
 * Opens BrowserImageActivity for a tapped image row, passing the node's URI.
 */
package com.welvizo.MR.main.views;

import android.view.View;

import com.welvizo.MR.datamodel.nodes.ImageNode;
import com.welvizo.MR.main.controllers.Browser.BrowserImageActivity;

final class ImageClickListener implements android.view.View.OnClickListener {
    final ImageItemView owner;
    final ImageNode node;

    ImageClickListener(ImageItemView imageItemView, ImageNode imageNode) {
        owner = imageItemView;
        node = imageNode;
    }

    @Override
    public final void onClick(View view) {
        // Disabled nodes open nothing, even if this listener is called without going through
        // dispatchClick.
        if (!node.isDisabled())
            owner.context.startActivity(BrowserImageActivity.newIntent(owner.context, node.getUri()));
    }
}
