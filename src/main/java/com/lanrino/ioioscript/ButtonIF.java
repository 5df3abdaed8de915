/*
 * A script-driven Button that turns a lowercased style string, plus theme button options, into its
 * background, text color, shadow, typeface and behaviour flags, then sets its text as plain or
 * HTML and takes its pixel size from script.setViewSize. Click and long click record elementId as
 * script.eventSourceId and run the stored script names through script.callObject. When the style
 * asks for autoscale, autoshrink or autosize, fitTextToBox sets the text size to fit the padded
 * box, and is called from applySize, setText and onLayout. onSizeChanged and onTextChanged set
 * needsRemeasure so that the next layout fits the text again. Labels "ok" and "cancel" are swapped
 * for the ChromeClient override labels whenever text is set.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrino.androidscriptfree.R;

import java.util.Locale;

import unnamed.CardViewImpl;
import unnamed.ClickableMovementMethod;
import unnamed.DialogStyler;
import unnamed.ScriptUtils;
import unnamed.HtmlImageGetter;
import unnamed.HtmlTagHandler;

/**
 * Interfaces Button
 */
public class ButtonIF extends Button implements IBase, View.OnClickListener, View.OnLongClickListener {
	public String clickScript;
	public String longClickScript;
	public String elementId;
	public IOIOScript script;
	public String style;
	public Context context;
	/**
	 * Last known pixel size: set from setViewSize in the constructor and by setWidth/setHeight,
	 * and used by applySize as the fit box instead of getWidth/getHeight.
	 */
	public int widthPx;
	public int heightPx;
	public boolean singleLine = false;
	public boolean autoFitEnabled = false;
	public boolean autoSizeEnabled = false;
	/**
	 * Set by size or text changes and cleared by fitTextToBox, so onLayout fits again even when
	 * its changed flag is false.
	 */
	public boolean needsRemeasure = false;
	/**
	 * Pixel bounds for fitTextToBox: the shrink step stops at minTextSize and the grow step stops
	 * at maxTextSize.
	 */
	public float maxTextSize = 88;
	public float minTextSize = 0.1f;
	public HtmlImageGetter imageGetter;
	public HtmlTagHandler htmlTagHandler = new HtmlTagHandler();
	/**
	 * Holds the label after the ok/cancel swap but before FontAwesome expansion; applySize parses
	 * it again as HTML.
	 */
	public String rawText;


	/**
	*constructor
	*@param context activity
	*@param newText text inside the button
	*@param width width of the button
	@param height height of the button
	@param style button style
	 */
	public ButtonIF(Context context, String newText, float width, float height, String style) {
		super(context);
		widthPx = 0;
		heightPx = 0;
		// Lowercasing makes every later style test case-insensitive; a null style throws
		// NullPointerException here.
		this.style = style.toLowerCase(Locale.ROOT);
		this.context = context;
		// The context must be an IOIOScript or this cast throws ClassCastException.
		script = (IOIOScript) context;
		rawText = resolveLabelOverride(newText);
		this.setTextSize(IOIOScript.defaultFontSize);

		this.setOnClickListener(this);
		this.setOnLongClickListener(this);

		//Apply themestyle
		if (ChromeClient.theme.buttonOptions != null) {
			// Theme options are appended with no separator, which works because every style test
			// below is a substring search anywhere in the string.
			this.style += ChromeClient.theme.buttonOptions.toLowerCase(Locale.ROOT);
		}
		if (ChromeClient.theme.buttonTextColor > -1) {
			this.setTextColor((int) ChromeClient.theme.buttonTextColor);
		}
		if (ChromeClient.theme.colorAdjust != null) script.applyColorMatrix(this, ChromeClient.theme.colorAdjust.red, ChromeClient.theme.colorAdjust.green, ChromeClient.theme.colorAdjust.blue, ChromeClient.theme.colorAdjust.alpha);
		if (this.style.contains("nosound")) this.setSoundEffectsEnabled(false);
		if (this.style.indexOf("link") > -1) {
			this.setMovementMethod(new ClickableMovementMethod());
		}
		// Order matters because matching is by substring: "lego-bw" and "lego-screen" must be
		// tested before "lego", and "grayxs" and "bar-gray" before "gray", or the longer keywords
		// would take the shorter one's branch.
		if (this.style.indexOf("lego-bw") > -1) {
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.lego_bw));
		} else if (this.style.indexOf("lego-screen") > -1) { 
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.lego_screen));
		} else if (this.style.indexOf("lego") > -1) {
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.lego));
			this.setTextSize(18);
			this.setTextColor(Color.WHITE);
			this.setShadowLayer(1, 0, -2, 0x66000000);
		} else if (this.style.indexOf("grayxs") > -1) {
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonxs));
			this.setTextSize(8);
			this.setTextColor(Color.DKGRAY);
			this.setShadowLayer(1, 0, 2, 0x55FFFFFF);
		} else 	if (this.style.indexOf("alum") > -1) {
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_btn_alum));
			this.setTextColor(0xff333333);
			this.setShadowLayer(1, 0, 1, 0x88FFFFFF);
			this.setTypeface(null, Typeface.BOLD);
			this.setTextSize(IOIOScript.defaultFontSize + 4);
		} else if (this.style.indexOf("bar-dark") > -1) {
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_btn_dark_up)); 
			this.setTextColor(Color.WHITE);
			this.setShadowLayer(1, 0, -2, 0x66000000);
		} else if (this.style.indexOf("bar-green") > -1) {
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_btn_green_up)); 
			this.setTextColor(Color.WHITE);
			this.setShadowLayer(1, 0, -2, 0x66000000);
		} else if (this.style.indexOf("bar-gray") > -1) {
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_btn_gray_up)); 
			this.setTextColor(Color.WHITE);
			this.setShadowLayer(1, 0, -2, 0x66000000);
		} else if (this.style.indexOf("gray") > -1) {
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
			this.setTextColor(Color.DKGRAY);
			this.setShadowLayer(1, 0, 2, 0x55FFFFFF);
			this.setTypeface(null, Typeface.BOLD);
		} else {
			// "holo" keeps the platform's default button background; "custom" installs the custom
			// drawable, the theme background and padding, falling back to 15, 0, 15, 7 dip
			// padding.
			if (!this.style.contains("holo")) {
				if (this.style.contains("custom")) {
					this.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
					ThemeStyle.CustomBackground bg = ChromeClient.theme.buttonBackground;
					if (bg != null) {
						applyCustomBackground(bg.mode, (int) bg.color, bg.alpha, (int) bg.lineColor, bg.lineWidth, bg.radius);
					}
					if (ChromeClient.theme.buttonPadding != null) {
						script.setViewPadding(this, ChromeClient.theme.buttonPadding[0], ChromeClient.theme.buttonPadding[1], ChromeClient.theme.buttonPadding[2], ChromeClient.theme.buttonPadding[3], ChromeClient.theme.buttonPaddingUnits);
					} else {
						script.setViewPadding(this, 15, 0, 15, 7, "dip");
					}
				}
			}
		}
		if (this.style.indexOf("trans") > -1) {
			// Halves the alpha of the whole view, text included; setEnabledState(true) later
			// resets it to 1.
			this.setAlpha(0.5f);
		}
		if (this.style.indexOf("dialog") > -1) {
			// Only the background is made fully transparent, so the text stays visible.
			this.getBackground().setAlpha(0);
			if (ChromeClient.theme.dialogTextColor > -1) {
				this.setTextColor((int) ChromeClient.theme.dialogTextColor);
			}
		}
		if (this.style.contains("singleline")) {
			this.setSingleLine(true);
			singleLine = true;
		}
		if (this.style.contains("monospace")) {
			this.setTypeface(Typeface.MONOSPACE);
		}
		if (this.style.contains("nowrap")) {
			this.setHorizontallyScrolling(true);
		}
		if (this.style.indexOf("bold") > -1) {
			this.setTypeface(null, Typeface.BOLD);
		}
		if (this.style.indexOf("fontawesome") > -1) {
			Typeface typeface = ScriptUtils.loadTypeface(context, "/android_asset/fonts/fontawesome-webfont.ttf", IOIOScript.mainDir);
			if (typeface != null) {
				this.setTypeface(typeface);
			}
			// Only the displayed text is expanded; rawText keeps the unexpanded label.
			newText = ScriptUtils.expandFontAwesomeIcons(context, newText);
		}
		// autoscale and autoshrink only allow shrinking; autosize also turns on the grow step in
		// fitTextToBox.
		if (this.style.contains("autoscale")) {
			autoFitEnabled = true;
		}
		if (this.style.contains("autoshrink")) {
			autoFitEnabled = true;
		}
		if (this.style.contains("autosize")) {
			autoSizeEnabled = true;
			autoFitEnabled = true;
		}

		imageGetter = new HtmlImageGetter(context, getPaint(), IOIOScript.mainDir);
		if (this.style.indexOf("html") < 0) {
			// The override is applied again because FontAwesome expansion may have changed newText
			// after rawText was set.
			this.setText(resolveLabelOverride(newText));
		} else { // Interpret newText as html
			this.setText(Html.fromHtml(resolveLabelOverride(newText), imageGetter, htmlTagHandler));
		}
		IOIOScript.setFillLayout(this, this.style, "");
		// The pixel size returned by setViewSize is the box that applySize fits text into.
		Point size = script.setViewSize(this, width, height, "");
		widthPx = size.x;
		heightPx = size.y;
	}

	public String getTextString() {
		return this.getText().toString();
	}

	public float getNumericProperty(String property) {
		return script.getDpTextSize(this, property);
	}
	/**
	*apply background color
	@param color the color to be applied
	*/
	public void setBackgroundTint(int color) {
		if (!this.style.contains("holo")) {
			if (this.style.contains("custom")) {
				// For "custom", the current state's layer list is recolored at layer index 1, its
				// fill; mutate keeps the change from reaching other drawables that share the same
				// state. Other styles get a plain background color, which replaces the styled
				// drawable.
				LayerDrawable layers = (LayerDrawable) this.getBackground().getCurrent();
				layers.mutate();
				GradientDrawable fill = (GradientDrawable) layers.getDrawable(1);
				fill.setColor(color);
				return;
			}
		}
		super.setBackgroundColor(color);
	}
	/**
	*Sets the ellipsize mode for the label.
	*@param mode The ellipsize mode. Valid values are "start", "middle", "end", "marquee" (case insensitive).
	*/
	public void setEllipsizeMode(String mode) {
		// Matching is by substring and in order, so "marquee" or "marq" selects MARQUEE; a mode
		// matching none of the keywords leaves the ellipsize setting unchanged.
		mode = mode.toLowerCase();
		TextUtils.TruncateAt truncateAt = null;
		if (mode.indexOf("start") > -1) {
			truncateAt = TextUtils.TruncateAt.START;
		} else if (mode.indexOf("marq") > -1) {
			truncateAt = TextUtils.TruncateAt.MARQUEE;
		} else if (mode.indexOf("middle") > -1) {
			truncateAt = TextUtils.TruncateAt.MIDDLE;
		} else if (mode.indexOf("end") > -1) {
			truncateAt = TextUtils.TruncateAt.END;
		}
		if (truncateAt != null) this.setEllipsize(truncateAt);
	}

	@Override
	public void SetId(String id) {
		elementId = id;
	}

	/**
	*set the OnClick script
	@param script the script to be executed when the button is pressed
	*/
	public void setClickScript(String script) {
		clickScript = script;
	}
	/**
	*set the OnLongClick script
	@param script the script to be executed when the button is long pressed
	*/
	public void setLongClickScript(String script) {
		longClickScript = script;
	}

	/**
	*set a shadow for text label
	@param radius blur radius (use 0 for a sharp shadow)
	@param delta_x offset on the x axis
	@param delta_y offset on the y axis
	@param color color of shadow
	*/
	public void setShadow(float radius, float delta_x, float delta_y, int color) {
		this.setShadowLayer(radius, delta_x, delta_y, color);
	}

	public void setEnabledState(boolean enabled) {
		this.setEnabled(enabled);
		// Enabling always sets alpha to 1, which also drops the 0.5 alpha of the "trans" style;
		// disabling dims to 0.4, or to 0.8 when the theme asks for high disabled alpha.
		if (enabled == true) {
			this.setAlpha(1);
		} else {
			if (!ChromeClient.theme.highDisabledAlpha) {
				this.setAlpha(0.4f);
			} else {
				this.setAlpha(0.8f);
			}
		}
	}

	/**
	*set label of button
	@param label label of button
	*/
	public void setLabel(String label) {
		// rawText gets the swapped but unexpanded label, while the displayed text is expanded and
		// then swapped, so "OK" shows okLabel when that is set.
		rawText = resolveLabelOverride(label);
		if (style.indexOf("fontawesome") > -1) {
	 		label = ScriptUtils.expandFontAwesomeIcons(context, label);
		}
		this.setText(resolveLabelOverride(label));
	}
	/**
	 * Exact, case-insensitive match under Locale.ROOT: "OK" becomes okLabel and "Cancel" becomes
	 * cancelLabel when those are non-null, while "okay" or "ok " stay unchanged. A null label
	 * throws NullPointerException.
	 */
	public final String resolveLabelOverride(String label) {
		String lower = label.toLowerCase(Locale.ROOT);
		String result = label;
		if (ChromeClient.okLabel != null && lower.equals("ok")) {
			result = ChromeClient.okLabel;
		} else {
			if (ChromeClient.cancelLabel != null) {
				if (lower.equals("cancel")) {
					result = ChromeClient.cancelLabel;
				}
			}
		}
		return result;
	}
	/**
	*Sets the font for the label from a file
	@param path path to a TTF or OTF file (String)
	*/
	public void setFontFile(String path) {
		Typeface typeface = ScriptUtils.loadTypeface(context, path, IOIOScript.mainDir);
		if (typeface != null) {
			this.setTypeface(typeface);
		}
	}

	/**
	*set label of button to html formated text
	@param htmlCode html code
	*/
	public void setHtmlText(String htmlCode) {
		// Same order as setLabel, but the expanded text is parsed as HTML with this button's image
		// getter and tag handler.
		rawText = resolveLabelOverride(htmlCode);
		String result = htmlCode;
		if (style.indexOf("fontawesome") > -1) {
	 		result = ScriptUtils.expandFontAwesomeIcons(context, result);
		}
		this.setText(Html.fromHtml(resolveLabelOverride(result),imageGetter, htmlTagHandler));
	}

	/**
	Apply custom background with a pressed state
	*/
	public void applyCustomBackground(int mode, int color, float alpha, int lineColor, int lineWidth, float radius) {
		// Does nothing unless the style contains "custom". The drawable is loaded twice so the
		// resting and pressed looks are styled separately, the last styleLayers argument choosing
		// the pressed variant.
		if (style.contains("custom")) {
			LayerDrawable restBackground = (LayerDrawable) context.getResources().getDrawable(R.drawable.btn_cust_up);
			DialogStyler.styleLayers(context, restBackground, mode, color, alpha, lineColor, lineWidth, radius, -2L, false);
			LayerDrawable pressedBackground = (LayerDrawable) context.getResources().getDrawable(R.drawable.btn_cust_up);
			DialogStyler.styleLayers(context, pressedBackground, mode, color, alpha, lineColor, lineWidth, radius, -2L, true);
			StateListDrawable stateListDrawable = new StateListDrawable();
			// StateListDrawable uses the first state set that matches, so the pressed entry must
			// come before the empty catch-all set or it would never show.
			stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedBackground);
			stateListDrawable.addState(new int[]{}, restBackground);
			setBackgroundDrawable(stateListDrawable);
		}
	}

	/**overrides onClick<br>
	calls back the script defined by the user in setClickScript
	*/
	@Override
	public void onClick(View v) {
		// eventSourceId is set even when no script is assigned.
		script.eventSourceId = elementId;
		// Nothing runs when no click script is set; an empty event-data string is passed.
		if (clickScript != null) script.callObject(elementId, clickScript, "", 0);
	}

	/**overrides onLongClick<br>
	calls back the script defined by the user in setLongClickScript
	*/
	@Override
	public boolean onLongClick(View v) {
		script.eventSourceId = elementId;
		if (longClickScript != null) script.callObject(elementId, longClickScript, "", 0);
		// Returning true consumes the long press, so onClick does not also fire when the finger
		// lifts.
		return true;
	}

	/**
	*apply user specified size
	 @param sizeIn size passed in
	 @param typeIn type of size
	*/
	public void applySize(float sizeIn, String typeIn) {
		// setText here goes through the overridden setText, which also fits the text when autofit
		// is on.
		if (style.indexOf("html") > -1) { // refresh for img tags
			this.setText(Html.fromHtml(rawText,imageGetter, htmlTagHandler));
		}
		if (autoFitEnabled != true) {
			script.setTextViewSize(this, sizeIn, typeIn);
		} else {
			if (CardViewImpl.logEnabled) Log.d("Nxt", "ToPixelsIn: " + sizeIn + " mode:" + typeIn);
			// The requested size is turned into pixels first, so the fit works in the same units
			// as the box and the measured text.
			float newFontSize = IOIOScript.getDefaultTextSize(context, sizeIn, typeIn);
			if (CardViewImpl.logEnabled) Log.d("Nxt", "ToPixelsOut: " + newFontSize);
			// The box is the stored pixel size minus compound padding, clamped at zero; a zero box
			// makes fitTextToBox return without change.
			int availableWidth = widthPx - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int availableHeight = heightPx - getCompoundPaddingBottom() - getCompoundPaddingTop();
			availableWidth = Math.max(0, availableWidth);
			availableHeight = Math.max(0, availableHeight);
			fitTextToBox(availableWidth, availableHeight, newFontSize);
		}
	}

	public final void fitTextToBox(int availableWidth, int availableHeight, float newFontSize) {
		CharSequence text = getText();
		// Returns early on empty text or a zero-sized box, for example when setText runs before
		// the first layout and getWidth is still 0.
		if (text == null || text.length() == 0 || availableWidth == 0 || availableHeight == 0) return;
		// A size of 0 or less, as passed by onLayout and setText, means start from the paint's
		// current text size.
		float targetTextSize = newFontSize > 0 ? newFontSize : getPaint().getTextSize();
		Rect textBounds;
		// Step 1: Shrink if too big
		while (true) {
			textBounds = ScriptUtils.measureText(text, getPaint(), availableWidth, targetTextSize, singleLine);
			// Width is only tested for single-line text; multi-line text is measured against
			// availableWidth and only its height is tested.
			boolean widthOk = !singleLine || textBounds.width() <= availableWidth;
			boolean heightOk = textBounds.height() <= availableHeight;
			if (widthOk && heightOk) break;
			if (targetTextSize <= minTextSize) break;
			// Shrinks in 1px steps, clamped so it never goes below minTextSize, where the check
			// above ends the loop. Example: start 20px, box height 30, measured heights 36, 31, 29
			// give 18px.
			targetTextSize = Math.max(targetTextSize - 1f, minTextSize);
			if (CardViewImpl.logEnabled) Log.d("Nxt", "yyy - targetTextSize: " + targetTextSize);
		}
		// Step 2: Grow if autoSize enabled and smaller than box
		if (autoSizeEnabled) {
			while (true) {
				// Each pass measures the next size up, so growth stops before a size that would
				// not fit. Example: at 18px in a box 40 high, 19px measuring 37 is accepted since
				// 37 is under 38, and 20px measuring 39 stops the loop at 19px.
				textBounds = ScriptUtils.measureText(text, getPaint(), availableWidth, Math.min(targetTextSize + 1f, maxTextSize), singleLine);
				// Grows in 1px steps while the text at the next size is more than 2px inside the
				// box in both directions, up to maxTextSize (88).
				boolean widthFits = textBounds.width() < availableWidth - 2;
				boolean heightFits = textBounds.height() < availableHeight - 2;
				if (!widthFits || !heightFits) break;
				if (targetTextSize >= maxTextSize) break;
				targetTextSize = Math.min(targetTextSize + 1f, maxTextSize);
			}
		}
		// The size is set in pixels so it is not scaled again by display density.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
		// Cleared after fitting, because setText's onTextChanged sets the flag again before this
		// method runs.
		needsRemeasure = false;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Uses the actual layout bounds rather than widthPx/heightPx and fits before the children
		// are laid out.
		if (autoFitEnabled && (changed || needsRemeasure)) {
			int availableWidth = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int availableHeight = (bottom - top) - getCompoundPaddingTop() - getCompoundPaddingBottom();
			availableWidth = Math.max(0, availableWidth);
			availableHeight = Math.max(0, availableHeight);
			fitTextToBox(availableWidth, availableHeight, 0);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The new size is only measured on the next onLayout.
		needsRemeasure = true;
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		needsRemeasure = true;
	}
	@Override
	public void setHeight(int pixelHeight) {
		// Keeps heightPx in step for applySize's fit box; setWidth does the same for widthPx.
		heightPx = pixelHeight;
		super.setHeight(pixelHeight);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		if (autoFitEnabled) {
			// Uses the current view size, which is zero before the first layout, so fitting is
			// then skipped and left to onLayout.
			int availableWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int availableHeight = getHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();

			availableWidth = Math.max(0, availableWidth);
			availableHeight = Math.max(0, availableHeight);

			fitTextToBox(availableWidth, availableHeight, 0);
		}
	}
	@Override
	public void setWidth(int pixelWidth) {
		widthPx = pixelWidth;
		super.setWidth(pixelWidth);
	}

}
