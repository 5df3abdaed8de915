/*
 * Shows a grid of image files taken from a separated list, with one image per cell. The
 * constructor sets the column count and the cell size, then builds an anonymous adapter that reads
 * the shared files list each time a cell is bound, so setList only has to refill that list and
 * notify the adapter. Each cell's bitmap comes from loadImage, which opens the file through
 * openImage twice: once to read its size and once to decode it subsampled against the cell size. A
 * tap or long press sets the script's eventSourceId and then calls the matching script function
 * with the JSON-quoted file name and its index.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import unnamed.ScriptUtils;

/**
 * A grid of images from a comma-separated list of image files (app files or "/android_asset/"
 * assets), in the given number of columns (0 or less: as many as fit). A touch on an image calls
 * the script's click (or long-click) function with the file and its index. Image sizes are in
 * pixels; without them the cells are square. Option "nosound".
 */
public class ImageGridIF extends GridView implements IBase, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    public String elementId;
    public String clickScript;
    public String longClickScript;
    public IOIOScript script;
    public String options;
    public final ArrayList<String> files = new ArrayList<>();
    /** The height of a cell in pixels, or WRAP_CONTENT. */
    public int cellHeight;
    public final BaseAdapter adapter;

    public ImageGridIF(Context context, String list, float width, float height, int columns, int imageWidth,
            int imageHeight, String options) {
        super(context);
        script = (IOIOScript) context;
        this.options = options.toLowerCase(Locale.ROOT);
        // AUTO_FIT lets GridView work out the column count from the column width.
        setNumColumns(columns > 0 ? columns : AUTO_FIT);
        if (imageWidth > 0) {
            setColumnWidth(imageWidth);
        }
        // With a fixed image width the columns keep that width and spare room goes between them;
        // otherwise the columns widen to share the grid's width.
        setStretchMode(imageWidth > 0 ? STRETCH_SPACING : STRETCH_COLUMN_WIDTH);
        // Example: no image width, 3 columns and a width of 300 give cells 100 wide; with no
        // column count or width this is 0.
        int cellWidth = imageWidth > 0 ? imageWidth : columns > 0 && width > 0 ? (int) (width / columns) : 0;
        // Falling back to the cell width makes the cells square; WRAP_CONTENT is negative, so
        // loadImage's Math.max then goes by the column width alone.
        cellHeight = imageHeight > 0 ? imageHeight : cellWidth > 0 ? cellWidth : AbsListView.LayoutParams.WRAP_CONTENT;
        if (this.options.contains("nosound")) {
            setSoundEffectsEnabled(false);
        }
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell when the grid hands one back.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView
                        : new ImageView(getContext());
                // Set on every bind, so a reused cell also picks up the current cellHeight;
                // MATCH_PARENT fills the column's width.
                image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The file is read and decoded again each time a cell is bound; a null from a
                // failed load leaves the cell empty.
                image.setImageBitmap(loadImage(files.get(position)));
                return image;
            }
        };
        // The adapter must be set before setList, because setList calls notifyDataSetChanged on
        // it.
        setAdapter(adapter);
        setList(list, ",");
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    /**
     * Asset paths lose their prefix and are opened through the AssetManager; other names are
     * resolved against the app path, and an unresolved one becomes an IOException that loadImage
     * logs.
     */
    private InputStream openImage(String file) throws IOException {
        if (file.startsWith("/android_asset/")) {
            return getContext().getAssets().open(file.substring("/android_asset/".length()));
        }
        String path = ScriptUtils.resolvePath(file, IOIOScript.appPath);
        if (path == null) {
            throw new IOException("No such file: " + file);
        }
        return new FileInputStream(path);
    }

    /** Decodes an image, scaled down by powers of two while it stays larger than a cell. */
    private Bitmap loadImage(String file) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass fills only outWidth and outHeight without allocating pixels; it uses
            // up the stream, so the image is opened again for the real decode.
            try (InputStream in = openImage(file)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int target = Math.max(getColumnWidth(), cellHeight);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            // Example: a 2000x1500 image and a target of 300 go 1→2 (1000x750)→4 (500x375), then
            // stop because 2000/8=250 < 300, so both sides stay at or above the target; a target
            // of 0 or less keeps full size.
            while (target > 0 && bounds.outWidth / (decode.inSampleSize * 2) >= target
                    && bounds.outHeight / (decode.inSampleSize * 2) >= target) {
                decode.inSampleSize *= 2;
            }
            try (InputStream in = openImage(file)) {
                return BitmapFactory.decodeStream(in, null, decode);
            }
        } catch (IOException e) {
            // Any IOException is logged and gives a null bitmap, so the cell stays empty.
            Log.w("Nxt", "Cannot load image " + file + ": " + e);
            return null;
        }
    }

    @Override
    public void SetId(String id) {
        elementId = id;
    }

    /** Replaces the images with those of a list split at the separator (taken literally). */
    public void setList(String list, String separator) {
        files.clear();
        if (list != null && list.length() > 0) {
            // Pattern.quote makes a separator such as "|" or "." match literally; split drops
            // trailing empty entries, so "a.png,b.png," gives two files, but "a,,b" keeps an empty
            // middle entry.
            files.addAll(Arrays.asList(list.split(Pattern.quote(separator))));
        }
        adapter.notifyDataSetChanged();
    }

    public void setClickScript(String callback) {
        clickScript = callback;
    }

    public void setLongClickScript(String callback) {
        longClickScript = callback;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Recorded even when no callback is set.
        script.eventSourceId = elementId;
        if (clickScript != null) {
            // The arguments text is the file as a JSON string literal, then the index, for example
            // "cat.png",2 with the quotes kept.
            script.callFunction(elementId, clickScript, JSONObject.quote(files.get(position)) + "," + position, 0);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        script.eventSourceId = elementId;
        if (longClickScript != null) {
            script.callFunction(elementId, longClickScript, JSONObject.quote(files.get(position)) + "," + position, 0);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
