/*
 * A WebView subclass that is configured once by a lower-cased option string in its constructor and
 * routes page, console, touch and navigation events back into the hosting IOIOScript activity. The
 * constructor installs ChromeHandler and ViewHandler as the chrome and view clients. Both read the
 * outer view's flags and callback-name fields, and they report to script code through
 * script.callObject keyed by viewId, often with strings Base64-wrapped by encodeArg. Load state
 * lives in loading, pageLoaded, redirecting, progressDone and loadError. The load, reload and
 * navigation methods reset these flags, and the client callbacks move them forward. Setters only
 * store callback names and settings that the handlers read later.
 */
package com.lanrino.ioioscript;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import unnamed.EmptyActionMode;
import unnamed.EvaluateRunnable;
import unnamed.GestureHelper;
import unnamed.ReloadRunnable;
import unnamed.ScriptUtils;

/**
 * Implements a WebView custom view with many different features.
 */
@SuppressWarnings("unused")
public class WebViewIF extends WebView implements IBase
{
    /**
     * Chrome client whose webView field must be set before WebView calls it, as the constructor
     * does right after creating it. Nearly every method dereferences webView.script.
     */
    public class ChromeHandler extends WebChromeClient
    {
        /**
         * Back-reference through which every forwarded call reaches the activity and the view id.
         */
        public WebViewIF webView;

        /**
         * Captured by onShowCustomView and written back by onHideCustomView, so leaving
         * full-screen restores the window's earlier system UI flags.
         */
        public int originalUiVisibility;
        /**
         * Captured and restored alongside originalUiVisibility, so full-screen content cannot
         * leave the activity in a changed orientation.
         */
        public int originalOrientation;
        /**
         * Held only while a custom view is shown. onHideCustomView notifies it and then clears it.
         */
        public WebChromeClient.CustomViewCallback customViewCallback;

        /**
         * Non-null exactly while a full-screen custom view is attached to the decor view.
         * onShowCustomView uses it as the shown/hidden flag.
         */
        public View customView;

        /**
         * Name of the script function that receives progress percentages. Null turns reporting
         * off. It is set through setProgressCallback on the outer view.
         */
        public String progressCallback;

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Grants or refuses according to the nolocate option. The third argument is false, so
            // the answer is not retained and WebView asks again on later requests.
            if (allowGeolocation)
                callback.invoke(origin,true,false);
            else
                callback.invoke(origin,false,false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            // Priority order: consoleCallback receives every message; failing that, errorCallback
            // receives errors only; failing that, errors are dropped under ignoreerrors; otherwise
            // the message goes to the app's chrome client. Every branch returns true, which
            // suppresses WebView's own console logging.
            if (consoleCallback!=null)
            {
                boolean isError=(consoleMessage.messageLevel()==ConsoleMessage.MessageLevel.ERROR);
                // The text is Base64-encoded and sent as an atob2 call, so quotes and newlines
                // cannot break the generated argument list. For example, say "hi" travels as
                // atob2(\"c2F5ICJoaSI=\").
                String base64=android.util.Base64.encodeToString(consoleMessage.message().getBytes(),android.util.Base64.NO_WRAP);

                // Arguments, in order: decoded message, line number, encoded source id, and a
                // true/false error flag.
                webView.script.callObject(webView.viewId, consoleCallback, "atob2(\\\""+base64+"\\\")," + consoleMessage.lineNumber() + "," + encodeArg(consoleMessage.sourceId()) + "," + isError, 0);
                return true;
            }

            if (consoleMessage.messageLevel()==ConsoleMessage.MessageLevel.ERROR && errorCallback!=null) {
                String base64=android.util.Base64.encodeToString(consoleMessage.message().getBytes(),android.util.Base64.NO_WRAP);

                // Same encoding as the console branch, but without the level flag, since only
                // errors reach this point.
                webView.script.callObject(webView.viewId, errorCallback, "atob2(\\\"" + base64 + "\\\")," + consoleMessage.lineNumber() + "," + encodeArg(consoleMessage.sourceId()), 0);
                return true;
            }

            if (consoleMessage.messageLevel()==ConsoleMessage.MessageLevel.ERROR && options.contains("ignoreerrors"))
                return true;

            webView.script.chromeClient.onConsoleMessage(consoleMessage);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result)
        {
            // A prompt whose message starts with "#" and whose default value is "wgl:reload" is a
            // reload request. It is confirmed with an empty string at once, and the reload is
            // posted, so it runs after the JavaScript prompt call has returned.
            if (message.startsWith("#") && defaultValue.equals("wgl:reload"))
            {
                post(new ReloadRunnable(WebViewIF.this));
                result.confirm("");
                return true;
            }

            // With noapp, prompts go to handlePrompt instead of the full onJsPrompt route below,
            // and no view id or deferredInit change is applied.
            if (noApp)
            {
                webView.script.chromeClient.handlePrompt(message, defaultValue, result);
                return true;
            }

            ChromeClient appChromeClient=webView.script.chromeClient;

            // Tells the app's chrome client which view raised the prompt. It is cleared afterwards
            // so that later prompts from elsewhere are not attributed to this view.
            appChromeClient.promptViewId = viewId;
            // For allowremote views deferredInit is forced true only for the length of this
            // prompt. The saved value is put back whatever it was.
            boolean savedDeferredInit=webView.script.deferredInit;
            if (allowRemote)
                webView.script.deferredInit=true;

            appChromeClient.onJsPrompt(view, url, message, defaultValue, result);

            webView.script.chromeClient.promptViewId=null;
            webView.script.deferredInit=savedDeferredInit;

            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            // The app's chrome client takes over the dialog and the JsResult. Returning true stops
            // WebView from showing its own dialog.
            webView.script.chromeClient.onJsAlert(view, url, message, result);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
        {
            webView.script.chromeClient.onJsConfirm(view, url, message, result);
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            // The parameter named webView shadows the field, hence the explicit this.
            this.webView.script.chromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            return true;
        }


        /**
         * Undoes onShowCustomView in order: detach the view, restore UI flags and orientation,
         * then tell WebView the custom view is gone and drop the callback.
         */
        @Override
        public void onHideCustomView()
        {
            ((FrameLayout)webView.script.getWindow().getDecorView()).removeView(customView);
            customView=null;
            webView.script.getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
            webView.script.setRequestedOrientation(originalOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback=null;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
        {
            // A show request while a custom view is already up hides the current one and ignores
            // the new view instead of stacking a second.
            if (customView != null)
            {
                onHideCustomView();
                return;
            }
            customView=view;
            // The current state is recorded before anything is changed, so onHideCustomView can
            // restore it exactly.
            originalUiVisibility = webView.script.getWindow().getDecorView().getSystemUiVisibility();
            originalOrientation = webView.script.getRequestedOrientation();
            customViewCallback = callback;

            ((FrameLayout)webView.script.getWindow().getDecorView()).addView(customView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
            webView.script.getWindow().getDecorView().setSystemUiVisibility(3846);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request)
        {
            if (unnamed.CardViewImpl.logEnabled)
                Log.d("Nxt", "onPermissionRequest");

            // Every resource the page asks for is granted in one call unless the nocapture option
            // was given.
            if (allowCapture)
                request.grant(request.getResources());
            else
                request.deny();
        }

        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            // After the first 100% report, later progress from in-page loads is ignored unless
            // allprogress is set. The load and navigation methods clear progressDone again.
            if (progressDone && !allProgress)
                return;

            if (progressCallback!=null)
                webView.script.callObject(webView.viewId,progressCallback,""+progress,0);

            // Reaching 100 ends the load phase. Clearing loading switches shouldOverrideUrlLoading
            // from keeping every navigation in the view to its pattern and browser rules.
            if (progress==100)
            {
                progressDone=true;
                loading=false;
            }
        }

    }

    public static final int DEFAULT_VALUE=0;

    /**
     * Gesture listener handed to GestureHelper by the constructor. Its results only matter when
     * padScroll routes touches to the detector in onTouchEvent.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // GestureDetector returns onDown's value for the down event, so false lets
            // onTouchEvent fall through to WebView's normal handling.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (ChromeClient.customScroll) {
                try
                {
                    // Each scroll callback moves by a fixed step of 0.15 whatever the distance;
                    // only the sign of distanceY is used. The start point is normalised by view
                    // size, so x=540 on a 1080-wide view is passed as 0.5.
                    float scrollStep = distanceY<0 ? 0.15f : -0.15f;

                    ScriptUtils.simulateScroll(WebViewIF.this,e1.getX()/ WebViewIF.this.getWidth(),e1.getY()/ WebViewIF.this.getHeight(),0,scrollStep,1,false);
                } catch (Exception e) {}
                // The event is reported as consumed even when the simulated scroll threw and was
                // ignored.
                return true;
            }
            else
                return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY)
        {
            if (unnamed.CardViewImpl.logEnabled)
                Log.d("Nxt", "onFling: velocityY:" + velocityY + " y1:" + e1.getY() + " y2:" + e2.getY());

            if (ChromeClient.customScroll)
            {
                // Only the start point, view size and direction are needed later, so they are
                // copied into finals before the runnable is posted.
                final float sx = e1.getX();
                final float sy = e1.getY();
                float ey = e2.getY();
                final float width = WebViewIF.this.getWidth();
                final float height = WebViewIF.this.getHeight();
                final float dy = ey-sy;
                WebViewIF.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // dy is end minus start, the opposite sign convention to onScroll's
                            // distanceY. A downward fling (dy>0) therefore gives +0.15, and a
                            // downward drag in onScroll gives +0.15 too.
                            ScriptUtils.simulateScroll(WebViewIF.this, sx / width, sy / height, 0, (dy>0 ? 0.15f : -0.15f), 35, true);
                        } catch (Exception e){}
                    }
                });

                return true;
            }
            else
                return false;
        }
    }

    /**
     * View client that tracks page-load state, rewrites or blocks resource requests, and decides
     * which navigations stay inside the view.
     */
    public class ViewHandler extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // A finish that arrives during a redirect only clears redirecting and leaves
            // pageLoaded false. The inject script and dialog close therefore wait for the page the
            // redirect ends on.
            if (!redirecting) pageLoaded = true;
            if (pageLoaded && !redirecting)
            {
                // The inject script is read from the assets or main directory and evaluated after
                // every completed load, including reloads and back or forward navigation.
                if (injectScript != null)
                {
                    try
                    {
                        String js = ScriptUtils.readTextFile(context.getAssets(),injectScript, null, IOIOScript.mainDir);
                        evaluateJavascript(js, null);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (showProgress)
                {
                    // Closes the dialog that onPageStarted opened when the progress option is set.
                    script.chromeClient.app.closeDialog();
                }
            }
            else
                redirecting=false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // loadError stays true until a load, reload or navigation method clears it.
            loadError=true;
            // For example, "net::ERR_NAME_NOT_RESOLVED" is reported as "ERR_NAME_NOT_RESOLVED".
            description=description.replace("net::","");
            try
            {
                if (errorPage!=null)
                    WebViewIF.this.loadUrl("file://"+ScriptUtils.resolvePath(IOIOScript.mainDir,"")+errorPage+"?error="+Uri.encode(description)+"&url="+Uri.encode(failingUrl,":/"));
            } catch (Exception e) {e.printStackTrace();}

            if (errorCallback!=null)
                script.callObject(viewId, errorCallback, encodeArg(description) + ", " + errorCode + ", " + encodeArg(failingUrl), 0);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            if (options.contains("ignoresslerrors"))
                handler.proceed();
            else
                handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // When a URL callback is set, the script receives the URL and WebView does not load
            // it; checks below it are skipped.
            if (urlCallback!=null) {
                script.callObject(viewId,urlCallback,encodeArg(url),0);
                return true;
            }

            // An empty trigger disables this. Any URL containing the trigger text is replaced by a
            // load of the target URL.
            if (urlTrigger.length()>0 && url.contains(urlTrigger)) {
                view.loadUrl(urlTriggerTarget);
                return true;
            }

            // A navigation before the current page finished is treated as a redirect, so the
            // interrupted page's onPageFinished is not counted as loaded.
            if (!pageLoaded)
            {
                if (unnamed.CardViewImpl.logEnabled)
                    Log.d("Nxt", "redirect");

                redirecting=true;
            }
            // While loading is true (from a load call until progress reaches 100), every
            // navigation stays in the view. After that, without usebrowser, only URLs fully
            // matching urlPattern are sent out and the rest load in place; with usebrowser, every
            // URL is sent out.
            if (!loading) {
                if (!useBrowser) {
                    if (urlPattern == null || !url.matches(urlPattern)) {
                        pageLoaded=false;
                        return false;
                    }
                }

                pageLoaded=false;
                try {
                    // http and https URLs go to an external ACTION_VIEW activity, and other
                    // schemes go to the app's openFile. A failure is ignored, and the in-view
                    // navigation is still cancelled.
                    if (url.startsWith("http"))
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    else
                        script.chromeClient.app.openFile(url, null, null);
                } catch (Exception e) {}
                return true;
            }
            pageLoaded=false;
            return false;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
        {
            // Uses the credentials from setHttpAuth when a user is set, otherwise refuses the
            // challenge.
            if (authUser != null)
                handler.proceed(authUser, authPassword);
            else
                handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // Reset at every page start, so touch forwarding and onPageFinished see the page as
            // not loaded until it finishes.
            pageLoaded=false;
            if (showProgress)
            {
                script.chromeClient.app.showProgress("", "nodim",ChromeClient.dialogStyle);
            }
        }

        /**
         * WebView calls this off the UI thread for every resource. Order: report, block, ds: file
         * serving, noCors refetch, then default handling.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            String url = request.getUrl().toString();

            // Reporting needs API 24 for isRedirect. It only notifies; the request goes on being
            // handled below.
            if (requestCallback != null)
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                script.callObject(viewId,requestCallback,encodeArg(url)+","+encodeArg(request.getMethod())+","+request.isForMainFrame()+","+request.isRedirect(),0);

            if (blockedUrls != null)
            {
                // Plain substring matching. A hit returns an empty text/plain response with no
                // data stream instead of fetching.
                for(int i=0;i<blockedUrls.length; i++)
                {
                    if (url.contains(blockedUrls[i]))
                    {
                        return new WebResourceResponse("text/plain","UTF-8",null);
                    }
                }
            }

            if (localFiles && url.startsWith("file:///"))
                url="ds:/Storage/"+ChromeClient.appFolder+url.replace("file://","");

            if (url.startsWith("ds:"))
            {
                try
                {
                    url = url.split("\\?")[0];
                    url=url.replace("//","/");
                    url=url.replace("%20"," ");
                    url=url.replace("ds:","");

                    // When the only slash is the leading one, it is removed, so /icon.png becomes
                    // icon.png and resolves relative to the main directory.
                    if (url.lastIndexOf("/") == 0)
                        url = url.replace("/", "");

                    String mimeType = ScriptUtils.getMimeType(url);
                    byte[] buf=ScriptUtils.readFileBytes(context,url, IOIOScript.mainDir);
                    return new WebResourceResponse(mimeType,"UTF-8",new ByteArrayInputStream(buf));
                }
                catch (Exception e)
                {
                    // On failure the request falls through to the noCors and default paths instead
                    // of failing outright.
                    Log.e("Nxt", "Failed to load ds: resource!", e);
                }
            }

            // noCors refetches GET requests over http or https with HttpURLConnection. It forwards
            // the page's request headers and stored cookies and returns the response itself, so
            // response headers can be filtered. Other methods and schemes go to default handling.
            if (noCors)
            {
                try {
                    String scheme = request.getUrl().getScheme().trim();
                    if ((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && request.getMethod().equalsIgnoreCase("GET"))
                    {
                        URL requestUrl=new URL(request.getUrl().toString());
                        String baseUrl = requestUrl.getProtocol()+"://"+requestUrl.getHost();
                        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();

                        for (Map.Entry<String, String> ent : request.getRequestHeaders().entrySet())
                        {
                            if (unnamed.CardViewImpl.logEnabled)
                                Log.d("Nxt", "header out: " + ent.getKey());

                            conn.setRequestProperty(ent.getKey(), ent.getValue());
                        }
                        if (CookieManager.getInstance().hasCookies())
                        {
                            String cookies = CookieManager.getInstance().getCookie(baseUrl);
                            if (unnamed.CardViewImpl.logEnabled)
                                Log.d("Nxt", "set cookies: " + baseUrl);
                            if (cookies!=null)
                                conn.setRequestProperty("Cookie",cookies);
                        }

                        // The MIME type comes from the URL through ScriptUtils.getMimeType, not
                        // from the response's Content-Type header.
                        String mimeType = ScriptUtils.getMimeType(url);

                        // Reading the header map performs the request. The status line appears
                        // under a null key, which the key!=null check skips.
                        Map<String,List<String>> headers = conn.getHeaderFields();
                        Map<String,String> respHeaders=new HashMap<String,String>();
                        String key;
                        if (headers!=null)
                        for (Map.Entry<String,List<String>> ent : headers.entrySet())
                        {
                            key=ent.getKey();
                            // WebResourceResponse takes one value per header name, so repeated
                            // values are joined with ";".
                            String value=TextUtils.join(";",ent.getValue());
                            if (unnamed.CardViewImpl.logEnabled) Log.d("Nxt", "header in: " + key);
                            if (key!=null
                                    && !(key.compareToIgnoreCase("Content-Security-Policy")==0)
                                    && !(key.compareToIgnoreCase("X-Frame-Options")==0)
                            ) {
                                respHeaders.put(key, value);

                                if (key.compareToIgnoreCase("Set-Cookie")==0)
                                {
                                    if (unnamed.CardViewImpl.logEnabled) Log.d("Nxt", "save cookies: " + baseUrl);
                                    // Each Set-Cookie value is stored on its own, so the WebView
                                    // cookie store sees cookies set during refetched loads.
                                    for (String cookie : ent.getValue())
                                        CookieManager.getInstance().setCookie(baseUrl,cookie);
                                }
                            }
                        }

                        // For status codes of 400 and above, getInputStream throws. The catch
                        // below then logs and default handling fetches the request again.
                        return new WebResourceResponse(mimeType, "UTF-8", conn.getResponseCode(), conn.getResponseMessage(), respHeaders, conn.getInputStream());
                    }
                } catch (Exception e){
                    Log.e("Nxt", "Failed to replace headers!", e);
                }
            }


            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Regular expression matched against the whole URL by String.matches. After loading, matching
     * URLs are sent outside the view, for example ".*\\.pdf" for PDF links.
     */
    public String urlPattern;
    public boolean allowRemote = false;
    public boolean basicInput=false;
    /**
     * Set by onCreateInputConnection. simulateKey in basic-input mode sends through it, so it
     * needs the framework to have created the connection first.
     */
    public InputConnection inputConnection;
    public WebSettings settings;
    public String viewId;
    /**
     * Lower-cased option string. Handlers test it by substring for persist, ignoreerrors and
     * ignoresslerrors.
     */
    public String options;
    public Context context;
    public String blockedUrls[];
    public ChromeHandler chromeClient;
    public IOIOScript script;
    volatile public boolean padScroll = false;
    public boolean gameView =false;

    public String authUser, authPassword;
    /**
     * Set when a navigation starts before the current page finished. The next onPageFinished
     * clears it instead of marking the page loaded.
     */
    public boolean redirecting=false;
    /**
     * True from loadHtml, openPage or reloadPage until progress reaches 100. It keeps navigations
     * inside the view.
     */
    public boolean loading = false;
    /**
     * Set at 100% progress and stops further progress callbacks unless allProgress is set.
     */
    public boolean progressDone = false;
    public boolean allProgress=false;
    public boolean loadError = false;
    /**
     * Read by onTouchEvent before game touches are forwarded, and by onPageFinished for inject and
     * dialog handling.
     */
    public volatile boolean pageLoaded = false;
    public String errorPage;

    /**
     * Script function names. Null disables each hook.
     */
    public String errorCallback, consoleCallback, scriptCallback, requestCallback;

    /**
     * Cleared before each synchronous evaluate and returned once the posted runnable has counted
     * down the latch.
     */
    public String scriptResult;
    public String touchCallback;
    public String urlCallback;
    /**
     * Both default to empty, so the trigger check in shouldOverrideUrlLoading never fires until
     * setUrlTrigger is called.
     */
    public String urlTrigger="";
    public String urlTriggerTarget="";
    public String injectScript=null;

    public boolean noApp=false;
    public boolean localFiles=false;
    public boolean useBrowser=false;
    public boolean noCors=false;
    public boolean allowCapture=true;
    public boolean allowGeolocation=true;
    public boolean touchEnabled=true;
    public boolean noActionBar=false;
    public boolean pauseEnabled=true;
    public boolean showProgress=false;
    /**
     * Records the address given to openPage, before resolution. Other navigations do not update
     * it.
     */
    public String lastUrl="";

    public GestureHelper gestures;

    /**
     * String.valueOf turns null into the text "null", so a null value is encoded rather than
     * throwing. For example, "ab" becomes atob2(\"YWI=\").
     */
    private static String encodeArg(String value)
    {
        String base64=android.util.Base64.encodeToString(String.valueOf(value).getBytes(),android.util.Base64.NO_WRAP);
        return "atob2(\\\""+base64+"\\\")";
    }

    public WebViewIF(Context context, String options, int initZoom)
    {
        super(context);
        // The context must be the IOIOScript activity; any other context makes this cast throw.
        script = (IOIOScript) context;
        this.context=context;

        // Lower-cased once, so every option check here and in the handlers is case-insensitive.
        options=options.toLowerCase(Locale.ROOT);

        this.options=options;
        IOIOScript.setFillLayout(this,options,"");

        settings=getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        if (options.indexOf("allowzoom") > -1)
        {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }

        if (options.contains("nopause"))
            pauseEnabled=false;

        if (options.indexOf("autozoom") > -1) {
            settings.setLoadWithOverviewMode(true);
        }

        if (options.indexOf("wide") > -1) {
            settings.setUseWideViewPort(true);
        }

        // overview turns on both behaviours that autozoom and wide set separately.
        if (options.indexOf("overview") > -1) {
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        }
        if (options.indexOf("fast") > -1) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        if (options.indexOf("usebasicinput") > -1)
            basicInput=true;

        // Substring matching means allprogress also contains "progress", so that option turns on
        // the progress dialog as well.
        if (options.indexOf("progress") > -1)
            showProgress=true;

        if (options.contains("noapp"))
            noApp=true;

        if (options.contains("usebrowser"))
            useBrowser=true;

        if (options.contains("nocors"))
            noCors=true;

        if (options.contains("nolocate"))
            allowGeolocation=false;

        if (options.contains("nocapture"))
            allowCapture=false;

        if (options.contains("gameview"))
        {
            gameView =true;
            // Mode "" does not contain "add", so the game-view agent replaces the default user
            // agent instead of being appended.
            setUserAgent("Android,DsGameView","");
        }

        if (options.contains("noactionbar"))
            noActionBar=true;

        if (options.contains("allprogress"))
            allProgress=true;

        if (options.contains("local"))
            localFiles=true;

        // initZoom is passed straight to setInitialScale.
        setInitialScale(initZoom);

        if (options.indexOf("scrollfade") > -1) {
            setScrollbarFadingEnabled(true);
        } else {
            setScrollbarFadingEnabled(false);
        }
        if (options.indexOf("noscrollbar") > -1) {
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
        }

        if (!options.contains("noaccel"))
            setLayerType(LAYER_TYPE_HARDWARE, null);
        else
            setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Unless persist is given, history, form data and cache are wiped here and again on each
        // reloadPage.
        if (!options.contains("persist")) {
            clearHistory();
            clearFormData();
            clearCache(true);
        }

        // The back-reference is set before the client is installed, so no callback can see a null
        // webView.
        chromeClient = new ChromeHandler();
        chromeClient.webView = this;
        this.setWebChromeClient(chromeClient);

        this.setWebViewClient(new ViewHandler());

        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        if (options.indexOf("nolongtouch") > -1) {
            setLongClickable(false);
            // Consuming the long click suppresses WebView's selection and context menu.
            setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    return true;
                }
            });
        }

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength)
            {
                if (unnamed.CardViewImpl.logEnabled)
                    unnamed.Conversions.logDebug("Downloading file: ", url, "Nxt");

                if (unnamed.CardViewImpl.logEnabled)
                    unnamed.Conversions.logDebug("  contentDisposition: ", contentDisposition, "Nxt");

                String filename = url.substring(url.lastIndexOf("/") + 1);

                if (contentDisposition != null && contentDisposition.indexOf("=") != -1)
                {
                    if (!filename.contains("."))
                        filename = contentDisposition.split("=")[1];
                    // getName keeps only the last path component, so a/b.txt becomes b.txt inside
                    // Downloads.
                    filename = new File(filename.replace("\"", "")).getName();
                }

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                // The system DownloadManager performs the transfer and shows a notification when
                // it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) script.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });

        // Cookies are accepted from pages, file URLs and third parties. noCors and clearCookies
        // share this same store.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this,true);

        if (options.contains("clearcookies")) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }

        if (options.indexOf("allowremote") > -1)
            allowRemote = true;

        // Created last, with the handler that onTouchEvent reaches through gestures.impl when
        // padScroll is on.
        gestures = new GestureHelper(context,new GestureHandler());
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent ev)
    {
        // Returning false leaves disabled or hidden views out of touch handling altogether.
        if (!touchEnabled)
            return false;

        if (getVisibility()==INVISIBLE || getVisibility()==GONE)
            return false;

        if (gameView || touchCallback !=null) {
            String action = "";
            // getAction keeps pointer-index bits, so secondary pointer down and up events leave
            // action empty and are not forwarded.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    action = "Up";
                    break;
                case MotionEvent.ACTION_DOWN:
                    action = "Down";
                    break;
                case MotionEvent.ACTION_MOVE:
                    action = "Move";
                    break;
            }

            // Positions are divided by view size into 0..1. For example, x=270 on a 1080-wide view
            // is 0.25. Three pointers are read whatever the count.
            float X1=unnamed.CardViewImpl.getAxisX(ev, 0)/getWidth(), X2=unnamed.CardViewImpl.getAxisX(ev, 1)/getWidth(), X3=unnamed.CardViewImpl.getAxisX(ev, 2)/getWidth();
            float Y1=unnamed.CardViewImpl.getAxisY(ev, 0)/getHeight(), Y2=unnamed.CardViewImpl.getAxisY(ev, 1)/getHeight(), Y3=unnamed.CardViewImpl.getAxisY(ev, 2)/getHeight();
            int pointerCount=unnamed.CardViewImpl.getPointerCount(ev);

            String callback = touchCallback;

            if (action.length() > 0) {
                if (callback != null) {
                    // Sends an object with source, action, pointer count, the first pointer as X
                    // and Y, and arrays of three x and y values.
                    script.callObject(viewId, callback, "{source:_map[\\\"" + viewId + "\\\"],action:\\\"" + action + "\\\",count:" + pointerCount + ",X:" + X1 + ",Y:" + Y1 + ",x:[" + X1 + ","+X2+","+X3+"],y:[" + Y1+ ","+Y2+","+Y3+"]}", 0);
                }

                try {
                    // Game touches are forwarded only after the page has finished. The arrays are
                    // cut to the pointer count, so two pointers give "[0.25,0.5],[0.1,0.9]", and a
                    // count of 0 keeps "[],[]".
                    if (gameView && pageLoaded)
                    {
                        String pointArrays="[],[]";
                        if (pointerCount == 1) {
                            pointArrays = "[" + X1 + "],[" + Y1 + "]";
                        } else if (pointerCount == 2) {
                            pointArrays = "[" + X1 + "," + X2 + "],[" + Y1 + "," + Y2 + "]";
                        } else if (pointerCount >= 3) {
                            pointArrays = "[" + X1 + "," + X2 + "," + X3 + "],[" + Y1 + "," + Y2 + "," + Y3 + "]";
                        }

                        // With a null callback, evaluate runs asynchronously and discards the
                        // result.
                        evaluate("gfx._HandleTouch('"+action+"',"+pointArrays+")",null);
                    }
                } catch (Exception e) {}

            }
        }

        if (ev.getToolType(0)==MotionEvent.TOOL_TYPE_FINGER && ev.getButtonState()==0
                && (ev.getActionMasked()!=MotionEvent.ACTION_DOWN && ev.getActionMasked()!=MotionEvent.ACTION_MOVE)) {
            ev.getActionMasked();
        }

        // With padScroll on, events the gesture detector handles are consumed before WebView's own
        // scrolling sees them.
        if (padScroll)
        {
            if (((GestureHelper.DetectorImpl) gestures.impl).detector.onTouchEvent(ev))
            {
                return true;
            }
        }


        return super.onTouchEvent(ev);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback)
    {
        // noactionbar returns an EmptyActionMode in place of the text-selection action bar. Both
        // overloads apply this.
        if (noActionBar)
            return new EmptyActionMode(this);

        return super.startActionMode(callback);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type)
    {
        if (noActionBar)
            return new EmptyActionMode(this);

        return super.startActionMode(callback, type);
    }

    public void setUrlCallback(String callback)
    {
        urlCallback=callback;
    }

    public void setUrlTrigger(String trigger, String url)
    {
        urlTrigger=trigger;
        urlTriggerTarget=url;
    }

    public void setTextZoom(float percent)
    {
        // The percentage is given as a fraction. For example, 1.5 becomes a text zoom of 150.
        settings.setTextZoom((int) (percent*100f));
    }

    public void setPadScroll(String option)
    {
        // Enabled only when the option text contains "padscroll", in any case. Any other value
        // turns it off.
        padScroll =(option.toLowerCase().contains("padscroll"));
    }

    public void setUrlPattern(String urlPattern)
    {
        this.urlPattern=urlPattern;
    }

    public void setUserAgent(String value, String mode) {
        mode = mode.toLowerCase(Locale.ROOT);
        // A mode containing "add" appends to the current agent with a space, and any other mode
        // replaces it.
        if (mode.contains("add"))
            value = settings.getUserAgentString() + " " + value;
        settings.setUserAgentString(value);
    }

    public void setHttpAuth(String user, String password) {
        authUser = user;
        authPassword = password;
    }

    public void adjustZoom(float zoomFactor)
    {
        zoomBy(zoomFactor);
    }

    public void simulateKey(String keyName, String flags, int ms) throws InterruptedException
    {
        if (unnamed.CardViewImpl.logEnabled) unnamed.Conversions.logDebug("SimKey: keyName=", keyName, "Nxt");
        flags = flags.toUpperCase(Locale.ROOT);
        // Only one meta state is applied; the last matching flag wins.
        int metaFlags=0;
        if (flags.contains("SHIFT_ON")) metaFlags=KeyEvent.META_SHIFT_ON;
        if (flags.contains("SHIFT_LEFT_ON")) metaFlags=KeyEvent.META_SHIFT_LEFT_ON;
        if (flags.contains("SHIFT_RIGHT_ON")) metaFlags=KeyEvent.META_SHIFT_RIGHT_ON;
        if (flags.contains("CTRL_ON")) metaFlags=KeyEvent.META_CTRL_ON;
        if (flags.contains("CTRL_LEFT_ON")) metaFlags=KeyEvent.META_CTRL_LEFT_ON;
        if (flags.contains("CTRL_RIGHT_ON")) metaFlags=KeyEvent.META_CTRL_RIGHT_ON;
        if (flags.contains("ALT_ON")) metaFlags=KeyEvent.META_ALT_ON;
        if (flags.contains("ALT_LEFT_ON")) metaFlags=KeyEvent.META_ALT_LEFT_ON;
        if (flags.contains("ALT_RIGHT_ON")) metaFlags=KeyEvent.META_ALT_RIGHT_ON;
        if (flags.contains("FUNCTION_ON")) metaFlags=KeyEvent.META_FUNCTION_ON;
        if (flags.contains("CAPS_LOCK_ON")) metaFlags=KeyEvent.META_CAPS_LOCK_ON;
        if (flags.contains("NUM_LOCK_ON")) metaFlags=KeyEvent.META_NUM_LOCK_ON;
        if (flags.contains("SCROLL_LOCK_ON")) metaFlags=KeyEvent.META_SCROLL_LOCK_ON;
        if (flags.contains("SYM_ON")) metaFlags=KeyEvent.META_SYM_ON;

        // For example, "enter" becomes KEYCODE_ENTER. keyCodeFromString gives KEYCODE_UNKNOWN for
        // names it does not know. A negative hold time becomes 100 ms.
        keyName = "KEYCODE_" + keyName.toUpperCase(Locale.ROOT);
        if (ms < 0) ms = 100;
        int keyCode = KeyEvent.keyCodeFromString(keyName);

        if (basicInput)
        {
            // The down and up events are sent with a sleep between them, so the calling thread is
            // blocked for the hold time.
            inputConnection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaFlags));
            Thread.sleep(ms);
            inputConnection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaFlags));
        }
        else
        {
            // Outside basic-input mode, a fresh full-editor BaseInputConnection is created for
            // each call.
            BaseInputConnection input = new BaseInputConnection(this, true);
            input.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaFlags));
            Thread.sleep(ms);
            input.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaFlags));
        }
    }

    public String evaluate(final String expr, final String callback) throws InterruptedException
    {
        // "sync" posts EvaluateRunnable and waits on the latch. The calling thread must not be the
        // UI thread, which the posted runnable needs in order to run.
        if (callback != null && callback.equals("sync"))
        {
            scriptResult = null;
            final CountDownLatch latch = new CountDownLatch(1);

            post(new EvaluateRunnable(this,expr,latch));
            latch.await();

            return scriptResult;
        }
        else
        {
            // Asynchronous path: the method returns "" at once, and the callback later receives
            // the JSON result string.
            evaluateJavascript(expr, new ValueCallback<String>() {
              @Override
              public void onReceiveValue(String value)
              {
                  if (callback!=null)
                  {
                      // Double quotes are escaped so the JSON value fits in callObject's argument
                      // text. For example, "hi" is sent as \"hi\".
                      value=value.replace("\"","\\\"");
                      script.callObject(viewId,callback,value,0);
                  }
              }
            });
        }
        return "";
    }

     public void loadHtml(String data, String address, String options)
    {
        options=options.toLowerCase(Locale.ROOT);

        String basePath=ScriptUtils.resolvePath(address, IOIOScript.mainDir);
        if (basePath.indexOf("file:")==-1 && basePath.indexOf("http:")==-1 && basePath.indexOf("https:")==-1) basePath=unnamed.Conversions.concat("file://",basePath);

        // Same reset as openPage: loading keeps navigations inside the view until progress reaches
        // 100.
        loading=true;
        redirecting=false;
        loadError = false;
        pageLoaded=false;
        progressDone=false;

        this.loadDataWithBaseURL(basePath,data,"text/html","UTF-8",null);
    }

    public void openPage(String address, String mode) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        mode=mode.toLowerCase(Locale.ROOT);
        String dir=IOIOScript.mainDir;

        lastUrl=address;
        if (mode.contains("decrypt") && (ChromeClient.packagedApp || ChromeClient.encryptedApp))
        {
            String filename=address.replace("file://","");
            String use="";
            String data=ScriptUtils.readTextFile(context.getAssets(),filename, null, dir);
            use=use.toLowerCase();

            String pw=AppController.instance.deriveKey(filename);

            if (unnamed.CardViewImpl.logEnabled) Log.d("Nxt","Decrypting...");
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(pw.getBytes());
            byte[] mdbytes = md.digest();

            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5PADDING");
            javax.crypto.spec.SecretKeySpec k =
                    new javax.crypto.spec.SecretKeySpec(mdbytes, "AES");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, k);

            byte[] data2=android.util.Base64.decode(data,0);
            byte[] decordedValue = c.doFinal(data2);
            String data3=new String(decordedValue);
            loadHtml(data3,"","");
            return;
        }

        String basePath=address;
        basePath=ScriptUtils.resolvePath(basePath, dir);
        if (basePath.indexOf("file:")==-1 && basePath.indexOf("http:")==-1 && basePath.indexOf("https:")==-1) basePath=unnamed.Conversions.concat("file://", basePath);

        loading=true;
        redirecting=false;
        loadError = false;
        pageLoaded=false;
        progressDone=false;
        final String basePathFinal=basePath;
        // The load is posted, so callers on any thread can open a page while loadUrl runs on the
        // view's thread.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                loadUrl(basePathFinal);
            }
        });
    }

    public void stop()
    {
        stopLoading();
    }

    @Override
    public void SetId(String componentId)
    {
        viewId=componentId;
    }

    public void clearCookies()
    {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public void resetHistory()
    {
        clearHistory();
    }

    public void  navigateBack()
    {
        // Navigation clears the page flags but leaves loading unchanged, unlike reloadPage.
        redirecting=false;
        loadError = false;
        pageLoaded=false;
        progressDone=false;
        goBack();
    }

    public void navigateForward()
    {
        redirecting=false;
        loadError = false;
        pageLoaded=false;
        progressDone=false;
        goForward();
    }

    public boolean hasBackHistory()
    {
        return canGoBack();
    }

    public boolean hasForwardHistory()
    {
        return canGoForward();
    }


    public void reloadPage()
    {
        redirecting=false;
        loadError = false;
        pageLoaded=false;
        progressDone=false;
        // loading is set again, so navigations during the reload stay in the view.
        loading = true;
        if (!options.contains("persist")) {
            clearHistory();
            clearFormData();
            clearCache(true);
        }
        reload();
    }

    public String getLastUrl()
    {
        return lastUrl;
    }

    public String getPageTitle()
    {
        return this.getTitle();
    }

    public String getPageUrl()
    {
        return this.getUrl();
    }

    public boolean getLoadError() {
        return loadError;
    }

    public void saveJpeg(String filename) throws IOException
    {
        if (unnamed.CardViewImpl.logEnabled)
            unnamed.Conversions.logDebug("Saving jpeg: ", filename, "Nxt");

        // Captures the view at its current size by drawing it into an ARGB bitmap, then writes it
        // as JPEG at quality 95 to the path given.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        this.draw(canvas);
        FileOutputStream stream = new FileOutputStream(filename);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        stream.close();
    }

    public void printPage()  throws
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchFieldException,
            NoSuchMethodException,
            InvocationTargetException
    {
        // The print service name, the print adapter and the attributes builder are reached by
        // reflection. The job is named "My Document" and uses default print attributes.
        String PRINT_SERVICE = (String) Context.class.getDeclaredField("PRINT_SERVICE").get(null);
        Object printManager = script.getSystemService(PRINT_SERVICE);
        Class<?> printDocumentAdapterClass = Class.forName("android.print.PrintDocumentAdapter");
        Method createPrintDocumentAdapterMethod = this.getClass().getMethod("createPrintDocumentAdapter");
        Object printDocumentAdapter = createPrintDocumentAdapterMethod.invoke(this);
        Object printAttributesBuilder = Class.forName("android.print.PrintAttributes$Builder").getConstructor().newInstance();
        Method buildMethod = printAttributesBuilder.getClass().getMethod("build");
        Object attributes = buildMethod.invoke(printAttributesBuilder);
        Method printMethod = printManager.getClass().getMethod("print", String.class, printDocumentAdapterClass, attributes.getClass());
        printMethod.invoke(printManager, "My Document", printDocumentAdapter, attributes);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (unnamed.CardViewImpl.logEnabled)
            Log.d("Nxt", "dispatchKeyEvent: getKeyCode=" + event.getKeyCode());
        if (unnamed.CardViewImpl.logEnabled)
            Log.d("Nxt", "dispatchKeyEvent: getUnicodeChar=" + ((char)event.getUnicodeChar()));

        boolean consumed=false;
        if (ChromeClient.vimKeys)
        {
            if (unnamed.CardViewImpl.logEnabled)
                Log.d("Nxt", "translating Vim key");

            // With vimKeys, DPAD_CENTER is re-dispatched as ENTER with the same action.
            if (event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER)
            {
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(),KeyEvent.KEYCODE_ENTER));
            }
        }

        // Unknown key codes are reported as consumed and never reach WebView.
        if (event.getKeyCode()==KeyEvent.KEYCODE_UNKNOWN)
        {
            return true;
        }

        consumed = super.dispatchKeyEvent(event);

        if (event.getAction()==KeyEvent.ACTION_UP)
        {
            event.getKeyCode();
        }

        return consumed;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Basic input uses a plain non-editor BaseInputConnection. The connection is kept so
        // simulateKey can send through it.
        if (basicInput)
        {
            inputConnection = new BaseInputConnection(this, false);
        }
        else
        {
            inputConnection = super.onCreateInputConnection(outAttrs);
        }

        return inputConnection;
    }

    public void setScriptCallback(String callback)
    {
        scriptCallback=callback;
    }

    public void setErrorCallback(String callback)
    {
        errorCallback=callback;
    }

    public void setConsoleCallback(String callback)
    {
        consoleCallback=callback;
    }

    public void setProgressCallback(String callback)
    {
        // Stored on the chrome client, whose onProgressChanged reads it.
        chromeClient.progressCallback = callback;
    }

    public void setRequestCallback(String callback)
    {
        requestCallback = callback;
    }

    public void setInjectScript(String script)
    {
        injectScript = script;
    }

    public void setErrorPage(String filename)
    {
        errorPage = filename;
    }

    public void setBlockedUrls(String urls)
    {
        // The limit of -1 keeps trailing empty entries. For example, "a,b," gives ["a","b",""],
        // each matched as a substring in shouldInterceptRequest.
        blockedUrls = urls.split(",", -1);
    }

    public void setTouchCallback(String callback)
    {
        touchCallback=callback;
    }

    public void setContextMenu(String texts, String ids)
    {
        // The menu texts and ids are kept on the activity, and this view is registered for its
        // context menu.
        script.contextMenuItems=texts;
        script.contextMenuImageItems=ids;
        script.registerForContextMenu(WebViewIF.this);
    }
}
