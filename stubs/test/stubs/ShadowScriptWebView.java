package stubs;

/*
 * Stand-in for the WebView's script engine. Robolectric's WebView runs no JavaScript; this shadow
 * of android.webkit.WebView runs a page's scripts and evaluateJavascript in Rhino (interpreted) and
 * gives them what a browser gives: prompt/alert/confirm through the view's WebChromeClient,
 * console.* to onConsoleMessage, atob/btoa, timers on the main looper, document.title, and page
 * loads (assets, files, http, inline and src scripts) with the WebViewClient's callbacks.
 */

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    private static final Pattern SCRIPT = Pattern.compile("(?is)<script([^>]*)>(.*?)</script>");
    private static final Pattern SRC = Pattern.compile("(?i)src\\s*=\\s*['\"]([^'\"]+)['\"]");
    private static final Pattern TITLE = Pattern.compile("(?is)<title>(.*?)</title>");

    @RealObject
    private WebView realView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Runnable> timers = new HashMap<>();
    private ScriptableObject scope;
    private NativeObject document;
    private String pageUrl;
    private String title = "";
    private int nextTimer;

    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        if (url.startsWith("javascript:")) {
            evaluateJavascript(Uri.decode(url.substring(11)), null);
            return;
        }
        pushEntryToHistory(url);
        load(url, null);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        load(baseUrl != null ? baseUrl : "about:blank", data);
    }

    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        load("about:blank", "base64".equals(encoding) ? new String(Base64.decode(data, 0), StandardCharsets.UTF_8) : data);
    }

    @Implementation
    protected void reload() {
        super.reload();
        if (pageUrl != null) {
            load(pageUrl, null);
        }
    }

    @Implementation
    protected void goBack() {
        super.goBack();
        load(getUrl(), null);
    }

    @Implementation
    protected void goForward() {
        super.goForward();
        load(getUrl(), null);
    }

    @Implementation
    protected String getTitle() {
        return title;
    }

    @Implementation
    protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Object result = execute(script, "eval");
                if (callback != null) {
                    callback.onReceiveValue(toJson(result));
                }
            }
        });
    }

    /** Loads a page after the current task: from html when given, else fetched from url. */
    private void load(final String url, final String html) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                WebChromeClient chrome = getWebChromeClient();
                String page = html;
                if (page == null) {
                    try {
                        page = fetch(url);
                    } catch (IOException e) {
                        if (client != null) {
                            client.onReceivedError(realView, url.startsWith("http") ? WebViewClient.ERROR_CONNECT
                                    : WebViewClient.ERROR_FILE_NOT_FOUND, String.valueOf(e), url);
                        }
                        return;
                    }
                }
                pageUrl = url;
                timers.clear();
                scope = null;
                Matcher titles = TITLE.matcher(page);
                title = titles.find() ? titles.group(1).trim() : "";
                if (client != null) {
                    client.onPageStarted(realView, url, null);
                }
                newScope();
                Matcher scripts = SCRIPT.matcher(page);
                while (scripts.find()) {
                    Matcher src = SRC.matcher(scripts.group(1));
                    if (src.find()) {
                        String address = resolve(url, src.group(1));
                        try {
                            execute(fetch(address), address);
                        } catch (IOException e) {
                            console(ConsoleMessage.MessageLevel.ERROR, "Failed to load " + address + ": " + e, url, 0);
                        }
                    } else {
                        execute(scripts.group(2), url);
                    }
                }
                if (chrome != null) {
                    chrome.onReceivedTitle(realView, title);
                    chrome.onProgressChanged(realView, 100);
                }
                if (client != null) {
                    client.onPageFinished(realView, url);
                }
            }
        });
    }

    private static String resolve(String base, String address) {
        try {
            return new URL(new URL(base), address).toString();
        } catch (IOException e) {
            return address;
        }
    }

    /** Reads a page or script: the view's WebViewClient may answer first, else assets, files or http. */
    private String fetch(final String address) throws IOException {
        WebViewClient client = getWebViewClient();
        if (client != null) {
            WebResourceResponse response = client.shouldInterceptRequest(realView, new Request(address));
            if (response != null && response.getData() != null) {
                return read(response.getData());
            }
        }
        String path = Uri.parse(address).getPath();
        if (address.startsWith("file:") && path.startsWith("/android_asset/")) {
            return read(realView.getContext().getAssets().open(path.substring(15)));
        } else if (address.startsWith("file:")) {
            return read(new FileInputStream(new File(path)));
        } else if (address.startsWith("http:") || address.startsWith("https:")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return read(connection.getInputStream());
        } else if (address.equals("about:blank")) {
            return "";
        }
        throw new IOException("Cannot load " + address);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The request that the WebViewClient sees for each resource. */
    private static final class Request implements WebResourceRequest {
        private final Uri uri;

        Request(String address) {
            uri = Uri.parse(address);
        }

        public Uri getUrl() {
            return uri;
        }

        public boolean isForMainFrame() {
            return true;
        }

        public boolean isRedirect() {
            return false;
        }

        public boolean hasGesture() {
            return false;
        }

        public String getMethod() {
            return "GET";
        }

        public Map<String, String> getRequestHeaders() {
            return new HashMap<>();
        }
    }

    // --- The script engine ---

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    private interface Body {
        Object call(Object[] args);
    }

    private void define(ScriptableObject target, String name, int arity, final Body body) {
        ScriptableObject.putProperty(target, name, new LambdaFunction(scope, name, arity,
                (cx, sc, thisObj, args) -> body.call(args)));
    }

    private static String text(Object[] args, int n) {
        return n < args.length && args[n] != null && !(args[n] instanceof Undefined) ? Context.toString(args[n]) : null;
    }

    private void newScope() {
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "window", scope);
            document = new NativeObject();
            ScriptableObject.putProperty(document, "title", title);
            ScriptableObject.putProperty(scope, "document", document);
            NativeObject console = new NativeObject();
            ScriptableObject.putProperty(scope, "console", console);
            define(console, "log", 1, args -> log(ConsoleMessage.MessageLevel.LOG, args));
            define(console, "info", 1, args -> log(ConsoleMessage.MessageLevel.LOG, args));
            define(console, "debug", 1, args -> log(ConsoleMessage.MessageLevel.DEBUG, args));
            define(console, "warn", 1, args -> log(ConsoleMessage.MessageLevel.WARNING, args));
            define(console, "error", 1, args -> log(ConsoleMessage.MessageLevel.ERROR, args));
            define(scope, "prompt", 2, args -> prompt(text(args, 0), text(args, 1)));
            define(scope, "alert", 1, args -> alert(text(args, 0)));
            define(scope, "confirm", 1, args -> confirm(text(args, 0)));
            define(scope, "atob", 1, args -> new String(Base64.decode(text(args, 0), Base64.DEFAULT),
                    StandardCharsets.ISO_8859_1));
            define(scope, "btoa", 1, args -> Base64.encodeToString(text(args, 0).getBytes(StandardCharsets.ISO_8859_1),
                    Base64.NO_WRAP));
            define(scope, "setTimeout", 2, args -> timer(args, false));
            define(scope, "setInterval", 2, args -> timer(args, true));
            define(scope, "clearTimeout", 1, args -> clear(args));
            define(scope, "clearInterval", 1, args -> clear(args));
        } finally {
            Context.exit();
        }
    }

    /** Runs source in the page; an uncaught error goes to the console as the browser reports it. */
    private Object execute(String source, String name) {
        if (scope == null) {
            newScope();
        }
        Context cx = enter();
        try {
            ScriptableObject.putProperty(document, "title", title);
            return cx.evaluateString(scope, source, name, 1, null);
        } catch (RhinoException e) {
            console(ConsoleMessage.MessageLevel.ERROR, "Uncaught " + e.details(), e.sourceName(), e.lineNumber());
            return null;
        } finally {
            Object value = ScriptableObject.getProperty(document, "title");
            title = value instanceof CharSequence ? value.toString() : title;
            Context.exit();
        }
    }

    private void call(Function function, Object[] args) {
        if (scope == null) {
            return;
        }
        Context cx = enter();
        try {
            function.call(cx, scope, scope, args);
        } catch (RhinoException e) {
            console(ConsoleMessage.MessageLevel.ERROR, "Uncaught " + e.details(), e.sourceName(), e.lineNumber());
        } finally {
            Context.exit();
        }
    }

    private String toJson(Object result) {
        if (result == null || result instanceof Undefined) {
            return "null";
        }
        Context cx = enter();
        try {
            Object json = NativeJSON.stringify(cx, scope, result, null, null);
            return json instanceof String ? (String) json : "null";
        } finally {
            Context.exit();
        }
    }

    private void console(ConsoleMessage.MessageLevel level, String message, String source, int line) {
        WebChromeClient chrome = getWebChromeClient();
        if (chrome != null) {
            chrome.onConsoleMessage(new ConsoleMessage(message, source, line, level));
        }
    }

    private Object log(ConsoleMessage.MessageLevel level, Object[] args) {
        StringBuilder text = new StringBuilder();
        for (Object arg : args) {
            text.append(text.length() > 0 ? " " : "").append(Context.toString(arg));
        }
        ScriptStackElement[] stack = new EvaluatorException("").getScriptStack();
        console(level, text.toString(), stack.length > 0 ? stack[0].fileName : pageUrl,
                stack.length > 0 ? stack[0].lineNumber : 0);
        return Undefined.instance;
    }

    private Object prompt(String message, String defaultValue) {
        WebChromeClient chrome = getWebChromeClient();
        final boolean[] done = {false};
        JsPromptResult result = new JsPromptResult(r -> done[0] = true);
        if (chrome != null && chrome.onJsPrompt(realView, pageUrl, message, defaultValue, result) && done[0]
                && result.getResult()) {
            return result.getStringResult();
        }
        return null;
    }

    private Object alert(String message) {
        WebChromeClient chrome = getWebChromeClient();
        if (chrome != null) {
            chrome.onJsAlert(realView, pageUrl, message, new JsResult(r -> { }));
        }
        return Undefined.instance;
    }

    private Object confirm(String message) {
        WebChromeClient chrome = getWebChromeClient();
        final boolean[] done = {false};
        JsResult result = new JsResult(r -> done[0] = true);
        return chrome != null && chrome.onJsConfirm(realView, pageUrl, message, result) && done[0] && result.getResult();
    }

    private Object timer(final Object[] args, final boolean repeat) {
        final int id = ++nextTimer;
        final long delay = args.length > 1 ? (long) Context.toNumber(args[1]) : 0;
        final Object[] extra = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length) : new Object[0];
        final ScriptableObject owner = scope;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (scope != owner || !timers.containsKey(id)) {
                    return;
                }
                if (repeat) {
                    handler.postDelayed(this, Math.max(1, delay));
                } else {
                    timers.remove(id);
                }
                if (args[0] instanceof Function) {
                    call((Function) args[0], extra);
                } else {
                    execute(Context.toString(args[0]), "timer");
                }
            }
        };
        timers.put(id, task);
        handler.postDelayed(task, Math.max(0, delay));
        return id;
    }

    private Object clear(Object[] args) {
        if (args.length > 0) {
            Runnable task = timers.remove((int) Context.toNumber(args[0]));
            if (task != null) {
                handler.removeCallbacks(task);
            }
        }
        return Undefined.instance;
    }
}
