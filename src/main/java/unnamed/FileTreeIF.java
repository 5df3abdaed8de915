package unnamed;

import android.content.Context;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import java.io.File;

import org.json.JSONException;

/**
 * The script's file tree object: lists a folder and its sub-folders as JSON (the FileLister walk). The options
 * ("alphasort", "files", "folders", "regex", "noempty") apply to every listing.
 */
public class FileTreeIF implements IBase {
    public final Context context;
    public final IEvent events;
    public String options;
    public String id;

    public FileTreeIF(Context context, IEvent events, String options) {
        this.context = context;
        this.events = events;
        this.options = options == null ? "" : options;
    }

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    public void setOptions(String options) {
        this.options = options == null ? "" : options;
    }

    /**
     * {"folder path": [{name, isFile, modified, length, hidden}, ...], ...} for the folder and its sub-folders
     * down to depth levels, at most limit entries (0: no limit), names filtered by filter.
     */
    public String list(String folder, String filter, int depth, int limit) {
        try {
            // The walk keys entries by their parent's path, so the root is given without a trailing slash.
            String root = new File(ScriptUtils.resolvePath(folder, IOIOScript.mainDir)).getPath();
            return FileLister.listJson(root, filter, depth, limit, options);
        } catch (JSONException e) {
            ErrorReporter.report(e, new StringBuilder("List failed: "), events);
            return "{}";
        }
    }
}
