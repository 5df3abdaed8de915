/*
 * Sets up the device state (Bluetooth on, screen off), clicks Landscape and rotates the shadow
 * display to match the orientation the activity asked for. Then it clicks Power and prints the
 * window brightness, whether the latest wake lock is held, and the screen timeout setting.
 */
package com.lanrino.ioioscript;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import static org.robolectric.Shadows.shadowOf;

/** Bluetooth is on, the screen off; the user presses Landscape (the system turns the display as asked) and Power. */
public class ScreenHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        ScriptHost.find(host.activity.mainLayout, "Landscape").performClick();
        // Runs the work the click posted, so getRequestedOrientation already holds the new
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        int asked = host.activity.getRequestedOrientation();
        // Maps the request to a display rotation: landscape to 90, reverse landscape to 270,
        // reverse portrait to 180, anything else to 0.
        shadowOf(host.activity.getWindowManager().getDefaultDisplay()).setRotation(asked == ActivityInfo
                .SCREEN_ORIENTATION_LANDSCAPE ? Surface.ROTATION_90 : asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                ? Surface.ROTATION_270 : asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ? Surface.ROTATION_180
                : Surface.ROTATION_0);
        host.run(300).click("Power");
        // A timeout of -1 means the setting was never written.
        System.out.println("brightness " + host.activity.getWindow().getAttributes().screenBrightness
                + ", wake lock held " + ShadowPowerManager.getLatestWakeLock().isHeld()
                + ", screen timeout " + Settings.System.getInt(context.getContentResolver(), "screen_off_timeout", -1));
    }
}
