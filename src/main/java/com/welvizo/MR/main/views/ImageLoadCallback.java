package com.welvizo.MR.main.views;

import com.velrelor.image.m;

/**
 * Shows the play overlay, which reeldx binding may have hidden.
 */
class ImageLoadCallback implements m {
    final VideoPreviewView outer;

    ImageLoadCallback(final VideoPreviewView _videoPreviewView) {
        outer = _videoPreviewView;
    }

    @Override
    public void a() {
        outer.playOverlay.setVisibility(VideoPreviewView.VISIBLE);
    }
}
