/*
 * Hosts a user's script in an activity: onCreate reads the script file from the intent extras,
 * sets the static paths and screen metrics, then builds a DrawerLayout around a main FrameLayout
 * that holds a JavaScript-enabled WebView, and loads a page that pulls in the API library before
 * the script. A ChromeClient serves the WebView, and its AppController becomes api, to which each
 * IEvent method forwards. The static fields carry paths, screen sizes and touch-blocking flags
 * read by the layout classes, so updateScreenMetrics and setAppPaths run before any view is sized
 * from them. Script calls made here go through dispatchEvent, which runs JavaScript on the UI
 * thread. Broadcasts, service messages, menus, gamepad input and results from other activities are
 * all turned into calls to script functions.
 */
package com.lanrino.ioioscript;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import unnamed.CardViewImpl;
import unnamed.ColorMatrices;
import unnamed.EventTarget;
import unnamed.GamepadState;
import unnamed.JettyServerManager;
import unnamed.ScriptUtils;

/**
 * The activity that hosts a user's script: the main WebView runs the script with the JS API
 * library, and the screen holds the script's layouts, the side drawers and the debug panel.
 */
public class IOIOScript extends Activity implements IEvent {
    /**
     * Set in onCreate to the most recently created activity; scaleByDensity falls back to the
     * system resources while it is null.
     */
    public static IOIOScript instance;
    /** The app's folder, with a trailing slash; relative paths resolve against it. */
    public static String appPath = "";
    /**
     * Set to the same value as appPath by setAppPaths; FileWatcherIF lists this folder.
     */
    public static String mainDir = "";
    /** The name of the apps folder under /sdcard. */
    public static String appName = "";
    public static String appFolderName = "";
    /**
     * The SharedPreferences file that holds "_CurFile" and "ServerPort".
     */
    public static String prefsName = "spremote";
    /**
     * screenWidth and screenHeight come from the resources' display metrics, while realWidth and
     * realHeight come from getRealMetrics, which covers the whole display; all of them are
     * refreshed by updateScreenMetrics.
     */
    public static int screenWidth, screenHeight, displayWidth, displayHeight, realWidth, realHeight;
    /**
     * Width divided by height; FrameLayoutIF compares it with its layoutMark to decide whether to
     * relayout.
     */
    public static float screenAspect;
    public static float defaultFontSize = 14;
    /**
     * While either of these two flags is set, dispatchTouchEvent drops every touch.
     */
    public static boolean blockTouches;
    public static boolean modalProgress;
    public static boolean chromeMode;
    public static boolean isChromium;

    public ChromeClient chromeClient;
    public AppController api;
    public Context appContext;
    public WebView webView;
    public DrawerLayout drawerLayout;
    public FrameLayout mainLayout, leftDrawer, rightDrawer;
    public float drawerWidth = -1;
    public View debugView;
    public DebugConsole debugConsole;
    public boolean debugPaused;
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Another name for uiHandler; layouts post their relayouts through it.
     */
    public Handler handler = uiHandler;
    /**
     * One state per input device id, created the first time that device sends a gamepad or
     * joystick event.
     */
    public SparseArray<GamepadState> gamepads = new SparseArray<>();
    /**
     * Filled from other processes by dataReceiver; a repeated key replaces the earlier value.
     */
    public static Map<String, String> dataMap = new HashMap<>();
    /**
     * Item ids in the options menu are indexes into this list.
     */
    public List<String> menuNames = new ArrayList<>();
    public List<String> menuIcons = new ArrayList<>();
    public String menuSpec;
    public View menuLayout;
    public float menuHeight, menuTopMargin, menuWidthRatio;
    public ProgressDialog progressDialog;
    public Dialog loadingDialog;
    public Intent serviceIntent;
    /**
     * isSubApp must be set before onCreate and stay unchanged, because it decides both the
     * receiver registration in onCreate and the unregistration in onDestroy.
     */
    public boolean isAppMode, isSubApp, deferredInit;
    public String startUrl, appFile, appOptions, appIntent, alarmName;
    public int alarmId;
    /**
     * Names of script functions that callBack invokes when another activity or a permission
     * request answers; they run in callbackView, or in the main WebView when that is null.
     */
    public String accountCallback, contactCallback, fileCallback, permissionCallback, resultCallback;
    public WebView callbackView;
    public String fileOptions;
    /** A page's file input waiting for the picked file. */
    public ValueCallback<Uri[]> fileChooser;
    /** The id of the control whose event is being reported. */
    public String eventSourceId;
    public String contextMenuItems, contextMenuImageItems;

    /** The on-screen log of the debug panel. */
    public static class DebugConsole extends TextView {
        /**
         * White text on the dark background that createDebugView sets, scrollable once the lines
         * overflow.
         */
        public DebugConsole(Context context) {
            super(context);
            setTextColor(Color.WHITE);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            setMovementMethod(new ScrollingMovementMethod());
        }

        /** Adds a line, unless paused; the option "red" shows it in red, "clear" empties the console. */
        public void addLine(String text, String option) {
            // "clear" is checked before the pause test, so the console can still be emptied while
            // paused.
            if ("clear".equals(option)) {
                setText("");
                return;
            }
            // The console must be created with this activity as its context, or this cast fails.
            if (((IOIOScript) getContext()).debugPaused) {
                return;
            }
            // The text is HTML-escaped so that characters such as < and & show as written when
            // Html.fromHtml parses the line; null becomes an empty line.
            String line = android.text.TextUtils.htmlEncode(text == null ? "" : text);
            if ("red".equals(option)) {
                line = "<font color='#ff4040'>" + line + "</font>";
            }
            CharSequence old = getText();
            // The break goes only between lines: adding "b" after "a" appends "<br>b", while the
            // first line gets no break in front.
            append(Html.fromHtml((old.length() > 0 ? "<br>" : "") + line));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Views built from here on run inside this activity, so layouts cast their context to
        // IOIOScript.
        ChromeClient.serviceMode = false;
        appContext = getApplicationContext();
        ChromeClient.appContext = appContext;
        Bundle extras = getIntent().getExtras();
        // The extras are read only when startUrl was not already set, so a preset startUrl is
        // kept; a missing alarm id reads as 0.
        if (startUrl == null && extras != null) {
            startUrl = extras.getString("app_file");
            appOptions = extras.getString("app_options");
            appIntent = extras.getString("app_intent");
            alarmName = extras.getString("app_alarm");
            alarmId = extras.getInt("app_alarm_id");
        }
        appFile = startUrl;
        isAppMode = startUrl != null;
        if (isAppMode && !isSubApp) {
            // Only a top-level app records its file under "_CurFile".
            ScriptUtils.setSharedPreferenceString(this, "_CurFile", startUrl, prefsName);
        }
        // Metrics come first because newDrawer sizes the drawers from screenWidth, and paths come
        // before loadApp, which bases the page on appPath.
        updateScreenMetrics(this);
        setAppPaths(startUrl);

        drawerLayout = new DrawerLayout(this);
        mainLayout = new FrameLayout(this);
        if (!isSubApp) {
            IntentFilter filter = new IntentFilter(getPackageName() + ".SetData");
            IntentFilter notify = new IntentFilter(ScriptUtils.getAppName(this) + "_OnNotify");
            // From Android 13 the receivers are registered as not exported, so only the system and
            // this app's own broadcasts reach them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(dataReceiver, filter, RECEIVER_NOT_EXPORTED);
                registerReceiver(notifyReceiver, notify, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(dataReceiver, filter);
                registerReceiver(notifyReceiver, notify);
            }
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        mainLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // mainLayout is added first as the DrawerLayout's content; the two drawers are added after
        // it with START and END gravity.
        drawerLayout.addView(mainLayout, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        leftDrawer = newDrawer(Gravity.START);
        rightDrawer = newDrawer(Gravity.END);
        setContentView(drawerLayout);

        chromeClient = new ChromeClient(this, this, null);
        // The ChromeClient's main view and current WebView are both this activity's WebView, and
        // api is the AppController that the ChromeClient built.
        chromeClient.mainView = webView;
        chromeClient.webView = webView;
        api = chromeClient.app;
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                chromeClient.pageLoaded = true;
                // Once the page has loaded, the script's OnStart runs if it is defined, and the
                // finally block sends prompt('#','_Start') to the ChromeClient's prompt handler
                // even if OnStart throws.
                view.evaluateJavascript("try{if(typeof OnStart=='function')OnStart()}finally{prompt('#','_Start')}", null);
            }
        });
        loadApp();
        startDevServer();
    }

    /**
     * Starts the development server off the UI thread, unless this is a built APK, on the port of the
     * "ServerPort" setting (default: system property "ide.port"); no server when the port is not positive.
     */
    private void startDevServer() {
        // The saved "ServerPort" setting wins; without it the "ide.port" system property is used,
        // and without that the port is 0, which starts no server.
        final int port = getSharedPreferences(prefsName, MODE_PRIVATE).getInt("ServerPort", Integer.getInteger("ide.port", 0));
        final AppController app = api;
        if (ChromeClient.isBuiltApk || port <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JettyServerManager manager = new JettyServerManager(IOIOScript.this, port);
                try {
                    manager.configureServer();
                    // The server manager and debugLog are set only after configureServer returns;
                    // if it throws, the failure is logged and both stay as they were.
                    app.serverManager = manager;
                    app.debugLog = true;
                } catch (Exception e) {
                    Log.e("Nxt", "Development server failed", e);
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // This mirrors the condition under which onCreate registered the receivers.
        if (!isSubApp) {
            unregisterReceiver(dataReceiver);
            unregisterReceiver(notifyReceiver);
        }
        super.onDestroy();
        // The field is cleared before the stop so that nothing later uses the old server;
        // stopServer(true) then runs on its own thread.
        final JettyServerManager manager = api.serverManager;
        api.serverManager = null;
        if (manager != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        manager.stopServer(true);
                    } catch (Exception e) {
                        Log.e("Nxt", "Development server stop failed", e);
                    }
                }
            }).start();
        }
    }

    /** A notification that DSNotifyService heard of goes to the script's OnNotify. */
    private final BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DSNotifyService builds the JavaScript from the intent, and it is posted to run in
            // the main WebView.
            executeJs(DSNotifyService.onNotifyCall(intent), 0, webView);
        }
    };

    /** A sub-app's "SetData" command ("key,value", e.g. its PID), sent from its own process. */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            // The extra must be non-null and contain a comma; it is split at the first one, so
            // "pid,1234" stores "1234" under "pid" and "a,b,c" stores "b,c" under "a".
            int comma = data.indexOf(',');
            dataMap.put(data.substring(0, comma), data.substring(comma + 1));
        }
    };

    // --- The app's service ---

    /** The service's messages to the app: "msg" goes to the script's OnMessage(msg). */
    public final Messenger serviceReplies = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Other commands are ignored; JSONObject.quote turns the text into a JavaScript string
            // literal, so a message containing "hi" in quotes arrives as one escaped argument.
            if ("msg".equals(message.getData().getString("cmd"))) {
                executeJs("if(typeof OnMessage=='function')OnMessage("
                        + JSONObject.quote(message.getData().getString("msg")) + ")", 0, webView);
            }
        }
    });

    /** A bound service: its messenger is the remote channel (evalJs runs there) and the app joins its clients. */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder becomes the remote channel, and a first message carrying serviceReplies
            // as its replyTo tells the service where to answer.
            chromeClient.remoteChannel = new Messenger(binder);
            Message hello = Message.obtain();
            hello.replyTo = serviceReplies;
            try {
                chromeClient.remoteChannel.send(hello);
            } catch (RemoteException e) {
                Log.e("Nxt", "Service connection failed", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chromeClient.remoteChannel = null;
        }
    };

    @Override
    public ComponentName startService(Intent service) {
        // Binding as well as starting sets remoteChannel once the service connects.
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
        return super.startService(service);
    }

    @Override
    public boolean stopService(Intent service) {
        // The service is unbound only when a channel was set, and the channel is cleared before
        // the unbind call.
        if (chromeClient.remoteChannel != null) {
            chromeClient.remoteChannel = null;
            unbindService(serviceConnection);
        }
        return super.stopService(service);
    }

    private FrameLayout newDrawer(int gravity) {
        FrameLayout drawer = new FrameLayout(this);
        drawer.setBackgroundColor(Color.WHITE);
        // Each drawer is three quarters of the screen width at creation time, e.g. 810 px on a
        // 1080 px screen.
        drawerLayout.addView(drawer, new DrawerLayout.LayoutParams((int) (screenWidth * 0.75f), ViewGroup.LayoutParams.MATCH_PARENT, gravity));
        // Locked closed, the user cannot swipe the drawer open, though code can still open it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer);
        return drawer;
    }

    /** Works out the app's folder, name and apps folder from the script file's path. */
    static void setAppPaths(String file) {
        // With no file the earlier static paths stay as they are.
        if (file == null) {
            return;
        }
        File script = new File(file.replaceFirst("^file://", ""));
        File folder = script.getAbsoluteFile().getParentFile();
        appPath = folder.getPath() + "/";
        mainDir = appPath;
        String name = script.getName();
        ChromeClient.scriptName = name.endsWith(".js") ? name.substring(0, name.length() - 3) : name;
        File apps = folder.getParentFile();
        // When the app's folder has no parent, its own name is used.
        appName = apps != null ? apps.getName() : folder.getName();
        appFolderName = appName;
        ChromeClient.appFolder = appName;
    }

    /** Loads the page: the JS API library, then the user's script. */
    public void loadApp() {
        // The API library is loaded before the user's script, so the script can use it as soon as
        // it starts.
        StringBuilder page = new StringBuilder("<html><head><script src='file:///android_asset/app.js'></script>");
        if (startUrl != null) {
            String url = startUrl.startsWith("file://") ? startUrl : Uri.fromFile(new File(startUrl)).toString();
            page.append("<script src='").append(url).append("'></script>");
        }
        page.append("</head><body></body></html>");
        // The base URL is the app's folder, so relative paths in the page resolve against it.
        webView.loadDataWithBaseURL("file://" + appPath, page.toString(), "text/html", "utf-8", null);
    }

    // --- Screen metrics and view helpers ---

    public static void updateScreenMetrics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        displayWidth = screenWidth;
        displayHeight = screenHeight;
        DisplayMetrics real = new DisplayMetrics();
        android.view.WindowManager wm = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(real);
        realWidth = real.widthPixels;
        realHeight = real.heightPixels;
        // For 1080 by 1920 this is 0.5625; a zero height gives 1.
        screenAspect = screenHeight > 0 ? (float) screenWidth / screenHeight : 1;
    }

    /** Applies fill or wrap layout parameters from option words: "fillx", "filly", "fillxy". */
    public static void setFillLayout(View view, String options, String defaultMode) {
        String opts = options == null ? "" : options.toLowerCase(Locale.ROOT);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without params starts as wrap-content; otherwise a non-empty defaultMode resets
        // width and height to wrap, so the option words replace earlier sizes instead of adding to
        // them.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (defaultMode != null && defaultMode.length() > 0) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // "fillxy" is tested first because it also contains "fillx"; "FillX,FillY" matches both of
        // the checks below.
        if (opts.contains("fillxy")) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            if (opts.contains("fillx")) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (opts.contains("filly")) {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        view.setLayoutParams(params);
    }

    /** A control's value changed: its parent lays it out again. */
    public static void fireLayoutEvent(View view, String id) {
        // A view with no parent is left alone.
        ViewParent parent = view.getParent();
        if (parent != null) {
            parent.requestLayout();
        }
    }

    /** The unit of a size: "px", "sp", "dip", "mm", "pt", "pl" or "ps" (fractions of the long or short side). */
    static float toPixels(Context context, float size, String units) {
        String unit = units == null ? "" : units.toLowerCase(Locale.ROOT);
        // Any of these unit names found anywhere in the text goes to ScriptUtils.convertUnits;
        // "pl" and "ps" are fractions of the screen's sides, and anything else, including null, is
        // scaled by scaleByDensity and converted as "sp".
        if (unit.matches(".*(px|sp|dip|dp|mm|pt).*")) {
            return ScriptUtils.convertUnits(context, size, unit);
        } else if (unit.contains("pl") || unit.contains("ps")) {
            return toScreenUnits(size, unit.contains("pl") ? "l" : "s");
        }
        return ScriptUtils.convertUnits(context, scaleByDensity(size), "sp");
    }

    /** A text size in pixels, from a size and its unit. */
    public static float getDefaultTextSize(Context context, float size, String units) {
        return toPixels(context, size, units);
    }

    /** A fraction of the screen's long ("l") or short ("s") side in pixels. */
    public static float toScreenUnits(float size, String mode) {
        // For example, 0.1 with "l" on a 1080 by 1920 screen is 192 px, and with "s" it is 108 px.
        int side = "l".equals(mode) ? Math.max(screenWidth, screenHeight) : Math.min(screenWidth, screenHeight);
        return size * side;
    }

    /** Scales a text size so that it ignores the user's font scale. */
    public static float scaleByDensity(float size) {
        DisplayMetrics metrics = (instance != null ? instance.getResources()
                : android.content.res.Resources.getSystem()).getDisplayMetrics();
        // With density 2 and scaledDensity 2.4 (font scale 1.2), a size of 10 becomes about 8.33.
        return size * metrics.density / metrics.scaledDensity;
    }

    public void setTextViewSize(TextView view, float size, String units) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(this, size, units));
    }

    /** The text size of a view in the given unit. */
    public float getDpTextSize(TextView view, String units) {
        // The pixel size is divided by the pixels in one unit: 28 px with 2 px per dip reads as
        // 14.
        return view.getTextSize() / toPixels(this, 1, units);
    }

    /** Sets padding; without a unit the values are fractions of the screen's width and height. */
    public void setViewPadding(View view, float left, float top, float right, float bottom, String units) {
        String unit = units == null ? "" : units.toLowerCase(Locale.ROOT);
        if (unit.length() == 0) {
            // Without a unit, 0.05 on a 1080 px wide screen gives 54 px; the casts drop any
            // fraction.
            view.setPadding((int) (left * screenWidth), (int) (top * screenHeight), (int) (right * screenWidth),
                    (int) (bottom * screenHeight));
        } else {
            view.setPadding((int) toPixels(this, left, unit), (int) toPixels(this, top, unit),
                    (int) toPixels(this, right, unit), (int) toPixels(this, bottom, unit));
        }
    }

    /**
     * Sizes a view from fractions of the screen ("px" in the options: pixels). A negative size
     * keeps the current one. Returns the size in pixels.
     */
    public Point setViewSize(View view, float width, float height, String options) {
        // "px" is matched anywhere in the options.
        boolean px = options != null && options.toLowerCase(Locale.ROOT).contains("px");
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (width >= 0) {
            // For example, 0.5 on a 1080 px screen is 540 px.
            params.width = (int) (px ? width : width * screenWidth);
        }
        if (height >= 0) {
            params.height = (int) (px ? height : height * screenHeight);
        }
        view.setLayoutParams(params);
        // A size that was not set keeps its current value, so a new view left unsized reports
        // WRAP_CONTENT (-2) in both fields.
        return new Point(params.width, params.height);
    }

    public void applyColorMatrix(View view, int contrast, int brightness, int hue, int saturation) {
        // Only the background is filtered, and nothing happens if there is none; note the
        // parameter order passed to ColorMatrices.adjust is hue, saturation, brightness, contrast.
        if (view.getBackground() != null) {
            view.getBackground().setColorFilter(new ColorMatrixColorFilter(ColorMatrices.adjust(hue, saturation, brightness, contrast)));
        }
    }

    public static void setViewVisibility(View view, String mode) {
        // Only "hide" gives GONE; any other mode, null included, shows the view.
        view.setVisibility("hide".equals(mode) ? View.GONE : View.VISIBLE);
    }

    /** Adds a view to a parent at an index (-1: last), taking it from its old parent first. */
    public static void addChildView(ViewGroup parent, View child, int index) {
        // A child that already belongs to this parent keeps its place, and the index is ignored.
        if (child.getParent() == parent) {
            return;
        }
        // addView rejects a child that still has a parent, so the child is detached first.
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        parent.addView(child, index);
    }

    /** Adds the child object's view after the target object's view, offset by step. */
    public static void addChildView(ViewGroup parent, EventTarget target, EventTarget child, int step) {
        // A missing target, or one that is not in this parent, gives -1 and the child is appended;
        // for index 2 and step 1 it goes to 3, capped at the child count.
        int index = target != null ? parent.indexOfChild((View) target.view) : -1;
        addChildView(parent, (View) child.view, index < 0 ? -1 : Math.min(index + step, parent.getChildCount()));
    }

    /** true: moves the child into the parent; false: removes it from the parent. */
    public static void attachChildView(ViewGroup parent, View child, boolean attach) {
        if (attach) {
            addChildView(parent, child, -1);
        } else {
            parent.removeView(child);
        }
    }

    public void updateLayout(View view) {
        view.requestLayout();
        view.invalidate();
    }

    public int getRotationDegrees() {
        // getRotation returns 0 to 3, one per quarter turn, so 1 becomes 90 degrees.
        return getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    public static int GetClock(int value) {
        return value;
    }

    // --- Debug panel and menu ---

    public void createDebugView(String options) {
        DebugConsole console = new DebugConsole(this);
        console.setBackgroundColor(0xcc000000);
        int pad = (int) toPixels(this, 4, "dip");
        console.setPadding(pad, pad, pad, pad);
        // The console covers the bottom third of the screen and, being added after the WebView, is
        // drawn over it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight / 3, Gravity.BOTTOM);
        mainLayout.addView(console, params);
        debugConsole = console;
        debugView = console;
        api.screenLog = true;
    }

    public void hideMenu() {
        // The menu view is detached if it is attached; the field is cleared either way.
        if (menuLayout != null && menuLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) menuLayout.getParent()).removeView(menuLayout);
        }
        menuLayout = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from menuNames every time; returning false when the list is empty
        // keeps the menu from showing.
        menu.clear();
        for (int n = 0; n < menuNames.size(); n++) {
            menu.add(0, n, n, menuNames.get(n));
        }
        return menuNames.size() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item's title is passed as a quoted string, and OnMenu is called only if the script
        // defines it.
        executeJs("if(typeof OnMenu=='function')OnMenu(" + JSONObject.quote(String.valueOf(item.getTitle())) + ")", 0,
                webView);
        return true;
    }

    /** A view registered by setContextMenu: its long press lists the comma-separated items. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // Every registered view gets the same list; "Copy, Paste" gives the items "Copy" and
        // "Paste".
        String[] items = contextMenuItems != null ? contextMenuItems.split(",") : new String[0];
        for (int n = 0; n < items.length; n++) {
            menu.add(0, n, n, items[n].trim());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items go to OnMenu too, identified by their title.
        return onOptionsItemSelected(item);
    }

    // --- Running script ---

    /** Runs JavaScript in a WebView on the UI thread; unescape turns \" and \' back into quotes. */
    public void dispatchEvent(String js, int delay, final WebView view, boolean direct, boolean unescape) {
        // \" and \' are the call's quotes; three backslashes are one of a value's escapes, tripled by the caller.
        final String source = unescape ? js.replaceAll("\\\\(\\\\)\\\\|\\\\([\"'])", "$1$2") : js;
        // With no view given, the code runs in the main WebView.
        final WebView target = view != null ? view : webView;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (CardViewImpl.logEnabled) {
                    Log.d("Nxt", "Eval: " + source);
                }
                target.evaluateJavascript(source, null);
            }
        };
        // The code runs at once only when direct, undelayed and already on the main thread;
        // otherwise it is posted, or posted after delay milliseconds, because evaluateJavascript
        // must be called on the UI thread.
        if (direct && delay <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else if (delay > 0) {
            uiHandler.postDelayed(task, delay);
        } else {
            uiHandler.post(task);
        }
    }

    public void executeJs(String js, int delay, WebView view) {
        dispatchEvent(js, delay, view, false, false);
    }

    /** Runs script text whose quotes may be escaped, in the main WebView. */
    public void evaluateDefault(String js) {
        dispatchEvent(js, 0, webView, false, true);
    }

    /** A download started: the script hears of it through its OnDownload function, if it has one. */
    public void onDownloadStarted() {
        executeJs("if(typeof OnDownload=='function')OnDownload()", 0, webView);
    }

    private WebView ownerView(String id) {
        // An object registered with its own WebView has its callbacks run there; unknown ids and a
        // null id use the main WebView.
        EventTarget target = id != null ? ChromeClient.objects.get(id) : null;
        return target != null && target.webView != null ? target.webView : webView;
    }

    /** Calls the script's callback for object id with args, JS source text whose quotes may be escaped. */
    public void callObject(String id, String callback, String args, int delay) {
        if (callback == null) {
            return;
        }
        // The callback is inserted as raw JavaScript and the args are unescaped, so an args text
        // like {a:\"x\\\"y\"} runs as {a:"x\"y"}; a null callback sends nothing.
        dispatchEvent("_Call('" + id + "'," + callback + ",[" + args + "])", delay, ownerView(id), false, true);
    }

    public void callFunction(String id, String event, String args, int delay) {
        if (event == null) {
            return;
        }
        // Unlike callObject, args here are taken as plain JavaScript and are not unescaped.
        dispatchEvent("_Call('" + id + "'," + event + ",[" + args + "])", delay, ownerView(id), false, false);
    }

    @Override
    public void OnControlEvent(String id, String event, String args, int delay) {
        // Each of the nine IEvent methods passes its arguments to api unchanged.
        api.OnControlEvent(id, event, args, delay);
    }

    @Override
    public void OnEvent(String js) {
        api.OnEvent(js);
    }

    @Override
    public void OnEvent(String js, boolean delay) {
        api.OnEvent(js, delay);
    }

    @Override
    public void OnEvent(String js, boolean delay, String id) {
        api.OnEvent(js, delay, id);
    }

    @Override
    public void OnDebug(String msg) {
        api.OnDebug(msg);
    }

    @Override
    public void OnError(String msg) {
        api.OnError(msg);
    }

    @Override
    public void OnEvent(String js, int delay, WebView view, boolean unescape) {
        api.OnEvent(js, delay, view, unescape);
    }

    @Override
    public void OnEvent(String id, String event, String args) {
        api.OnEvent(id, event, args);
    }

    @Override
    public void OnEvent(String id, String event, String args, int delay) {
        api.OnEvent(id, event, args, delay);
    }

    // --- Input ---

    /** The state of the game controller that sent an event, or null when it came from elsewhere. */
    private GamepadState gamepad(android.view.InputEvent event) {
        InputDevice device = InputDevice.getDevice(event.getDeviceId());
        int sources = event.getSource();
        // Source values combine class bits, so the full gamepad or joystick mask is compared;
        // events from any other source, or from a device that cannot be found, return null.
        boolean isPad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!isPad || device == null) {
            return null;
        }
        // States are created lazily and kept for the activity's lifetime.
        GamepadState state = gamepads.get(event.getDeviceId());
        if (state == null) {
            state = new GamepadState(device);
            gamepads.put(event.getDeviceId(), state);
        }
        return state;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        GamepadState state = gamepad(event);
        if (state != null) {
            // The key is stored as 1 while down and 0 for any other action, and the event is
            // consumed, so gamepad keys never reach the views or the default key handling.
            state.buttons.put(event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN ? 1 : 0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        GamepadState state = gamepad(event);
        // Only MOVE events update the axes; other gamepad motion falls through to the default
        // handling.
        if (state != null && event.getAction() == MotionEvent.ACTION_MOVE) {
            state.update(event);
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    // --- Results of other activities ---

    /** Calls a script callback in the WebView that asked, with JSON-encoded arguments. */
    void callBack(String callback, Object... args) {
        if (callback == null) {
            return;
        }
        // Strings are quoted and other values are written with String.valueOf, so
        // callBack("OnFile", "/a.txt", 3, null) runs OnFile("/a.txt",3,null).
        StringBuilder js = new StringBuilder(callback).append("(");
        for (int n = 0; n < args.length; n++) {
            js.append(n > 0 ? "," : "").append(args[n] instanceof String ? JSONObject.quote((String) args[n])
                    : String.valueOf(args[n]));
        }
        executeJs(js.append(")").toString(), 0, callbackView);
    }

    /** A result intent as JSON: its action, data and extras. */
    static String intentToJson(Intent data) {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so an intent with no action or data leaves
            // those keys out.
            json.put("action", data.getAction());
            json.put("data", data.getDataString());
            Bundle extras = data.getExtras();
            JSONObject values = new JSONObject();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    values.put(key, JSONObject.wrap(extras.get(key)));
                }
            }
            json.put("extras", values);
        } catch (org.json.JSONException e) {
            Log.e("Nxt", "Result to JSON failed", e);
        }
        return json.toString();
    }

    /** A file path for file uris, else the uri itself. */
    String uriToPath(Uri uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /** The display name and the first data column of a picked contact row, joined by a comma. */
    String readContact(Uri uri) {
        // The cursor is closed by try-with-resources; no row gives null, and a missing column
        // gives an empty part, e.g. "Ann,".
        try (android.database.Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int nameColumn = cursor.getColumnIndex("display_name");
            int valueColumn = cursor.getColumnIndex("data1");
            return (nameColumn >= 0 ? cursor.getString(nameColumn) : "") + "," + (valueColumn >= 0 ? cursor.getString(valueColumn) : "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data != null ? data.getData() : null;
        boolean ok = resultCode == RESULT_OK;
        switch (requestCode) {
            case 13:
                // The reply is "" when the app may draw overlays and "overlay" otherwise, whatever
                // resultCode is.
                callBack(permissionCallback, android.provider.Settings.canDrawOverlays(this) ? "" : "overlay");
                break;
            case 33:
                if (ok && uri != null) {
                    // The grant is kept as persistable read and write access, so the uri can still
                    // be used after a restart.
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                callBack(permissionCallback, ok && uri != null ? uri.toString() : null);
                break;
            case 66:
                // The raw resultCode is passed, e.g. -1 for RESULT_OK, with the intent as JSON, or
                // null when there is no intent.
                callBack(resultCallback, resultCode, data != null ? intentToJson(data) : null);
                break;
            case 71:
                callBack(accountCallback, ok && data != null ? data.getStringExtra("authAccount") : null);
                break;
            case 78:
                // A page's file input waiting for a file takes precedence over the script
                // callback; it gets a single answer, null when cancelled, and is then cleared.
                if (fileChooser != null) {
                    fileChooser.onReceiveValue(ok && uri != null ? new Uri[]{uri} : null);
                    fileChooser = null;
                } else {
                    callBack(fileCallback, ok && uri != null ? uriToPath(uri) : null);
                }
                break;
            case 79:
                callBack(contactCallback, ok && uri != null ? readContact(uri) : null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 83) {
            StringBuilder denied = new StringBuilder();
            for (int n = 0; n < permissions.length; n++) {
                // A permission with no matching grant result counts as denied; the result is a
                // comma-separated list of denied permissions, or "" when all were granted.
                if (n >= grantResults.length || grantResults[n] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    denied.append(denied.length() > 0 ? "," : "").append(permissions[n]);
                }
            }
            callBack(permissionCallback, denied.toString());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While either flag is set, the default dispatch never runs, so no view sees the touch and
        // false is returned.
        return !blockTouches && !modalProgress && super.dispatchTouchEvent(event);
    }
}
