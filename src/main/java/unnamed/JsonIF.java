package unnamed;

import android.content.Context;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The script's JSON file helper: reads and writes JSON files (APK assets can be read) and gets or sets one
 * value of a file's top-level object. The option "pretty" writes indented JSON.
 */
public class JsonIF implements IBase {
    public final Context context;
    public final IEvent events;
    public final boolean pretty;
    public String id;

    public JsonIF(Context context, IEvent events, String options) {
        this.context = context;
        this.events = events;
        this.pretty = options != null && options.toLowerCase(Locale.ROOT).contains("pretty");
    }

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    private Object read(String file) throws IOException, JSONException {
        return new JSONTokener(ScriptUtils.readTextFile(context.getAssets(), file, null, IOIOScript.appPath))
                .nextValue();
    }

    private String text(Object value) throws JSONException {
        if (pretty && value instanceof JSONObject) {
            return ((JSONObject) value).toString(2);
        } else if (pretty && value instanceof JSONArray) {
            return ((JSONArray) value).toString(2);
        }
        return String.valueOf(value);
    }

    /** The file's JSON text (checked, and indented with "pretty"); null when it is missing or no JSON. */
    public String load(String file) {
        try {
            return text(read(file));
        } catch (IOException | JSONException e) {
            ErrorReporter.report(e, new StringBuilder("Load failed: "), events);
            return null;
        }
    }

    /** Writes the JSON text to the file, after checking it. */
    public void save(String file, String json) {
        try {
            ScriptUtils.writeFile(context, file, text(new JSONTokener(json).nextValue()), "", null, IOIOScript.appPath);
        } catch (JSONException e) {
            ErrorReporter.report(e, new StringBuilder("Save failed: "), events);
        }
    }

    /** A value of the file's object: text as it is, anything else as JSON; null when there is none. */
    public String getValue(String file, String key) {
        try {
            Object value = ((JSONObject) read(file)).opt(key);
            return value == null || value instanceof String ? (String) value : text(value);
        } catch (IOException | JSONException | ClassCastException e) {
            ErrorReporter.report(e, new StringBuilder("GetValue failed: "), events);
            return null;
        }
    }

    /** Sets a value of the file's object (JSON text, or plain text), creating the file when it is missing. */
    public void setValue(String file, String key, String value) {
        try {
            JSONObject object = ScriptUtils.fileExists(context.getAssets(), file, IOIOScript.appPath)
                    ? (JSONObject) read(file) : new JSONObject();
            object.put(key, new JSONTokener(value).nextValue());
            ScriptUtils.writeFile(context, file, text(object), "", null, IOIOScript.appPath);
        } catch (IOException | JSONException | ClassCastException e) {
            ErrorReporter.report(e, new StringBuilder("SetValue failed: "), events);
        }
    }
}
