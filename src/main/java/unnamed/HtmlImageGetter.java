/*
 * Supplies Html.fromHtml with a drawable for each img source. A source that starts with
 * "/android_asset/" is read from the APK's assets; any other source is resolved against baseDir by
 * ScriptUtils.resolvePath and decoded from a file. The image is then scaled to the height of one
 * line of the paint's text, keeping its aspect ratio.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the images of an HTML label's img tags from the app's files or assets, sized to the
 * height of the label's text.
 */
public class HtmlImageGetter implements Html.ImageGetter {
    public final Context context;
    public final TextPaint paint;
    public final String baseDir;

    public HtmlImageGetter(Context context, TextPaint paint, String baseDir) {
        this.context = context;
        this.paint = paint;
        this.baseDir = baseDir;
    }

    @Override
    public Drawable getDrawable(String source) {
        Bitmap bitmap = null;
        try {
            if (source.startsWith("/android_asset/")) {
                // The asset manager takes paths from the assets root, so the prefix is cut off:
                // "/android_asset/img/a.png" opens "img/a.png".
                try (InputStream in = context.getAssets().open(source.substring("/android_asset/".length()))) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(ScriptUtils.resolvePath(source, baseDir));
            }
        } catch (IOException e) {
            Log.w("Nxt", "Cannot load image " + source + ": " + e);
        }
        // Both a failed decode and a caught IOException arrive here with no bitmap.
        if (bitmap == null) {
            return null;
        }
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // The line height runs from ascent (negative) to descent, rounded up.
        int height = (int) Math.ceil(paint.descent() - paint.ascent());
        // A 200x100 bitmap on a 20-pixel line becomes 40 wide. Integer division truncates the
        // width, and a zero-height bitmap falls back to a square.
        int width = bitmap.getHeight() > 0 ? bitmap.getWidth() * height / bitmap.getHeight() : height;
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
