package com.lanrino.ioioscript;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A progress bar in a dialog: the script shows it, sets the percentage done and a message, and
 * hears through its cancel function when the user cancels it with the back key.
 */
public class ProgressIF extends ProgressDialog implements IBase, DialogInterface.OnCancelListener {
    public final IEvent events;
    public String elementId;
    public String cancelScript;

    public ProgressIF(Context context, IEvent events) {
        super(context);
        this.events = events;
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(this);
    }

    @Override
    public void SetId(String id) {
        elementId = id;
    }

    /** Sets the percentage done, 0 to 100. */
    public void setValue(float percent) {
        setProgress(Math.round(percent));
    }

    public float getValue() {
        return getProgress();
    }

    public void setLabel(String text) {
        setMessage(text);
    }

    public void setCancelScript(String callback) {
        cancelScript = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelScript != null) {
            events.OnControlEvent(elementId, cancelScript, "", 0);
        }
    }
}
