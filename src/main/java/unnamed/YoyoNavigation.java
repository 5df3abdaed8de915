/*
 * Adds a draggable handle to StandardNavigation. drawCaret records where the caret and its handle
 * are drawn, and onTouchEvent uses those positions to decide whether a touch grabs the handle.
 * While the handle is held, events skip the gesture detector and each move puts the caret at the
 * finger's position shifted up by the grab offset; all other touches get the inherited tap, scroll
 * and long-press handling.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.myopicmobile.textwarrior.android.FreeScrollingTextField;

/** Touch navigation with a yoyo: dragging a handle that hangs below the caret moves the caret above the finger. */
public class YoyoNavigation extends StandardNavigation {
    /**
     * In content coordinates and set on each caret draw; it stays empty until the first draw, so
     * no touch can grab it before then.
     */
    private final RectF handle = new RectF();
    private float caretMiddle;
    private boolean dragging;
    private float grabY;

    public YoyoNavigation(FreeScrollingTextField field) {
        super(field);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() + field.getScrollX();
        float y = event.getY() + field.getScrollY();
        if (event.getAction() == MotionEvent.ACTION_DOWN && handle.contains(x, y)) {
            dragging = true;
            // How far below the middle of the caret's row the finger holds the handle.
            grabY = y - caretMiddle;
        }
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: with the caret's middle at y 100 and a grab at y 140, grabY is 40; moving
            // the finger to y 200 puts the caret at the offset for y 160.
            field.controller.moveCaret(field.offsetAt(x, y - grabY));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return true;
    }

    @Override
    public void drawCaret(Canvas canvas, RectF caret, int color) {
        super.drawCaret(canvas, caret, color);
        float radius = 12 * field.getResources().getDisplayMetrics().density;
        // The circle's centre sits two radii below the caret's bottom, leaving a one-radius gap
        // that the line below bridges; the radius is 12 density-independent pixels.
        float cy = caret.bottom + 2 * radius;
        caretMiddle = caret.centerY();
        handle.set(caret.left - radius, cy - radius, caret.left + radius, cy + radius);
        canvas.drawLine(caret.left, caret.bottom, caret.left, handle.top, paint);
        canvas.drawCircle(caret.left, cy, radius, paint);
    }
}
