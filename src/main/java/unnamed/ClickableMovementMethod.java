/*
 * Handles touches on a TextView's text by mapping the touch point to a character offset and
 * looking for a ClickableSpan there. A press selects the link's span and a release runs its
 * onClick. Returning false for every other case leaves the touch to the view's own handling.
 */
package unnamed;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Makes the links of a control's label clickable. A touch on a link opens it; any other touch is
 * left to the control, so its own click still works.
 */
public class ClickableMovementMethod extends LinkMovementMethod {
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        Layout layout = widget.getLayout();
        if (layout == null) {
            return false;
        }
        // Turns view coordinates into layout coordinates by removing the padding and adding the
        // scroll, so the offset matches the text as laid out.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        // getOffsetForHorizontal snaps to the nearest offset, so without the getLineRight check a
        // touch past a line's end would hit a link that ends the line.
        if (links.length == 0 || x > layout.getLineRight(line)) {
            Selection.removeSelection(buffer);
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            links[0].onClick(widget);
        } else {
            Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
        }
        return true;
    }
}
