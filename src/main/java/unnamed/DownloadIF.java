/*
 * Starts an HTTP download as soon as it is constructed. The constructor resolves the target folder
 * and file name, prepares a ScriptState, and launches a background thread that runs download. That
 * thread streams the body into a ".part" file and then renames it into place. fire posts each
 * progress, completion or error report to the main-thread handler, where the callbacks set by the
 * setters are read.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * A script's downloader: fetches a URL into a folder on a thread of its own, sending the given request
 * headers ("name=value|name2=value2", '~' may stand for '='), and reports progress (percent), the
 * finished file's path and errors to the script's callbacks. The activity is told when the transfer
 * starts.
 */
public class DownloadIF implements IBase {
    public Context context;
    public IEvent events;
    public String id;
    public String progressCallback;
    public String completeCallback;
    public String errorCallback;
    /**
     * Main-looper handler shared by fire and the start notification, so every script callback runs
     * on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final URL url;
    public final File file;
    public final String headers;
    public final ScriptHolder started = new ScriptHolder();

    public DownloadIF(Context context, IEvent events, String url, String folder, String options, String headers)
            throws IOException {
        this.context = context;
        this.events = events;
        this.url = new URL(url);
        this.headers = headers;
        File dir = new File(ScriptUtils.resolvePath(folder, IOIOScript.appPath));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir);
        }
        // The name is the URL path's last segment, percent-decoded; a path that is empty or just
        // "/" gives an empty name, which becomes index.html.
        String name = URLDecoder.decode(new File(this.url.getPath()).getName(), "UTF-8");
        file = new File(dir, name.isEmpty() ? "index.html" : name);
        ScriptState state = new ScriptState();
        // The script field holds the context only when it is an IOIOScript; a null script later
        // suppresses the start notification.
        state.runOnce = true;
        state.script = context instanceof IOIOScript ? context : null;
        started.state = state;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    public void setOnProgress(String callback) {
        progressCallback = callback;
    }

    public void setOnComplete(String callback) {
        completeCallback = callback;
    }

    public void setOnError(String callback) {
        errorCallback = callback;
    }

    /** Writes to "name.part" and renames it when the whole body has arrived. */
    public void download() {
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (headers != null && headers.length() > 0) {
                for (String pair : headers.split("\\|")) {
                    // Each pair splits at its first '~' when it has one, otherwise at its first
                    // '='. With '~' as the separator, the value may itself contain '='.
                    String[] pieces = pair.split(pair.contains("~") ? "~" : "=", 2);
                    conn.setRequestProperty(pieces[0], pieces[1]);
                }
            }
            int status = conn.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
            }
            // The start notification is posted only after a status below 400.
            if (((ScriptState) started.state).script != null) {
                handler.post(new ScriptRunnable(started));
            }
            // getContentLength is -1 when the length is unknown, and then no progress is reported.
            long total = conn.getContentLength();
            long done = 0;
            int percent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress fires only when the whole percentage changes. For a 1,000,000-byte
                    // body, the first 16384-byte chunk gives 1638400/1000000 = 1, so at most 101
                    // reports go out.
                    if (total > 0 && (int) (done * 100 / total) != percent) {
                        percent = (int) (done * 100 / total);
                        fire(0, String.valueOf(percent));
                    }
                }
            } finally {
                conn.disconnect();
            }
            // An existing file is deleted first because renameTo can fail onto an existing target;
            // either failure becomes an IOException.
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
            fire(1, file.getPath());
        } catch (Exception e) {
            // Any failure, including an HTTP error status, removes the partial file before the
            // error is reported.
            part.delete();
            fire(2, "Download failed: " + e);
        }
    }

    /**
     * Calls the progress (0, a percentage), complete (1, the file's path) or error (2, a message)
     * callback on the main thread, so callbacks set right after creation are seen. An error with no
     * error callback goes to the script's OnError.
     */
    public void fire(final int kind, final String value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Progress goes out as a bare number, while the path and messages are JSON-quoted
                // so the callback receives a string.
                String callback = kind == 0 ? progressCallback : kind == 1 ? completeCallback : errorCallback;
                if (callback != null) {
                    events.OnControlEvent(id, callback, kind == 0 ? value : JSONObject.quote(value), 0);
                } else if (kind == 2) {
                    events.OnError(value);
                }
            }
        });
    }
}
