/*
 * Hosts a J2V8 JavaScript runtime on a dedicated HandlerThread and connects it to a ChromeClient,
 * so service and job scripts use the same bridge as pages. All work on the runtime goes through
 * onEngineThread, which runs a task on the engine's looper and blocks the caller until it has a
 * result. The constructor therefore returns only after start has built the runtime, registered the
 * browser-like globals and run app.js. Callers use executeScript and runFile; EngineView turns the
 * bridge's evaluateJavascript calls back into executeScript. release must come last: once its
 * looper quits, further calls throw.
 */
package com.lanrino.ioioscript;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ScriptException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

import unnamed.CardViewImpl;

/**
 * The background script engine: a J2V8 runtime on a thread of its own that hosts the same bridge as
 * the WebView (ChromeClient in service mode), for the service and job scripts.
 */
public class ScriptEng {
    public V8 runtime;
    public ChromeClient chromeClient;
    public final Context context;
    public final Handler handler;

    public ScriptEng(Context context, String options) {
        this.context = context;
        // Each engine gets its own looper thread, and the Handler built on it is also given to the
        // ChromeClient, so bridge work is queued on the same thread as the runtime.
        HandlerThread thread = new HandlerThread("ScriptEng");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Blocks until start has finished; an IOException from reading app.js comes out wrapped in
        // a RuntimeException.
        onEngineThread(new Callable<Object>() {
            @Override
            public Object call() throws IOException {
                start();
                return null;
            }
        });
    }

    /** Creates the runtime and the service-mode bridge with the browser's globals, then runs the JS API library. */
    private void start() throws IOException {
        runtime = V8.createV8Runtime();
        // Service mode is the state of a process without an activity (IOIOScript.onCreate ends it).
        ChromeClient.serviceMode = IOIOScript.instance == null;
        chromeClient = new ChromeClient(context, null, context instanceof Service ? (Service) context : null);
        chromeClient.scriptEngine = this;
        chromeClient.handler = handler;
        // The bridge gets EngineView as both its web view and its main view, so JavaScript it
        // dispatches to either one runs in this runtime.
        chromeClient.webView = new EngineView(context);
        chromeClient.mainView = chromeClient.webView;
        // prompt is the page bridge's call channel: prompt(a, b) passes its two strings to
        // ChromeClient.bridge and returns that result to the script.
        runtime.registerJavaMethod(new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array args) {
                return chromeClient.bridge(null, args.getString(0), args.getString(1));
            }
        }, "prompt");
        V8Object console = new V8Object(runtime);
        console.registerJavaMethod(new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array args) {
                StringBuilder text = new StringBuilder();
                for (int n = 0; n < args.length(); n++) {
                    // args.get can return J2V8 handles (objects, arrays), which hold native memory
                    // until released; each is printed through toString and then released.
                    Object arg = args.get(n);
                    text.append(n > 0 ? " " : "").append(arg);
                    if (arg instanceof Releasable) {
                        ((Releasable) arg).release();
                    }
                }
                chromeClient.app.debugLog(new String[]{text.toString()}, false);
                if (CardViewImpl.logEnabled) {
                    Log.d("Nxt", "Console: " + text);
                }
            }
        }, "log");
        runtime.add("console", console);
        // The runtime keeps its own reference to console once it is added, so the Java handle can
        // be released here.
        console.release();
        runtime.registerJavaMethod(new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array args) {
                // Latin-1 maps each char from 0 to 255 to one byte and back, as the browser's atob
                // and btoa do; for example btoa("hi") gives "aGk=" and atob("aGk=") gives "hi".
                return new String(Base64.decode(args.getString(0), Base64.DEFAULT), StandardCharsets.ISO_8859_1);
            }
        }, "atob");
        runtime.registerJavaMethod(new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array args) {
                return Base64.encodeToString(args.getString(0).getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
            }
        }, "btoa");
        runtime.registerJavaMethod(new DelayCallback(chromeClient), "setTimeout");
        runtime.registerJavaMethod(new IntervalCallback(chromeClient), "setInterval");
        // One callback serves both clears because timeouts and intervals share the static
        // ChromeClient.timers map keyed by id; an id that is not a number, or is unknown, does
        // nothing.
        JavaVoidCallback clearTimer = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array args) {
                Object id = args.get(0);
                Timer timer = id instanceof Number ? ChromeClient.timers.remove(((Number) id).intValue()) : null;
                if (timer != null) {
                    timer.cancel();
                }
            }
        };
        runtime.registerJavaMethod(clearTimer, "clearTimeout");
        runtime.registerJavaMethod(clearTimer, "clearInterval");
        // app.js runs only after every global above is registered, and pageLoaded is set only once
        // it has finished.
        executeScript(readText(context.getAssets().open("app.js")), "app.js", 0);
        chromeClient.pageLoaded = true;
    }

    /**
     * Runs JavaScript source on the engine's thread and gives its value: a number, boolean or text as
     * it is, an object as its text. A script error goes to the app's error path.
     */
    public Object executeScript(final String source, final String name, final int line) {
        return onEngineThread(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Object result = runtime.executeScript(source, name, line);
                    // Object results are J2V8 handles; turning them into text and releasing them
                    // here keeps any handle from leaving the engine thread.
                    if (result instanceof Releasable) {
                        String text = result.toString();
                        ((Releasable) result).release();
                        return text;
                    }
                    return result;
                } catch (V8ScriptException e) {
                    // The error is reported and null is returned, so callers never see a
                    // V8ScriptException.
                    chromeClient.reportScriptError(e.getJSMessage(), e.getLineNumber(), e.getFileName());
                    return null;
                }
            }
        });
    }

    /** Runs a script file; "/assets/..." names a file in the APK's assets. */
    public void runFile(String path) throws IOException {
        // substring(8) strips the "/assets/" prefix, so "/assets/user/Service.js" opens
        // user/Service.js inside the APK's assets.
        InputStream in = path.startsWith("/assets/") ? context.getAssets().open(path.substring(8))
                : new FileInputStream(path);
        executeScript(readText(in), path, 0);
    }

    /** Releases the runtime and ends the engine's thread. */
    public void release() {
        onEngineThread(new Callable<Object>() {
            @Override
            public Object call() {
                // Runs on the engine thread; the false argument turns off J2V8's report of
                // unreleased handles.
                runtime.release(false);
                return null;
            }
        });
        // quitSafely lets tasks already queued finish; after it, handler.post returns false, so
        // onEngineThread throws IllegalStateException.
        handler.getLooper().quitSafely();
    }

    private static String readText(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Collects the bytes in 8 KB chunks until read reports the end, then decodes them all
            // at once as UTF-8, so a multi-byte character split across two chunks stays whole.
            for (int count; (count = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /** V8 is single-threaded: runs the task on the engine's thread and waits for its result. */
    private <T> T onEngineThread(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        // A task that comes from the engine thread runs inline, because posting it and waiting
        // would block the thread on its own queue; this is what lets EngineView's posted task call
        // executeScript.
        if (Looper.myLooper() == handler.getLooper()) {
            future.run();
        } else if (!handler.post(future)) {
            throw new IllegalStateException("The script engine has been released");
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The WebView that objects in service mode call back into (AppController.dispatchJs): what it is
     * given to evaluate runs in this engine, on the engine's thread.
     */
    private class EngineView extends WebView {
        EngineView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(final String script, final ValueCallback<String> callback) {
            // Posted rather than run directly so the caller does not wait; the callback gets JSON
            // text as a WebView would give it: the string ok becomes "ok" in quotes, 3 becomes 3,
            // and null becomes null.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Object result = executeScript(script, "", 0);
                    if (callback != null) {
                        callback.onReceiveValue(result instanceof String ? JSONObject.quote((String) result)
                                : String.valueOf(result));
                    }
                }
            });
        }
    }
}
