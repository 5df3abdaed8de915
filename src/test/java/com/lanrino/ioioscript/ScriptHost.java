package com.lanrino.ioioscript;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrino.androidscriptfree.AndroidScriptFree;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The host's part: starts the launcher activity on a script file, runs the looper, looks at the screen. */
public class ScriptHost {
    /** What the device or the user does to a running app, for the start command's -Dhost. */
    public interface Action {
        void act(ScriptHost host) throws Exception;
    }

    public final ActivityController<AndroidScriptFree> controller;
    public final AndroidScriptFree activity;
    private Bitmap frame;

    public ScriptHost(File script) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidScriptFree.class)
                .putExtra("app_file", script.getAbsolutePath());
        controller = Robolectric.buildActivity(AndroidScriptFree.class, intent).setup();
        activity = controller.get();
    }

    /** Writes the script text to App.js in a new app folder and starts it. */
    public static ScriptHost start(String script) throws IOException {
        File folder = Files.createTempDirectory("app").toFile();
        File file = new File(folder, "App.js");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        ScriptHost host = new ScriptHost(file);
        host.run(500);
        return host;
    }

    /** Lets the main looper run for the given time, and real threads as well. */
    public ScriptHost run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            frame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Runs script text in the current activity's WebView and gives its value as JSON. */
    public String eval(String js) {
        String[] value = new String[1];
        controller.get().webView.evaluateJavascript(js, v -> value[0] = v);
        run(100);
        return value[0];
    }

    /** Draws the screen when a view asked for it, as the display does each frame: animations step in drawing. */
    private void frame() {
        View root = activity.getWindow().getDecorView();
        if (root.isDirty() && root.getWidth() > 0) {
            if (frame == null) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /** Clicks the first view showing the text, in the showing dialog first; a list item is chosen. */
    public ScriptHost click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        view = view != null ? view : find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No view shows " + text);
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        return run(200);
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int n = 0; n < group.getChildCount(); n++) {
                View found = find(group.getChildAt(n), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view tree: class, id and text of each view, indented by depth. */
    public static String tree(View view) {
        StringBuilder out = new StringBuilder();
        tree(view, "", out);
        return out.toString();
    }

    private static void tree(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            out.append(" #").append(view.getId());
        }
        if (view.getVisibility() != View.VISIBLE) {
            out.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int n = 0; n < group.getChildCount(); n++) {
                tree(group.getChildAt(n), indent + "  ", out);
            }
        }
    }

    public String screen() {
        String text = tree(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text += "Dialog:\n" + tree(dialog.getWindow().getDecorView());
        }
        return text;
    }

    /** What the app toasted, in order. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(toast), "text")));
        }
        return texts;
    }

    /** What the app logged under its tag, warnings and errors of others too. */
    public static List<String> logs() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("Nxt".equals(item.tag) || item.type >= Log.WARN) {
                lines.add(item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
            }
        }
        return lines;
    }

    public void screenshot(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
