package com.lanrino.ioioscript;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A finger on the script's touchable layouts: on each linear and card layout in turn, down at
 * (0.2, 0.6) of its size, a move to (0.4, 0.7) and up at (0.6, 0.8), in screen coordinates.
 */
public class TouchHost implements ScriptHost.Action {
    static final float[][] PATH = {{0.2f, 0.6f}, {0.4f, 0.7f}, {0.6f, 0.8f}};
    static final int[] ACTIONS = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};

    @Override
    public void act(ScriptHost host) {
        touchAll(host, host.activity.mainLayout);
    }

    private static void touchAll(ScriptHost host, View view) {
        if (view instanceof LinearLayoutIF || view instanceof CardLayoutIF) {
            touch(host, view);
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                touchAll(host, ((ViewGroup) view).getChildAt(n));
            }
        }
    }

    /** Sends down, move and up to the view; the events carry screen coordinates as their raw ones. */
    public static void touch(ScriptHost host, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        for (int n = 0; n < 3; n++) {
            float x = at[0] + PATH[n][0] * view.getWidth();
            float y = at[1] + PATH[n][1] * view.getHeight();
            System.out.println(MotionEvent.actionToString(ACTIONS[n]) + " on " + view.getClass().getSimpleName()
                    + " at " + x + "," + y);
            MotionEvent event = MotionEvent.obtain(down, down + 10 * n, ACTIONS[n], x, y, 0);
            event.offsetLocation(-at[0], -at[1]);
            view.dispatchTouchEvent(event);
            event.recycle();
            host.run(50);
        }
    }
}
