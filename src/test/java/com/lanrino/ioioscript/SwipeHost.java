/*
 * Simulates an edge swipe: eleven touch events are sent to the activity, across half the drawer
 * layout's width at its vertical middle, followed by a second of looper time.
 */
package com.lanrino.ioioscript;

import android.os.SystemClock;
import android.view.MotionEvent;

/** The user swipes from the left edge of the screen to the middle (-Dside=right: from the right edge). */
public class SwipeHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        swipe(host, "right".equals(System.getProperty("side")));
    }

    static void swipe(ScriptHost host, boolean right) {
        int width = host.activity.drawerLayout.getWidth();
        float y = host.activity.drawerLayout.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            // Starts 2 px inside the edge and moves width / 20 per step, so step 10 ends near the
            // middle; events are 16 ms apart.
            float x = right ? width - 2 - step * width / 20f : 2 + step * width / 20f;
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            host.activity.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16, action, x, y, 0));
        }
        host.run(1000);
    }
}
