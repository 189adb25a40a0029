/*
 * ImageView that sets its height from the bitmap's aspect ratio at the measured width. The height
 * is capped at half the longer screen side and at three times the bitmap's own height. The first
 * instance computes the cap once from the default display, and all instances share it.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

public class ImageViewForMR extends ImageView
{
    private static final String TAG = ImageViewForMR.class.getSimpleName();
    /**
     * Static and set only once, so it keeps its first value. Using the larger screen side makes it
     * the same in either orientation.
     */
    private static int maxSize = 0;
    private static boolean sizeComputed = false;

    public ImageViewForMR(Context context)
    {
        this(context, null, 0);
    }

    public ImageViewForMR(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ImageViewForMR(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if(!sizeComputed)
        {
            sizeComputed = true;
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Example: a 1080x1920 display gives maxSize 960.
            maxSize = (int) (Math.max(size.x, size.y) * 0.5f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With no drawable, or no bitmap, the superclass measurement is kept.
        if(getDrawable() != null && ((BitmapDrawable) getDrawable()).getBitmap() != null)
        {
            int bWidth = ((BitmapDrawable) getDrawable()).getBitmap().getWidth();
            int bHeight = ((BitmapDrawable) getDrawable()).getBitmap().getHeight();
            int width = getMeasuredWidth();
            // Keeps the aspect ratio at the measured width, with integer division truncating.
            // Example: a 400x300 bitmap at width 800 gives height 600.
            int height = bHeight * width / bWidth;
            // Example: with maxSize 960, a 100x1000 bitmap at width 800 would be 8000 high and is
            // capped to 960.
            if(height > maxSize)
            {
                height = maxSize;
            }
            // не растягиваем изображение больше чем в 3 раза по высоте
            if(bHeight != 0 && height != 0 && ((float) height) / bHeight > 3)
            {
                // Example: a 100x50 bitmap at width 1080 gives 540, which is 10.8 times its
                // height, so the height is limited to 150.
                height = (int) (((float) bHeight) * 3);
            }
            // The width stays as measured, so a capped height changes the shown aspect ratio.
            setMeasuredDimension(width, height);
        }
    }
}
