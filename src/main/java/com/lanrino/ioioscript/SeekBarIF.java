/*
 * Wraps a themed seek bar whose progress runs from 0 to 1000 and is reported to the script as a
 * value scaled to 0..scale, throttled in time. Theme settings pick the drawables and tints at
 * construction. Progress changes flow through onProgressChanged to script.callObject and a layout
 * event, unless setValueSilently suppresses them.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.widget.SeekBar;

import com.lanrino.androidscriptfree.R;

import unnamed.ColorMatrices;

public class SeekBarIF extends SeekBar implements IBase,
		SeekBar.OnSeekBarChangeListener {

	public String elementId;
	public String targetName;
	/**
	 * Upper end of the reported range; progress 1000 maps to this value.
	 */
	public float scale = 1000f;
	public boolean reportEnabled = true;
	/**
	 * Minimum gap between reports; changes that arrive within this gap after the last report are
	 * not sent.
	 */
	public float reportIntervalMs = 100;
	public long lastReportTime = 0;
	public IOIOScript script;
	public String options;

	public SeekBarIF(Context context, String options) {
		super(context);
		this.script = (IOIOScript) context;
		this.options = options.toLowerCase();
		this.setMax(1000);
		if (!ChromeClient.theme.useSystemStyle && !ChromeClient.theme.useSystemSeekBar) {
			this.setProgressDrawable(context.getResources().getDrawable(
					R.drawable.custom_seekbar));
			this.setThumb(context.getResources().getDrawable(
					R.drawable.btn_round));
			if (ChromeClient.theme.tint != null && ChromeClient.theme.tintButtons) {
				// Applies a MULTIPLY tint to the thumb only. The accent step below then tints the
				// track with SRC_IN, and also the thumb when the system seek bar is used.
				applyTint((int) ChromeClient.theme.tint.color, "MULTIPLY", "notrack");
			}
		}
		if (ChromeClient.theme.accentColor > -1) {
			applyTint((int) ChromeClient.theme.accentColor, "SRC_IN", ChromeClient.theme.useSystemSeekBar ? ""
					: "nothumb");
		}
		if (ChromeClient.theme.colorAdjust != null) {
			// Brightness is raised by 20 unless it is -80 or lower; for example, -50 becomes -30
			// while -90 stays -90.
			applyColorTransform(ChromeClient.theme.colorAdjust.primary, ChromeClient.theme.colorAdjust.brightness
					+ (ChromeClient.theme.colorAdjust.brightness > -80 ? 20 : 0), ChromeClient.theme.colorAdjust.hue,
					ChromeClient.theme.colorAdjust.saturation);
		}
		this.setOnSeekBarChangeListener(this);
		IOIOScript.setFillLayout(this, this.options, "");
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (!reportEnabled || targetName == null)
			return;
		if (System.currentTimeMillis() - lastReportTime > reportIntervalMs) {
			// With scale 5, progress 500 is sent as "2.5".
			script.callObject(elementId, targetName, ""
					+ (progress * scale / 1000f), 0);
			lastReportTime = System.currentTimeMillis();
			IOIOScript.fireLayoutEvent(this, elementId);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void SetId(String id) {
		elementId = id;
	}

	public void applyColorTransform(int primary, int backgroundBrightness,
			int backgroundHue, int backgroundSaturation) {
		ColorMatrix matrix = ColorMatrices.adjust(backgroundHue,
				backgroundSaturation, backgroundBrightness, primary);
		getProgressDrawable().setColorFilter(new ColorMatrixColorFilter(matrix));
		getThumb().setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	public float getScaledValue() {
		return getProgress() * scale / 1000f;
	}

	public void applyTint(int color, String tintMode, String options) {
		if (!options.toLowerCase().contains("notrack")) {
			// PorterDuff.Mode.valueOf throws IllegalArgumentException when tintMode is not a mode
			// name.
			getProgressDrawable().setColorFilter(color,
					PorterDuff.Mode.valueOf(tintMode));
		}
		if (!options.toLowerCase().contains("nothumb")) {
			getThumb()
					.setColorFilter(color, PorterDuff.Mode.valueOf(tintMode));
		}
	}

	public void setReportIntervalMs(float intervalMs) {
		this.reportIntervalMs = intervalMs;
	}

	public void setTargetName(String name) {
		this.targetName = name;
	}

	public void setScale(float range) {
		this.scale = range;
	}

	public void setValueSilently(float value) {
		// Reporting is off while setProgress runs, so the listener call it makes returns early.
		// The value is converted back to progress with the fraction truncated; for example, 2.5
		// with scale 5 gives 500.
		this.reportEnabled = false;
		setProgress((int) (1000f * value / scale));
		this.reportEnabled = true;
	}
}
