package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.Locale;

import unnamed.ScriptUtils;

/**
 * Image view over a mutable bitmap of its own: images are drawn into that bitmap, and camera and
 * video stream frames are written straight into it.
 */
public class ImageViewIF extends ImageView {
    public Context context;
    public IOIOScript script;
    public String options;
    /** The view's own bitmap, held by its BitmapDrawable; every write is made under this lock. */
    public Bitmap bitmap;
    public Canvas canvas;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * width and height are fractions of the screen, or pixels with "px"; a negative one wraps
     * the image. resolutionWidth and resolutionHeight set the bitmap's size when positive.
     */
    public ImageViewIF(Context context, IOIOScript script, String file, float width, float height,
                       String options, int resolutionWidth, int resolutionHeight) throws Exception {
        super(context);
        this.context = context;
        this.script = script;
        this.options = options.toLowerCase(Locale.ROOT);
        script.setViewSize(this, width, height, this.options);
        loadImage(file, width, height, resolutionWidth, resolutionHeight, this.options);
    }

    /** A size in pixels from a fraction of the screen side, or from pixels with "px"; -1 if unset. */
    private static float toPixels(float size, int screenSide, boolean px) {
        if (size <= 0) {
            return -1;
        }
        return px ? size : size * screenSide;
    }

    /**
     * Makes the view's bitmap (resolution if positive, else the given size, else the image's
     * size, else the screen's) and draws the image file into it, stretched to fill it. A null file
     * gives a clear bitmap. "resize" also sets the view's size to width by height.
     */
    public void loadImage(String file, float width, float height, int resolutionWidth, int resolutionHeight,
                          String options) throws Exception {
        String opts = options.toLowerCase(Locale.ROOT);
        boolean px = opts.contains("px");
        Bitmap image = null;
        if (file != null && file.length() > 0) {
            image = ScriptUtils.loadImage(context, file, IOIOScript.mainDir).getBitmap();
        }

        float pxWidth = toPixels(width, IOIOScript.screenWidth, px);
        float pxHeight = toPixels(height, IOIOScript.screenHeight, px);
        int bitmapWidth = resolutionWidth > 0 ? resolutionWidth
                : pxWidth > 0 ? Math.round(pxWidth) : image != null ? image.getWidth() : IOIOScript.screenWidth;
        int bitmapHeight = resolutionHeight > 0 ? resolutionHeight
                : pxHeight > 0 ? Math.round(pxHeight) : image != null ? image.getHeight() : IOIOScript.screenHeight;

        if (opts.contains("resize")) {
            script.setViewSize(this, width, height, opts);
        }

        synchronized (this) {
            if (bitmap == null || bitmap.getWidth() != bitmapWidth || bitmap.getHeight() != bitmapHeight) {
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            } else {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
            if (image != null) {
                canvas.drawBitmap(image, null, new Rect(0, 0, bitmapWidth, bitmapHeight), paint);
            }
        }
        postInvalidate();
    }

    /**
     * Copies a frame into the view's bitmap, scaled to fill it; the caller may recycle the frame
     * as soon as this returns. Safe to call from any thread.
     */
    public void showBitmap(Bitmap frame) {
        synchronized (this) {
            bitmap.eraseColor(Color.TRANSPARENT);
            canvas.drawBitmap(frame, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        }
        postInvalidate();
    }
}
