/*
 * Shows text rows from a separated list held in items, which the ArrayAdapter displays directly.
 * The constructor reads the option flags and, when a CSS file resolves, loads the row colours and
 * text size into fields before it builds the adapter. getView then applies those fields to every
 * row it binds. Each method that changes the items or the style notifies the adapter so that the
 * visible rows are rebuilt. A tap or long press sets the script's eventSourceId and then calls the
 * matching script function with the JSON-quoted item and its index.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ScriptUtils;

/**
 * A list of text items, from a comma-separated list. A touch on an item calls the script's click
 * (or long-click) function with the item and its index. Options: "html" shows items as HTML,
 * "nosound". The CSS file, if any, gives the rows' color, background-color and font-size.
 */
public class ListIF extends ListView implements IBase, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Captures a property name and its value up to ';' or '}'; "background-color" comes before
     * "background" in the alternation, so the longer name is matched whole, and both forms set the
     * background.
     */
    private static final Pattern CSS_RULE = Pattern.compile("(background-color|background|color|font-size)\\s*:\\s*([^;}]+)");

    public String elementId;
    public String clickScript;
    public String longClickScript;
    public IOIOScript script;
    public String options;
    public boolean html;
    public final ArrayList<String> items = new ArrayList<>();
    public final ArrayAdapter<String> adapter;
    /**
     * -1 means unset; colours are kept as unsigned 32-bit ARGB in a long, so opaque white
     * 0xFFFFFFFF, which is -1 as an int, becomes 4294967295 and still counts as set.
     */
    public long textColor = -1;
    public long backColor = -1;
    public float textSize = -1;
    /**
     * Unit passed to setTextViewSize when the CSS gives none.
     */
    public String textUnits = "px";

    public ListIF(Context context, String list, String options, String cssFile) {
        super(context);
        script = (IOIOScript) context;
        this.options = options.toLowerCase(Locale.ROOT);
        html = this.options.contains("html");
        if (this.options.contains("nosound")) {
            setSoundEffectsEnabled(false);
        }
        // No CSS file, or one that does not resolve, leaves the rows unstyled.
        String cssPath = cssFile != null && cssFile.length() > 0 ? ScriptUtils.resolvePath(cssFile, IOIOScript.appPath) : null;
        if (cssPath != null) {
            loadStyle(cssPath);
        }
        // simple_list_item_1 is a single TextView, which is why super.getView's result can be cast
        // below; the adapter wraps items itself, so changes show after a notify.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                if (html) {
                    // Replaces the plain text that super set with the parsed HTML.
                    row.setText(Html.fromHtml(items.get(position), Html.FROM_HTML_MODE_LEGACY));
                }
                // Each style is applied only when it is set (above -1); the cast brings back the
                // int ARGB bits.
                if (textColor > -1) {
                    row.setTextColor((int) textColor);
                }
                if (backColor > -1) {
                    row.setBackgroundColor((int) backColor);
                }
                if (textSize > -1) {
                    script.setTextViewSize(row, textSize, textUnits);
                }
                return row;
            }
        };
        setAdapter(adapter);
        setList(list, ",");
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    /** Reads the rows' colours and text size from a small CSS file: "color: #ffffff; font-size: 18px". */
    private void loadStyle(String path) {
        try {
            String css = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            Matcher rule = CSS_RULE.matcher(css);
            while (rule.find()) {
                String name = rule.group(1);
                String value = rule.group(2).trim();
                if (name.equals("font-size")) {
                    // Splits the value into a number and unit letters: "18px" gives 18 and px,
                    // "1.2em" gives 1.2 and em, and a bare "18" falls back to px; a value such as
                    // "large" does not match and is ignored.
                    Matcher size = Pattern.compile("([0-9.]+)\\s*([a-z]*)").matcher(value);
                    if (size.matches()) {
                        textSize = Float.parseFloat(size.group(1));
                        textUnits = size.group(2).length() > 0 ? size.group(2) : "px";
                    }
                } else if (name.equals("color")) {
                    // parseColor accepts forms such as #RRGGBB and #AARRGGBB; a bad value throws
                    // IllegalArgumentException, which stops the loop, so rules already read keep
                    // their values and later ones are skipped.
                    textColor = Color.parseColor(value) & 0xffffffffL;
                } else {
                    backColor = Color.parseColor(value) & 0xffffffffL;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // A bad number in font-size throws NumberFormatException, which is an
            // IllegalArgumentException and is caught here too.
            Log.w("Nxt", "Cannot use list style " + path + ": " + e);
        }
    }

    @Override
    public void SetId(String id) {
        elementId = id;
    }

    /** Replaces the items with those of a list split at the separator (taken literally). */
    public void setList(String list, String separator) {
        items.clear();
        if (list != null && list.length() > 0) {
            items.addAll(Arrays.asList(list.split(Pattern.quote(separator))));
        }
        adapter.notifyDataSetChanged();
    }

    public String getList(String separator) {
        // An empty list gives ""; joining and then calling setList restores the items only if no
        // item contains the separator.
        return String.join(separator, items);
    }

    public void addItem(String item) {
        items.add(item);
        adapter.notifyDataSetChanged();
    }

    public void removeItem(int index) {
        // Out-of-range indexes are ignored, with no notify.
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            adapter.notifyDataSetChanged();
        }
    }

    public String getItem(int index) {
        // Returns null for an out-of-range index.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public void setClickScript(String callback) {
        clickScript = callback;
    }

    public void setLongClickScript(String callback) {
        longClickScript = callback;
    }

    /**
     * Takes the same unsigned ARGB long; -1 or less turns off the text colour for rows bound after
     * this.
     */
    public void setTextColor(long color) {
        textColor = color;
        adapter.notifyDataSetChanged();
    }

    public void applySize(float size, String units) {
        textSize = size;
        textUnits = units;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        script.eventSourceId = elementId;
        if (clickScript != null) {
            // Same argument format as the image grid: the quoted item text, a comma, then the
            // index.
            script.callFunction(elementId, clickScript, JSONObject.quote(items.get(position)) + "," + position, 0);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        script.eventSourceId = elementId;
        if (longClickScript != null) {
            script.callFunction(elementId, longClickScript, JSONObject.quote(items.get(position)) + "," + position, 0);
        }
        // Consuming the long press keeps a click from following it.
        return true;
    }
}
