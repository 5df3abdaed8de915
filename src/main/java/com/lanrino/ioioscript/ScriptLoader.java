/*
 * Builds an AlertDialog whose list is backed by the ArrayAdapter items, so code that changes items
 * before show changes what the dialog lists. Choosing an entry calls the script function set by
 * setOnSelect on the element named by SetId.
 */
package com.lanrino.ioioscript;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.ArrayAdapter;

import unnamed.RoundedDrawableFactory;

/** A script's list dialog (createFileHandle): a title over a comma-separated list of items. */
public class ScriptLoader implements IBase {
    public Context context;
    public String elementId;
    public String onSelect;
    public ArrayAdapter<String> items;
    public AlertDialog dialog;

    public ScriptLoader(Context context, String title, String list, ThemeStyle theme, String options) {
        this.context = context;
        items = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item);
        // The check is needed because splitting an empty string would give one empty item.
        if (list.length() > 0) {
            items.addAll(list.split(","));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setAdapter(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Sends the item in escaped quotes, then its index, as SpinnerIF does.
                ((IOIOScript) ScriptLoader.this.context).callObject(elementId, onSelect,
                        "\\\"" + items.getItem(which) + "\\\"," + which, 0);
            }
        });
        dialog = builder.create();
        if (theme == null) {
            theme = ChromeClient.defaultTheme;
        }
        // A negative backColor keeps the dialog's default window; otherwise cornerRadius is read
        // in dp, so 8 dp on a screen of density 2 gives a 16 px radius.
        if (theme.backColor > -1) {
            float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, theme.cornerRadius,
                    context.getResources().getDisplayMetrics());
            dialog.getWindow().setBackgroundDrawable(RoundedDrawableFactory.create((int) theme.backColor, radius));
        }
    }

    @Override
    public void SetId(String id) {
        elementId = id;
    }

    /** Sets the script function called with (item, index) when an item is chosen. */
    public void setOnSelect(String callback) {
        onSelect = callback;
    }

    public void show() {
        dialog.show();
    }
}
