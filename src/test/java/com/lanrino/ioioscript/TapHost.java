package com.lanrino.ioioscript;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** The user taps the middle of the view that shows the text -Dtap, through the activity's touch dispatch. */
public class TapHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        tap(host, ScriptHost.find(host.activity.getWindow().getDecorView(), System.getProperty("tap")));
    }

    static void tap(ScriptHost host, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        host.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        host.activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(400);
    }
}
