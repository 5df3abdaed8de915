package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lanrino.ioioscript.IEvent;

/**
 * A script's off-screen drawing surface: a bitmap of the given size filled with a colour, and a
 * canvas that draws into it.
 */
public class CanvasIF {
    public Context context;
    public IEvent eventHandler;
    public int id;
    public int options;
    public Bitmap bitmap;
    public Canvas canvas;

    public CanvasIF(Context context, IEvent eventHandler, int id, int width, int height, int color, int options) {
        this.context = context;
        this.eventHandler = eventHandler;
        this.id = id;
        this.options = options;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        canvas = new Canvas(bitmap);
    }
}
