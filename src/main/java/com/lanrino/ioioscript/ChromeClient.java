/*
 * Bridges a WebView script to Java objects. onJsPrompt hands each prompt to bridge, on a new
 * thread when the called method can throw InterruptedException; bridge looks the target up in the
 * static objects registry (or takes the AppController for "#"), picks an overload by argument
 * count, converts the JSON arguments with convert, invokes it and answers {"v":value},
 * {"o":id,"c":class} for a returned object, or {"e":message} on failure. Returned objects are
 * registered so later prompts can address them by id. The rest handles the page's console, dialogs
 * and file input, forwards messages to the log, the service or the remote channel, and shutdown
 * stops the timers and the engine.
 */
package com.lanrino.ioioscript;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CardViewImpl;
import unnamed.EventTarget;

/**
 * The script host. The script's prompt() calls reach onJsPrompt: the message names the target
 * ("#" for the app, else an object's id), the default value carries the command, a method name and
 * its arguments as JSON. The call runs on the target and its result goes back as JSON.
 */
public class ChromeClient extends WebChromeClient {
    public static ThemeStyle theme = new ThemeStyle();
    public static ThemeStyle defaultTheme = theme;
    public static ThemeStyle dialogStyle = theme;
    /**
     * Every script object by id, filled by register; synchronized because calls can run on their
     * own threads.
     */
    public static final Map<String, EventTarget> objects = Collections.synchronizedMap(new HashMap<>());
    /**
     * Static, so shutdown of any host cancels the timers of all of them.
     */
    public static final Map<Integer, Timer> timers = new ConcurrentHashMap<>();
    public static Context appContext;
    public static EventTarget current;
    public static String scriptName = "";
    public static String appFolder = "";
    public static String okLabel, cancelLabel;
    public static String dsVersion = "1.0";
    public static boolean allowDoEvents, forceNewTask, lockOrientation, useSaf;
    public static boolean isBuiltApk, isPremium, packagedApp, encryptedApp, isReleaseBuild, ignoreDevPath;
    public static boolean serviceMode, customScroll, vimKeys;
    /**
     * Never reset, so ids are not reused while the process lives.
     */
    private static int nextId;
    /**
     * Per-class cache of the sorted method names that describe sends on "_Wrap"; guarded by
     * synchronizing on the map itself.
     */
    private static final Map<Class<?>, JSONArray> methodNames = new HashMap<>();

    public final Context context;
    public final IOIOScript activity;
    public AppController app;
    public WebView mainView, webView;
    public boolean pageLoaded, started;
    public String debugCallback, eventSource, promptViewId;
    public Messenger remoteChannel;
    public ScriptEng scriptEngine;
    public Handler handler = new Handler(Looper.getMainLooper());
    public int lastTimerId;

    public ChromeClient(Context context, IOIOScript activity, Service service) {
        this.context = context;
        this.activity = activity;
        // Only the first host sets appContext; later hosts keep that application context.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        app = new AppController(context, activity, service, this);
    }

    // --- The bridge ---

    @Override
    public boolean onJsPrompt(final WebView view, String url, final String message, final String defaultValue,
            final JsPromptResult result) {
        // Prompts from an http(s) page are cancelled while an activity exists and its deferredInit
        // is false; with no activity they go through.
        if (url != null && url.startsWith("http") && activity != null && !activity.deferredInit) {
            result.cancel();
        } else if (waits(message, defaultValue)) {
            // The method may wait on the UI thread, where WebView callbacks run, so it answers
            // from a new thread; the page's prompt stays pending until confirm.
            new Thread(() -> result.confirm(bridge(view, message, defaultValue))).start();
        } else {
            result.confirm(bridge(view, message, defaultValue));
        }
        return true;
    }

    /** A call whose method may wait for the UI thread (throws InterruptedException) runs on its own thread. */
    private static boolean waits(String target, String command) {
        // Only registered objects are checked: "#" and unknown ids return false and run inline.
        EventTarget object = objects.get(target);
        // The method name is the command's first line; any public overload of that name declaring
        // InterruptedException counts.
        String name = command.split("\n", 2)[0];
        for (Method method : object != null ? object.view.getClass().getMethods() : new Method[0]) {
            if (method.getName().equals(name)
                    && Arrays.asList(method.getExceptionTypes()).contains(InterruptedException.class)) {
                return true;
            }
        }
        return false;
    }

    /** Runs one command of the script on its target and answers with JSON. */
    public String bridge(WebView view, String target, String command) {
        JSONObject reply = new JSONObject();
        try {
            // _Start needs no target, so it is checked before the lookup that would reject it.
            if ("_Start".equals(command)) {
                started = true;
                return "{}";
            }
            Object object = "#".equals(target) ? app : objects.containsKey(target) ? objects.get(target).view : null;
            if (object == null) {
                throw new IllegalArgumentException("No object with id " + target);
            }
            // _Wrap asks for an existing object's description with its method names instead of
            // calling anything.
            if ("_Wrap".equals(command)) {
                return describe(target, object, reply, true).toString();
            }
            // A command is a method name, then optionally a newline and a JSON array, e.g.
            // SetText\n["hi",12] gives SetText with args ["hi",12]; with no newline the argument
            // list is empty.
            int split = command.indexOf('\n');
            String name = split < 0 ? command : command.substring(0, split);
            JSONArray args = split < 0 ? new JSONArray() : new JSONArray(command.substring(split + 1));
            // Object calls leave their id in eventSource; app calls clear it.
            eventSource = "#".equals(target) ? null : target;
            Object value = "_set".equals(name) || "_get".equals(name) ? field(object, name, args, view)
                    : invoke(object, name, args, view);
            // Plain JSON values go back as "v", null as JSON null; other CharSequences and
            // Characters as their text.
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
                reply.put("v", value == null ? JSONObject.NULL : value);
            } else if (value instanceof CharSequence || value instanceof Character) {
                reply.put("v", value.toString());
            } else {
                // Any other result, even an object already registered, is registered under a new
                // id and described without method names.
                describe(register(value, view), value, reply, false);
            }
        } catch (Throwable e) {
            // Reflection wraps the method's own exception; the reply carries that cause's message,
            // or its toString when the message is null.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "Call failed: " + command, cause);
            }
            try {
                reply = new JSONObject().put("e", String.valueOf(cause.getMessage() != null ? cause.getMessage() : cause));
            } catch (JSONException never) {
                return "{}";
            }
        }
        return reply.toString();
    }

    /** Registers a new script object under a new id and gives it the id. */
    public static String register(Object object, WebView view) {
        // Ids count up as "o1", "o2" and so on; IBase objects learn their id before they are
        // stored.
        String id = "o" + (++nextId);
        if (object instanceof IBase) {
            ((IBase) object).SetId(id);
        }
        objects.put(id, new EventTarget(id, object, view));
        return id;
    }

    /**
     * The reply that lets the library wrap an object: its id and class, and on "_Wrap" the public
     * method names, which the library asks for once per class.
     */
    private static JSONObject describe(String id, Object object, JSONObject reply, boolean withMethods)
            throws JSONException {
        Class<?> type = object.getClass();
        // "c" is the runtime class, so a subclass is named rather than the declared return type.
        reply.put("o", id).put("c", type.getName());
        if (withMethods) {
            synchronized (methodNames) {
                JSONArray names = methodNames.get(type);
                if (names == null) {
                    // The TreeSet sorts the names and merges overloads into one entry; Object's
                    // methods are left out.
                    TreeSet<String> set = new TreeSet<>();
                    for (Method method : type.getMethods()) {
                        if (method.getDeclaringClass() != Object.class) {
                            set.add(method.getName());
                        }
                    }
                    names = new JSONArray(set);
                    methodNames.put(type, names);
                }
                reply.put("m", names);
            }
        }
        return reply;
    }

    /**
     * Tries only candidates that rank strictly better than the current best, so among equal ranks
     * the first one found that converts wins; a candidate whose conversion throws
     * IllegalArgumentException is skipped. With 2 arguments a 2-parameter overload ranks 0, a
     * 3-parameter one 1, a 1-parameter one 1001.
     */
    private Object invoke(Object object, String name, JSONArray args, WebView view) throws Exception {
        int count = args.length();
        Method best = null;
        Object[] values = null;
        for (Method method : object.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getDeclaringClass() == Object.class) {
                continue;
            }
            int params = countScriptParams(method.getParameterTypes());
            if (best != null && rank(params, count) >= rank(countScriptParams(best.getParameterTypes()), count)) {
                continue;
            }
            try {
                values = convertAll(method.getParameterTypes(), args, view);
                best = method;
            } catch (IllegalArgumentException e) {
                if (CardViewImpl.logEnabled) {
                    Log.d("Nxt", "Skipping " + method + ": " + e.getMessage());
                }
            }
        }
        // No overload of that name took the arguments; the exception becomes an "e" reply in
        // bridge.
        if (best == null) {
            throw new NoSuchMethodException(object.getClass().getSimpleName() + "." + name);
        }
        // Exceptions thrown by the chosen method reach bridge wrapped in
        // InvocationTargetException.
        values = convertAll(best.getParameterTypes(), args, view);
        return best.invoke(object, values);
    }

    /** WebView parameters get the calling WebView from the bridge, not from the script. */
    private static int countScriptParams(Class<?>[] types) {
        // A (WebView, String, int) method takes 2 script arguments.
        int n = 0;
        for (Class<?> type : types) {
            if (type != WebView.class) {
                n++;
            }
        }
        return n;
    }

    /** Lower is better: the exact count, then the fewest extra parameters, then the fewest dropped arguments. */
    private static int rank(int params, int count) {
        // With 2 arguments: 2 parameters give 0, 4 give 2, 1 gives 1001, so any overload that
        // takes all arguments beats any that drops some.
        return params == count ? 0 : params > count ? params - count : 1000 + count - params;
    }

    /**
     * Arguments fill the non-WebView parameters in order; those past the end get UNDEFINED, e.g.
     * (String, WebView, int) with ["a"] gives "a", the view and -1.
     */
    private Object[] convertAll(Class<?>[] types, JSONArray args, WebView view) throws JSONException {
        Object[] values = new Object[types.length];
        int next = 0;
        for (int n = 0; n < types.length; n++) {
            if (types[n] == WebView.class) {
                values[n] = view;
            } else {
                values[n] = convert(types[n], next < args.length() ? args.get(next) : UNDEFINED, view);
                next++;
            }
        }
        return values;
    }

    /**
     * Marks an absent argument, which convert treats apart from an explicit null.
     */
    private static final Object UNDEFINED = new Object();

    /** Converts a JSON value from the script to a parameter or field type. */
    static Object convert(Class<?> type, Object value, WebView view) throws JSONException {
        // An object carrying "_u" counts as absent too. Absent or null: boolean gives false, other
        // primitives -1 of their type, a String "" when absent but null when null, any other type
        // null.
        boolean missing = value == UNDEFINED || value instanceof JSONObject && ((JSONObject) value).has("_u");
        if (missing || value == null || value == JSONObject.NULL) {
            if (type == boolean.class) {
                return false;
            } else if (type.isPrimitive()) {
                return convert(type, -1, view);
            }
            return missing && type == String.class ? "" : null;
        }
        // "_f" objects give their string to String-compatible parameters; "_o" objects refer to
        // registered objects, "#" meaning the AppController instance.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("_f") && type.isAssignableFrom(String.class)) {
                return object.getString("_f");
            }
            if (object.has("_o")) {
                String id = object.getString("_o");
                EventTarget target = objects.get(id);
                Object java = "#".equals(id) ? AppController.instance : target != null ? target.view : null;
                // An EventTarget parameter gets the registry entry itself, null when the id is not
                // registered.
                if (type == EventTarget.class) {
                    return target;
                }
                if (java != null && type.isInstance(java)) {
                    return java;
                }
            }
            // Objects matching neither rule pass as their JSON text to String-compatible types;
            // otherwise this overload is rejected and invoke moves on.
            if (type.isAssignableFrom(String.class)) {
                return object.toString();
            }
            throw new IllegalArgumentException("Cannot pass " + object + " as " + type.getSimpleName());
        }
        // Whole Doubles become digits without ".0", e.g. 3.0 gives "3", for Object parameters as
        // well; 2.5 gives "2.5" for String but stays a Double for Object.
        if (type == String.class || type == Object.class || type == CharSequence.class) {
            if (value instanceof Double && ((Double) value) == Math.rint((Double) value)
                    && !Double.isInfinite((Double) value)) {
                return String.valueOf(((Double) value).longValue());
            }
            return value instanceof String || type == String.class || type == CharSequence.class ? value.toString()
                    : value;
        }
        // A single value becomes a one-element array; each element converts as a String.
        if (type == String[].class) {
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
            String[] strings = new String[array.length()];
            for (int n = 0; n < strings.length; n++) {
                strings[n] = (String) convert(String.class, array.get(n), view);
            }
            return strings;
        }
        // Booleans pass as they are; other values are true for the text "true" in any case or a
        // non-zero number, e.g. 0 gives false and 2 gives true.
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString())
                    || value instanceof Number && ((Number) value).doubleValue() != 0;
        }
        // The number comes from a Number, a Boolean as 1 or 0, or parsed text; text that does not
        // parse rejects the overload.
        Number number;
        if (value instanceof Number) {
            number = (Number) value;
        } else if (value instanceof Boolean) {
            number = (Boolean) value ? 1 : 0;
        } else {
            try {
                number = Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a number: " + value);
            }
        }
        // Java's narrowing applies: 3.9 gives 3 as an int, and out-of-range values wrap for short
        // and byte.
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        } else if (type == long.class || type == Long.class) {
            return number.longValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        } else if (type == short.class || type == Short.class) {
            return number.shortValue();
        } else if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        }
        // Any other type, such as a view class given a number, rejects the overload.
        throw new IllegalArgumentException("Cannot pass " + value + " as " + type.getSimpleName());
    }

    /** "_set" [name, value] sets a public field of the object; "_get" [name] reads it. */
    private static Object field(Object object, String command, JSONArray args, WebView view) throws Exception {
        // getField finds only public fields, inherited ones included; an unknown name throws into
        // the error reply.
        Field field = object.getClass().getField(args.getString(0));
        if ("_get".equals(command)) {
            return field.get(object);
        }
        if (Modifier.isFinal(field.getModifiers())) {
            throw new IllegalAccessException(field.getName() + " is final");
        }
        // A missing value sets the type's absent default, e.g. -1 for an int field.
        field.set(object, convert(field.getType(), args.length() > 1 ? args.get(1) : UNDEFINED, view));
        return null;
    }

    // --- Browser callbacks ---

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        // Error-level console lines take the app's error path; all others go to the app's debug
        // log.
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            reportScriptError(message.message(), message.lineNumber(), message.sourceId());
        } else {
            app.debugLog(new String[]{message.message()}, false);
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "Console: " + message.message());
            }
        }
        return true;
    }

    /** A script error: reported on the app's error path with its line and file. */
    public void reportScriptError(String message, int line, String fileUrl) {
        // Keeps the part after the last slash, e.g. "a/b/Main.js" gives "Main.js"; an empty name
        // drops the file part.
        String file = fileUrl == null ? "" : fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
        String text = "Script Error: " + message + ", Line " + line + (file.length() > 0 ? ", File: " + file : "");
        Log.e("Nxt", text);
        app.OnError(text);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return ask(message, result, false);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return ask(message, result, true);
    }

    /** Shows a page's alert (OK) or confirm (OK and Cancel); without an activity it answers at once. */
    private boolean ask(String message, final JsResult result, boolean withCancel) {
        // With no activity to show a dialog, an alert is confirmed and a confirm cancelled, so the
        // page never waits.
        if (activity == null || activity.isFinishing()) {
            if (withCancel) {
                result.cancel();
            } else {
                result.confirm();
            }
            return true;
        }
        // Not cancelable, so only a button press ends the dialog and settles the result; okLabel
        // and cancelLabel replace the default labels when set.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(okLabel != null ? okLabel : "OK", (dialog, which) -> result.confirm());
        if (withCancel) {
            builder.setNegativeButton(cancelLabel != null ? cancelLabel : "Cancel", (dialog, which) -> result.cancel());
        }
        builder.show();
        return true;
    }

    /** A plain page's prompt: asks the user, with the default value filled in. */
    public void handlePrompt(String message, String defaultValue, final JsPromptResult result) {
        // Cancelling makes the page's prompt return null.
        if (activity == null || activity.isFinishing()) {
            result.cancel();
            return;
        }
        final EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity).setMessage(message).setView(input).setCancelable(false)
                .setPositiveButton(okLabel != null ? okLabel : "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm(input.getText().toString());
                    }
                }).setNegativeButton(cancelLabel != null ? cancelLabel : "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).show();
    }

    /** A page's file input: the chosen file comes back through the app's file picker. */
    @Override
    public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Without an activity the chooser reports no files at once.
        if (activity == null) {
            callback.onReceiveValue(null);
            return true;
        }
        // The pending callback is kept on the activity and the picker started with request code
        // 78; returning true tells WebView the callback will be answered later.
        activity.fileChooser = callback;
        activity.startActivityForResult(params.createIntent(), 78);
        return true;
    }

    // --- Messages to the IDE, the service and the remote channel ---

    /** Sends a message to the log and, for debug lines, to the development server's clients. */
    public void send(String kind, String msg, boolean flag) {
        // Every message is logged; only "Debug" ones go on to the development server, and only
        // while one exists.
        Log.i("Nxt", kind + ": " + msg);
        if ("Debug".equals(kind) && app.serverManager != null) {
            app.serverManager.sendConsoleMessage(msg);
        }
    }

    public void sendCommand(String cmd, String data, boolean flag) {
        // SetData is also broadcast as the package name plus ".SetData", limited to this app by
        // setPackage.
        if ("SetData".equals(cmd) && activity != null) {
            activity.sendBroadcast(new Intent(activity.getPackageName() + ".SetData")
                    .setPackage(activity.getPackageName()).putExtra("data", data));
        }
        send(cmd, data, flag);
    }

    /** Runs JavaScript in the service's script engine. */
    public void evalService(final String js, int delay, boolean flag) {
        // Runs on the main looper after delay ms, negative delays counting as 0; the engine is
        // checked when it runs, and shutdown removes posts still waiting.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scriptEngine != null) {
                    scriptEngine.executeScript(js, "", 0);
                }
            }
        }, Math.max(0, delay));
    }

    /** Sends JavaScript to run over the remote channel. */
    public void evalRemote(String js, int delay, boolean flag) {
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "eval");
        bundle.putString("js", js);
        // The delay travels in arg1, which ScriptService.receive uses as the delay for "eval".
        Message message = Message.obtain(null, 0, delay, 0);
        message.setData(bundle);
        try {
            remoteChannel.send(message);
        } catch (RemoteException e) {
            Log.e("Nxt", "Remote eval failed", e);
        }
    }

    /** Stops the script host: its timers and its script engine. */
    public void shutdown() {
        // The timers map is static, so this stops the timers of every host, then drops pending
        // evalService posts before releasing the engine.
        for (Timer timer : timers.values()) {
            timer.cancel();
        }
        timers.clear();
        handler.removeCallbacksAndMessages(null);
        if (scriptEngine != null) {
            scriptEngine.release();
            scriptEngine = null;
        }
    }
}
