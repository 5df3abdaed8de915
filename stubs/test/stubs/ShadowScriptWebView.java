/*
 * Runs all page work except an http page's fetch as tasks on the main looper, where WebView uses
 * threads of its own. So load callbacks, page scripts and evaluateJavascript results come only
 * when that looper runs its posted tasks.
 */
package stubs;

/*
 * Stand-in for the WebView's script engine. Robolectric's WebView runs no JavaScript; this shadow
 * of android.webkit.WebView runs a page's scripts and evaluateJavascript in Rhino (interpreted) and
 * gives them what a browser gives: prompt/alert/confirm through the view's WebChromeClient,
 * console.* to onConsoleMessage, atob/btoa, timers on the main looper, document.title, location,
 * navigator.userAgent, and page loads (assets, files, http with basic auth, inline and src
 * scripts) with the WebViewClient's callbacks, history and the page's own navigation. A page waits
 * for a prompt's answer while the UI thread goes on. The view measures, focuses and long-presses
 * as a plain view.
 */

import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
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
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    private static final Pattern SCRIPT = Pattern.compile("(?is)<script([^>]*)>(.*?)</script>");
    private static final Pattern SRC = Pattern.compile("(?i)src\\s*=\\s*['\"]([^'\"]+)['\"]");
    private static final Pattern TITLE = Pattern.compile("(?is)<title>(.*?)</title>");
    private static final Pattern REALM = Pattern.compile("realm=\"([^\"]*)\"");
    private static final String LOCATION = "(function(){var l={assign:_nav,replace:_nav,toString:_url,"
            + "reload:function(){_nav(_url())}};Object.defineProperty(l,'href',{get:_url,set:_nav});"
            + "Object.defineProperty(l,'search',{get:function(){var m=/\\?[^#]*/.exec(_url());return m?m[0]:''}});"
            + "Object.defineProperty(window,'location',{get:function(){return l},set:_nav})})()";

    @RealObject
    private WebView realView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Runnable> timers = new HashMap<>();
    private ScriptableObject scope;
    private NativeObject document;
    private String pageUrl;
    private String title = "";
    private int nextTimer;
    private volatile int generation;
    private volatile String agent;
    private float scale = 1;
    private final String[] login = new String[2];
    private final HttpAuthHandler auth = new HttpAuthHandler() {
        @Override
        public void proceed(String user, String password) {
            login[0] = user;
            login[1] = password;
        }
    };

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
        // Data that is not base64 is used as it stands, where WebView would first undo its %xx
        // escapes.
        load("about:blank", "base64".equals(encoding) ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : data);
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
        if (canGoBack()) {
            super.goBack();
            load(getUrl(), null);
        }
    }

    @Implementation
    protected void goForward() {
        if (canGoForward()) {
            super.goForward();
            load(getUrl(), null);
        }
    }

    /** As in a browser, the current page stays as the only entry. */
    @Implementation
    protected void clearHistory() {
        super.clearHistory();
        if (pageUrl != null) {
            pushEntryToHistory(pageUrl);
        }
    }

    @Implementation
    protected void stopLoading() {
        generation++;
    }

    /** Measured and placed as a plain view: the size its parent gives. */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The page's content never sets the size here, unlike WebView, so an unspecified height
        // measures 0.
        reflector(ViewReflector.class, realView).setMeasuredDimension(View.getDefaultSize(0, widthSpec),
                View.getDefaultSize(0, heightSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
    }

    /** A long press that the page does not take goes to the view's listener or context menu; focus as a view. */
    @Implementation(methodName = "performLongClick")
    protected boolean longClick() {
        return reflector(ViewReflector.class, realView).performLongClick();
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previous) {
        return reflector(ViewReflector.class, realView).requestFocus(direction, previous);
    }

    @Implementation
    protected void zoomBy(float factor) {
        // WebView clamps the result to its zoom limits; here the product is kept as is, so two
        // zoomBy(2) calls give 4.
        scale *= factor;
    }

    @Implementation
    protected float getScale() {
        return scale;
    }

    @ForType(View.class)
    private interface ViewReflector {
        void setMeasuredDimension(int width, int height);

        @Direct
        boolean performLongClick();

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        @Direct
        boolean requestFocus(int direction, Rect previous);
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

    /**
     * Loads a page after the current task: from html when given, else fetched from url (http on its
     * own thread). A later load or stopLoading cancels it.
     */
    private void load(final String url, final String html) {
        final int load = ++generation;
        agent = realView.getSettings().getUserAgentString();
        final boolean remote = html == null && url.startsWith("http");
        Runnable fetch = () -> {
            if (load != generation) {
                return;
            }
            String page = html;
            IOException error = null;
            try {
                page = page != null ? page : fetch(url, true);
            } catch (IOException e) {
                error = e;
            }
            final String text = page;
            final IOException failure = error;
            Runnable show = () -> show(load, url, text, failure);
            if (remote) {
                handler.post(show);
            } else {
                show.run();
            }
        };
        if (remote) {
            new Thread(fetch).start();
        } else {
            handler.post(fetch);
        }
    }

    private void show(int load, String url, String page, IOException error) {
        if (load != generation) {
            return;
        }
        WebViewClient client = getWebViewClient();
        WebChromeClient chrome = getWebChromeClient();
        if (error != null) {
            if (client != null) {
                boolean http = url.startsWith("http");
                // Every failure goes to onReceivedError, an HTTP status of 400 or more included,
                // and no page is shown. WebView reports such a status through onReceivedHttpError
                // and still shows the server's page.
                client.onReceivedError(realView, http ? WebViewClient.ERROR_CONNECT : WebViewClient.ERROR_FILE_NOT_FOUND,
                        http ? "net::ERR_CONNECTION_FAILED" : "net::ERR_FILE_NOT_FOUND", url);
            }
            return;
        }
        pageUrl = url;
        timers.clear();
        scope = null;
        Matcher titles = TITLE.matcher(page);
        title = titles.find() ? titles.group(1).trim() : "";
        if (client != null) {
            client.onPageStarted(realView, url, null);
        }
        if (chrome != null) {
            chrome.onProgressChanged(realView, 10);
        }
        newScope();
        Matcher scripts = SCRIPT.matcher(page);
        while (scripts.find()) {
            Matcher src = SRC.matcher(scripts.group(1));
            if (src.find()) {
                String address = resolve(url, src.group(1));
                try {
                    execute(fetch(address, false), address);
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

    private static String resolve(String base, String address) {
        try {
            return new URL(new URL(base), address).toString().replaceFirst("^file:/(?!/)", "file:///");
        } catch (IOException e) {
            return address;
        }
    }

    /**
     * Reads a page or script: the view's WebViewClient may answer first (no data: an empty
     * resource), else assets, files or http.
     */
    private String fetch(final String address, boolean page) throws IOException {
        WebViewClient client = getWebViewClient();
        if (client != null) {
            WebResourceResponse response = client.shouldInterceptRequest(realView, new Request(address, page));
            if (response != null) {
                return response.getData() != null ? read(response.getData()) : "";
            }
        }
        String path = Uri.parse(address).getPath();
        // Only the asset and plain file forms are read; an android_res address is opened as a file
        // and fails.
        if (address.startsWith("file:") && path.startsWith("/android_asset/")) {
            return read(realView.getContext().getAssets().open(path.substring(15)));
        } else if (address.startsWith("file:")) {
            return read(new FileInputStream(new File(path)));
        } else if (address.startsWith("http:") || address.startsWith("https:")) {
            HttpURLConnection connection = open(address, null);
            String challenge = connection.getHeaderField("WWW-Authenticate");
            // Only Basic auth is tried, and only once. proceed must be called inside this
            // callback, since the answer is read when it returns; a cancel leaves the 401 to fail
            // the load.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && client != null && challenge != null) {
                Matcher realm = REALM.matcher(challenge);
                login[0] = null;
                client.onReceivedHttpAuthRequest(realView, auth, Uri.parse(address).getHost(),
                        realm.find() ? realm.group(1) : "");
                if (login[0] != null) {
                    connection = open(address, "Basic " + Base64.encodeToString((login[0] + ":" + login[1])
                            .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                }
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return read(connection.getInputStream());
        } else if (address.equals("about:blank")) {
            return "";
        }
        throw new IOException("Cannot load " + address);
    }

    private HttpURLConnection open(String address, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", agent);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection;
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
        private final boolean page;

        Request(String address, boolean page) {
            uri = Uri.parse(address);
            this.page = page;
        }

        public Uri getUrl() {
            return uri;
        }

        public boolean isForMainFrame() {
            return page;
        }

        public boolean isRedirect() {
            // Every request reads as a GET with no gesture, redirect or headers, whatever the page
            // did.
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
            // The document object holds only title, so a page's DOM calls such as
            // document.getElementById end as an uncaught error on the console.
            document = new NativeObject();
            ScriptableObject.putProperty(document, "title", title);
            ScriptableObject.putProperty(scope, "document", document);
            NativeObject navigator = new NativeObject();
            ScriptableObject.putProperty(navigator, "userAgent", agent);
            ScriptableObject.putProperty(scope, "navigator", navigator);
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
            // Characters above U+00FF become '?' here, where a browser's btoa throws.
            define(scope, "btoa", 1, args -> Base64.encodeToString(text(args, 0).getBytes(StandardCharsets.ISO_8859_1),
                    Base64.NO_WRAP));
            define(scope, "setTimeout", 2, args -> timer(args, false));
            define(scope, "setInterval", 2, args -> timer(args, true));
            define(scope, "clearTimeout", 1, args -> clear(args));
            define(scope, "clearInterval", 1, args -> clear(args));
            define(scope, "_url", 0, args -> pageUrl);
            define(scope, "_nav", 1, args -> navigate(text(args, 0)));
            cx.evaluateString(scope, LOCATION, "location", 1, null);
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

    /** A page's navigation: the WebViewClient may take it over, else the view loads the address. */
    private Object navigate(String address) {
        String url = resolve(pageUrl, address);
        WebViewClient client = getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(realView, new Request(url, true))) {
            realView.loadUrl(url);
        }
        return Undefined.instance;
    }

    /** The page waits for the answer (up to 5 s) while the UI thread's looper goes on. */
    private Object prompt(String message, String defaultValue) {
        WebChromeClient chrome = getWebChromeClient();
        final AtomicBoolean done = new AtomicBoolean();
        JsPromptResult result = new JsPromptResult(r -> done.set(true));
        if (chrome == null || !chrome.onJsPrompt(realView, pageUrl, message, defaultValue, result)) {
            return null;
        }
        ShadowJsResult answer = Shadow.extract(result);
        // Each step moves the main looper's clock by 1 ms, so an answer from a delayed task must
        // come within 5 s of looper time. Past that, as on a cancel, the page gets null; WebView
        // waits without limit.
        for (int n = 0; !done.get() && !answer.wasCancelled() && n < 5000; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            LockSupport.parkNanos(1000000);
        }
        return done.get() && result.getResult() ? result.getStringResult() : null;
    }

    private Object alert(String message) {
        WebChromeClient chrome = getWebChromeClient();
        if (chrome != null) {
            // The script goes on at once, where WebView holds it until the JsResult is confirmed
            // or cancelled.
            chrome.onJsAlert(realView, pageUrl, message, new JsResult(r -> { }));
        }
        return Undefined.instance;
    }

    private Object confirm(String message) {
        WebChromeClient chrome = getWebChromeClient();
        final boolean[] done = {false};
        JsResult result = new JsResult(r -> done[0] = true);
        // Only an answer given inside onJsConfirm counts; WebView waits for a later one, which
        // here reads as false.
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
