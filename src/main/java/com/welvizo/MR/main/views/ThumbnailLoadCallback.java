/*
 * Picasso callback for a Vimeo thumbnail load: on success it reaches through the task to its
 * preview view and shows the play overlay, and errors are ignored.
 */
package com.welvizo.MR.main.views;

import com.squareup.picasso.Callback;

class ThumbnailLoadCallback implements Callback {
    final VimeoThumbnailTask outer;

    ThumbnailLoadCallback(final VimeoThumbnailTask _vimeoThumbnailTask) {
        outer = _vimeoThumbnailTask;
    }

    @Override
    public void onSuccess() {
        outer.outer.playOverlay.setVisibility(VideoPreviewView.VISIBLE);
    }

    @Override
    public void onError() {
    }
}
