/*
 * Turns a fired alarm into a start: an alarm whose app_alarm_ops extra is "service" starts
 * ScriptService, and any other alarm opens the AndroidScriptFree activity with the alarm's text,
 * id, file and options copied over as extras.
 */
package com.lanrino.ioioscript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanrino.droidscript.ScriptService;

/**
 * Receives the alarms that AppController.scheduleAlarm sets: "service" alarms start the app's service,
 * the others open the app with the alarm's extras.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("service".equals(intent.getStringExtra("app_alarm_ops"))) {
            Intent service = new Intent(context, ScriptService.class);
            // From API 26 a service started from the background must use startForegroundService;
            // ScriptService.onStartCommand then calls startForeground as that requires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
            return;
        }
        Intent app = new Intent();
        app.setClassName(context.getPackageName(), "com.lanrino.androidscriptfree.AndroidScriptFree");
        // A receiver's context needs NEW_TASK to start an activity; a missing alarm id is passed
        // on as 0.
        app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.putExtra("app_alarm", intent.getStringExtra("app_alarm"));
        app.putExtra("app_alarm_id", intent.getIntExtra("app_alarm_id", 0));
        app.putExtra("app_file", intent.getStringExtra("app_file"));
        app.putExtra("app_options", intent.getStringExtra("app_options"));
        context.startActivity(app);
    }
}
