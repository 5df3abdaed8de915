package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanrino.androidscriptfree.R;

import java.util.Locale;

import unnamed.ColorMatrices;
import unnamed.ScriptUtils;

/**
 * Interfaces CheckBox
 */
public class CheckBoxIF extends CheckBox implements IBase, CompoundButton.OnCheckedChangeListener {

	public String elementId;
	public String checkedScript;
	public boolean notifyListener = true;
	public IOIOScript script;
	public String style;
	public Context context;

	/**
	*Constructor
	@param context activity
	@param style style of checkBox
	 */
	public CheckBoxIF(Context context, String style) {
		super(context);
		this.script = (IOIOScript) context;
		// Style flags are substring matches on this string; theme options are appended below.
		this.style = style.toLowerCase();
		this.context = context;
		this.setOnCheckedChangeListener(this);
		//Apply themestyle
		if (ChromeClient.theme.checkBoxOptions != null) {
			this.style += ChromeClient.theme.checkBoxOptions.toLowerCase(Locale.ROOT);
		}
		if (ChromeClient.theme.checkBoxTextColor > -1) {
			this.setTextColor((int) ChromeClient.theme.checkBoxTextColor);
		}
		// A negative theme tint means none. SRC_IN paints the tint colour only where the drawable
		// is opaque, so the check shape keeps its form.
		if (ChromeClient.theme.checkBoxTint > -1) {
			int tint = (int) ChromeClient.theme.checkBoxTint;
			Drawable checkDrawable = getCheckDrawable();
			if (checkDrawable != null) {
				checkDrawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
				this.setButtonDrawable(checkDrawable);
			}
		} else {
			this.setButtonDrawable(getCheckDrawable());
		}
		if (ChromeClient.theme.colorAdjust != null) {
				// A new drawable is loaded here, so any tint applied above is not carried over.
				Drawable checkDrawable = getCheckDrawable();
				// The argument order (blue, alpha, green, red) must match the one in
				// applyColorMatrix.
				ColorMatrix matrix = ColorMatrices.adjust(ChromeClient.theme.colorAdjust.blue, ChromeClient.theme.colorAdjust.alpha, ChromeClient.theme.colorAdjust.green, ChromeClient.theme.colorAdjust.red);
				checkDrawable.setColorFilter(new ColorMatrixColorFilter(matrix));
				this.setButtonDrawable(checkDrawable);
		}
		IOIOScript.setFillLayout(this, this.style, "");
		if (this.style.indexOf("nosound") > -1) {
			this.setSoundEffectsEnabled(false);
		}
		// Raw pixel padding, applied only outside the holo theme.
		if (!ChromeClient.theme.holoTheme) this.setPadding(12, 0, 4, 0);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// setCheckedSilently clears this flag around setChecked. The listener runs inside that
		// call, so script callbacks and layout events are skipped.
		if (notifyListener) {
			script.eventSourceId = elementId;
			if (this.checkedScript != null) {
				script.callObject(elementId, checkedScript, "" + isChecked, 0);
			}
			IOIOScript.fireLayoutEvent(this, elementId);
		}
	}
	@Override
	public void SetId(String id) {
		elementId = id;
	}


	/**
	obtain checked state
	@return checked state
	*/
	public boolean getCheckedState() {
		return this.isChecked();
	}
	/**
	obtain the label text of the checkbox
	@return the label text
	*/
	public String getLabel() {
		return (String) getText();
	}
	/**
	obtain the value of a named property of this view
	@param property the property name
	@return value
	*/
	public float getFloatProperty(String property) {
		return script.getDpTextSize(this, property);
	}
	public void setCheckedSilently(boolean state) {
		notifyListener = false;
		this.setChecked(state);
		notifyListener = true;
	}

	/**
	 * blendMode must be the exact name of a PorterDuff.Mode constant; otherwise valueOf throws
	 * IllegalArgumentException.
	 */
	public void setTint(int color, String blendMode) {
		Drawable checkDrawable = getCheckDrawable();
		if (checkDrawable != null) {
			checkDrawable.setColorFilter(color, PorterDuff.Mode.valueOf(blendMode));
			this.setButtonDrawable(checkDrawable);
		}
	}

	public void setCheckedScript(String script) {
		checkedScript = script;
	}
	/**
	apply size
	 @param sizeIn size passed in
	 @param typeIn type of size
	*/
	public void applySize(float sizeIn, String typeIn) {
		script.setTextViewSize(this, sizeIn, typeIn);
	}

	public final Drawable getCheckDrawable() {
		int id = 0;
		if (ChromeClient.theme.holoTheme || ChromeClient.theme.holoCheckBox) {
			if (style.indexOf("dark") > -1) {
				id = ScriptUtils.getResourceIdInPackage(context, "drawable/btn_check_holo_light", "android");
			} else {
				id = ScriptUtils.getResourceIdInPackage(context, "drawable/btn_check_holo_dark", "android");
			}
		} else {
			// Non-holo themes use the bundled drawable unless "fill" asks for the platform's
			// material drawable.
			if (!this.style.contains("fill")) {
				id = R.drawable.btn_check;
			} else {
				id = ScriptUtils.getResourceIdInPackage(context, "drawable/btn_check_material_anim", "android");
			}
		}
		return this.getResources().getDrawable(id);
	}

	public void setLabel(String newLabel) {
		this.setText(newLabel);
	}

	/**
	*apply a color matrix filter to the checkbox
	@param contrast contrast adjustment
	@param brightness brightness adjustment
	@param hue hue adjustment
	@param saturation saturation adjustment
	*/
	public void applyColorMatrix(int contrast, int brightness, int hue, int saturation) {
		Drawable checkDrawable = getCheckDrawable();
		ColorMatrix matrix = ColorMatrices.adjust(hue, saturation, brightness, contrast);
		checkDrawable.setColorFilter(new ColorMatrixColorFilter(matrix));
		this.setButtonDrawable(checkDrawable);
	}




}
