/*
 * Drop-down list whose items come from a separated string, with an adapter that styles both the
 * closed view and the drop-down rows from per-widget settings and theme colors. Selecting an item
 * sends its quoted text and position to the script and fires a layout event. The suppressSelection
 * flag swallows the single selection event caused by programmatic loading or selection. The
 * adapter reads the style fields each time it builds a row, so the setters only need to refresh
 * the adapter.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import unnamed.CardViewImpl;
import unnamed.ColorMatrices;
import unnamed.ScriptUtils;

public class SpinnerIF extends Spinner implements IBase,
		AdapterView.OnItemSelectedListener {

	/**
	 * Rows are restyled on every bind, so changes to the outer fields appear after
	 * notifyDataSetChanged.
	 */
	public class StyledItemAdapter extends ArrayAdapter<String> {

		public StyledItemAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			// The platform list selector gets the same color matrix as the spinner background.
			if (colorMatrix != null) {
				int resourceId = ScriptUtils.getResourceIdInPackage(context,
						"drawable/list_selector_holo_dark", "android");
				Drawable selector = context.getResources().getDrawable(
						resourceId);
				selector.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
				view.setBackgroundDrawable(selector);

			}
			TextView tv = view.findViewById(android.R.id.text1);
			// A theme list color replaces the selector. The empty state set is added last, so it
			// applies only when the row is not pressed; the pressed state shows the color
			// shade-adjusted by 0.1.
			if (ChromeClient.theme.listBackColor > -1) {
				int notPressedColor = (int) ChromeClient.theme.listBackColor;
				int pressedColor = ScriptUtils.adjustColorShade(
						(int) ChromeClient.theme.listBackColor, .1f);
				StateListDrawable background = new StateListDrawable();
				background.addState(new int[] { android.R.attr.state_pressed },
						new ColorDrawable(pressedColor));
				background.addState(new int[0], new ColorDrawable(notPressedColor));
				view.setBackgroundDrawable(background);
			}
			// Text color precedence is the widget textColor, then the theme list text color, then
			// white; -1 marks a value as unset.
			tv.setTextColor(textColor > -1 ? (int) textColor
					: (ChromeClient.theme.listTextColor > -1 ? (int) ChromeClient.theme.listTextColor
							: Color.WHITE));
			if (fontSize > -1) {
				script.setTextViewSize(tv, fontSize, fontFamily);
			}
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView tv = view.findViewById(android.R.id.text1);
			tv.setTextColor(textColor > -1 ? (int) textColor
					: (ChromeClient.theme.listTextColor > -1 ? (int) ChromeClient.theme.listTextColor
							: Color.WHITE));
			if (fontSize > -1) {
				script.setTextViewSize(tv, fontSize, fontFamily);
			}
			return view;
		}
	}

	public String elementId;
	public String targetName;
	public StyledItemAdapter adapter;
	/**
	 * When true, the next onItemSelected skips the script call and the layout event; the flag is
	 * cleared after every selection event.
	 */
	public boolean suppressSelection = false;
	public ColorMatrix colorMatrix = null;
	public Context context;
	public long textColor = -1;
	public float fontSize = -1;
	public String fontFamily = "";
	public IOIOScript script;
	public String options;

	public SpinnerIF(Context context, String items, String options) {
		super(context);
		this.script = (IOIOScript) context;
		this.context = context;
		this.options = options.toLowerCase();
		loadItems(items, ",", true);
		setOnItemSelectedListener(this);

		if (ChromeClient.theme.colorAdjust != null) {
			colorMatrix = ColorMatrices.adjust(ChromeClient.theme.colorAdjust.hue,
					ChromeClient.theme.colorAdjust.saturation, ChromeClient.theme.colorAdjust.brightness,
					ChromeClient.theme.colorAdjust.primary);
			this.getBackground().setColorFilter(
					new ColorMatrixColorFilter(colorMatrix));
		}

		IOIOScript.setFillLayout(this, this.options, "");
		if (this.options.indexOf("nosound") > -1) {
			setSoundEffectsEnabled(false);
		}
	}

	public void selectItem(String title) {
		final String selectedItem = getSelectedText();
		if (selectedItem != null && selectedItem.equals(title))
			return;
		if (CardViewImpl.logEnabled)
			Log.d("Nxt", "width: " + getWidth());
		int position = -1;
		// Finds the first item exactly equal to title, case-sensitive; an unknown title leaves the
		// selection unchanged.
		for (int i = 0, count = adapter.getCount(); i < count; i++) {
			if (adapter.getItem(i).compareTo(title) == 0) {
				position = i;
				break;
			}
		}
		if (position > -1) {
			// The flag is set only when the spinner has width, so only then is the event from
			// setSelection not reported.
			if (getWidth() > 0)
				suppressSelection = true;
			setSelection(position);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (CardViewImpl.logEnabled)
			Log.d("Nxt", "onItemSelected: " + id);
		if (!suppressSelection) {
			if (this.targetName != null) {
				script.callObject(
						elementId,
						this.targetName,
						"\\\"" + ((TextView) view).getText() + "\\\"," + position,
						0);
			}
			IOIOScript.fireLayoutEvent(this, elementId);
		}
		// Reset after every event so that suppression covers exactly one selection.
		suppressSelection = false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
	}

	@Override
	public void SetId(String id) {
		elementId = id;
	}

	public void applyColorTransform(int primary, int backgroundBrightness,
			int backgroundHue, int backgroundSaturation) {
		colorMatrix = ColorMatrices.adjust(backgroundHue, backgroundSaturation,
				backgroundBrightness, primary);
		getBackground()
				.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
	}

	public String getSelectedText() {
		// Stays null when no item view is selected.
		String text = null;
		TextView tv = (TextView) getSelectedView();
		if (tv != null) {
			text = tv.getText().toString();
		}
		return text;
	}

	public float measureSelected(String family) {
		return script.getDpTextSize((TextView) getSelectedView(), family);
	}

	public void setItems(String items, String separator) {
		loadItems(items, separator, true);
	}

	public void loadItems(String items, String separator, boolean noEvent) {
		// String.split treats separator as a regex and drops trailing empty items; for example,
		// "a,b,," gives two items.
		String[] itemsArray = items.split(separator);
		adapter = new StyledItemAdapter(context,
				android.R.layout.simple_spinner_item, itemsArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
		// The flag suppresses the next selection event when noEvent is true or the spinner already
		// has width. setItems and the constructor always pass true.
		if (getWidth() > 0 || noEvent)
			suppressSelection = true;
	}

	public void setTargetName(String name) {
		this.targetName = name;
	}

	public void setTextColor(long textColor) {
		this.textColor = textColor;
		// Re-binds the visible rows so the new color is applied.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void setFont(float fontSize, String fontFamily) {
		this.fontSize = fontSize;
		this.fontFamily = fontFamily;
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
