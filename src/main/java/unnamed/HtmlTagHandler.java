package unnamed;

import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.TypefaceSpan;

import org.xml.sax.XMLReader;

/**
 * The HTML tags of labels that Html.fromHtml leaves out: center (centred lines), code, kbd and
 * pre (monospace) and hr (a line break).
 */
public class HtmlTagHandler implements Html.TagHandler {
    /** Marks where an open tag's text starts. */
    private static class Start {
        final String tag;

        Start(String tag) {
            this.tag = tag;
        }
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        String name = tag.toLowerCase(java.util.Locale.ROOT);
        if (name.equals("hr")) {
            if (opening) {
                output.append('\n');
            }
            return;
        }
        Object style;
        if (name.equals("center")) {
            style = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
        } else if (name.equals("code") || name.equals("kbd") || name.equals("pre")) {
            style = new TypefaceSpan("monospace");
        } else {
            return;
        }
        boolean paragraph = style instanceof AlignmentSpan;
        if (paragraph && output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            // Centring applies to whole lines, so the centred text starts and ends a line.
            output.append('\n');
        }
        if (opening) {
            output.setSpan(new Start(name), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
            return;
        }
        Start[] starts = output.getSpans(0, output.length(), Start.class);
        for (int n = starts.length - 1; n >= 0; n--) {
            if (starts[n].tag.equals(name)) {
                int start = output.getSpanStart(starts[n]);
                output.removeSpan(starts[n]);
                if (start < output.length()) {
                    output.setSpan(style, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return;
            }
        }
    }
}
