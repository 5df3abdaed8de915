/*
 * Sends a touch sequence at a point outside the latest dialog: a down event and an up event 50 ms
 * later.
 */
package com.lanrino.ioioscript;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.shadows.ShadowDialog;

/** The user touches the screen outside the showing dialog. */
public class OutsideHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        long now = SystemClock.uptimeMillis();
        // The point (-200, -200) is above and left of any window, so it lies outside the dialog's
        // bounds.
        dialog.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -200, -200, 0));
        dialog.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, -200, -200, 0));
    }
}
