/*
 * Turns touches on a FreeScrollingTextField into editor actions. onTouchEvent feeds each event to
 * a GestureDetector that calls back into this listener: a tap moves the caret, a drag scrolls the
 * field and a long press selects the word under the finger. drawCaret paints with the shared paint
 * field, which subclasses reuse for their own drawing.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.myopicmobile.textwarrior.android.FreeScrollingTextField;

/** The code editor's touch navigation (tap, drag, long press); it draws the caret. */
public class StandardNavigation extends GestureDetector.SimpleOnGestureListener {
    protected final FreeScrollingTextField field;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector detector;

    public StandardNavigation(FreeScrollingTextField field) {
        this.field = field;
        detector = new GestureDetector(field.getContext(), this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /** The offset under a touch. */
    protected int offsetAt(MotionEvent event) {
        // Touch coordinates are relative to the view, so adding the scroll offsets gives content
        // coordinates, the space that field.offsetAt works in.
        return field.offsetAt(event.getX() + field.getScrollX(), event.getY() + field.getScrollY());
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        field.controller.moveCaret(offsetAt(event));
        if (!field.keyboardDisabled) {
            field.showIME(true);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent first, MotionEvent event, float dx, float dy) {
        // dx and dy are the distance since the previous scroll event; the int cast drops the
        // fraction of each step.
        field.scrollBy((int) dx, (int) dy);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        String text = field.document.toString();
        // Clamped to the text length so the charAt calls below stay in range.
        int start = Math.min(offsetAt(event), text.length());
        int end = start;
        // Example: in "foo bar" a press at offset 5 moves start back to 4 and end forward to 7,
        // which selects "bar" as (4, 3). A press on a character with no letter or digit on either
        // side leaves end equal to start and selects nothing.
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
            end++;
        }
        if (end > start) {
            field.setSelectionRange(start, end - start);
        }
    }

    /** Draws the caret, a line as high as its row, in content coordinates. */
    public void drawCaret(Canvas canvas, RectF caret, int color) {
        paint.setColor(color);
        // The width is 2 density-independent pixels, converted to pixels with the display density.
        paint.setStrokeWidth(2 * field.getResources().getDisplayMetrics().density);
        canvas.drawLine(caret.left, caret.top, caret.left, caret.bottom, paint);
    }
}
