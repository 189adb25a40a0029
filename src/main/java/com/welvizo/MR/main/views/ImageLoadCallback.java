/*
 * Picasso callback for a video preview's thumbnail: a successful load shows the play overlay, and
 * a failed load changes nothing.
 */
package com.welvizo.MR.main.views;

import com.squareup.picasso.Callback;

class ImageLoadCallback implements Callback {
    final VideoPreviewView outer;

    ImageLoadCallback(final VideoPreviewView _videoPreviewView) {
        outer = _videoPreviewView;
    }

    @Override
    public void onSuccess() {
        outer.playOverlay.setVisibility(VideoPreviewView.VISIBLE);
    }

    @Override
    public void onError() {
    }
}
