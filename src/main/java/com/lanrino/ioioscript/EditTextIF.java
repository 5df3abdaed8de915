/*
 * Wraps a text box for the script: the constructor turns lowercased options into input type, line
 * mode and fill layout, SetId stores the id change events carry, and onTextChanged calls the
 * script's change callback for edits, while setValue switches notification off around its own
 * setText.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import java.util.Locale;

/**
 * A text entry control. Options: "singleline", "password", "number". Edits by the user call the
 * script's change function; setValue changes the text without calling it.
 */
public class EditTextIF extends EditText implements IBase {
    public String elementId;
    public String changeScript;
    public boolean notifyChanges = true;
    public IOIOScript script;
    public String options;

    public EditTextIF(Context context, String options) {
        super(context);
        // The context must be the IOIOScript activity; it receives the change callbacks and the
        // text sizing.
        script = (IOIOScript) context;
        this.options = options.toLowerCase(Locale.ROOT);
        // "number" takes precedence over "password" when both are given.
        if (this.options.contains("number")) {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (this.options.contains("password")) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if (this.options.contains("singleline")) {
            setSingleLine(true);
        }
        IOIOScript.setFillLayout(this, this.options, "");
    }

    @Override
    public void SetId(String id) {
        elementId = id;
    }

    public void setValue(String text) {
        // Cleared around setText so the change made here does not call changeScript.
        notifyChanges = false;
        setText(text);
        notifyChanges = true;
    }

    public String getValue() {
        return getText().toString();
    }

    public void setChangeScript(String callback) {
        changeScript = callback;
    }

    public void applySize(float size, String units) {
        script.setTextViewSize(this, size, units);
    }

    /** Runs during construction too, while notifyChanges is still false. */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (notifyChanges && changeScript != null) {
            // Stored before the call so the script can tell which control changed.
            script.eventSourceId = elementId;
            script.callObject(elementId, changeScript, "", 0);
        }
    }
}
