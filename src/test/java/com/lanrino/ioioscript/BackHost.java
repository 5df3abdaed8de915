/*
 * Sends a back key down and then up, each to the most recent dialog while it is showing and
 * otherwise to the host activity.
 */
package com.lanrino.ioioscript;

import android.app.Dialog;
import android.view.KeyEvent;

import org.robolectric.shadows.ShadowDialog;

/** The user presses back: in the showing dialog, else in the activity. */
public class BackHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            // The dialog is checked again for each event, so if the down event closes it, the up
            // event goes to the activity instead.
            if (dialog != null && dialog.isShowing()) {
                dialog.dispatchKeyEvent(key);
            } else {
                host.activity.dispatchKeyEvent(key);
            }
        }
    }
}
