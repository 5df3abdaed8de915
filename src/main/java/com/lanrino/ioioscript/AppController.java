/*
 * Exposes Android features to scripts running in web views: methods build intents, create wrapper
 * objects for views and services, manage dialogs, drawers, wake locks, speech, alarms, permissions
 * and files, and report results back to JavaScript. The constructor stores the context, activity,
 * service and client and publishes itself in the static instance field. Callbacks reach JavaScript
 * through dispatchJs, which hands code to the activity when one exists and otherwise evaluates it
 * in the client's web view once its page has loaded. Many methods dereference script, so they need
 * an activity, not just the service. encryptAndWrite and replaceInFile derive the same AES key
 * through deriveKey, so text written with "encrypt" can be read back by the "decrypt" branch.
 */
package com.lanrino.ioioscript;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.lanrino.androidscriptfree.R;
import com.lanrino.droidscript.ScriptService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ArrayViewIF;
import unnamed.GamepadState;
import unnamed.ResponseCallback;
import unnamed.EventTarget;
import unnamed.ModeTable;
import unnamed.SensorHandler;
import unnamed.MultipartUploader;
import unnamed.HttpClient;
import unnamed.SocketIF;
import unnamed.SmsGateway;
import unnamed.FileTreeIF;
import unnamed.PermissionRequester;
import unnamed.DocumentInfo;
import unnamed.HttpRequest;
import unnamed.ServerIF;
import unnamed.RoundedDrawableFactory;
import unnamed.UnlockTask;
import unnamed.JsonIF;
import unnamed.CardViewImpl;
import unnamed.AppDialog;
import unnamed.PhoneStateMonitor;
import unnamed.SynthClient;
import unnamed.AesCrypto;
import unnamed.JettyServerManager;
import unnamed.DownloadIF;
import unnamed.AudioPlayer;
import unnamed.MediaPlayerIF;
import unnamed.LogStringBuilder;
import unnamed.LocationIF;
import unnamed.MailClient;
import unnamed.AlertIF;
import unnamed.PhoneStateIF;
import unnamed.CanvasIF;
import unnamed.Conversions;
import unnamed.ActionIF;
import unnamed.TimerIF;
import unnamed.TextIF;
import unnamed.SocketTransport;
import unnamed.ScriptUtils;
import unnamed.ContactPickerIF;
import unnamed.PermissionChecker;
import unnamed.FileComparator;
import unnamed.HttpServer;
import unnamed.ZipIF;
import unnamed.FormData;

public final class AppController implements IEvent, TextToSpeech.OnUtteranceCompletedListener, TextToSpeech.OnInitListener {
    /**
     * Set by the constructor to the most recently created controller; fireDefaultEvent reaches the
     * controller through it.
     */
    public static AppController instance;
    public JettyServerManager serverManager;
    /**
     * Last toast shown; showToast cancels it before showing the next, so messages replace each
     * other instead of queueing.
     */
    public Toast toast;
    /**
     * Held between acquireWifiLock calls; each call releases the old lock before creating and
     * acquiring a new one.
     */
    public WifiManager.WifiLock wifiLock;
    /**
     * Shared by acquireWakeLock and extendScreenTimeout, which both release it first and set it to
     * null; null means no lock is held.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Engine reused by speak while the requested language and engine equal ttsLanguage and
     * ttsEngine; getTtsEngines also reads it and returns "[]" while it is null.
     */
    public TextToSpeech tts;
    public ChromeClient client = null;
    public IOIOScript script = null;
    public Service service = null;
    public Context context = null;
    /**
     * Wall-clock time in milliseconds of the last toast; showToast drops calls that arrive within
     * 10 ms of it.
     */
    public long lastToastTime = 0L;
    /**
     * Together with screenLog this gates logMessage: when both are false only forced messages,
     * such as those from OnError, are processed.
     */
    public boolean debugLog = false;
    public boolean screenLog = false;
    /**
     * Created on the thread that constructs the controller, so posted work (drawer setup, evalJs,
     * delayed dispatches, the screen-timeout restore) runs on that thread's looper.
     */
    public Handler handler = new Handler();
    /**
     * speechText, ttsStream and ttsLanguage hold the request speak makes while a new engine
     * starts; onInit reads them once the engine is ready. callbackName is the JavaScript function
     * onUtteranceCompleted calls.
     */
    public String speechText = "";
    public String callbackName = null;
    public String ttsStream = "";
    public String ttsLanguage = "";
    public String ttsEngine = "";
    /**
     * Ringtone started by playRingtone; kept so a later call with an unrecognised type can stop
     * it.
     */
    public Ringtone ringtone = null;

    /**
     * Builds an Intent from loose string parts that scripts pass in; any null part is left unset.
     * startIntent and sendBroadcast both use it, sendBroadcast always with null package and class.
     */
    public final Intent buildIntent(String packageName, String className, String action, String category, String data,
            String type, String extras) throws JSONException {
        Intent intent = new Intent();
        // Both names give an explicit component; a package alone only restricts resolution to that
        // package; a class name without a package is ignored.
        if (packageName != null && className != null) {
            intent.setComponent(new ComponentName(packageName, className));
        } else if (packageName != null) {
            intent.setPackage(packageName);
        }
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        if (type != null) {
            intent.setType(type);
        }
        if (action != null) {
            intent.setAction(action);
        }
        if (category != null) {
            intent.addCategory(category);
        }
        // extras is a JSON array of objects with string fields name, type and value, for example
        // [{"name":"count","type":"long","value":"2.6"}], which adds count as 3L. getString throws
        // JSONException when a field is missing, and the exception leaves the method through its
        // throws clause.
        if (extras != null) {
            JSONArray array = new JSONArray(extras);
            for (int n = 0; n < array.length(); n++) {
                JSONObject extra = array.getJSONObject(n);
                String name = extra.getString("name");
                String typeName = extra.getString("type");
                String value = extra.getString("value");
                // Type names match ignoring case, so "Int" and "INT" both reach the int branch.
                String valueType = typeName.toLowerCase(Locale.ROOT);
                if (CardViewImpl.logEnabled) {
                    Conversions.logAppended(new StringBuilder().append("Adding extra: ").append(name).append(" ")
                            .append(valueType).append(" "), value, "Nxt");
                }
                if (valueType.equals("string")) {
                    intent.putExtra(name, value);
                } else if (valueType.equals("float")) {
                    intent.putExtra(name, ScriptUtils.parseFloatSafe(value));
                } else if (valueType.equals("int")) {
                    intent.putExtra(name, ScriptUtils.parseRoundedInt(value));
                } else if (valueType.equals("long")) {
                    // Parsed as a double and rounded, so "2.6" becomes 3 and "-1.5" becomes -1; an
                    // unparsable value leaves 0 rather than failing.
                    long number = 0L;
                    try {
                        number = Math.round(Double.parseDouble(value));
                    } catch (Exception e) {}
                    intent.putExtra(name, number);
                } else if (valueType.equals("bool")) {
                    intent.putExtra(name, ScriptUtils.parseBooleanSafe(value));
                } else if (valueType.equals("list")) {
                    // Split on commas into a String[], so "a,b,c" gives three entries; spaces
                    // around items are kept.
                    intent.putExtra(name, value.split(","));
                } else {
                    if (valueType.equals("file")) {
                        value = Conversions.concat("file://", value);
                    } else if (!valueType.equals("uri")) {
                        KeyEvent event;
                        if (valueType.equals("keydown")) {
                            event = new KeyEvent(KeyEvent.ACTION_DOWN, ScriptUtils.parseRoundedInt(value));
                        } else {
                            if (!valueType.equals("keyup")) {
                                continue;
                            }
                            event = new KeyEvent(KeyEvent.ACTION_UP, ScriptUtils.parseRoundedInt(value));
                        }
                        intent.putExtra(name, event);
                        continue;
                    }
                    intent.putExtra(name, Uri.parse(value));
                }
            }
        }
        return intent;
    }

    /**
     * Reads file, replaces pattern with replacement and writes the result back. With "decrypt"
     * (honoured only in a built APK or premium install) the stored text is Base64 of AES data: it
     * is decrypted, pattern is replaced literally with String.replace, and the text is written
     * again with "encrypt". Otherwise replaceAll treats pattern as a regular expression, so "a.c"
     * also matches "abc".
     */
    public void replaceInFile(String file, String pattern, String replacement, String options) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The reader gets the options without "decrypt" because decryption happens here rather
        // than inside readTextFile.
        String readOptions = options.replace("decrypt", "");
        String text = ScriptUtils.readTextFile(context.getAssets(), file, readOptions, IOIOScript.appPath);
        if (options.contains("decrypt") && (ChromeClient.isBuiltApk || ChromeClient.isPremium)) {
            "".toLowerCase();
            String password = deriveKey(file);
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "Decrypting...");
            }
            // The AES key is the 16-byte MD5 digest of the derived password, giving AES-128;
            // encryptAndWrite computes the identical key from the same file name, which is what
            // lets the two round-trip.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(password.getBytes());
            byte[] key = digest.digest();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            // Mode 2 is Cipher.DECRYPT_MODE; the text is Base64-decoded first because
            // encryptAndWrite stores Base64 text.
            cipher.init(2, new SecretKeySpec(key, "AES"));
            encryptAndWrite(file, new String(cipher.doFinal(Base64.decode(text, 0))).replace(pattern, replacement),
                    "encrypt", null);
        } else {
            encryptAndWrite(file, text.replaceAll(pattern, replacement), options, null);
        }
    }

    /**
     * Runs js in the main web view with unescaping on, so \" and \' sequences that callers build
     * inside string literals become plain quotes before evaluation.
     */
    public void evaluateJs(String js) {
        dispatchJs(js, 0, client.mainView, true);
    }

    /**
     * Sends msg to every client registered with the running ScriptService as a Message whose
     * Bundle holds cmd="msg" and msg; when the service is not running nothing is sent.
     */
    public void sendServiceMessage(String msg) {
        if (ScriptService.instance != null) {
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "msg");
            bundle.putString("msg", msg);
            ScriptService scriptService = ScriptService.instance;
            for (ScriptService.Client entry : scriptService.clients.values()) {
                Messenger messenger = entry.messenger;
                try {
                    if (CardViewImpl.logEnabled) {
                        Log.d("Nxt", "Sending message to client");
                    }
                    // what, arg1 and arg2 are all 0; the whole payload travels in the Bundle.
                    Message message = Message.obtain(null, 0, 0, 0);
                    message.setData(bundle);
                    messenger.send(message);
                } catch (RemoteException e) {
                    if (CardViewImpl.logEnabled) {
                        Log.d("Nxt", "Removing dead client");
                    }
                    // A RemoteException means the client's process is gone; its entry is removed
                    // using the messenger's hashCode as the map key.
                    scriptService.clients.remove(Integer.valueOf(messenger.hashCode()));
                }
            }
        }
    }

    /**
     * Passing true also removes the service's notification; ScriptService.instance must be set or
     * this throws NullPointerException.
     */
    public void stopForeground() {
        ScriptService.instance.stopForeground(true);
    }

    /**
     * Builds a _Call expression for the object id: id "b1", event "2" and args "'x',3" produce
     * _Call('b1',2,['x',3]). event is appended raw, so it must already be JavaScript source. The
     * object's own web view is used when id is registered, else the main view; unescape is off,
     * unlike dispatchCall.
     */
    @Override
    public void OnControlEvent(String id, String event, String args, int delay) {
        EventTarget target = ChromeClient.objects.get(id);
        dispatchJs(LogStringBuilder.appendTwo(new StringBuilder().append("_Call('").append(id).append("',").append(event)
                .append(",["), args, "])"), delay, target != null ? target.webView : client.mainView, false);
    }

    @Override
    public void OnEvent(String js) {
        dispatchJs(js, 0, client.mainView, true);
    }

    /**
     * index is a position in the gamepads SparseArray (through keyAt), not a device id; an index
     * past the end gives an empty string.
     */
    public String getGamepadName(int index) {
        if (index < script.gamepads.size()) {
            SparseArray<GamepadState> gamepads = script.gamepads;
            return gamepads.get(gamepads.keyAt(index)).device.getName();
        }
        return "";
    }

    // Maps a control name to its Android key code or axis slot
    public float getGamepadValue(int index, String control) {
        // An index past the number of connected pads returns 0 without looking at any control.
        int size = script.gamepads.size();
        float value = 0.0F;
        if (index < size) {
            SparseArray<GamepadState> gamepads = script.gamepads;
            GamepadState state = gamepads.get(gamepads.keyAt(index));
            // Lower-cased with dashes removed, so "Thumb-Left" matches "thumbleft" and "L-1"
            // matches "l1".
            String name = control.toLowerCase().replace("-", "");
            SparseIntArray buttons;
            int keyCode;
            if (name.equals("up")) {
                buttons = state.buttons;
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
            } else if (name.equals("down")) {
                buttons = state.buttons;
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
            } else if (name.equals("left")) {
                buttons = state.buttons;
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            } else if (name.equals("right")) {
                buttons = state.buttons;
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            } else if (name.equals("center")) {
                buttons = state.buttons;
                keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
            } else {
                // axisN returns axes[N] only when the device reports that many axes; otherwise the
                // name falls through every later test to the numeric key-code branch at the end,
                // where "axis7" is not a number.
                if (name.equals("axis0")) {
                    float[] axes = state.axes;
                    if (axes.length > 0) {
                        return axes[0];
                    }
                }
                if (name.equals("axis1")) {
                    float[] axes = state.axes;
                    if (axes.length > 1) {
                        return axes[1];
                    }
                }
                if (name.equals("axis2")) {
                    float[] axes = state.axes;
                    if (axes.length > 2) {
                        return axes[2];
                    }
                }
                if (name.equals("axis3")) {
                    float[] axes = state.axes;
                    if (axes.length > 3) {
                        return axes[3];
                    }
                }
                if (name.equals("axis4")) {
                    float[] axes = state.axes;
                    if (axes.length > 4) {
                        return axes[4];
                    }
                }
                if (name.equals("axis5")) {
                    float[] axes = state.axes;
                    if (axes.length > 5) {
                        return axes[5];
                    }
                }
                if (name.equals("axis6")) {
                    float[] axes = state.axes;
                    if (axes.length > 6) {
                        return axes[6];
                    }
                }
                if (name.equals("axis7")) {
                    float[] axes = state.axes;
                    if (axes.length > 7) {
                        return axes[7];
                    }
                }
                if (name.equals("axis8")) {
                    float[] axes = state.axes;
                    if (axes.length > 8) {
                        return axes[8];
                    }
                }
                if (name.equals("axis9")) {
                    float[] axes = state.axes;
                    if (axes.length > 9) {
                        return axes[9];
                    }
                }
                // Only btn1 to btn12 are mapped; another btn name such as btn13 returns 0 at once.
                if (name.startsWith("btn")) {
                    if (name.equals("btn1")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_1;
                    } else if (name.equals("btn2")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_2;
                    } else if (name.equals("btn3")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_3;
                    } else if (name.equals("btn4")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_4;
                    } else if (name.equals("btn5")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_5;
                    } else if (name.equals("btn6")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_6;
                    } else if (name.equals("btn7")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_7;
                    } else if (name.equals("btn8")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_8;
                    } else if (name.equals("btn9")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_9;
                    } else if (name.equals("btn10")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_10;
                    } else if (name.equals("btn11")) {
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_11;
                    } else {
                        if (!name.equals("btn12")) {
                            return value;
                        }
                        buttons = state.buttons;
                        keyCode = KeyEvent.KEYCODE_BUTTON_12;
                    }
                } else if (name.equals("x")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_X;
                } else if (name.equals("y")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                } else if (name.equals("z")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_Z;
                } else if (name.equals("a")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_A;
                } else if (name.equals("b")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_B;
                } else if (name.equals("c")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_C;
                } else if (name.equals("start")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_START;
                } else if (name.equals("thumbleft")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                } else if (name.equals("thumbright")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                } else if (name.equals("l1")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                } else if (name.equals("r1")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                } else if (name.equals("l2")) {
                    buttons = state.buttons;
                    keyCode = KeyEvent.KEYCODE_BUTTON_L2;
                } else {
                    // Any name not matched so far is read as a raw key code, so "96" reads the
                    // button stored under key code 96; parseIntOrDefault gives 0 for text that is
                    // not a number.
                    boolean isR2 = name.equals("r2");
                    buttons = state.buttons;
                    keyCode = isR2 ? KeyEvent.KEYCODE_BUTTON_R2 : ScriptUtils.parseIntOrDefault(name, 0);
                }
            }
            // SparseIntArray.get returns 0 for a key never stored, so a button never pressed reads
            // 0; the stored int is widened to float.
            value = buttons.get(keyCode);
        }
        return value;
    }

    /**
     * Serialises the pad at index as a JavaScript assignment starting "_v={": d-pad entries first,
     * then one axisN entry per reported axis up to ten, then btn1 to btn9, x, y, z, a, b, c,
     * start, thumbleft, thumbright and l1 to r2, closed by "}". btn10 to btn12 are not written. An
     * index past the end returns "{}" with no "_v=" prefix.
     */
    public String getGamepadState(int index) {
        if (index < script.gamepads.size()) {
            SparseArray<GamepadState> gamepads = script.gamepads;
            GamepadState state = gamepads.get(gamepads.keyAt(index));
            StringBuilder builder = new StringBuilder();
            builder.append("_v={");
            builder.append(Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(
                    LogStringBuilder.of("up:"), state.buttons.get(KeyEvent.KEYCODE_DPAD_UP), ",", builder, "down:"),
                    state.buttons.get(KeyEvent.KEYCODE_DPAD_DOWN), ",", builder, "left:"),
                    state.buttons.get(KeyEvent.KEYCODE_DPAD_LEFT), ",", builder, "right:"),
                    state.buttons.get(KeyEvent.KEYCODE_DPAD_RIGHT), ",", builder, "center:")
                    .append((float) state.buttons.get(KeyEvent.KEYCODE_DPAD_CENTER)).append(",").toString());
            // Axis entries are written only for axes the device has, so a pad reporting two axes
            // yields axis0 and axis1 and nothing for axis2 to axis9.
            if (state.axes.length > 0) {
                ModeTable.appendAxis(state, state.axes[0], LogStringBuilder.of("axis0:"), ",", builder);
            }
            if (state.axes.length > 1) {
                ModeTable.appendAxis(state, state.axes[1], LogStringBuilder.of("axis1:"), ",", builder);
            }
            if (state.axes.length > 2) {
                ModeTable.appendAxis(state, state.axes[2], LogStringBuilder.of("axis2:"), ",", builder);
            }
            if (state.axes.length > 3) {
                ModeTable.appendAxis(state, state.axes[3], LogStringBuilder.of("axis3:"), ",", builder);
            }
            if (state.axes.length > 4) {
                ModeTable.appendAxis(state, state.axes[4], LogStringBuilder.of("axis4:"), ",", builder);
            }
            if (state.axes.length > 5) {
                ModeTable.appendAxis(state, state.axes[5], LogStringBuilder.of("axis5:"), ",", builder);
            }
            if (state.axes.length > 6) {
                ModeTable.appendAxis(state, state.axes[6], LogStringBuilder.of("axis6:"), ",", builder);
            }
            if (state.axes.length > 7) {
                ModeTable.appendAxis(state, state.axes[7], LogStringBuilder.of("axis7:"), ",", builder);
            }
            if (state.axes.length > 8) {
                ModeTable.appendAxis(state, state.axes[8], LogStringBuilder.of("axis8:"), ",", builder);
            }
            if (state.axes.length > 9) {
                ModeTable.appendAxis(state, state.axes[9], LogStringBuilder.of("axis9:"), ",", builder);
            }
            return builder.append(Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(
                    Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(
                    Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(
                    Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(
                    Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(Conversions.appendEntry(
                    Conversions.appendEntry(Conversions.appendEntry(LogStringBuilder.of("btn1:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_1), ",", builder, "btn2:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_2), ",", builder, "btn3:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_3), ",", builder, "btn4:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_4), ",", builder, "btn5:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_5), ",", builder, "btn6:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_6), ",", builder, "btn7:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_7), ",", builder, "btn8:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_8), ",", builder, "btn9:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_9), ",", builder, "x:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_X), ",", builder, "y:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_Y), ",", builder, "z:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_Z), ",", builder, "a:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_A), ",", builder, "b:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_B), ",", builder, "c:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_C), ",", builder, "start:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_START), ",", builder, "thumbleft:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_THUMBL), ",", builder, "thumbright:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_THUMBR), ",", builder, "l1:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_L1), ",", builder, "r1:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_R1), ",", builder, "l2:"),
                    state.buttons.get(KeyEvent.KEYCODE_BUTTON_L2), ",", builder, "r2:")
                    .append((float) state.buttons.get(KeyEvent.KEYCODE_BUTTON_R2)).toString())
                    .append("}").toString();
        }
        return "{}";
    }

    /**
     * Puts a launcher shortcut that reopens file through TransActivity (option "transparent") or
     * NewActivity, passing the resolved path and lower-cased options as app_file and app_options.
     * On Android O and later ShortcutManager is asked to pin one whose id and labels are name;
     * earlier versions send the launcher INSTALL_SHORTCUT broadcast instead.
     */
    public void createShortcut(String name, String iconFile, String file, String options) throws Exception {
        String iconPath = ScriptUtils.resolvePath(iconFile, IOIOScript.appPath);
        Bitmap bitmap;
        // An icon path that does not resolve gives no bitmap, and neither branch then sets an
        // icon.
        if (iconPath != null) {
            bitmap = ScriptUtils.loadImage(context, iconPath, IOIOScript.appPath).getBitmap();
        } else {
            bitmap = null;
        }
        Context ctx = context;
        String opts = options.toLowerCase(Locale.ROOT);
        String appFile = ScriptUtils.resolvePath(file, IOIOScript.appPath);
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Creating shortcut");
        }
        if (CardViewImpl.logEnabled) {
            Conversions.logDebug("  file: ", appFile, "Nxt");
        }
        if (CardViewImpl.logEnabled) {
            Conversions.logDebug("  options: ", opts, "Nxt");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(ctx, name);
            builder.setShortLabel(name);
            builder.setLongLabel(name);
            if (bitmap != null) {
                // The icon is scaled with filtering to 140x140 pixels whatever the source size.
                builder.setIcon(Icon.createWithBitmap(Bitmap.createScaledBitmap(bitmap, 140, 140, true)));
            }
            Intent intent;
            if (opts.contains("transparent")) {
                intent = new Intent(ctx, TransActivity.class);
            } else {
                intent = new Intent(ctx, NewActivity.class);
            }
            intent.setAction("android.intent.action.VIEW");
            // CLEAR_TOP lets a relaunch return to an existing instance of the target activity
            // instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("app_file", appFile);
            intent.putExtra("app_options", opts);
            builder.setIntent(intent);
            // The shortcut id is name, so two shortcuts made with the same name share one id;
            // pinning waits for the user to confirm.
            ctx.getSystemService(ShortcutManager.class).requestPinShortcut(builder.build(), null);
        } else {
            Intent intent;
            if (opts.contains("transparent")) {
                intent = new Intent(ctx, TransActivity.class);
            } else {
                intent = new Intent(ctx, NewActivity.class);
            }
            intent.setAction("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("app_file", appFile);
            intent.putExtra("app_options", opts);
            Intent install = new Intent();
            install.putExtra("android.intent.extra.shortcut.INTENT", intent);
            install.putExtra("android.intent.extra.shortcut.NAME", name);
            if (bitmap != null) {
                install.putExtra("android.intent.extra.shortcut.ICON",
                        Bitmap.createScaledBitmap(bitmap, 140, 140, true));
            }
            install.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            ctx.sendBroadcast(install);
        }
    }

    /**
     * Dispatches on the lower-cased permissions string: storage roots (extsdcard, external,
     * internal, usb) open the document-tree picker with request code 33; "overlay" opens the
     * overlay settings screen with code 13; "usb:<vendorId>" asks the USB manager; anything else
     * is a comma list of permission groups requested at runtime with code 83. callback and view
     * are stored on the activity so its result handler can answer the right web view.
     */
    public void requestPermission(String permissions, String callback, WebView view) {
        String lower = permissions.toLowerCase(Locale.ROOT);
        Intent intent;
        Activity activity;
        int requestCode;
        if (!lower.equals("extsdcard") && !lower.equals("external") && !lower.equals("internal") && !lower.equals("usb")) {
            if (!lower.equals("overlay")) {
                if (lower.startsWith("usb:")) {
                    // The text after "usb:" is parsed as an integer vendor id, -1 when it is not a
                    // number, and passed to the prober as a filter.
                    int vendorId = ScriptUtils.parseIntOrDefault(lower.substring(4), -1);
                    Context ctx = context;
                    if (CardViewImpl.logEnabled) {
                        Log.d("Nxt", "Getting USB permission...");
                    }
                    UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
                    List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager, vendorId);
                    if (drivers.isEmpty()) {
                        if (CardViewImpl.logEnabled) {
                            Log.d("Nxt", "No supported USB devices found!");
                        }
                        return;
                    }
                    // Only the first matching serial device is asked for; other devices need
                    // another call.
                    UsbSerialDriver driver = drivers.get(0);
                    if (!usbManager.hasPermission(driver.getDevice())) {
                        // The grant arrives later as a broadcast with action USB_PERMISSION; from
                        // Android 12 a PendingIntent needs an explicit mutability flag, so
                        // FLAG_MUTABLE is added above API 30.
                        PendingIntent broadcast = PendingIntent.getBroadcast(ctx, 0, new Intent("USB_PERMISSION"),
                                Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : 0);
                        usbManager.requestPermission(driver.getDevice(), broadcast);
                    }
                    return;
                }
                // Runtime permissions start at Android M; earlier versions return without calling
                // back because grants were made at install.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                ArrayList<String> list = new ArrayList<>();
                // pieces keeps the caller's spelling and categories is the lower-cased copy of the
                // same string, so index n names the same item in both and a full permission name
                // is taken from pieces. Example: "Camera,android.permission.READ_SMS" requests
                // CAMERA and READ_SMS.
                String[] pieces = permissions.split(",");
                String[] categories = lower.split(",");
                for (int n = 0; n < categories.length; n++) {
                    String permission;
                    if (categories[n].equals("storage")) {
                        permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                    } else if (categories[n].equals("media")) {
                        permission = "android.permission.ACCESS_MEDIA_LOCATION";
                    } else if (categories[n].equals("camera")) {
                        permission = "android.permission.CAMERA";
                    } else if (categories[n].equals("sms")) {
                        // Several groups expand to more than one permission: sms adds SEND_SMS
                        // before RECEIVE_SMS, phone adds CALL_PHONE and READ_PHONE_STATE before
                        // ACCESS_COARSE_LOCATION, calendar adds READ_CALENDAR before
                        // WRITE_CALENDAR.
                        list.add("android.permission.SEND_SMS");
                        permission = "android.permission.RECEIVE_SMS";
                    } else if (categories[n].equals("location")) {
                        permission = "android.permission.ACCESS_FINE_LOCATION";
                    } else if (categories[n].equals("contacts")) {
                        permission = "android.permission.READ_CONTACTS";
                    } else if (categories[n].equals("record")) {
                        permission = "android.permission.RECORD_AUDIO";
                    } else if (categories[n].equals("body")) {
                        permission = "android.permission.BODY_SENSORS";
                    } else if (categories[n].equals("phone")) {
                        list.add("android.permission.CALL_PHONE");
                        list.add("android.permission.READ_PHONE_STATE");
                        permission = "android.permission.ACCESS_COARSE_LOCATION";
                    } else if (categories[n].equals("accounts")) {
                        permission = "android.permission.GET_ACCOUNTS";
                    } else if (categories[n].equals("calendar")) {
                        list.add("android.permission.READ_CALENDAR");
                        permission = "android.permission.WRITE_CALENDAR";
                    } else if (categories[n].equals("notify")) {
                        permission = "android.permission.POST_NOTIFICATIONS";
                    } else {
                        // An unknown name is forwarded only if it contains a dot, so a mistyped
                        // group such as "camra" is dropped with no error.
                        if (!pieces[n].contains(".")) {
                            continue;
                        }
                        permission = pieces[n];
                    }
                    list.add(permission);
                }
                IOIOScript target = script;
                target.permissionCallback = callback;
                target.callbackView = view;
                // 83 is the request code the activity's permission result handler matches before
                // calling permissionCallback in callbackView.
                PermissionRequester.request(script, list.toArray(new String[0]), 83);
                return;
            }
            // Before M, or when drawing over other apps is already allowed, the method returns
            // without opening settings and without calling back.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
                return;
            }
            intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse(LogStringBuilder.of("package:").append(context.getPackageName()).toString()));
            activity = script;
            // Without an activity there is nothing to receive a result, so the settings screen is
            // started plainly and the callback is not stored.
            if (activity == null) {
                context.startActivity(intent);
                return;
            }
            script.permissionCallback = callback;
            script.callbackView = view;
            requestCode = 13;
        } else {
            // The storage branch dereferences script without a check, so it needs a running
            // activity.
            script.permissionCallback = callback;
            script.callbackView = view;
            intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            activity = script;
            requestCode = 33;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Shows a small non-focusable dialog with a spinner and optional text, replacing any previous
     * loading dialog; closeDialog dismisses it. Theme colours apply only when the options, after
     * theme.dialogOptions is appended, contain "solid". Unless "nonmodal" is given,
     * IOIOScript.modalProgress is set and stays set until closeDialog clears it.
     */
    public void showProgress(String text, String options, ThemeStyle theme) {
        if (text == null) {
            text = "";
        }
        if (theme == null) {
            theme = ChromeClient.defaultTheme;
        }
        Dialog dialog = script.loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        Locale locale = Locale.ROOT;
        if (!options.toLowerCase(locale).contains("nonmodal")) {
            IOIOScript.modalProgress = true;
        }
        IOIOScript activity = script;
        String opts = options.toLowerCase(locale);
        if (theme.dialogOptions != null) {
            // dialogOptions is appended with no separator, so "nodim" plus "solid" gives
            // "nodimsolid"; the contains tests below still find both words.
            opts = LogStringBuilder.of(opts).append(theme.dialogOptions.toLowerCase(locale)).toString();
        }
        AppDialog loading = new AppDialog(activity, R.style.NewDialog);
        loading.setTitle("");
        loading.setCancelable(false);
        loading.setOnCancelListener(null);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dip converted to pixels by convertUnits; with text the right edge gets the full
        // amount so the label does not touch the border, otherwise all four sides get half. If the
        // conversion gives 32, the right padding is 32 with text and 16 without.
        int padding = (int) ScriptUtils.convertUnits(activity, 16.0F, "dip");
        int halfPadding = padding / 2;
        layout.setPadding(halfPadding, halfPadding, text.length() <= 0 ? halfPadding : padding, halfPadding);
        ProgressBar bar = new ProgressBar(activity);
        layout.addView(bar);
        // Theme colours are longs where -1 means unset, so only values above -1 are applied, cast
        // down to the int ARGB form Android expects.
        if (theme.progressColor > -1L && opts.contains("solid")) {
            bar.getIndeterminateDrawable().setColorFilter((int) theme.progressColor, PorterDuff.Mode.MULTIPLY);
        }
        if (text.length() > 0) {
            TextView view = new TextView(activity);
            view.setText(text);
            layout.addView(view);
            if (theme.textColor > -1L && opts.contains("solid")) {
                view.setTextColor((int) theme.textColor);
            }
        }
        loading.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Dimming of the window behind is removed by the "nodim" option or by a theme whose
        // dimBehind is false.
        if (opts.contains("nodim") || !theme.dimBehind) {
            loading.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Unless "notouchmodal" is given, NOT_TOUCH_MODAL is cleared so the dialog window stays
        // touch-modal.
        if (!opts.contains("notouchmodal")) {
            loading.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        if (theme.backColor > -1L && opts.contains("solid")) {
            int color = (int) theme.backColor;
            if (theme.squareCorners) {
                loading.getWindow().setBackgroundDrawable(new ColorDrawable(color));
            } else {
                // Rounded corners take their radius from ChromeClient.defaultTheme; squareCorners
                // selects a plain colour background instead.
                float radius = ScriptUtils.parseDimension(ChromeClient.defaultTheme.cornerRadius, activity);
                loading.getWindow().setBackgroundDrawable(RoundedDrawableFactory.create(color, radius));
            }
        }
        // NOT_FOCUSABLE leaves key input and the soft keyboard with the window underneath the
        // dialog.
        loading.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        loading.show();
        activity.loadingDialog = loading;
    }

    /**
     * Splits tabs on commas and adds one tab per name, each backed by its own LinearLayout stored
     * in layouts under that name; the first name becomes currentTab. tabHost.options are tested
     * case-sensitively: "vertical" stacks children and "center" centres them horizontally.
     */
    public Object createTabHost(String tabs, String options) {
        TabHostIF tabHost = new TabHostIF(context, options);
        String[] names = tabs.split(",");
        for (int n = 0; n < names.length; n++) {
            String name = names[n];
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "AddTab");
            }
            if (tabHost.currentTab == null) {
                tabHost.currentTab = name;
            }
            LinearLayout layout = new LinearLayout(tabHost.context);
            if (tabHost.options.indexOf("vertical") > -1) {
                layout.setOrientation(LinearLayout.VERTICAL);
            }
            if (tabHost.options.indexOf("center") > -1) {
                layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            }
            tabHost.layouts.put(name, layout);
            TabHost.TabSpec spec = tabHost.newTabSpec(name);
            spec.setIndicator(name);
            // Passing the host to setContent makes TabHostIF the content factory for every tab,
            // which builds each tab's view from layouts.
            spec.setContent(tabHost);
            tabHost.addTab(spec);
        }
        return tabHost;
    }

    /**
     * Hides the soft keyboard using the main layout's window token; needs the activity.
     */
    public void hideKeyboard() {
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Hiding keyboard");
        }
        ((InputMethodManager) script.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(script.mainLayout.getApplicationWindowToken(), 0);
    }

    /**
     * Acquires a full wake lock with "unlock" (screen on, keyguard disabled), then posts an
     * UnlockTask for this controller on handler to run 7000 ms later.
     */
    public void wakeAndUnlock() {
        acquireWakeLock("full,unlock");
        handler.postDelayed(new UnlockTask(this), 7000);
    }

    public void sendDebugLog(String title, String msg) {
        client.send(title, msg, true);
    }

    /**
     * Sends an asynchronous HTTP request through HttpClient and reports back to JavaScript. params
     * and headers are "|"-separated pairs, each split on "~" when it contains one, else on "=", so
     * "a=1|b~x=y" yields a=1 and b=x=y. A pair with neither separator has no value piece and
     * throws ArrayIndexOutOfBoundsException. Method "json" sends params verbatim as a JSON body;
     * other methods put the pairs in form data.
     */
    public void httpRequest(String method, String baseUrl, String path, String params, String onResponse, String headers,
            String options) throws Exception {
        HttpClient httpClient = new HttpClient(baseUrl);
        FormData formData;
        if (!method.equals("json")) {
            formData = new FormData();
            if (params != null && params.length() > 0) {
                String[] pairs = params.split("\\|");
                for (int n = 0; n < pairs.length; n++) {
                    // Splitting on "~" lets a value contain "="; the -1 limit keeps trailing
                    // empties, so "k=" gives k with an empty value.
                    String[] pieces = pairs[n].split(pairs[n].contains("~") ? "~" : "=", -1);
                    String key = pieces[0];
                    String value = pieces[1];
                    formData.params.put(key, value);
                }
            }
        } else {
            formData = null;
        }
        if (headers != null && headers.length() > 0) {
            String[] pairs = headers.split("\\|");
            for (int n = 0; n < pairs.length; n++) {
                String[] pieces = pairs[n].split(pairs[n].contains("~") ? "~" : "=", -1);
                String key = pieces[0];
                String value = pieces[1];
                httpClient.headers.put(key, value);
            }
        }
        // Every request made through this method allows HttpClient five retries.
        httpClient.maxRetries = 5;
        ResponseCallback responseCallback = new ResponseCallback() {
            public String callback;

            {
                callback = onResponse;
                options.toLowerCase(Locale.ROOT);
            }

            @Override
            public void onComplete(com.turbomanage.httpclient.HttpResponse response) {
                if (callback != null) {
                    // The callback runs as callback(status,"body"); JSONObject.quote turns the
                    // body into a valid JavaScript string literal, so hi"there arrives as
                    // "hi\"there". unescape is off so that quoting survives evaluation.
                    OnEvent(callback + "(" + response.getStatus() + "," + JSONObject.quote(response.getBodyAsString())
                            + ")", 0, client.mainView, false);
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures go to OnError as a forced WARNING log line; the script's callback is
                // not called.
                OnError("HttpRequest failed: " + e);
            }
        };
        // Method names are matched in lower case here; an unknown name throws before any request
        // is made.
        String lower = method.toLowerCase(Locale.ROOT);
        if (lower.equals("get")) {
            httpClient.execute(new HttpRequest(path, formData, 1), responseCallback);
        } else if (lower.equals("post")) {
            httpClient.execute(new HttpRequest(path, formData, 3), responseCallback);
        } else if (lower.equals("json")) {
            byte[] bytes = params.getBytes();
            httpClient.execute(new HttpRequest(path, null, "application/json;charset=UTF-8", bytes, 3), responseCallback);
        } else if (lower.equals("put")) {
            byte[] bytes;
            try {
                // PUT sends the form pairs URL-encoded as a UTF-8 request body instead of through
                // formData.
                bytes = formData.encode().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                bytes = null;
            }
            httpClient.execute(new HttpRequest(path, null, "application/x-www-form-urlencoded;charset=UTF-8", bytes, 4),
                    responseCallback);
        } else if (lower.equals("delete")) {
            httpClient.execute(new HttpRequest(path, formData, 0), responseCallback);
        } else {
            if (!lower.equals("head")) {
                throw new Exception("Unknown HTTP request type");
            }
            httpClient.execute(new HttpRequest(path, formData, 2), responseCallback);
        }
    }

    /**
     * Reports which permissions are held. "overlay" answers "yes" or "no". A comma list of group
     * names returns the granted ones in display case joined by commas: "camera,sms" with CAMERA
     * and SEND_SMS held gives "Camera,SMS"; before M the answer is "". "extsdcard" or a path
     * starting "/" or "content:" instead returns the persisted document-tree grant covering it, ""
     * when none does, or the resolved path itself when no tree lookup is needed.
     */
    public String getPermissionStatus(String permissions) {
        String lower = permissions.toLowerCase(Locale.ROOT);
        ArrayList<String> granted = new ArrayList<>();
        boolean isExtSdCard = permissions.equals("extsdcard");
        String result = "";
        int n = 0;
        // Only exact lower-case "extsdcard" takes the path branch; another spelling is treated as
        // a group name.
        if (!isExtSdCard && !permissions.startsWith("/") && !permissions.startsWith("content:")) {
            if (lower.equals("overlay")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                    return "no";
                }
                return "yes";
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return "";
            }
            String[] pieces = permissions.split(",");
            String[] categories = lower.split(",");
            for (; n < categories.length; n++) {
                String name;
                // storage counts only below Android 13 and notify only from 13, the versions where
                // each of those permissions is in force.
                if (categories[n].equals("storage") && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        && hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    name = "Storage";
                } else if (categories[n].equals("media") && hasPermission("android.permission.ACCESS_MEDIA_LOCATION")) {
                    name = "Media";
                } else if (!categories[n].equals("camera") || !hasPermission("android.permission.CAMERA")) {
                    // Multi-permission groups (sms, location, phone, calendar) count as granted
                    // when any one of their permissions is held, and are added before continue.
                    if (categories[n].equals("sms")) {
                        if (!hasPermission("android.permission.SEND_SMS")
                                && !hasPermission("android.permission.RECEIVE_SMS")) {
                            continue;
                        }
                        granted.add("SMS");
                        continue;
                    }
                    if (categories[n].equals("location")) {
                        if (!hasPermission("android.permission.ACCESS_FINE_LOCATION")
                                && !hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
                            continue;
                        }
                        granted.add("Location");
                        continue;
                    }
                    if (categories[n].equals("contacts") && hasPermission("android.permission.READ_CONTACTS")) {
                        name = "Contacts";
                    } else if (categories[n].equals("record") && hasPermission("android.permission.RECORD_AUDIO")) {
                        name = "Record";
                    } else if (categories[n].equals("body") && hasPermission("android.permission.BODY_SENSORS")) {
                        name = "Body";
                    } else {
                        if (categories[n].equals("phone")) {
                            if (!hasPermission("android.permission.CALL_PHONE")
                                    && !hasPermission("android.permission.READ_PHONE_STATE")
                                    && !hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
                                continue;
                            }
                            granted.add("Phone");
                            continue;
                        }
                        if (categories[n].equals("accounts") && hasPermission("android.permission.GET_ACCOUNTS")) {
                            name = "Accounts";
                        } else {
                            if (categories[n].equals("calendar")) {
                                if (!hasPermission("android.permission.READ_CALENDAR")
                                        && !hasPermission("android.permission.WRITE_CALENDAR")) {
                                    continue;
                                }
                                granted.add("Calendar");
                                continue;
                            }
                            if (categories[n].equals("notify") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                    && hasPermission("android.permission.POST_NOTIFICATIONS")) {
                                name = "Notify";
                            } else {
                                // A full permission name containing a dot is reported in the
                                // caller's spelling when held; any other unknown name is left out.
                                if (!categories[n].contains(".") || !hasPermission(pieces[n])) {
                                    continue;
                                }
                                name = pieces[n];
                            }
                        }
                    }
                } else {
                    name = "Camera";
                }
                granted.add(name);
            }
            return TextUtils.join(",", granted);
        }
        if (permissions.equals("extsdcard")) {
            permissions = "/extsdcard";
        }
        Context ctx = context;
        String folder = ScriptUtils.resolvePath(permissions, IOIOScript.appPath);
        // Paths under /sdcard/, paths containing this package's name, and every path while useSaf
        // is off skip the lookup and are returned as resolved.
        if (!permissions.startsWith("/sdcard/") && !folder.contains(ctx.getPackageName()) && ChromeClient.useSaf) {
            String treeFolder = URLDecoder.decode(folder);
            if (!folder.startsWith("content:")) {
                if (folder.startsWith("/mnt/media_rw/")) {
                    String usbPath = ScriptUtils.getUsbStoragePath(ctx);
                    treeFolder = folder.replace(usbPath, usbPath + ":").replace(":/", ":")
                            .replace("/mnt/media_rw/", "content://com.android.externalstorage.documents/tree/");
                } else {
                    String sdCard = ScriptUtils.getExtSdCardFolder(ctx, new File(folder));
                    boolean onSdCard;
                    if (sdCard != null) {
                        onSdCard = folder.contains(sdCard);
                    } else {
                        onSdCard = false;
                    }
                    String treeRoot = ScriptUtils.getPrimaryTreeUri();
                    if (onSdCard) {
                        treeRoot = sdCard.replace("/storage/", "content://com.android.externalstorage.documents/tree/");
                    }
                    String root;
                    StringBuilder builder;
                    if (onSdCard) {
                        root = Conversions.concat(sdCard, "/");
                        builder = new StringBuilder();
                    } else {
                        root = ScriptUtils.getInternalStoragePath() + "/";
                        builder = new StringBuilder();
                    }
                    treeFolder = folder.replace(root, builder.append(treeRoot).append(":").toString());
                }
            }
            // n is still 0 here because the group loop does not run on this path; each persisted
            // grant is URL-decoded before the prefix test.
            List<UriPermission> persisted = ctx.getContentResolver().getPersistedUriPermissions();
            while (true) {
                if (n >= persisted.size()) {
                    return result;
                }
                folder = URLDecoder.decode(persisted.get(n).getUri().toString());
                if (CardViewImpl.logEnabled) {
                    Conversions.logDebug("persisted: ", folder, "Nxt");
                }
                // A grant ending in tree/home: is rewritten to tree/primary:Documents so it can
                // match paths expressed against primary storage.
                if (folder.endsWith(".documents/tree/home:")) {
                    folder = folder.replace(".documents/tree/home:", ".documents/tree/primary:Documents");
                }
                // A grant matches when the target's tree form starts with it, so a grant on a
                // parent folder covers its children; the first match ends the loop and its decoded
                // URI is returned.
                if (treeFolder.startsWith(folder)) {
                    break;
                }
                n++;
            }
        }
        result = folder;
        return result;
    }

    /**
     * Same as wakeAndUnlock without "unlock", so the keyguard stays in place; UnlockTask is still
     * posted after 7000 ms.
     */
    public void wakeFull() {
        acquireWakeLock("full");
        handler.postDelayed(new UnlockTask(this), 7000);
    }

    /**
     * Writes text to file through ScriptUtils.writeFile, encrypting it first when options contain
     * "encrypt". Encryption is AES in ECB mode with PKCS5 padding, keyed by the MD5 digest of
     * deriveKey(file), and the ciphertext is stored as Base64 text, which the decrypt branch of
     * replaceInFile reverses.
     */
    public void encryptAndWrite(String file, String text, String options, String encoding) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // JavaScript passes "undefined" for an omitted argument; it is treated like null, as no
        // options.
        if (options == null || options.equals("undefined")) {
            options = "";
        }
        if (options.contains("encrypt")) {
            "".toLowerCase();
            String password = deriveKey(file);
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "Encrypting...");
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(password.getBytes());
            byte[] key = digest.digest();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Base64.DEFAULT inserts a line break every 76 characters; Base64.decode accepts those
            // breaks when the text is read back.
            text = Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.DEFAULT);
        }
        // The "encrypt" word is removed so writeFile receives only the remaining flags;
        // "encrypt,append" arrives as ",append".
        ScriptUtils.writeFile(context, file, text, options.replace("encrypt", ""), encoding, IOIOScript.appPath);
    }

    /**
     * Stops what a script started: sends a Back action through the chrome client, waits 100 ms,
     * kills the child process whose id is stored under "PID" in dataMap, stops ScriptService when
     * a _PID_Svc preference value is returned, cancels every job this app scheduled, and unless
     * keepWallpaper asks the wallpaper process to exit over a local socket.
     */
    public void resetKeyboard(boolean keepWallpaper) {
        ChromeClient chromeClient = IOIOScript.instance.chromeClient;
        if (chromeClient != null) {
            chromeClient.send("Action", "Back", true);
        }
        // Blocks the calling thread for 100 ms without processing events.
        sleepSeconds(0.1F, false);
        String pid = script.dataMap.get("PID");
        if (pid != null) {
            if (CardViewImpl.logEnabled) {
                Conversions.logDebug("Killing child process ", pid, "Nxt");
            }
            // The stored id string is rounded to an int; Process.killProcess can only end
            // processes running under this app's user id.
            android.os.Process.killProcess(ScriptUtils.parseRoundedInt(pid));
        }
        String servicePid = ScriptUtils.getSharedPreferenceString(context, "_PID_Svc", "", "spremote");
        if (servicePid != null) {
            if (CardViewImpl.logEnabled) {
                Conversions.logDebug("Stopping child service ", servicePid, "Nxt");
            }
            Intent intent = new Intent();
            // The service is addressed by explicit class name, so stopService needs no intent kept
            // from when it was started.
            intent.setClassName("com.lanrino.androidscriptfree",
                    "com.lanrino.droidscript.ScriptService");
            context.stopService(intent);
        }
        // cancelAll removes every job scheduled under this app's user id, not only jobs a script
        // created.
        context.getSystemService(JobScheduler.class).cancelAll();
        if (!keepWallpaper) {
            String wallpaperPid = ScriptUtils.getSharedPreferenceString(context, "_PID_Wall", null, "spremote");
            if (wallpaperPid != null) {
                if (CardViewImpl.logEnabled) {
                    Conversions.logDebug("Stopping wallpaper service ", wallpaperPid, "Nxt");
                }
                // The wallpaper process listens on the abstract-namespace local socket
                // "DsLocalSock"; writing "kill" and closing is the whole exchange here. A failed
                // connection is logged and otherwise ignored.
                try (LocalSocket socket = new LocalSocket()) {
                    socket.connect(new LocalSocketAddress("DsLocalSock"));
                    if (CardViewImpl.logEnabled) {
                        Log.d("Nxt", "kill");
                    }
                    socket.getOutputStream().write("kill".getBytes());
                    socket.getOutputStream().close();
                    socket.close();
                } catch (Exception e) {
                    Log.e("Nxt", "LocalSockServ send error: ", e);
                }
            }
        }
    }

    /**
     * Returns names in path as a JSON-style array string of quoted, escaped names, such as
     * ["a.txt","img"]. Options are alphasort, fullpath, regex, files, folders, project and
     * noempty. Assets under /android_asset are listed through AssetManager, document-provider
     * folders through DocumentInfo, and ordinary folders through ScriptUtils.listFiles2.
     */
    public String listFiles(String path, String filter, int limit, String options) {
        String opts = options.toLowerCase(Locale.ROOT);
        boolean alphaSort;
        if (opts.indexOf("alphasort") > -1) {
            alphaSort = true;
        } else {
            alphaSort = false;
        }
        boolean fullPath;
        if (opts.indexOf("fullpath") > -1) {
            fullPath = true;
        } else {
            fullPath = false;
        }
        boolean useRegex;
        if (opts.indexOf("regex") > -1) {
            useRegex = true;
        } else {
            useRegex = false;
        }
        boolean filesOnly;
        if (opts.indexOf("files") > -1) {
            filesOnly = true;
        } else {
            filesOnly = false;
        }
        boolean foldersOnly;
        if (opts.indexOf("folders") > -1) {
            foldersOnly = true;
        } else {
            foldersOnly = false;
        }
        boolean useProject = opts.indexOf("project") > -1;
        boolean hideEmpty;
        // Empty folders are hidden when "noempty" is given, and also whenever files-only mode or a
        // non-empty filter is in force.
        if (opts.indexOf("noempty") <= -1 && !filesOnly && (filter == null || filter.length() <= 0)) {
            hideEmpty = false;
        } else {
            hideEmpty = true;
        }
        AssetManager assets = context.getAssets();
        Boolean useIsDirectory = Boolean.TRUE;
        String basePath = IOIOScript.appPath;
        String folder = ScriptUtils.resolvePath(path, basePath);
        boolean isAsset = folder.startsWith("/android_asset");
        String list = "";
        if (isAsset) {
            int n;
            int count;
            String[] names;
            try {
                if (ChromeClient.isBuiltApk) {
                    // In a built APK, spaces in the asset path become underscores before listing.
                    folder = folder.replace(" ", "_");
                }
                // substring(15) strips the "/android_asset/" prefix, so "/android_asset/img" lists
                // the asset folder "img"; any failure before the loop returns "[]".
                names = assets.list(folder.substring(15));
                if (alphaSort) {
                    Arrays.sort(names);
                }
                // A limit of 0 means no practical limit, one million entries.
                if (limit == 0) {
                    limit = 1000000;
                }
                n = 0;
                count = 0;
                list = "";
            } catch (Exception e) {
                return ModeTable.concat("[", list, "]");
            }
            // An exception inside the loop stops listing and keeps the entries collected so far.
            try {
                for (; n < names.length && count < limit; n++) {
                    String name = names[n];
                    String lowerName = name.toLowerCase(Locale.ROOT);
                    // Without regex the filter is a substring test on the lower-cased name, so an
                    // upper-case filter never matches; with regex, String.matches must match the
                    // whole original name, so "jpg" fails on "a.jpg" and ".*\.jpg" succeeds.
                    if (filter == null || filter.length() == 0 || !useRegex && lowerName.contains(filter)
                            || useRegex && name.matches(filter)) {
                        int isDir;
                        // An asset counts as a folder only when listing it returns children, so an
                        // empty asset folder is reported as a file; noempty does not change this
                        // branch's results.
                        if (assets.list(folder.substring(15) + "/" + name).length > 0) {
                            isDir = 1;
                        } else {
                            isDir = 0;
                        }
                        if ((!filesOnly || isDir == 0) && (!foldersOnly || isDir != 0)) {
                            if (fullPath) {
                                name = folder + "/" + name;
                            }
                            // list != "" compares references: list is still the literal "" until
                            // the first append, so only later entries get a leading comma.
                            list = new StringBuilder().append(list).append(list != "" ? "," : "").append("\"")
                                    .append(CardViewImpl.escape(name)).append("\"").toString();
                            count++;
                        }
                    }
                }
            } catch (Exception e) {}
        } else {
            File file = new File(folder);
            // Folders reached through the storage access framework are listed as DocumentInfo
            // entries with the same filter and type rules, plus noempty, which lists each
            // sub-folder to check it has children.
            if (ScriptUtils.isSafFile(ChromeClient.appContext, file)) {
                int n = 0;
                DocumentInfo[] entries = ScriptUtils.getDocumentFile(ChromeClient.appContext, file, true, false, false)
                        .listFiles();
                if (entries != null) {
                    if (alphaSort) {
                        Arrays.sort(entries, new FileComparator());
                    }
                    if (limit == 0) {
                        limit = 1000000;
                    }
                    int count = 0;
                    list = "";
                    for (; n < entries.length && count < limit; n++) {
                        String name = entries[n].getName();
                        String lowerName = name.toLowerCase(Locale.ROOT);
                        if ((filter == null || filter.length() == 0 || !useRegex && lowerName.contains(filter)
                                || useRegex && name.matches(filter))
                                && (!filesOnly || !entries[n].isDirectory()) && (!foldersOnly || entries[n].isDirectory())
                                && (!hideEmpty || !entries[n].isDirectory() || entries[n].listFiles().length != 0)) {
                            if (fullPath) {
                                name = file.getPath() + "/" + name;
                            }
                            list = LogStringBuilder.of(list).append(list != "" ? "," : "").append("\"")
                                    .append(CardViewImpl.escape(name)).append("\"").toString();
                            count++;
                        }
                    }
                }
            } else {
                // Ordinary paths go to listFiles2 with the same flags, a comma separator and
                // useIsDirectory set to TRUE.
                list = ScriptUtils.listFiles2(folder, filter, ",", useIsDirectory, limit, basePath, alphaSort, fullPath,
                        useRegex, filesOnly, foldersOnly, hideEmpty, useProject);
            }
        }
        return ModeTable.concat("[", list, "]");
    }

    /**
     * Deletes a database file and its rollback journal. A name containing "/" is used as a path; a
     * bare name such as "notes" is resolved to the app's database folder, so .../databases/notes
     * and .../databases/notes-journal are both removed.
     */
    public void deleteDatabase(String name) {
        StringBuilder builder;
        if (name.indexOf("/") > -1) {
            ScriptUtils.deleteFile(null, name, IOIOScript.appPath);
            builder = new StringBuilder();
        } else {
            File databasePath = script.appContext.getDatabasePath(name);
            ScriptUtils.deleteFile(null, databasePath.getAbsolutePath(), IOIOScript.appPath);
            builder = new StringBuilder();
            name = databasePath.getAbsolutePath();
        }
        ScriptUtils.deleteFile(null, LogStringBuilder.appendTwo(builder, name, "-journal"), IOIOScript.appPath);
    }

    public void openFile(String file, String type, String title) {
        if (CardViewImpl.logEnabled) {
            Conversions.logDebug("OpenFile: ", file, "Nxt");
        }
        String resolved = ScriptUtils.resolvePath(file, IOIOScript.appPath);
        String localPath = resolved.contains("file://") ? resolved.replace("file://", "") : resolved;
        Context ctx = context;
        File f = new File(localPath);
        Uri uri = Uri.fromFile(f);
        f.toString().toLowerCase(Locale.ROOT);
        Intent intent = new Intent("android.intent.action.VIEW");
        if (type == null) {
            if (!f.toString().contains(".doc") && !f.toString().contains(".docx")) {
                if (f.toString().contains(".pdf")) {
                    type = "application/pdf";
                } else if (!f.toString().contains(".ppt") && !f.toString().contains(".pptx")) {
                    if (!f.toString().contains(".xls") && !f.toString().contains(".xlsx")) {
                        if (!f.toString().contains(".zip") && !f.toString().contains(".rar")) {
                            if (f.toString().contains(".rtf")) {
                                type = "application/rtf";
                            } else if (!f.toString().contains(".wav") && !f.toString().contains(".mp3")) {
                                if (f.toString().contains(".gif")) {
                                    type = "image/gif";
                                } else if (!f.toString().contains(".jpg") && !f.toString().contains(".jpeg")
                                        && !f.toString().contains(".png")) {
                                    if (f.toString().contains(".txt")) {
                                        type = "text/plain";
                                    } else if (!f.toString().contains(".3gp") && !f.toString().contains(".mpg")
                                            && !f.toString().contains(".mpeg") && !f.toString().contains(".mpe")
                                            && !f.toString().contains(".mp4") && !f.toString().contains(".avi")) {
                                        if (!f.toString().contains(".htm") && !f.toString().contains(".html")) {
                                            type = "*/*";
                                        } else {
                                            type = "multipart/related";
                                        }
                                    } else {
                                        type = "video/*";
                                    }
                                } else {
                                    type = "image/jpeg";
                                }
                            } else {
                                type = "audio/x-wav";
                            }
                        } else {
                            type = "application/zip";
                        }
                    } else {
                        type = "application/vnd.ms-excel";
                    }
                } else {
                    type = "application/vnd.ms-powerpoint";
                }
            } else {
                type = "application/msword";
            }
        }
        intent.setDataAndType(uri, type);
        // A non-null title shows a chooser with that heading instead of going straight to the
        // default handler.
        if (title != null) {
            ctx.startActivity(Intent.createChooser(intent, title));
        } else {
            ctx.startActivity(intent);
        }
    }

    /**
     * Copies an asset folder to destination. In a built APK script assets live under "user/":
     * "/Sys/x" maps to "x", "" to "user" and "img" to "user/img". Otherwise, in app mode a
     * relative source is copied from the script's folder on /sdcard rather than from assets, and
     * "/Sys/" is removed from the source. The "shallow" option and extensions are passed on to the
     * copy routine.
     */
    public void extractAssetDirectory(String source, String destination, boolean overwrite, String options,
            String extensions) throws IOException {
        String opts = options.toLowerCase(Locale.ROOT);
        if (ChromeClient.isBuiltApk) {
            if (source.startsWith("/Sys/")) {
                source = source.replace("/Sys/", "");
            } else if (source.isEmpty()) {
                source = "user";
            } else {
                source = Conversions.concat("user/", source);
            }
        } else {
            if (script.isAppMode && !source.startsWith("/")) {
                // For source "img" and script name "Demo" this copies
                // /sdcard/<appFolderName>/Demo/img; both ends are resolved against an empty base
                // rather than appPath.
                String sourcePath = LogStringBuilder.appendThree(LogStringBuilder.of("/sdcard/")
                        .append(IOIOScript.appFolderName).append("/"), ChromeClient.scriptName, "/", source);
                boolean shallow = opts.contains("shallow");
                String from = ScriptUtils.resolvePath(sourcePath, "");
                String to = ScriptUtils.resolvePath(destination, "");
                ScriptUtils.copyFolder(new File(from), new File(to), overwrite, shallow, extensions);
                return;
            }
            if (source.startsWith("/Sys/")) {
                source = source.replace("/Sys/", "");
            }
        }
        ScriptUtils.extractAssetDir(context.getAssets(), source, destination, overwrite, opts.contains("shallow"), "",
                opts, extensions);
    }

    /**
     * delay true becomes a 1 ms delay rather than 0.
     */
    @Override
    public void OnEvent(String js, boolean delay) {
        dispatchJs(js, delay ? 1 : 0, client.mainView, true);
    }

    /**
     * id must name a registered object whose view is a WebViewIF; an unknown id throws
     * NullPointerException and another view type throws ClassCastException.
     */
    @Override
    public void OnEvent(String js, boolean delay, String id) {
        dispatchJs(js, delay ? 1 : 0, (WebViewIF) ChromeClient.objects.get(id).view, true);
    }

    /**
     * Each construction replaces the static instance, so the latest controller receives
     * fireDefaultEvent calls. activity is null when running under a service, which dispatchJs and
     * quitApp check for.
     */
    public AppController(Context ctx, IOIOScript activity, Service scriptService, ChromeClient chromeClient) {
        context = ctx;
        script = activity;
        service = scriptService;
        client = chromeClient;
        instance = this;
    }

    /**
     * Sends js to the current client's web view through the static instance; a controller must
     * have been constructed first.
     */
    public static void fireDefaultEvent(String js, boolean delay) {
        instance.dispatchJs(js, delay ? 1 : 0, ChromeClient.current.webView, true);
    }

    /**
     * Without "px" in options, width and height are fractions of the screen: 0.5 on a
     * 1080-pixel-wide screen gives 540. A negative size such as -1 stays negative after scaling
     * (-1080) and leaves the MATCH_PARENT or WRAP_CONTENT default in place.
     */
    public Object createImageGrid(String list, float width, float height, int columns, int imageWidth, int imageHeight,
            String options) throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        if (options.indexOf("px") == -1) {
            width = IOIOScript.screenWidth * width;
            height = IOIOScript.screenHeight * height;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (width > -1.0F) {
            params.width = (int) width;
        }
        if (height > -1.0F) {
            params.height = (int) height;
        }
        // The grid receives the already-scaled sizes, not the fractions passed in.
        GridView view = new ImageGridIF(context, list, width, height, columns, imageWidth, imageHeight, options);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * True only when the path exists and is not a folder; both checks resolve against appPath.
     */
    public boolean isAssetPath(String path) {
        return ScriptUtils.fileExists(context.getAssets(), path, IOIOScript.appPath)
                && !ScriptUtils.isFolder(context.getAssets(), path, IOIOScript.appPath);
    }

    /**
     * Delegates to ScriptUtils.moveFile with paths resolved against appPath.
     */
    public void copyToStorage(String source, String destination) {
        ScriptUtils.moveFile(context, source, destination, IOIOScript.appPath);
    }

    /**
     * Finishes the activity this one started for result with request code 42.
     */
    public void finishChildActivity() {
        script.finishActivity(42);
    }

    /**
     * Layout type is matched ignoring case and an unrecognised type returns null. Linear layouts
     * are vertical unless options contain "horizontal".
     */
    public Object createLayout(String layoutType, String options) {
        String opts = options.toLowerCase(Locale.ROOT);
        ViewGroup group;
        if (layoutType.compareToIgnoreCase("absolute") == 0) {
            group = new AbsoluteLayoutIF(context, opts);
        } else if (layoutType.compareToIgnoreCase("frame") == 0) {
            group = new FrameLayoutIF(context, opts);
        } else if (layoutType.compareToIgnoreCase("card") == 0) {
            group = new CardLayoutIF(context, opts);
        } else if (layoutType.compareToIgnoreCase("linear") == 0) {
            LinearLayoutIF linear = new LinearLayoutIF(context, opts);
            group = linear;
            linear.setOrientation(opts.indexOf("horizontal") > -1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        } else {
            group = null;
        }
        // With "smartwatch" in options the activity must exist; requireNonNull throws
        // NullPointerException otherwise.
        if (opts.indexOf("smartwatch") > -1) {
            Objects.requireNonNull(script);
        }
        return group;
    }

    /**
     * Shares one file with a SEND intent. FileProvider builds a content URI under the authority
     * <package>.file.provider, which must match a provider declared in the manifest, and throws
     * IllegalArgumentException for a path outside its configured roots. The grant flags let the
     * receiving app read and write that URI.
     */
    public void shareFile(String file, String subject, String text, String title) {
        String path = ScriptUtils.resolvePath(file, IOIOScript.appPath);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.STREAM",
                FileProvider.getUriForFile(context, context.getPackageName() + ".file.provider", new File(path)));
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", text);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("multipart/*");
        Context ctx = context;
        if (title != null) {
            ctx.startActivity(Intent.createChooser(intent, title));
        } else {
            ctx.startActivity(intent);
        }
    }

    /**
     * Sizes follow createImageGrid: screen fractions unless "px", with -1 keeping the default.
     */
    public Object createListView(String list, float width, float height, String options, String cssFile) {
        ListView view = new ListIF(context, list, options, cssFile);
        if (options.indexOf("px") == -1) {
            width *= IOIOScript.screenWidth;
            height *= IOIOScript.screenHeight;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (width > -1.0F) {
            params.width = (int) width;
        }
        if (height > -1.0F) {
            params.height = (int) height;
        }
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Same as shareFile but without subject or text, and always typed image/jpeg whatever the
     * file's real format.
     */
    public void shareImage(String file, String title) {
        String path = ScriptUtils.resolvePath(file, IOIOScript.appPath);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.STREAM",
                FileProvider.getUriForFile(context, context.getPackageName() + ".file.provider", new File(path)));
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("image/jpeg");
        Context ctx = context;
        if (title != null) {
            ctx.startActivity(Intent.createChooser(intent, title));
        } else {
            ctx.startActivity(intent);
        }
    }

    /**
     * The loader is shown at once only with "shownow" in options; otherwise the caller shows it
     * later.
     */
    public Object createFileHandle(String title, String list, String options, ThemeStyle theme) throws Exception {
        ScriptLoader loader = new ScriptLoader(context, title, list, theme, options);
        if (options.toLowerCase(Locale.ROOT).contains("shownow")) {
            loader.show();
        }
        return loader;
    }

    /**
     * Central route for code sent to JavaScript. With an activity, js, delay, target view and
     * unescape go to IOIOScript.dispatchEvent. Without one (service mode) js is evaluated in the
     * client's web view only once its page has loaded; a positive delay posts it to handler for
     * that many milliseconds and pageLoaded is checked again when it runs.
     */
    public void dispatchJs(String js, int delay, WebView view, boolean unescape) {
        IOIOScript activity = this.script;
        if (activity != null) {
            activity.dispatchEvent(js, delay, view, false, unescape);
            return;
        }
        // On this path the view argument is not used; evaluation always goes to client.webView.
        // Errors are logged, not thrown.
        try {
            if (delay > 0) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if (client.pageLoaded) {
                            // unescape turns \" into " and \' into ', so callers can build code
                            // inside escaped strings: alert(\"hi\") runs as alert("hi").
                            String source = unescape ? js.replace("\\\"", "\"").replace("\\'", "'") : js;
                            client.webView.evaluateJavascript(source, null);
                        }
                    }
                };
                handler.postDelayed(task, delay);
            } else if (this.client.pageLoaded) {
                String source = unescape ? js.replace("\\\"", "\"").replace("\\'", "'") : js;
                this.client.webView.evaluateJavascript(source, null);
            }
        } catch (Exception e) {
            Log.e("Nxt", "FireEvent failed!", e);
        }
    }

    /**
     * Starts an activity built by buildIntent. "newtask" or ChromeClient.forceNewTask adds
     * NEW_TASK, "cleartask" adds CLEAR_TASK, and "result" starts it for result with request code
     * 66 after storing callback on the activity, whose result handler calls it; this last case
     * needs an activity.
     */
    public void startIntent(String packageName, String className, String action, String category, String data,
            String type, String extras, String options, String callback) throws JSONException {
        Intent intent = buildIntent(packageName, className, action, category, data, type, extras);
        String opts;
        if (options != null) {
            opts = options.toLowerCase(Locale.ROOT);
        } else {
            opts = "";
        }
        if (opts.indexOf("newtask") > -1 || ChromeClient.forceNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (opts.indexOf("cleartask") > -1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        if (opts.indexOf("result") > -1) {
            IOIOScript activity = script;
            activity.resultCallback = callback;
            activity.startActivityForResult(intent, 66);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * The alert is shown at once only with "shownow" in options.
     */
    public Object createAlert(String message, String title, String options) {
        AlertIF alert = new AlertIF(context, message, title, options);
        if (options.toLowerCase(Locale.ROOT).contains("shownow")) {
            alert.show();
        }
        return alert;
    }

    /**
     * Builds the same _Call expression as OnControlEvent, but with unescape on, so escaped quotes
     * inside args are restored before evaluation.
     */
    public void dispatchCall(String id, String event, String args, int delay) {
        EventTarget target = ChromeClient.objects.get(id);
        dispatchJs(LogStringBuilder.appendTwo(new StringBuilder().append("_Call('").append(id).append("',").append(event)
                .append(",["), args, "])"), delay, target != null ? target.webView : client.mainView, true);
    }

    /**
     * Opens a chooser titled "Send mail..." for an email intent. With an attachment and no
     * "sendto" option it uses SEND with the file as STREAM; otherwise SENDTO with a mailto: URI.
     * When no app can take it, a short toast says so.
     */
    public void sendMail(String address, String subject, String body, String attachment, String type, String options) {
        String opts = options.toLowerCase(Locale.ROOT);
        int sendTo;
        if (attachment != null && !opts.contains("sendto")) {
            sendTo = 0;
        } else {
            sendTo = 1;
        }
        Intent intent = new Intent(sendTo != 0 ? "android.intent.action.SENDTO" : "android.intent.action.SEND");
        // type defaults to message/rfc822.
        intent.setType(type == null ? "message/rfc822" : type);
        if (sendTo != 0) {
            intent.setData(Uri.parse("mailto:"));
        }
        intent.putExtra("android.intent.extra.EMAIL", new String[]{address});
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", body);
        if (attachment != null) {
            // The attachment gets a FileProvider content URI, so it must lie under one of the
            // provider's configured roots.
            String path = ScriptUtils.resolvePath(attachment, IOIOScript.appPath);
            intent.putExtra("android.intent.extra.STREAM",
                    FileProvider.getUriForFile(context, context.getPackageName() + ".file.provider", new File(path)));
        }
        try {
            script.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(script, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public Object createTelephony(String options, String event) {
        return new ActionIF(context, this, options, event);
    }

    public void fireEvent(String js, boolean delay) {
        dispatchJs(js, delay ? 1 : 0, client.mainView, true);
    }

    public Object createNetwork() {
        return new AudioPlayer(context, this);
    }

    public boolean isAssetDir(String path) {
        return ScriptUtils.isFolder(context.getAssets(), path, IOIOScript.appPath);
    }

    public void shareText(String text, String subject, String title) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", text);
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.setType("text/plain");
        Context ctx = context;
        if (title != null) {
            ctx.startActivity(Intent.createChooser(intent, title));
        } else {
            ctx.startActivity(intent);
        }
    }

    public Object createSocket() {
        return new SocketIF(context, this);
    }

    /**
     * Uses the text-only clipboard API; an empty clipboard gives "" rather than null.
     */
    public String readClipboard() {
        CharSequence text = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        return text != null ? text.toString() : "";
    }

    /**
     * Sets, repeats or cancels an RTC_WAKEUP alarm that broadcasts to AlarmReceiver. time is
     * milliseconds since the epoch in UTC and interval the repeat period in milliseconds. action
     * is matched by substring in the order set, repeat, cancel, so "reset" counts as set.
     */
    public void scheduleAlarm(String action, int id, String data, long time, long interval, String options) {
        Locale locale = Locale.ROOT;
        String lowerAction = action.toLowerCase(locale);
        String opts = options.toLowerCase(locale);
        Calendar calendar = Calendar.getInstance();
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", LogStringBuilder.of("cal.getTimeInMillis => ").append(calendar.getTimeInMillis()).toString());
        }
        Intent intent = new Intent();
        // The broadcast carries data and id; app_alarm_ops starts as "app" and only a call with no
        // activity and no "app" option switches it to "service".
        intent.setClassName(context.getPackageName(), "com.lanrino.ioioscript.AlarmReceiver");
        intent.putExtra("app_alarm", data);
        intent.putExtra("app_alarm_id", id);
        intent.putExtra("app_alarm_ops", "app");
        IOIOScript activity = script;
        if (activity != null) {
            // An activity in app mode adds its own file and options; with no activity and "app",
            // the stored _CurFile preference is used, or null in a built APK.
            if (activity.isAppMode) {
                intent.putExtra("app_file", activity.appFile);
                intent.putExtra("app_options", script.appOptions);
            }
        } else if (opts.contains("app")) {
            intent.putExtra("app_file", !ChromeClient.isBuiltApk
                    ? ScriptUtils.getSharedPreferenceString(context, "_CurFile", "", "spremote") : null);
        } else {
            intent.putExtra("app_alarm_ops", "service");
        }
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Setting alarm for " + time + " ms UTC");
        }
        int sdk = Build.VERSION.SDK_INT;
        // id is the PendingIntent request code, so a later call with the same id updates
        // (FLAG_UPDATE_CURRENT) or cancels that same alarm, while different ids are independent.
        // FLAG_MUTABLE is added above API 30.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (sdk > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : 0));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (lowerAction.indexOf("set") > -1) {
            // "exactidle" contains "exact", so it passes this test and then, on M and later, uses
            // setExactAndAllowWhileIdle, which also fires in Doze; plain "exact" uses setExact and
            // no option uses set.
            if (opts.contains("exact")) {
                if (opts.contains("exactidle") && sdk >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, broadcast);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, broadcast);
                }
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, broadcast);
            }
        } else if (lowerAction.indexOf("repeat") > -1) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, interval, broadcast);
        } else if (lowerAction.indexOf("cancel") > -1) {
            alarmManager.cancel(broadcast);
        }
    }

    public Object createTcp(String options) {
        return new SocketTransport(context, this, options);
    }

    /**
     * Values live in the activity's dataMap while that activity exists; putStoredData writes them
     * and resetKeyboard reads the "PID" key from the same map.
     */
    public String getStoredData(String key) {
        String value = script.dataMap.get(key);
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "GetData: " + key + "->" + value);
        }
        return value;
    }

    public void writeClipboard(String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
    }

    public Object createArrayView(String options) {
        return new ArrayViewIF(context, this, script, options);
    }

    /**
     * Asks for the path of a database named x and strips "/x", leaving the app's database folder.
     */
    public String getDatabasePath() {
        return context.getDatabasePath("x").getAbsolutePath().replace("/x", "");
    }

    public void putStoredData(String key, String value) {
        script.dataMap.put(key, value);
    }

    public Object createProgressBar() {
        // Build.VERSION.SDK is the API level as a string; below level 5 the method returns null.
        return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR ? new ProgressIF(context, this) : null;
    }

    /**
     * Only ROTATION_90 reports Landscape; rotations of 180 and 270 report Portrait.
     * getConfigOrientation reads the resource configuration instead.
     */
    public String getOrientationName() {
        if (script.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90) {
            return "Landscape";
        }
        return "Portrait";
    }

    /**
     * Changes how far from the screen edge a swipe can open a drawer by writing ViewDragHelper's
     * private mEdgeSize through reflection; size is in pixels. DrawerLayout keeps one helper per
     * side in mLeftDragger and mRightDragger. If those fields are missing the exception is logged
     * and nothing changes.
     */
    public void setDrawerEdgeSize(float size, boolean left) {
        try {
            Field draggerField = script.drawerLayout.getClass().getDeclaredField(left ? "mLeftDragger" : "mRightDragger");
            draggerField.setAccessible(true);
            ViewDragHelper dragger = (ViewDragHelper) draggerField.get(script.drawerLayout);
            Field edgeSizeField = dragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            edgeSizeField.getInt(dragger);
            edgeSizeField.setInt(dragger, (int) size);
        } catch (Exception e) {
            Log.e("Nxt", "Failed to set drawer drag width!", e);
        }
    }

    public Object createTimer(String event) {
        return new TimerIF(context, event);
    }

    public int getScreenHeight() {
        return IOIOScript.screenHeight;
    }

    public Object createServerSocket(String options) {
        return new PhoneStateMonitor(context, this, options, "");
    }

    public int getScreenWidth() {
        return IOIOScript.screenWidth;
    }

    /**
     * Forwards to the running ScriptService; with no service running this throws
     * NullPointerException.
     */
    public void sendPluginMessage(String plugin, String param, String util, String event1, String event2)
            throws Exception {
        ScriptService.instance.sendCommand(plugin, param, util, event1, event2);
    }

    public Object createPhoneState() {
        return new PhoneStateIF(context, this);
    }

    /**
     * Open when the drawer is fully open, Sliding when only partly visible, else Closed; any side
     * not containing "right" means the left drawer.
     */
    public String getDrawerState(String side) {
        if (side.toLowerCase(Locale.ROOT).contains("right")) {
            IOIOScript activity = script;
            if (activity.drawerLayout.isDrawerOpen(activity.rightDrawer)) {
                return "Open";
            }
            IOIOScript current = script;
            if (current.drawerLayout.isDrawerVisible(current.rightDrawer)) {
                return "Sliding";
            }
            return "Closed";
        }
        IOIOScript activity = script;
        if (activity.drawerLayout.isDrawerOpen(activity.leftDrawer)) {
            return "Open";
        }
        IOIOScript current = script;
        if (current.drawerLayout.isDrawerVisible(current.leftDrawer)) {
            return "Sliding";
        }
        return "Closed";
    }

    /**
     * Rebuilds the activity's menu from items such as "Open:open.png,Save": menuNames gets Open
     * and Save, menuIcons gets open.png and "", so the two lists stay index-aligned. Text after a
     * second colon is ignored and options is not read.
     */
    public void setScriptParams(String items, String options) {
        script.menuSpec = items;
        script.menuNames.clear();
        script.menuIcons.clear();
        String[] entries = items.split(",");
        for (int n = 0; n < entries.length; n++) {
            String[] parts = entries[n].split(":");
            script.menuNames.add(parts[0].trim());
            if (parts.length > 1) {
                script.menuIcons.add(parts[1].trim());
            } else {
                script.menuIcons.add("");
            }
        }
    }

    @Override
    public void OnDebug(String msg) {
        // Logged only when debugLog or screenLog is on.
        debugLog(new String[]{msg}, false);
    }

    @Override
    public void OnError(String msg) {
        // Forced: processed even with debugLog and screenLog off, prefixed "WARNING: " and passed
        // as an error.
        logMessage(new String[]{Conversions.concat("WARNING: ", msg)}, true, true, 0, true);
    }

    @Override
    public void OnEvent(String js, int delay, WebView view, boolean unescape) {
        dispatchJs(js, delay, view, unescape);
    }

    @Override
    public void OnEvent(String id, String event, String args) {
        dispatchCall(id, event, args, 0);
    }

    @Override
    public void OnEvent(String id, String event, String args, int delay) {
        dispatchCall(id, event, args, delay);
    }

    public Object createPlugin(String name, String options) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, InvocationTargetException {
        return new PluginIF(context, this, client, name, ChromeClient.isBuiltApk, options);
    }

    /**
     * Returns null when the variable is not set.
     */
    public String getEnv(String name) {
        return System.getenv(name);
    }

    /**
     * Requests an orientation unless ChromeClient.lockOrientation is set. Names match ignoring
     * case; an unknown name requests SCREEN_ORIENTATION_UNSPECIFIED, leaving the choice to the
     * system. noChange records whether the current rotation already matches but is only logged;
     * the request is made either way. A callback runs through executeJs with 100 as its second
     * argument, even when orientation is locked.
     */
    public void setOrientation(String orient, String callback) {
        if (!ChromeClient.lockOrientation) {
            int rotation = script.getRotationDegrees();
            int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            boolean same = true;
            boolean noChange = false;
            if (orient.compareToIgnoreCase("landscape") == 0) {
                if (rotation != 270) {
                    same = false;
                }
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                noChange = same;
            } else if (orient.compareToIgnoreCase("portrait") == 0) {
                if (rotation == 0) {
                    noChange = true;
                }
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (orient.compareToIgnoreCase("reverselandscape") == 0) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                if (rotation == 90) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    same = false;
                }
                noChange = same;
            } else if (orient.compareToIgnoreCase("reverseportrait") == 0) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                if (rotation == 180) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    same = false;
                }
                noChange = same;
            }
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "rotation:" + rotation + "  orient:" + orientation + " nochange:" + noChange);
            }
            script.setRequestedOrientation(orientation);
        }
        if (callback != null) {
            script.executeJs(Conversions.concat(callback, "()"), 100, script.webView);
        }
    }

    public Object createSensor() {
        return new SmsGateway(context, this);
    }

    // Builds the per-file password used for AES encryption
    public String deriveKey(String file) {
        // Only the last path segment is used, so notes.txt derives the same password in any
        // folder; for "docs/notes.txt" the name is "notes.txt", 9 characters, and GetClock
        // receives 108.
        String name = file.substring(file.lastIndexOf("/") + 1);
        int seed = IOIOScript.GetClock(name.length() * 12);
        // The password is the name, then the seed in hex, then the seed in decimal; a seed of 255
        // would give "notes.txtff255".
        return LogStringBuilder.of(name).append(Integer.toString(seed, 16)).append(seed).toString();
    }

    /**
     * screenBrightness runs from 0 to 1 for this window only; a negative value such as -1 hands
     * control back to the system setting.
     */
    public void setBrightness(float screenBrightness) {
        WindowManager.LayoutParams attributes = script.getWindow().getAttributes();
        attributes.screenBrightness = screenBrightness;
        script.getWindow().setAttributes(attributes);
    }

    /**
     * Unlike most factories, sizes here are always screen fractions, and both must be above -1 for
     * any layout params to be set.
     */
    public Object createScrollView(float width, float height, String options) {
        HorizontalScrollView view = new ScrollViewIF(context, options);
        if (width > -1.0F && height > -1.0F) {
            view.setLayoutParams(new LinearLayout.LayoutParams((int) (width * IOIOScript.screenWidth),
                    (int) (height * IOIOScript.screenHeight)));
        }
        return view;
    }

    /**
     * Posted to the activity's UI handler, so it can be called from any thread.
     */
    public void setTitle(final String title) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                script.setTitle(title);
            }
        };
        script.uiHandler.post(task);
    }

    public Object createSeekBar(float width, float height, String options) {
        SeekBarIF seekBar = new SeekBarIF(context, options);
        // setViewSize receives the raw width and height with no options.
        script.setViewSize(seekBar, width, height, "");
        return seekBar;
    }

    /**
     * The first call only creates the debug view and ignores show; later calls show or hide it,
     * and "clear" empties its console first.
     */
    public void showDebugPanel(boolean show, String options) {
        String opts = options.toLowerCase(Locale.ROOT);
        IOIOScript activity = script;
        if (activity.debugView == null) {
            activity.createDebugView(opts);
        } else {
            if (opts.contains("clear")) {
                script.debugConsole.addLine("", "clear");
            }
            IOIOScript.setViewVisibility(script.debugView, show ? "show" : "hide");
        }
    }

    public Object createSensorHandler(String type, String options) {
        return new SensorHandler(context, this, type, options);
    }

    /**
     * Always returns true; the result of showSoftInput is not checked.
     */
    public boolean showKeyboard(View view) {
        ((InputMethodManager) script.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
        return true;
    }

    public Object createServer(String address, String options, String folder, String errorPages) {
        return new ServerIF(context, this, address, options, folder, errorPages);
    }

    public String getConfigOrientation() {
        if (script.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "Landscape";
        }
        return "Portrait";
    }

    /**
     * Calls within 10 ms of the previous toast are dropped. A new toast cancels the old one, lasts
     * LENGTH_SHORT with "short" and LENGTH_LONG otherwise, and sits at the top a quarter of the
     * display height down unless "bottom" is given or there is no activity. With allowDoEvents,
     * ScriptUtils.doEvents(0) runs afterwards.
     */
    public void showToast(String text, String options) {
        String opts = options.toLowerCase(Locale.ROOT);
        if (System.currentTimeMillis() - lastToastTime > 10L) {
            lastToastTime = System.currentTimeMillis();
            Toast previous = this.toast;
            if (previous != null) {
                previous.cancel();
            }
            int duration = opts.indexOf("short") > -1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
            this.toast = Toast.makeText(context, text, duration);
            if (script != null && opts.indexOf("bottom") == -1) {
                this.toast.setGravity(Gravity.TOP, 0, IOIOScript.displayHeight / 4);
            }
            this.toast.show();
            if (ChromeClient.allowDoEvents) {
                ScriptUtils.doEvents(0);
            }
        }
    }

    public Object createFileTree(String options) {
        return new FileTreeIF(context, this, options);
    }

    /**
     * With "external", the app-specific external folder for name (its root for null); otherwise
     * the internal files folder for null, or getDir(name), which creates app_<name> in the app's
     * data folder.
     */
    public String getFilesDirPath(String name, String options) {
        return (options.toLowerCase(Locale.ROOT).contains("external") ? context.getExternalFilesDir(name)
                : name == null ? context.getFilesDir() : context.getDir(name, Context.MODE_PRIVATE)).getAbsolutePath();
    }

    /**
     * Shows a ProgressDialog with a horizontal bar, replacing any previous one. The Holo light
     * theme is chosen when options, joined with "," and the theme's progressOptions when present,
     * contain "light". The dialog starts indeterminate; setProgress later switches it to a 0-100
     * scale.
     */
    public void showLoading(String text, float progress, String options) {
        boolean light = (ChromeClient.defaultTheme.progressOptions != null
                ? ModeTable.withSuffix(options, ",").append(ChromeClient.defaultTheme.progressOptions).toString() : options)
                .toLowerCase(Locale.ROOT).contains("light");
        ProgressDialog dialog = script.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        IOIOScript activity;
        ProgressDialog created;
        if (light) {
            activity = script;
            created = new ProgressDialog(script, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            activity = script;
            created = new ProgressDialog(script);
        }
        activity.progressDialog = created;
        script.progressDialog.setIndeterminate(true);
        script.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        script.progressDialog.setMessage(text);
        script.progressDialog.setCancelable(false);
        IOIOScript owner = script;
        owner.progressDialog.setOwnerActivity(owner);
        // With allowDoEvents, doEvents(0) runs after showing the dialog and again after setting
        // the initial progress.
        script.progressDialog.show();
        if (ChromeClient.allowDoEvents) {
            ScriptUtils.doEvents(0);
        }
        script.progressDialog.setProgress((int) progress);
        if (ChromeClient.allowDoEvents) {
            ScriptUtils.doEvents(0);
        }
    }

    public Object createSpinner(String list, float width, float height, String options) {
        SpinnerIF spinner = new SpinnerIF(context, list, options);
        script.setViewSize(spinner, width, height, "");
        return spinner;
    }

    /**
     * Option "real" returns IOIOScript.realHeight; anything else returns displayHeight.
     */
    public int getDisplayHeight(String options) {
        if (options.toLowerCase(Locale.ROOT).contains("real")) {
            return IOIOScript.realHeight;
        }
        return IOIOScript.displayHeight;
    }

    /**
     * Launches a script in a new activity task. A relative file is prefixed with appPath.
     * Transparent and fast modes throw unless the app is a built APK or premium. With no file, a
     * built APK starts its main entry and otherwise the current script reruns; chrome mode uses
     * ChromeActivity; outside app mode NewActivity or TransActivity; in app mode or a built APK
     * UserActivity or TransActivity.
     */
    public void startScript(String file, String options, String intentData) throws Exception {
        if (file != null && !file.startsWith("/")) {
            file = LogStringBuilder.appendTwo(new StringBuilder(), IOIOScript.appPath, file);
        }
        String opts = options.toLowerCase(Locale.ROOT);
        if (opts.contains("transparent") && !ChromeClient.isBuiltApk && !ChromeClient.isPremium) {
            throw new Exception("Transparent Apps are a Premium feature!");
        }
        if (opts.contains("fast") && !ChromeClient.isBuiltApk && !ChromeClient.isPremium) {
            throw new Exception("Fast mode is a Premium feature!");
        }
        Intent intent;
        select: {
            if (file == null) {
                if (ChromeClient.isBuiltApk) {
                    intent = new Intent("android.intent.action.MAIN");
                    intent.setClassName(context.getPackageName(), "com.lanrino.androidscriptfree.AndroidScriptFree");
                } else {
                    file = LogStringBuilder.appendTwo(new StringBuilder().append(IOIOScript.appPath),
                            ChromeClient.scriptName, ".js");
                    if (opts.contains("transparent")) {
                        intent = new Intent(context, TransActivity.class);
                    } else {
                        intent = new Intent(context, NewActivity.class);
                    }
                }
            } else if (IOIOScript.chromeMode) {
                intent = new Intent(script, ChromeActivity.class);
            } else {
                if (!ChromeClient.isBuiltApk) {
                    IOIOScript activity = script;
                    if (activity == null || !activity.isAppMode) {
                        if (opts.contains("transparent")) {
                            intent = new Intent(context, TransActivity.class);
                            break select;
                        }
                        intent = new Intent(context, NewActivity.class);
                        break select;
                    }
                }
                if (opts.contains("transparent")) {
                    intent = new Intent(context, TransActivity.class);
                } else {
                    intent = new Intent(context, UserActivity.class);
                }
            }
        }
        // NEW_TASK is needed because context may be a service or application context, which cannot
        // start an activity without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The path, lower-cased options and intentData travel as app_file, app_options and
        // app_intent.
        intent.putExtra("app_file", file);
        intent.putExtra("app_options", opts);
        intent.putExtra("app_intent", intentData);
        context.startActivity(intent);
    }

    public Object createSwitch(String text, float width, float height, String options) {
        SwitchIF toggle = new SwitchIF(context, text, options);
        script.setViewSize(toggle, width, height, "");
        return toggle;
    }

    public int getDisplayWidth(String options) {
        if (options.toLowerCase(Locale.ROOT).contains("real")) {
            return IOIOScript.realWidth;
        }
        return IOIOScript.displayWidth;
    }

    /**
     * The intent is kept on the activity so stopService stops the same component; stopService
     * before any startService passes null.
     */
    public void startService(String packageName, String className) {
        script.serviceIntent = new Intent();
        script.serviceIntent.setClassName(packageName, className);
        IOIOScript activity = script;
        activity.startService(activity.serviceIntent);
    }

    public Object createSound(String file) {
        return new SynthClient(context, this, file);
    }

    /**
     * Top of the content view as a fraction of screen height: 72 px on a 1920 px screen gives
     * 0.0375.
     */
    public float getStatusBarOffset() {
        return (float) script.getWindow().findViewById(android.R.id.content).getTop() / IOIOScript.screenHeight;
    }

    public void stopService() {
        IOIOScript activity = script;
        activity.stopService(activity.serviceIntent);
    }

    /**
     * Installs layout as drawer content on handler's thread: adds it to the chosen drawer, unlocks
     * the drawer, sizes it to width as a screen fraction (height 1.0) when width > -1, and when
     * edgeSize > 0 turns that fraction of screen width into pixels for setDrawerEdgeSize.
     * drawerWidth is stored at once, before the task runs.
     */
    public void animateDrawer(final ViewGroup layout, final String side, final float width, final float edgeSize) {
        this.script.drawerWidth = width;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (side.toLowerCase(Locale.ROOT).contains("right")) {
                    IOIOScript.addChildView(script.rightDrawer, layout, -1);
                    IOIOScript activity = script;
                    activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, activity.rightDrawer);
                    if (width > -1.0F) {
                        IOIOScript current = script;
                        current.setViewSize(current.rightDrawer, width, 1.0F, "");
                    }
                    if (edgeSize > 0.0F) {
                        // false selects the right-hand drag helper; the left branch passes true.
                        setDrawerEdgeSize((int) (edgeSize * IOIOScript.screenWidth), false);
                    }
                } else {
                    IOIOScript.addChildView(script.leftDrawer, layout, -1);
                    IOIOScript activity = script;
                    activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, activity.leftDrawer);
                    if (width > -1.0F) {
                        IOIOScript current = script;
                        current.setViewSize(current.leftDrawer, width, 1.0F, "");
                    }
                    if (edgeSize > 0.0F) {
                        setDrawerEdgeSize((int) (edgeSize * IOIOScript.screenWidth), true);
                    }
                }
            }
        };
        handler.post(task);
    }

    public Object createDownloader(String url, String folder, String options, String headers) throws IOException {
        return new DownloadIF(context, this, url, folder, options, headers);
    }

    /**
     * Releases any wake lock, sets the system screen-off timeout to one second, and three seconds
     * later restores the saved value, 60000 ms when none was stored. The restore is posted to
     * handler because the Timer runs on its own thread. Writing Settings.System needs the
     * WRITE_SETTINGS grant; without it putInt throws SecurityException.
     */
    public void extendScreenTimeout() {
        PowerManager.WakeLock lock = this.wakeLock;
        if (lock != null) {
            lock.release();
        }
        this.wakeLock = null;
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Changing screen timeout");
        }
        final int timeout = Settings.System.getInt(context.getContentResolver(), "screen_off_timeout", 60000);
        Settings.System.putInt(context.getContentResolver(), "screen_off_timeout", 1000);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Runnable restore = new Runnable() {
                    @Override
                    public void run() {
                        if (CardViewImpl.logEnabled) {
                            Log.d("Nxt", "Restoring screen timeout");
                        }
                        Settings.System.putInt(context.getContentResolver(), "screen_off_timeout", timeout);
                    }
                };
                handler.post(restore);
            }
        }, 3000L);
    }

    /**
     * Reuses the engine when language and engine match the previous call and speaks at once;
     * otherwise stores the request and creates a new engine, and onInit speaks speechText once it
     * is ready. null language or engine count as empty, meaning the defaults. QUEUE_FLUSH drops
     * anything still queued, and the utterance id "done" makes onUtteranceCompleted fire and run
     * callbackName.
     */
    public void speak(String text, float pitch, float rate, String callback, String stream, String language,
            String engine) {
        if (language == null) {
            language = "";
        }
        if (engine == null) {
            engine = "";
        }
        if (tts != null && this.ttsLanguage.equals(language) && this.ttsEngine.equals(engine)) {
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "Doing Text-To-Speech...");
            }
            this.callbackName = callback;
            tts.setPitch(pitch);
            tts.setSpeechRate(rate);
            tts.setOnUtteranceCompletedListener(this);
            HashMap<String, String> params = new HashMap<>();
            // The stream name is mapped by getAudioStreamType, with STREAM_SYSTEM passed as its
            // default.
            params.put("streamType",
                    String.valueOf(ScriptUtils.getAudioStreamType(stream, AudioManager.STREAM_SYSTEM)));
            params.put("utteranceId", "done");
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        } else {
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "Checking for Text-To-Speech engine...");
            }
            new Intent().setAction("android.speech.tts.engine.CHECK_TTS_DATA");
            speechText = text;
            this.callbackName = callback;
            this.ttsStream = stream;
            this.ttsLanguage = language;
            this.ttsEngine = engine;
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "Creating Text-To-Speech engine");
            }
            tts = engine.length() == 0 ? new TextToSpeech(context, this) : new TextToSpeech(context, this, engine);
            tts.setPitch(pitch);
            tts.setSpeechRate(rate);
            tts.setOnUtteranceCompletedListener(this);
        }
    }

    /**
     * Adds group to the end of the main layout (index -1); options is not read.
     */
    public void addToDrawer(ViewGroup group, String options) {
        IOIOScript.addChildView(script.mainLayout, group, -1);
    }

    public void callScriptFunction(String id, String event, String args, int delay) {
        script.callFunction(id, event, args, delay);
    }

    public Object createTextView(String text, float width, float height, String options) {
        return new TextViewIF(context, text, width, height, options);
    }

    /**
     * Dismisses the showProgress dialog and always clears modalProgress, even when no dialog
     * exists.
     */
    public void closeDialog() {
        Dialog dialog = script.loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        IOIOScript.modalProgress = false;
    }

    /**
     * Sets LOCK_MODE_UNLOCKED on the chosen drawer so a swipe can open it; setDrawerLock is the
     * method that locks a drawer closed.
     */
    public void lockDrawer(String side) {
        DrawerLayout drawer;
        FrameLayout drawerView;
        if (side.toLowerCase(Locale.ROOT).contains("right")) {
            IOIOScript activity = script;
            drawer = activity.drawerLayout;
            drawerView = activity.rightDrawer;
        } else {
            IOIOScript activity = script;
            drawer = activity.drawerLayout;
            drawerView = activity.leftDrawer;
        }
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerView);
    }

    public Object createEditText(String text, float width, float height, String options) {
        EditTextIF editText = new EditTextIF(context, options);
        // The text is set before sizing so setViewSize works on the filled control.
        editText.setValue(text);
        script.setViewSize(editText, width, height, "");
        return editText;
    }

    /**
     * Dismisses the showLoading dialog, if any.
     */
    public void dismissProgress() {
        ProgressDialog dialog = script.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Switches the showLoading dialog to a determinate 0-100 scale; value is truncated, so 42.9
     * shows 42. With no dialog nothing happens. With allowDoEvents, "doevents" passes 100 to
     * doEvents instead of 0.
     */
    public void setProgress(float value, String options) {
        if (script.progressDialog != null) {
            String opts = options.toLowerCase(Locale.ROOT);
            script.progressDialog.setIndeterminate(false);
            script.progressDialog.setMax(100);
            ProgressDialog current = script.progressDialog;
            if (current != null) {
                current.setProgress((int) value);
            }
            if (ChromeClient.allowDoEvents) {
                ScriptUtils.doEvents(opts.contains("doevents") ? 100 : 0);
            }
        }
    }

    /**
     * Broadcasts an implicit intent from buildIntent with no package or class; "ordered" delivers
     * it to receivers one at a time in priority order.
     */
    public void sendBroadcast(String action, String category, String data, String type, String extras, String options)
            throws JSONException {
        Intent intent = buildIntent(null, null, action, category, data, type, extras);
        if ((options != null ? options.toLowerCase(Locale.ROOT) : "").contains("ordered")) {
            context.sendOrderedBroadcast(intent, null);
        } else {
            context.sendBroadcast(intent);
        }
    }

    public Object createToggle(String text, float width, float height, String options) {
        ToggleButtonIF toggle = new ToggleButtonIF(context, text, options);
        script.setViewSize(toggle, width, height, "");
        return toggle;
    }

    /**
     * Posts file as one multipart field on a background thread, then calls callback("ok" or
     * "error", path, atob2("<Base64 body>")), for example done("ok","/sdcard/a.jpg",atob2("...")).
     * Quotes are written as \" because evaluateJs unescapes them; NO_WRAP Base64 keeps the body
     * free of quotes and line breaks. Errors are also logged through OnError.
     */
    public void uploadFile(final String url, String file, final String fieldName, final String callback) {
        final String path = ScriptUtils.resolvePath(file, IOIOScript.appPath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                String status;
                try {
                    MultipartUploader uploader = new MultipartUploader(url, "UTF-8");
                    uploader.addFile(fieldName, new File(path));
                    response = uploader.finish();
                    status = "ok";
                } catch (Exception e) {
                    OnError(LogStringBuilder.of("UploadFile failed: ").append(e.toString()).toString());
                    response = "";
                    status = "error";
                }
                if (callback != null) {
                    evaluateJs(Conversions.appendAll(new StringBuilder().append(callback).append("(\\\"").append(status)
                            .append("\\\",\\\""), path, "\\\",atob2(\\\"",
                            Base64.encodeToString(response.getBytes(), Base64.NO_WRAP), "\\\"))"));
                }
            }
        }).start();
    }

    /**
     * ACTION_CALL dials at once and needs the CALL_PHONE permission; without it startActivity
     * throws SecurityException.
     */
    public void makeCall(String number) {
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setData(Uri.parse("tel:" + number));
        script.startActivity(intent);
    }

    public Object createCanvas(int id, int width, int height, int color, int options) throws IOException {
        return new CanvasIF(context, this, id, width, height, color, options);
    }

    public boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * "0,200,100,300" waits 0 ms, vibrates 200 ms, pauses 100 ms and vibrates 300 ms; repeat index
     * -1 plays the pattern once. An entry that is not a whole number throws NumberFormatException
     * before any vibration.
     */
    public void vibrate2(String pattern) {
        String[] parts = pattern.split(",");
        long[] times = new long[parts.length];
        for (int n = 0; n < parts.length; n++) {
            times[n] = Long.parseLong(parts[n]);
        }
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(times, -1);
    }

    /**
     * Size is applied only when both values are above -1, scaled by the screen unless "px" is
     * given; createCamera and createGLView follow the same rule.
     */
    public Object createVideoView(float width, float height, String options) {
        String opts = options.toLowerCase(Locale.ROOT);
        VideoView view = new VideoViewIF(context, script, opts);
        if (width > -1.0F && height > -1.0F) {
            if (opts.indexOf("px") == -1) {
                width *= IOIOScript.screenWidth;
                height *= IOIOScript.screenHeight;
            }
            view.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
        }
        return view;
    }

    /**
     * Reads the debug view's visibility; the view must have been created by showDebugPanel first.
     */
    public boolean isBannerVisible() {
        return script.debugView.getVisibility() == View.VISIBLE;
    }

    /**
     * 0.25 seconds becomes 250 ms. With doEvents the wait runs through ScriptUtils.doEvents;
     * otherwise the thread sleeps. Interruption is logged and ends the wait.
     */
    public void sleepSeconds(float seconds, boolean doEvents) {
        int msecs = (int) (seconds * 1000.0F);
        try {
            if (doEvents) {
                ScriptUtils.doEvents(msecs);
            } else {
                Thread.sleep(msecs);
            }
        } catch (Exception e) {
            Log.e("Nxt", "Wait failed!", e);
        }
    }

    /**
     * Opens the account picker limited to two account types; the choice returns with request code
     * 71 to accountCallback in view.
     */
    public void chooseAccount(String callback, WebView view) {
        IOIOScript activity = script;
        activity.accountCallback = callback;
        activity.callbackView = view;
        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String[]{"com.google", "com.google.android.legacyimap"}, false, null, null, null, null);
        script.startActivityForResult(intent, 71);
    }

    public Object createContactPicker(String event) {
        return new ContactPickerIF(context, this, event);
    }

    /**
     * True when the real width exceeds the usable display width.
     */
    public boolean isTabletLayout() {
        return IOIOScript.realWidth > IOIOScript.displayWidth;
    }

    /**
     * field selects what is picked: empty or "phone" gives phone numbers, "email" gives email
     * addresses, and any other value is used as the MIME type itself after lower-casing. The
     * result returns with request code 79 to contactCallback.
     */
    public void pickContact(String field, String callback, WebView view) {
        String lower = (field == null || field.length() == 0 ? "vnd.android.cursor.dir/phone_v2" : field)
                .toLowerCase(Locale.ROOT);
        String mimeType = !lower.equals("phone") ? lower.equals("email") ? "vnd.android.cursor.dir/email_v2" : lower
                : "vnd.android.cursor.dir/phone_v2";
        IOIOScript activity = script;
        activity.contactCallback = callback;
        activity.callbackView = view;
        Intent intent = new Intent("android.intent.action.PICK", Uri.parse("content://contacts"));
        intent.setType(mimeType);
        script.startActivityForResult(intent, 79);
    }

    public Object createHttpServer(int port, String options) {
        return new HttpServer(this, port, options);
    }

    public boolean isScreenOn() {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    public void saveFile(String title, String type, String callback, String uri, WebView view, String options) {
        if (type == null || type.length() == 0) {
            type = "*/*";
        }
        IOIOScript activity = script;
        activity.fileCallback = callback;
        activity.callbackView = view;
        activity.fileOptions = options.toLowerCase(Locale.ROOT);
        Intent intent = new Intent(ChromeClient.useSaf ? "android.intent.action.OPEN_DOCUMENT"
                : "android.intent.action.GET_CONTENT");
        if (uri == null) {
            intent.setType(type);
        } else {
            intent.setDataAndType(Uri.parse(uri), type);
        }
        intent.addCategory("android.intent.category.OPENABLE");
        script.startActivityForResult(Intent.createChooser(intent, title), 78);
    }

    public Object createWebView(float width, float height, String options, int zoom) {
        WebView view = new WebViewIF(context, options, zoom);
        if (width > -1.0F && height > -1.0F) {
            view.setLayoutParams(new LinearLayout.LayoutParams((int) (width * IOIOScript.screenWidth),
                    (int) (height * IOIOScript.screenHeight)));
        }
        return view;
    }

    /**
     * Lists installed engines as [{"label":...,"name":...}]; before speak has created tts the
     * NullPointerException is caught and "[]" is returned. An engine whose entry cannot be built
     * is skipped.
     */
    public String getTtsEngines() {
        try {
            JSONArray array = new JSONArray();
            List<TextToSpeech.EngineInfo> engines = tts.getEngines();
            int size = engines.size();
            for (int n = 0; n < size; n++) {
                TextToSpeech.EngineInfo info = engines.get(n);
                JSONObject object;
                try {
                    object = new JSONObject();
                    object.put("label", info.label);
                    object.put("name", info.name);
                } catch (Exception e) {
                    continue;
                }
                array.put(object);
            }
            return array.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * A source containing "internal" (the default) picks from internal media, anything else from
     * external media; the result returns with request code 78.
     */
    public void pickImage(String source, String callback, WebView view) {
        String lower = (source == null || source.length() == 0 ? "internal" : source).toLowerCase(Locale.ROOT);
        IOIOScript activity = script;
        activity.fileCallback = callback;
        activity.callbackView = view;
        Intent intent = lower.contains("internal")
                ? new Intent("android.intent.action.PICK", MediaStore.Images.Media.INTERNAL_CONTENT_URI)
                : new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        script.startActivityForResult(intent, 78);
    }

    public Object createFileWatcher(String title, String options, ThemeStyle theme) throws Exception {
        FileWatcherIF watcher = new FileWatcherIF(context, title, options, theme);
        if (options.toLowerCase(Locale.ROOT).contains("shownow")) {
            watcher.show();
        }
        return watcher;
    }

    /**
     * Kills pid (0 skips the kill) and then blocks, polling every millisecond, until pid no longer
     * appears among running app processes; a null process list keeps it polling. Any exception,
     * including interruption, ends the wait with a log line.
     */
    public void killProcess(int pid) {
        try {
            if (pid != 0) {
                if (CardViewImpl.logEnabled) {
                    Log.d("Nxt", "Killing process: " + pid);
                }
                android.os.Process.killProcess(pid);
            }
            ActivityManager activityManager = (ActivityManager) script.getSystemService(Context.ACTIVITY_SERVICE);
            int alive = 1;
            while (alive != 0) {
                Thread.sleep(1L);
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                if (processes != null) {
                    alive = 0;
                    for (int n = 0; n < processes.size(); n++) {
                        if (processes.get(n).pid == pid) {
                            alive = 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "Failed to kill process");
            }
        }
    }

    /**
     * Closes the chosen drawer with animation; any side not containing "right" means the left one.
     */
    public void closeDrawer(String side) {
        DrawerLayout drawer;
        FrameLayout drawerView;
        if (side.toLowerCase(Locale.ROOT).contains("right")) {
            IOIOScript activity = script;
            drawer = activity.drawerLayout;
            drawerView = activity.rightDrawer;
        } else {
            IOIOScript activity = script;
            drawer = activity.drawerLayout;
            drawerView = activity.leftDrawer;
        }
        drawer.closeDrawer(drawerView);
    }

    public Object createZip(String options) {
        return new ZipIF(this);
    }

    /**
     * getLaunchIntentForPackage returns null for an app that is not installed, which makes
     * startActivity throw; unless noStore, the store details page for packageName is opened
     * instead.
     */
    public void launchApp(String packageName, boolean noStore) {
        try {
            Context ctx = context;
            ctx.startActivity(ctx.getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            if (!noStore) {
                context.startActivity(new Intent("android.intent.action.VIEW")
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    public Object createAdView(String unitId, String testId, float width, float height, String options) {
        return new AdViewIF(context, unitId, testId, width, height, options);
    }

    /**
     * Not forced and not closed off: nothing happens unless debugLog or screenLog is on.
     */
    public void debugLog(String[] args, boolean isError) {
        logMessage(args, isError, false, 0, false);
    }

    public Object createLocation() {
        return new LocationIF(context, this);
    }

    public void errorLog(String[] args, boolean isError, boolean noClose) {
        logMessage(args, isError, noClose, 0, false);
    }

    /**
     * LOCKED_CLOSED closes the drawer and stops swipes from opening it.
     */
    public void setDrawerLock(String side) {
        DrawerLayout drawer;
        FrameLayout drawerView;
        if (side.toLowerCase(Locale.ROOT).contains("right")) {
            IOIOScript activity = script;
            drawer = activity.drawerLayout;
            drawerView = activity.rightDrawer;
        } else {
            IOIOScript activity = script;
            drawer = activity.drawerLayout;
            drawerView = activity.leftDrawer;
        }
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);
    }

    public Object createText(String text) {
        String value = text == null ? "" : text;
        // Build.VERSION.SDK is compared as a number; below API level 5 null is returned.
        return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR ? new TextIF(context, value) : null;
    }

    /**
     * Formats a log message and sends it to up to three places: the client's debugCallback in
     * JavaScript, the client's Debug channel when debugLog or force, and the on-screen console
     * when screenLog or force and the debug view exists. Nothing happens unless screenLog,
     * debugLog or force is set.
     */
    public void logMessage(String[] args, boolean isError, boolean noClose, int start, boolean force) {
        if (!screenLog && !debugLog && !force) {
            return;
        }
        String msg;
        // Plain messages join args from start: "undefined" is removed, "(" becomes "( " in the
        // first arg, each arg is cut to 128 characters plus "...", and ", " goes before every arg
        // after the second. ["log(", "a", "b"] with start 0 gives "log( a, b )". Errors and forced
        // messages use args[0] unchanged.
        if (!isError && !force) {
            msg = "";
            for (int n = start; n < args.length; n++) {
                if (n > start + 1) {
                    msg = Conversions.concat(msg, ", ");
                }
                String arg = args[n].replace("undefined", "");
                StringBuilder builder;
                if (n == start) {
                    arg = arg.replace("(", "( ");
                    builder = LogStringBuilder.of(msg);
                    if (arg.length() > 128) {
                        arg = new StringBuilder().append(arg.substring(0, 128)).append("...").toString();
                    }
                } else {
                    builder = LogStringBuilder.of(msg);
                    if (arg.length() > 128) {
                        arg = new StringBuilder().append(arg.substring(0, 128)).append("...").toString();
                    }
                }
                msg = builder.append(arg).toString();
            }
            // noClose leaves off the closing " )".
            if (!noClose) {
                msg = Conversions.concat(msg, " )");
            }
        } else {
            msg = args[0];
        }
        if (this.client.debugCallback != null) {
            // Base64 with NO_WRAP keeps quotes and newlines from breaking the generated call
            // debugCallback(atob2("...")); the \" escapes are undone by evaluateJs.
            String encoded = Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP);
            evaluateJs(Conversions.appendAll(new StringBuilder(), this.client.debugCallback, "(atob2(\\\"", encoded,
                    "\\\"))"));
        }
        if (debugLog || force) {
            this.client.send("Debug", msg, false);
        }
        if (screenLog || force) {
            IOIOScript activity = this.script;
            if (activity != null && activity.debugView != null) {
                final String text = msg;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // Lines starting with "error" in any case, or flagged isError, are shown
                        // in red.
                        boolean red = text.toLowerCase().startsWith("error") ? true : isError;
                        script.debugConsole.addLine(text, red ? "red" : "");
                    }
                };
                activity.uiHandler.post(task);
            }
        }
    }

    public void createDirectory(String path) {
        ScriptUtils.makeFolder(context, path, IOIOScript.appPath);
    }

    /**
     * Called when an engine created in speak has started. A ttsLanguage of five or more characters
     * such as "en-GB" becomes Locale("en","GB") from characters 0-1 and 3 onward; shorter values
     * keep the default locale. A supported locale is applied; missing voice data starts the
     * install activity; either way speechText is then spoken with utterance id "done". A failed
     * start is only logged.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = Locale.getDefault();
            if (ttsLanguage.length() >= 5) {
                if (CardViewImpl.logEnabled) {
                    Log.d("Nxt", ttsLanguage.substring(0, 2) + " " + ttsLanguage.substring(3));
                }
                if (ttsLanguage.length() > 0) {
                    locale = new Locale(ttsLanguage.substring(0, 2), ttsLanguage.substring(3));
                }
            }
            int availability = tts.isLanguageAvailable(locale);
            // Only LANG_AVAILABLE, LANG_COUNTRY_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE lead to
            // setLanguage; the two negative results log or ask for data instead.
            if (availability != TextToSpeech.LANG_NOT_SUPPORTED) {
                if (availability != TextToSpeech.LANG_MISSING_DATA) {
                    if (availability == TextToSpeech.LANG_AVAILABLE || availability == TextToSpeech.LANG_COUNTRY_AVAILABLE
                            || availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                        if (CardViewImpl.logEnabled) {
                            Log.d("Nxt", "SUPPORTED");
                        }
                        tts.setLanguage(locale);
                    }
                } else {
                    if (CardViewImpl.logEnabled) {
                        Log.d("Nxt", "MISSING TTS DATA");
                    }
                    if (CardViewImpl.logEnabled) {
                        Log.d("Nxt", "Asking user for TTS data.");
                    }
                    Intent intent = new Intent();
                    intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                    context.startActivity(intent);
                }
            } else if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "TTS LANGUAGE NOT SUPPORTED");
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("streamType",
                    String.valueOf(ScriptUtils.getAudioStreamType(ttsStream, AudioManager.STREAM_SYSTEM)));
            params.put("utteranceId", "done");
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "Doing Text-To-Speech...");
            }
            // Speaks even when the language was not set, using whatever language the engine
            // already has.
            tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, params);
        } else if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Error initializing Text-To-Speech engine");
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        if (CardViewImpl.logEnabled) {
            Conversions.logDebug("TTS: ", utteranceId, "Nxt");
        }
        // Runs callbackName() in the main web view with no arguments.
        if (callbackName != null) {
            evaluateJs(callbackName + "()");
        }
    }

    public Object createJsonIF(String options) {
        return new JsonIF(context, this, options);
    }

    /**
     * Reports whether PermissionChecker.check returns non-zero for permission against the
     * activity; getPermissionStatus builds its answers on this.
     */
    public final boolean hasPermission(String permission) {
        return PermissionChecker.check(script, permission) != 0;
    }

    public Object createButton(String text, float width, float height, String options) {
        return new ButtonIF(context, text, width, height, options);
    }

    public void deleteStoredFile(String file) {
        ScriptUtils.deleteFile(context, file, IOIOScript.appPath);
    }

    /**
     * Opens the chosen drawer with animation; any side not containing "right" means the left one.
     */
    public void openDrawer(String side) {
        DrawerLayout drawer;
        FrameLayout drawerView;
        if (side.toLowerCase(Locale.ROOT).contains("right")) {
            IOIOScript activity = script;
            drawer = activity.drawerLayout;
            drawerView = activity.rightDrawer;
        } else {
            IOIOScript activity = script;
            drawer = activity.drawerLayout;
            drawerView = activity.leftDrawer;
        }
        drawer.openDrawer(drawerView);
    }

    public Object createCamera(float width, float height, String options) {
        String opts = options.toLowerCase(Locale.ROOT);
        SurfaceView view = new CamView(context, script, script, opts);
        if (width > -1.0F && height > -1.0F) {
            if (opts.indexOf("px") == -1) {
                width *= IOIOScript.screenWidth;
                height *= IOIOScript.screenHeight;
            }
            view.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
        }
        return view;
    }

    public void showDrawerContent(ViewGroup group) {
        IOIOScript.attachChildView(script.mainLayout, group, true);
    }

    public Object createCheckBox(String text, float width, float height, String options) {
        CheckBox box = new CheckBoxIF(context, options);
        box.setText(text);
        script.setViewSize(box, width, height, "");
        return box;
    }

    public void setDebugPaused(boolean paused) {
        script.debugPaused = paused;
    }

    /**
     * A non-null type is set together with the URI; a non-null title shows a chooser.
     */
    public void openUrl(String url, String type, String title) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        if (type != null) {
            intent.setDataAndType(uri, type);
        }
        Context ctx = context;
        if (title != null) {
            ctx.startActivity(Intent.createChooser(intent, title));
        } else {
            ctx.startActivity(intent);
        }
    }

    public Object createCodeEditor(float width, float height, String options) {
        CodeEditIF editor = new CodeEditIF(context, options);
        script.setViewSize(editor, width, height, options);
        return editor;
    }

    /**
     * Runs code with app.eventSource set first: to _map['<eventSource>'] when the client has one,
     * else to app. Code goes to the remote channel when one is open, else to the service evaluator
     * in service mode, else to the activity's web view on handler's thread.
     */
    public void evalJs(final String code) {
        String prefix;
        if (this.client.eventSource != null) {
            prefix = LogStringBuilder.appendTwo(LogStringBuilder.of("app.eventSource=_map['"), this.client.eventSource,
                    "']; ");
        } else {
            prefix = "app.eventSource=app; ";
        }
        ChromeClient chromeClient = this.client;
        if (chromeClient.remoteChannel != null) {
            chromeClient.evalRemote(prefix + code, 0, false);
        } else if (ChromeClient.serviceMode) {
            chromeClient.evalService(prefix + code, 0, false);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    script.webView.evaluateJavascript(prefix + code, null);
                }
            });
        }
    }

    /**
     * Plays the default notification, ringtone or alarm sound chosen by type. Any other type stops
     * the current ringtone and returns when one is stored; with none stored it falls back to the
     * notification sound.
     */
    public void playRingtone(String type) {
        String lower = type.toLowerCase(Locale.ROOT);
        int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
        if (!lower.equals("notification")) {
            if (lower.equals("ringtone")) {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
            } else if (lower.equals("alarm")) {
                ringtoneType = RingtoneManager.TYPE_ALARM;
            } else {
                Ringtone current = this.ringtone;
                if (current != null) {
                    current.stop();
                    this.ringtone = null;
                    return;
                }
            }
        }
        (this.ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(ringtoneType))).play();
    }

    public Object createJavaBridge(String options) {
        return new AesCrypto(this, options);
    }

    /**
     * Finishes the activity, or without one shuts the client down and stops the service; kill then
     * ends this process after runFinalization.
     */
    public void quitApp(boolean kill) {
        Activity activity = script;
        if (activity != null) {
            activity.finish();
        } else {
            client.shutdown();
            service.stopSelf();
        }
        if (kill) {
            if (CardViewImpl.logEnabled) {
                Log.d("Nxt", "Killing process");
            }
            System.runFinalization();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Replaces any held wake lock. "full" or "true" takes a full lock that also turns the screen
     * on; "partial" keeps only the CPU awake; "none" or "false" leaves no lock at all; any other
     * text, "" included, also takes the full lock. "unlock" additionally disables the keyguard.
     */
    public void acquireWakeLock(String options) {
        String opts = options.toLowerCase(Locale.ROOT);
        PowerManager.WakeLock current = this.wakeLock;
        if (current != null) {
            current.release();
        }
        this.wakeLock = null;
        String tag;
        // The tag depends on app mode, which needs the activity to exist.
        if (script.isAppMode) {
            tag = "ds:NoScrnLockApp";
        } else {
            tag = "ds:NoScrnLock";
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock;
        if (opts.indexOf("full") <= -1 && opts.indexOf("true") <= -1) {
            if (opts.indexOf("partial") > -1) {
                lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            } else {
                if (opts.indexOf("none") > -1 || opts.indexOf("false") > -1) {
                    return;
                }
                lock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, tag);
            }
        } else {
            lock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, tag);
        }
        this.wakeLock = lock;
        this.wakeLock.acquire();
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Aquired wakelock");
        }
        if (opts.contains("unlock")) {
            ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("KeyGuard").disableKeyguard();
        }
    }

    public Object createDialog(String title, String options, ThemeStyle theme) throws Exception {
        return new ScriptDialog(context, this, title, options, theme);
    }

    /**
     * Overwrites existing files; a failure is only logged.
     */
    public void extractAssets(String source, String destination) {
        try {
            extractAssetDirectory(source, destination, true, "", null);
        } catch (Exception e) {
            Log.e("Nxt", LogStringBuilder.of("Could not extract assests ").append(e.getMessage()).toString());
        }
    }

    /**
     * Releases any previous lock, so this controller holds at most one WIFI_MODE_FULL lock at a
     * time.
     */
    public void acquireWifiLock() {
        WifiManager.WifiLock current = this.wifiLock;
        if (current != null) {
            current.release();
        }
        this.wifiLock = null;
        (this.wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                "WifiLock")).acquire();
        if (CardViewImpl.logEnabled) {
            Log.d("Nxt", "Aquired wifi lock");
        }
    }

    public Object createMediaPlayer(String options) {
        return new MediaPlayerIF(context, this, options);
    }

    /**
     * Returns null after logging when the file cannot be read.
     */
    public String readAssetFile(String file) {
        try {
            return ScriptUtils.readTextFile(context.getAssets(), file, null, IOIOScript.appPath);
        } catch (Exception e) {
            Log.e("Nxt", LogStringBuilder.of("Could not read file ").append(e.getMessage()).toString());
            return null;
        }
    }

    public Object createDatabase(String name, String options) {
        return new MailClient(context, this, name, options);
    }

    /**
     * Copies the "dex" asset folder into the private app_dex directory, overwriting existing
     * files.
     */
    public void extractPlugins() {
        String dexFolder = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
        ScriptUtils.extractAssetDir(context.getAssets(), "dex", dexFolder, true, false, "",
                ChromeClient.allowDoEvents ? "doevents" : "", null);
    }

    public String readAssetText(String file, String encoding) throws IOException {
        return ScriptUtils.readTextFile(context.getAssets(), file, encoding, IOIOScript.appPath);
    }

    public Object createGLView(float width, float height, String options) {
        String opts = options.toLowerCase(Locale.ROOT);
        GLSurfaceView view = new GLViewIF(context, script, opts);
        if (width > -1.0F && height > -1.0F) {
            if (opts.indexOf("px") == -1) {
                width *= IOIOScript.screenWidth;
                height *= IOIOScript.screenHeight;
            }
            view.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
        }
        return view;
    }

    /**
     * Shows the loading dialog while the "plugins" asset folder is copied into app_Plugins on the
     * calling thread, then closes it.
     */
    public void initPlugins() {
        showProgress("", "", ChromeClient.defaultTheme);
        String pluginFolder = context.getDir("Plugins", Context.MODE_PRIVATE).getAbsolutePath();
        ScriptUtils.extractAssetDir(context.getAssets(), "plugins", pluginFolder, true, false, "",
                ChromeClient.allowDoEvents ? "doevents" : "", null);
        closeDialog();
    }

    /**
     * Passes the drawer's first child to attachChildView with false, then locks that drawer closed
     * through setDrawerLock.
     */
    public void setDrawerVisibility(String side) {
        FrameLayout drawerView;
        if (side.toLowerCase(Locale.ROOT).contains("right")) {
            drawerView = script.rightDrawer;
        } else {
            drawerView = script.leftDrawer;
        }
        IOIOScript.attachChildView(drawerView, drawerView.getChildAt(0), false);
        setDrawerLock(side);
    }

    public Object createImageView(String file, float width, float height, String options, int resolutionWidth,
            int resolutionHeight) throws Exception {
        return new ImageViewIF(context, script, file, width, height, options, resolutionWidth, resolutionHeight);
    }

    /**
     * Shows the loading dialog and copies the "sdcard" asset folder to /sdcard/<appFolderName> on
     * a background thread, then closes the dialog and fires OnStart() and prompt('#','_Start') on
     * the activity. On failure only a warning is logged, the dialog stays open and no start events
     * fire. Returns true at once, before extraction finishes.
     */
    public boolean extractAssetsAsync(final boolean overwrite) {
        showProgress("", "", ChromeClient.defaultTheme);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ScriptUtils.extractAssetDir(context.getAssets(), "sdcard", "/sdcard/" + IOIOScript.appFolderName,
                            overwrite, false, "", "", null);
                    closeDialog();
                    script.OnEvent("OnStart()");
                    script.OnEvent("prompt('#','_Start')");
                } catch (Exception e) {
                    OnError(LogStringBuilder.of("ExtractAssets failed: ").append(e.toString()).toString());
                }
            }
        }).start();
        return true;
    }

    /**
     * Passes group to attachChildView on the main layout with false; showDrawerContent passes
     * true.
     */
    public void hideDrawerContent(ViewGroup group) {
        IOIOScript.attachChildView(script.mainLayout, group, false);
    }
}
