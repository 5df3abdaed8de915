package com.lanrino.ioioscript;

import android.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

/**
 * The user answers a question that a page asks while it waits: calls the script's OnHost(), and
 * half a second later presses OK on the dialog that is showing.
 */
public class WebAnswerHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        host.activity.uiHandler.postDelayed(() -> ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick(), 500);
        host.activity.executeJs("OnHost()", 0, null);
    }
}
