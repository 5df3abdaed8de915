/*
 * Plays the system's side of notification delivery: post builds a notification for another app's
 * package, registers it as active on the listener's shadow and then hands it to DSNotifyService.
 * act does this against a freshly created listener service, runs the looper so the app can react,
 * and prints the broadcasts the app sent.
 */
package com.lanrino.ioioscript;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The system's part for notifications: another app posts one and the listener DSNotifyService hears of it. */
public class NotifyHost implements ScriptHost.Action {
    public static void post(DSNotifyService listener, String title, CharSequence text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle(title).setContentText(text).build();
        // Id 7, a null tag and post time 1000 are fixed, so tests can match them in what the app
        // receives.
        StatusBarNotification posted = new StatusBarNotification("com.example.chat", "com.example.chat", 7, null,
                1000, 0, notification, Process.myUserHandle(), null, 0);
        // The notification is made active before the listener hears of it, so the listener's
        // getActiveNotifications already contains it, and a cancel command has something to
        // remove.
        shadowOf(listener).addActiveNotification(posted);
        listener.onNotificationPosted(posted);
    }

    @Override
    public void act(ScriptHost host) {
        post(Robolectric.buildService(DSNotifyService.class).create().get(), "Anna", "See you at eight");
        host.run(200);
        System.out.println("== broadcasts " + shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
    }
}
