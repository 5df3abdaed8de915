package com.lanrino.ioioscript;

import android.app.AlarmManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

/** The system's part for an alarm: fires it, then starts the app that AlarmReceiver asked for. */
public class AlarmHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) throws Exception {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.run(200);
        IOIOScript app = (IOIOScript) ChildHost.startNext(host);
        System.out.println("== app started: alarm " + app.alarmName + ", id " + app.alarmId + ", file " + app.appFile);
    }
}
