/*
 * Robolectric tests that drive a script's web view through script text. setUp serves a temporary
 * folder of small pages through WebPageHost; start launches a script that keeps its web view in
 * the global web; run executes JS with DIR/ and HTTP/ replaced by the folder path and the server
 * address, waits, and returns what the script's out() logged. Tests check results by asking the
 * script through ask, by counting ScriptHost log lines, or by host state such as toasts, dialogs,
 * downloads and started intents. The server is stopped after each test.
 */
package com.lanrino.ioioscript;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A script's web view loads pages, keeps history, runs page scripts, reports and filters loads. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Set up again for each test: a new server, folder, host and web view.
     */
    private HttpServer server;
    /**
     * Ends with "/", so HTTP/remote.html in script text becomes the server address plus
     * remote.html.
     */
    private String http;
    private File dir;
    private ScriptHost host;
    private WebViewIF web;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("pages").toFile();
        server = WebPageHost.serve(dir);
        http = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        new File(dir, "private").mkdir();
        // Each name gives a lowercased file titled by the name without its folder: "private/Auth"
        // becomes private/auth.html titled Auth, and "Slow" becomes slow.html, which the server
        // delays by 1.5 s.
        for (String name : new String[]{"Two", "Three", "Remote", "Slow", "private/Auth"}) {
            page(name.toLowerCase() + ".html", "<title>" + name.replace("private/", "") + "</title>");
        }
        // one.html logs a console line on every load, so loads and reloads can be counted from the
        // logs.
        page("one.html", "<title>One</title><script>console.log('loaded one')</script>");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void page(String name, String html) throws Exception {
        Files.write(new File(dir, name).toPath(), html.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts a script with a web view `web` made with the options. */
    private WebViewIF start(String options) throws Exception {
        // The script adds no out lines on start; out() prefixes its text with OUT so the test's
        // own log filter can pick it out.
        host = ScriptHost.start("function OnStart() {\n"
                + "  var lay = app.createLayout('linear', 'FillXY');\n"
                + "  web = app.createWebView(1, 0.5, '" + options + "', -1);\n"
                + "  lay.addView(web);\n  app.addToDrawer(lay, '');\n}\n"
                + "function out(s) { console.log('OUT ' + s); }\n");
        // Relies on the drawer layout being child 1 of the main layout with the web view as its
        // first child; calling start again in a test replaces host and web.
        return web = (WebViewIF) ((ViewGroup) host.activity.mainLayout.getChildAt(1)).getChildAt(0);
    }

    /** Runs script text in the app, lets it work, and gives what the app's out() logged since. */
    private List<String> run(String js) throws InterruptedException {
        // Only out lines logged after this point are returned, since the log keeps everything from
        // the test.
        int before = out().size();
        host.activity.executeJs(js.replace("DIR/", dir.getPath() + "/").replace("HTTP/", http), 0, null);
        // Runs at least 12 rounds and up to 80 while the view is loading without an error; each
        // round is 50 ms of host time plus 15 ms of real time for the server threads, so a quick
        // page takes about 0.8 s and a stuck load ends after about 5.2 s.
        for (int n = 0; n < 12 || n < 80 && web.loading && !web.loadError; n++) {
            host.run(50);
            Thread.sleep(15);
        }
        List<String> all = out();
        return all.subList(before, all.size());
    }

    private String ask(String expr) throws InterruptedException {
        List<String> lines = run("out(" + expr + ")");
        // Gives the last out line, or null when the expression logged nothing.
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    private static List<String> out() {
        // The prefix "Nxt: Console: OUT " is 18 characters long, so substring(18) leaves the text
        // passed to out().
        return ScriptHost.logs().stream().filter(l -> l.startsWith("Nxt: Console: OUT "))
                .map(l -> l.substring(18)).collect(Collectors.toList());
    }

    /**
     * Counts matching lines over the whole test, including earlier loads.
     */
    private static long logged(String text) {
        return ScriptHost.logs().stream().filter(l -> l.contains(text)).count();
    }

    private String state() throws InterruptedException {
        return ask("web.getPageUrl() + '|' + web.getPageTitle() + '|' + web.getLoadError()");
    }

    @Test
    public void loadsFilesAssetsHttpAndHtmlWithProgress() throws Exception {
        start("");
        List<String> progress = run("web.setProgressCallback(function (p) { out('progress ' + p); });"
                + "web.openPage('DIR/one.html', '')");
        // A local file reports only two progress steps, 10 and 100.
        assertEquals(List.of("progress 10", "progress 100"), progress);
        assertEquals("file://" + dir + "/one.html|One|false", state());
        assertEquals(dir + "/one.html", ask("web.getLastUrl()"));
        run("web.reloadPage()");
        // Two, because the first load and the reload each log once.
        assertEquals(2, logged("Console: loaded one"));
        run("web.openPage('/assets/app.js', '')");
        // The asset is a script with no title, hence the empty middle field.
        assertEquals("file:///android_asset/app.js||false", state());
        run("web.openPage('HTTP/remote.html', '')");
        assertEquals(http + "remote.html|Remote|false", state());
        run("web.loadHtml('<title>Inline</title>', '', '')");
        assertEquals("Inline", ask("web.getPageTitle()"));
        // The stop comes 100 ms in, before the slow page's 1.5 s reply; running 2.5 s more shows
        // the late reply does not replace the Inline page.
        run("web.openPage('HTTP/slow.html', ''); setTimeout(function () { web.stop() }, 100)");
        host.run(2500);
        assertEquals("Inline", ask("web.getPageTitle()"));
        run("web.openPage('DIR/none.html', '')");
        assertEquals("true", ask("web.getLoadError()"));
    }

    @Test
    public void navigatesBackAndForwardThroughHistory() throws Exception {
        start("");
        run("web.openPage('DIR/one.html', '')");
        run("web.openPage('DIR/two.html', '')");
        run("web.openPage('DIR/three.html', '')");
        run("web.navigateBack()");
        // After going back from Three, One is behind and Three is ahead.
        assertEquals("Two true true", ask("[web.getPageTitle(), web.hasBackHistory(), web.hasForwardHistory()].join(' ')"));
        run("web.navigateForward()");
        assertEquals("Three true false", ask("[web.getPageTitle(), web.hasBackHistory(), web.hasForwardHistory()].join(' ')"));
        run("web.resetHistory()");
        assertEquals("false false", ask("web.hasBackHistory() + ' ' + web.hasForwardHistory()"));
    }

    @Test
    public void runsScriptsInThePageAndLetsPagesCallTheApp() throws Exception {
        start("");
        page("inject.js", "document.title = 'Injected'");
        page("app.html", "<script src='file:///android_asset/app.js'></script>"
                + "<script>app.showToast('from ' + document.title, 'short')</script><title>page</title>");
        // The inject script runs on the loaded page and overrides its title One.
        run("web.setInjectScript('DIR/inject.js'); web.openPage('DIR/one.html', '')");
        assertEquals("Injected", ask("web.getPageTitle()"));
        assertEquals("cb Injected", run("web.evaluate('document.title', function (v) { out('cb ' + v) })").get(0));
        // With 'sync', evaluate returns the value at once instead of calling back.
        assertEquals("7", ask("web.evaluate('3 + 4', 'sync')"));
        run("web.setInjectScript(null); web.openPage('DIR/app.html', '')");
        assertEquals(List.of("from page"), host.toasts());

        start("noapp");
        page("ask.html", "<script>console.log('answer ' + prompt('Name?', 'Bob'))</script>");
        // Posted before run so that, during run's wait, OK is pressed on the prompt, which answers
        // with its default Bob.
        new Handler(Looper.getMainLooper()).postDelayed(() -> ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick(), 200);
        run("web.openPage('DIR/ask.html', '')");
        assertEquals(1, logged("Console: answer Bob"));
    }

    @Test
    public void remotePagesReachTheAppOnlyWhenAllowed() throws Exception {
        String js = "web.loadHtml(\"<script src='file:///android_asset/app.js'></script>"
                + "<script>app.showToast('remote', 'short')</script>\", 'HTTP/x', '')";
        start("");
        run(js);
        assertTrue(host.toasts().isEmpty());
        start("allowremote");
        run(js);
        assertEquals(List.of("remote"), host.toasts());
    }

    @Test
    public void callbacksGetTheirArguments() throws Exception {
        start("");
        page("err.html", "<title>Err</title><script>console.error('bad thing')</script>");
        page("go.html", "<script>location.href = 'two.html'</script>");
        List<String> lines = run("web.setConsoleCallback(function (m, line, src, err) { out([m, line, err].join()) });"
                + "web.setRequestCallback(function (u, m, main, redir) { out([u, m, main, redir].join()) });"
                + "web.openPage('DIR/one.html', '')");
        // The request callback fires before the page's console line; the DIR replace makes the
        // expected list match the real folder.
        assertEquals(List.of("file://DIR/one.html,GET,true,false", "loaded one,1,false")
                .toString().replace("DIR", dir.getPath()), lines.toString());
        lines = run("web.setConsoleCallback(null); web.setRequestCallback(null);"
                + "web.setErrorCallback(function (m, a, b) { out('error ' + [m, a, b].join()) });"
                + "web.openPage('DIR/err.html', '')");
        // The error callback gets the console message, its line and the page URL.
        assertEquals(List.of("error bad thing,1,file://" + dir + "/err.html"), lines);
        lines = run("web.openPage('DIR/none.html', '')");
        // -14 is WebViewClient.ERROR_FILE_NOT_FOUND, passed with its name and the failed URL.
        assertEquals(List.of("error ERR_FILE_NOT_FOUND,-14,file://" + dir + "/none.html"), lines);
        lines = run("web.setUrlCallback(function (u) { out('url ' + u) }); web.openPage('DIR/go.html', '')");
        // The URL callback takes go.html's redirect to two.html, so the view stays on go.html,
        // which has no title.
        assertEquals(List.of("url file://" + dir + "/two.html"), lines);
        assertEquals("", ask("web.getPageTitle()"));

        run("web.setTouchCallback(function (ev) { out(ev.action + ' ' + ev.count + ' ' + ev.X.toFixed(1)) })");
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, web.getWidth() / 2f, 10, 0));
        // X arrives as a fraction of the view's width: a touch at half the width reads 0.5.
        assertEquals("Down 1 0.5", run("").get(0));
    }

    @Test
    public void settingsAndOutput() throws Exception {
        start("");
        page("ua.html", "<script>document.title = navigator.userAgent</script>");
        run("web.setTextZoom(1.5); web.setUserAgent('Tester/1', 'add'); web.openPage('DIR/ua.html', '')");
        // The script's zoom factor 1.5 becomes WebView's percentage, 150.
        assertEquals(150, web.getSettings().getTextZoom());
        assertTrue(ask("web.getPageTitle()").endsWith(" Tester/1"));
        run("web.openPage('HTTP/private/auth.html', '')");
        // Without credentials the server answers 401, so the page's title never appears.
        assertFalse(ask("web.getPageTitle()").equals("Auth"));
        run("web.setHttpAuth('u', 'p'); web.openPage('HTTP/private/auth.html', '')");
        assertEquals("Auth", ask("web.getPageTitle()"));
        android.webkit.CookieManager.getInstance().setCookie(http, "a=1");
        run("web.clearCookies()");
        assertFalse(android.webkit.CookieManager.getInstance().hasCookies());
        host.controller.windowFocusChanged(true);
        run("web.requestFocus(); web.simulateKey('ENTER', '', 10)");
        // 66 is KEYCODE_ENTER; the test expects two key dispatches logged with it.
        assertEquals(2, logged("dispatchKeyEvent: getKeyCode=66"));
        run("web.setContextMenu('Copy,Paste', ''); function OnMenu(item) { out('menu ' + item) }");
        web.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(List.of("menu Paste"), run(""));
        File jpeg = new File(dir, "page.jpg");
        // The comma expression zooms first and then gives the scale.
        assertEquals("2", ask("(web.adjustZoom(2), web.getScale())"));
        run("web.saveJpeg('" + jpeg + "'); web.printPage()");
        // Robolectric has no print feature, so printing only logs that it is missing.
        assertEquals(1, logged("Feature android.software.print not available"));
        // A JPEG starts with the bytes 0xFF 0xD8, checked here as one 16-bit number.
        assertEquals(0xFFD8, Files.readAllBytes(jpeg.toPath())[0] << 8 & 0xFF00 | Files.readAllBytes(jpeg.toPath())[1] & 0xFF);
        shadowOf(web).getDownloadListener().onDownloadStart(http + "get", "", "attachment; filename=\"docs/a.txt\"", "", 3);
        ShadowDownloadManager downloads = shadowOf(host.activity.getSystemService(DownloadManager.class));
        // The folder in the suggested name docs/a.txt is dropped, leaving Download/a.txt.
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().getPath().endsWith("Download/a.txt"));
        server.createContext("/c", exchange -> {
            // Two cookies in one reply, so both Set-Cookie values must reach the cookie store.
            exchange.getResponseHeaders().put("Set-Cookie", List.of("a=1", "b=2; Path=/"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        start("nocors");
        run("web.openPage('HTTP/c', '')");
        String cookies = android.webkit.CookieManager.getInstance().getCookie(http);
        assertTrue(cookies, cookies.contains("a=1") && cookies.contains("b=2"));
        WebResourceRequest post = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
            WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getMethod") ? "POST" : method.getName().equals("getUrl") ? Uri.parse(http + "c") : Map.of());
        // A POST to /c is left to WebView itself: the client returns null instead of a response.
        assertNull(web.getWebViewClient().shouldInterceptRequest(web, post));
    }

    @Test
    public void decryptingIsRefusedWithoutAPackagedApp() throws Exception {
        start("");
        page("secret.html", "U2VjcmV0");
        run("web.openPage('DIR/secret.html', 'decrypt')");
        // The decrypt option on a page that the app did not package gives an empty page: the URL
        // is set, there is no title and no load error.
        assertEquals("file://" + dir + "/secret.html||false", state());
    }

    @Test
    public void urlFiltersActOnLoads() throws Exception {
        start("");
        page("go.html", "<script>location.href = 'two.html'</script>");
        page("trap.html", "<script>location.href = 'http://127.0.0.1:1/trap'</script>");
        // trap.html jumps to a URL on port 1 containing trap; the trigger sends the view to
        // three.html instead.
        run("web.setUrlTrigger('trap', 'file://DIR/three.html'); web.openPage('DIR/trap.html', '')");
        assertEquals("Three", ask("web.getPageTitle()"));
        run("web.setBlockedUrls('two.html,ads'); web.openPage('DIR/go.html', '')");
        // The URL changes to the blocked two.html, but no title shows, since its content is not
        // loaded.
        assertEquals("file://" + dir + "/two.html||false", state());
        run("web.setBlockedUrls('none'); web.setUrlPattern('.*two.*'); web.openPage('DIR/one.html', '')");
        run("web.evaluate(\"location.href = 'two.html'\", null)");
        // A URL matching the pattern opens as a started activity, so the view stays on One.
        assertEquals("One", ask("web.getPageTitle()"));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("file://" + dir + "/two.html", String.valueOf(intent.getData()));
        run("web.setUrlPattern(null); web.evaluate(\"location.href = 'two.html'\", null)");
        assertEquals("Two", ask("web.getPageTitle()"));
    }

    @Test
    public void errorPageShowsTheFailure() throws Exception {
        start("");
        Files.write(new File(IOIOScript.mainDir, "oops.html").toPath(),
                "<script>document.title = 'Oops ' + location.search</script>".getBytes(StandardCharsets.UTF_8));
        run("web.setErrorPage('oops.html'); web.openPage('DIR/none.html', '')");
        // The error page gets the error name and the failed URL as its query string.
        assertEquals("Oops ?error=ERR_FILE_NOT_FOUND&url=file://" + dir + "/none.html", ask("web.getPageTitle()"));
        assertEquals("true", ask("web.getLoadError()"));
    }
}
