package com.velrelor.image;

import android.graphics.Bitmap;

public final class BitmapRequest extends ImageRequest {
    private final Object lock = new Object();
    private LoadCallback callback = null;

    public BitmapRequest(ImageLoader imageLoader, ImageConfig imageConfig, int requestID, int targetID, Object compositeTag, String url) {
        super(imageLoader, null, imageConfig, requestID, targetID, 0, null, url, compositeTag, false);
    }

    @Override
    final void onBitmapLoaded(Bitmap bitmap, ImageTarget target) {
        if (this.callback != null) {
            this.callback.onSuccess();
        }
    }

    @Override
    final void onStart() {
    }

    @Override
    final Object getLock() {
        return this.lock;
    }

    @Override
    final void onReset() {
        super.onReset();
        this.callback = null;
    }
}
