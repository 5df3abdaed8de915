package com.lanrino.ioioscript;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;

/**
 * The user at the screen: the app's window has focus, the user taps the middle of the first web
 * view, long-presses it and picks the second item of the menu that opens, then the script's
 * OnHost() runs.
 */
public class WebTouchHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        host.controller.windowFocusChanged(true);
        View web = find(host.activity.mainLayout);
        float x = web.getWidth() / 2f, y = web.getHeight() / 2f;
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
        Dialog before = ShadowDialog.getLatestDialog();
        web.performLongClick();
        if (ShadowDialog.getLatestDialog() != before) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        }
        host.activity.executeJs("OnHost()", 0, null);
    }

    private static View find(View view) {
        for (int n = 0; view instanceof ViewGroup && n < ((ViewGroup) view).getChildCount(); n++) {
            View found = find(((ViewGroup) view).getChildAt(n));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebViewIF ? view : null;
    }
}
