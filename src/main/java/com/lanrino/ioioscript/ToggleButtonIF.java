package com.lanrino.ioioscript;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.util.Locale;

/**
 * A toggle button whose label reads the same in both states. State changes are reported to the
 * script's target function with the new state.
 */
public class ToggleButtonIF extends ToggleButton implements IBase, CompoundButton.OnCheckedChangeListener {
    public String elementId;
    public String targetName;
    /** Cleared by setCheckedSilently around setChecked, so that no event is reported. */
    public boolean notifyListener = true;
    public IOIOScript script;
    public String options;

    public ToggleButtonIF(Context context, String text, String options) {
        super(context);
        script = (IOIOScript) context;
        this.options = options.toLowerCase(Locale.ROOT);
        setLabel(text);
        if (this.options.contains("nosound")) {
            setSoundEffectsEnabled(false);
        }
        setOnCheckedChangeListener(this);
        IOIOScript.setFillLayout(this, this.options, "");
    }

    @Override
    public void SetId(String id) {
        elementId = id;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (notifyListener) {
            script.eventSourceId = elementId;
            if (targetName != null) {
                script.callObject(elementId, targetName, "" + isChecked, 0);
            }
            IOIOScript.fireLayoutEvent(this, elementId);
        }
    }

    public boolean isOn() {
        return isChecked();
    }

    public void setCheckedSilently(boolean state) {
        notifyListener = false;
        setChecked(state);
        notifyListener = true;
    }

    public void setTargetName(String name) {
        targetName = name;
    }

    public void setLabel(String text) {
        setTextOn(text);
        setTextOff(text);
        setText(text);
    }

    public String getLabel() {
        return getText().toString();
    }

    public void applySize(float size, String units) {
        script.setTextViewSize(this, size, units);
    }
}
