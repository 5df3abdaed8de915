package com.lanrino.ioioscript;

import android.app.KeyguardManager;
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

/**
 * The device and the user: Bluetooth is on and the screen off; the user presses Landscape (the system turns
 * the display as the app asks) and Power.
 */
public class ScreenHost implements ScriptHost.Action {
    /** Clicks the view with the text and turns the display to the orientation that the app then asks for. */
    public static void clickAndTurn(ScriptHost host, String text) {
        ScriptHost.find(host.activity.mainLayout, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int requested = host.activity.getRequestedOrientation();
        int rotation = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Surface.ROTATION_90
                : requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ? Surface.ROTATION_270
                : requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ? Surface.ROTATION_180 : Surface.ROTATION_0;
        shadowOf(host.activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        host.run(300);
    }

    @Override
    public void act(ScriptHost host) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        clickAndTurn(host, "Landscape");
        host.click("Power");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        System.out.println("brightness " + host.activity.getWindow().getAttributes().screenBrightness
                + ", wake lock held " + lock.isHeld() + " tag " + shadowOf(lock).getTag()
                + ", wifi locks " + shadowOf((android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .getActiveLockCount()
                + ", keyguard on " + shadowOf(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
                .newKeyguardLock("any")).isEnabled()
                + ", screen timeout " + Settings.System.getInt(context.getContentResolver(), "screen_off_timeout", -1));
    }
}
