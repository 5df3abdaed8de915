/*
 * When a focus event name is set, passes each finished auto-focus pass of a CamView's camera to
 * its script listener as the focus event, whether or not focusing succeeded.
 */
package com.lanrino.ioioscript;

import android.hardware.Camera;
import android.util.Log;

import unnamed.CardViewImpl;

public class FocusCallback implements Camera.AutoFocusCallback {
    public final CamView owner;

    public FocusCallback(CamView owner) {
        this.owner = owner;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if( CardViewImpl.logEnabled) Log.d("Nxt", "Focused");
        if (owner.focusEventName != null) {
            owner.eventListener.OnEvent(null, owner.focusEventName, "");
        }
    }
}
