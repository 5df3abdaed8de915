/*
 * Themed on/off switch that reports its checked state to the script and fires a layout event. The
 * constructor uses custom track and thumb drawables unless the theme uses system style, then
 * layers tint and color adjustment on top. The setChecked override keeps the track tint in step
 * with the state. Events fire only while suppressEvents is true, and setCheckedSilently clears it
 * around its own state change.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lanrino.androidscriptfree.R;

import unnamed.ColorMatrices;

public class SwitchIF extends Switch implements IBase,
		CompoundButton.OnCheckedChangeListener {

	public SwitchIF(Context context, String text, String options) {
		super(context);
		this.script = (IOIOScript) context;
		this.options = options.toLowerCase();
		if (!ChromeClient.theme.useSystemStyle) {
			// The custom look hides the on/off text and removes the minimum switch width.
			this.setShowText(false);
			this.setSwitchMinWidth(0);
			this.setTrackResource(R.drawable.switch_track_custom);
			this.setThumbResource(R.drawable.btn_round);
			if (ChromeClient.theme.tint != null && ChromeClient.theme.tintButtons) {
				applyTint((int) ChromeClient.theme.tint.color, "MULTIPLY", "notrack",
						false);
			}
		}
		setText(text);
		// The same label serves as the main, on and off text.
		setTextOn(text);
		setTextOff(text);
		if (ChromeClient.theme.textColor > -1)
			this.setTextColor((int) ChromeClient.theme.textColor);
		if (ChromeClient.theme.accentColor > -1) {
			// The accent tints the track only, and it starts grey because checked is false here.
			applyTint((int) ChromeClient.theme.accentColor, "SRC_IN", "nothumb", false);
		}
		if (ChromeClient.theme.colorAdjust != null) {
			applyColorTransform(ChromeClient.theme.colorAdjust.primary, ChromeClient.theme.colorAdjust.brightness
					+ (ChromeClient.theme.colorAdjust.brightness > -80 ? 20 : 0), ChromeClient.theme.colorAdjust.hue,
					ChromeClient.theme.colorAdjust.saturation);
		}
		setOnCheckedChangeListener(this);
		IOIOScript.setFillLayout(this, this.options, "");
		// Set last so the setChecked override skips tinting until the constructor has finished. A
		// setChecked call from the Switch constructor runs before the field initializers, while
		// initialized is still false.
		initialized = true;
	}

	public String targetName;
	public String elementId;
	/**
	 * True means events are reported; setCheckedSilently sets it false only for its own setChecked
	 * call.
	 */
	public boolean suppressEvents = true;
	public boolean initialized = false;
	public IOIOScript script;
	public String options;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (suppressEvents) {
			// The event source is recorded on the script before the call, even when no target is
			// set.
			script.eventSourceId = elementId;
			if (this.targetName != null)
				script.callObject(elementId, targetName, "" + isChecked, 0);
			IOIOScript.fireLayoutEvent(this, elementId);
		}
	}

	@Override
	public void SetId(String id) {
		elementId = id;
	}

	public void applyColorTransform(int primary, int backgroundBrightness,
			int backgroundHue, int backgroundSaturation) {
		ColorMatrix matrix = ColorMatrices.adjust(backgroundHue,
				backgroundSaturation, backgroundBrightness, primary);
		getTrackDrawable().setColorFilter(new ColorMatrixColorFilter(matrix));
		getThumbDrawable().setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	public boolean isOn() {
		return isChecked();
	}

	public String getLabel() {
		return (String) getText();
	}

	public float measureLabel(String fontFamily) {
		return script.getDpTextSize(this, fontFamily);
	}

	public void setCheckedSilently(boolean state) {
		suppressEvents = false;
		this.setChecked(state);
		suppressEvents = true;
	}

	/**
	 * With checked false the track gets a fixed grey at alpha 0x44, about 27%, instead of color.
	 * tintMode must be a PorterDuff.Mode name.
	 */
	public void applyTint(int color, String tintMode, String options,
			boolean checked) {
		if (!options.toLowerCase().contains("notrack")) {
			// translucent grey track while the switch is off
			getTrackDrawable().setColorFilter(
					checked ? color : 0x44AAAAAA,
					PorterDuff.Mode.valueOf(tintMode));
		}
		if (!options.toLowerCase().contains("nothumb")) {
			getThumbDrawable()
					.setColorFilter(color, PorterDuff.Mode.valueOf(tintMode));
		}
	}

	public void setTargetName(String name) {
		this.targetName = name;
	}

	public void setLabel(String newLabel) {
		setText(newLabel);
		setTextOn(newLabel);
		setTextOff(newLabel);
	}

	public void setFont(float fontSize, String fontFamily) {
		script.setTextViewSize(this, fontSize, fontFamily);
	}

	@Override
	public void setChecked(boolean state) {
		super.setChecked(state);
		// Re-tints only the track ("nothumb") on each state change, so it shows the accent when on
		// and grey when off. This is skipped for system style, before initialization, or when
		// there is no accent color.
		if (initialized && !ChromeClient.theme.useSystemStyle && ChromeClient.theme.accentColor > -1)
			applyTint((int) ChromeClient.theme.accentColor, "SRC_IN", "nothumb", state);
	}
}
