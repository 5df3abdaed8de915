/*
 * Finds the next activity the application started, builds it from that intent through its full
 * lifecycle setup and lets the host run for 500 ms. act then prints the child's class, extras and
 * view tree, along with the parent's data map. startNext is shared with the alarm step.
 */
package com.lanrino.ioioscript;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The system's part for a child app: starts the activity that the app asked for and shows its screen. */
public class ChildHost implements ScriptHost.Action {
    public static Activity startNext(ScriptHost host) throws ClassNotFoundException {
        // Takes the next started intent off Robolectric's queue, so each call starts a different
        // recorded activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent must name an explicit component; asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity child = Robolectric.buildActivity(type, intent).setup().get();
        host.run(500);
        return child;
    }

    @Override
    public void act(ScriptHost host) throws Exception {
        Activity child = startNext(host);
        System.out.println("== child " + child.getClass().getSimpleName() + " " + child.getIntent().getExtras() + "\n"
                + ScriptHost.tree(child.getWindow().getDecorView()) + "== parent's data " + host.activity.dataMap);
    }
}
