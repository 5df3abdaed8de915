package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * A text control. Options: "html" shows the text as HTML, "left"/"right"/"center" align it,
 * "singleline", "bold", "monospace"; the size is a fraction of the screen.
 */
public class TextViewIF extends TextView implements IBase {
    public String elementId;
    public IOIOScript script;
    public String options;
    public boolean html;

    public TextViewIF(Context context, String text, float width, float height, String options) {
        super(context);
        script = (IOIOScript) context;
        this.options = options.toLowerCase(Locale.ROOT);
        html = this.options.contains("html");
        if (this.options.contains("left")) {
            setGravity(Gravity.LEFT);
        } else if (this.options.contains("right")) {
            setGravity(Gravity.RIGHT);
        } else if (this.options.contains("center")) {
            setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (this.options.contains("singleline")) {
            setSingleLine(true);
        }
        if (this.options.contains("monospace")) {
            setTypeface(Typeface.MONOSPACE);
        }
        if (this.options.contains("bold")) {
            setTypeface(getTypeface(), Typeface.BOLD);
        }
        setLabel(text);
        IOIOScript.setFillLayout(this, this.options, "");
        script.setViewSize(this, width, height, "");
    }

    @Override
    public void SetId(String id) {
        elementId = id;
    }

    /** Shows the text, as HTML when the options say "html". */
    public void setLabel(String text) {
        if (html) {
            setHtml(text);
        } else {
            setText(text);
        }
    }

    public void setHtml(String htmlText) {
        setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
    }

    public String getLabel() {
        return getText().toString();
    }

    public void applySize(float size, String units) {
        script.setTextViewSize(this, size, units);
    }
}
