package com.lanrino.droidscript;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.DSNotifyService;
import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.ScriptEng;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import unnamed.ScriptUtils;

/**
 * The app's background service: runs the app's Service.js in a script engine, hands the app's messages
 * to the script's OnMessage and sends the script's messages to the bound apps.
 */
public class ScriptService extends Service {
    public static ScriptService instance;
    public final Map<Integer, Client> clients = new ConcurrentHashMap<>();
    public ScriptEng scriptEngine;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            receive(message);
        }
    });

    /** A bound app: messages for it go to its messenger. */
    public static class Client {
        public final Messenger messenger;

        public Client(Messenger messenger) {
            this.messenger = messenger;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        getSharedPreferences("spremote", MODE_MULTI_PROCESS).edit()
                .putString("_PID_Svc", String.valueOf(Process.myPid())).apply();
        scriptEngine = new ScriptEng(this, "");
        // The script's evalJs comes back here as "eval", also when an app shares the process.
        scriptEngine.chromeClient.remoteChannel = messenger;
        IntentFilter notify = new IntentFilter(ScriptUtils.getAppName(this) + "_OnNotify");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(notifyReceiver, notify, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notifyReceiver, notify);
        }
        try {
            scriptEngine.runFile(ChromeClient.isBuiltApk ? "/assets/user/Service.js" : IOIOScript.appPath + "Service.js");
            scriptEngine.executeScript("if(typeof OnStart=='function')OnStart()", "", 0);
        } catch (IOException e) {
            Log.e("Nxt", "Failed to start the service script", e);
        }
    }

    /** Runs in the foreground, as the start with startForegroundService requires. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("service", "Service", NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "service").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(ScriptUtils.getAppLabel(this)).setContentText("Running").build());
        }
        return START_STICKY;
    }

    /** A notification that DSNotifyService heard of goes to the script's OnNotify. */
    private final BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scriptEngine.chromeClient.evalService(DSNotifyService.onNotifyCall(intent), 0, false);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * A message from an app: its replyTo joins the clients; cmd "msg" goes to the script's OnMessage(msg),
     * cmd "eval" runs its js after arg1 ms.
     */
    private void receive(Message message) {
        if (message.replyTo != null) {
            clients.put(message.replyTo.hashCode(), new Client(message.replyTo));
        }
        Bundle data = message.getData();
        String cmd = data.getString("cmd", "");
        if (cmd.equals("msg")) {
            scriptEngine.chromeClient.evalService("if(typeof OnMessage=='function')OnMessage("
                    + JSONObject.quote(data.getString("msg")) + ")", 0, false);
        } else if (cmd.equals("eval")) {
            scriptEngine.chromeClient.evalService(data.getString("js"), message.arg1, false);
        }
    }

    /** Sends a plugin command (the plugin, its parameter and utility, two event names) to the bound apps. */
    public void sendCommand(String plugin, String param, String util, String event1, String event2)
            throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "plugin");
        bundle.putString("plugin", plugin);
        bundle.putString("param", param);
        bundle.putString("util", util);
        bundle.putString("event1", event1);
        bundle.putString("event2", event2);
        for (Client client : clients.values()) {
            Message message = Message.obtain(null, 0, 0, 0);
            message.setData(bundle);
            client.messenger.send(message);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(notifyReceiver);
        scriptEngine.chromeClient.shutdown();
        instance = null;
        super.onDestroy();
    }
}
