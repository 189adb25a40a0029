package com.welvizo.MR.main.views;

import com.velrelor.image.m;

/**
 * Shows the play overlay, which reeldx binding may have hidden.
 */
class ThumbnailLoadCallback implements m {
    final VimeoThumbnailTask outer;

    ThumbnailLoadCallback(final VimeoThumbnailTask _vimeoThumbnailTask) {
        outer = _vimeoThumbnailTask;
    }

    @Override
    public void a() {
        outer.outer.playOverlay.setVisibility(VideoPreviewView.VISIBLE);
    }
}
