/*
 * Puts USB devices into Robolectric's UsbManager and swaps its binder service for a proxy that
 * grants each permission request and fires the app's PendingIntent as if the user pressed allow.
 * act plugs in two devices, clicks Connect through the host and prints which device the app asked
 * for and whether it may use the serial one. The static asked field keeps the last request across
 * calls until plugIn clears it.
 */
package com.lanrino.ioioscript;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The user plugs in a keyboard and a serial adapter (vendor 1027), presses Connect and allows access. */
public class UsbHost implements ScriptHost.Action {
    /** The device that the app last asked the UsbManager for. */
    public static UsbDevice asked;

    /**
     * Product id 24577, the strings and an empty configuration list are fixed, so only the name
     * and vendor id tell devices apart; the serial reader answers "1" whatever package asks.
     */
    public static UsbDevice device(String name, int vendorId) {
        return new UsbDevice.Builder(name, vendorId, 24577, 0, 0, 0, "Maker", "Device", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Plugs the devices in; the system answers each permission request as the user allows. */
    public static UsbManager plugIn(UsbDevice... devices) {
        final Context context = RuntimeEnvironment.getApplication();
        final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : devices) {
            // The false means the device starts without permission, so the app has to call
            // requestPermission before hasPermission turns true.
            shadowOf(usb).addOrUpdateUsbDevice(device, false);
        }
        asked = null;
        // Only requestDevicePermission does anything in this proxy; every other call on the
        // service returns null.
        ReflectionHelpers.setField(usb, "mService", Proxy.newProxyInstance(IUsbManager.class.getClassLoader(),
                new Class<?>[]{IUsbManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestDevicePermission")) {
                        // args[0] is the device and args[2] the PendingIntent; permission is
                        // granted before the intent is sent, so the app's receiver already sees
                        // hasPermission true.
                        asked = (UsbDevice) args[0];
                        usb.grantPermission(asked);
                        ((PendingIntent) args[2]).send(context, 0, new Intent()
                                .putExtra(UsbManager.EXTRA_DEVICE, asked)
                                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
                    }
                    return null;
                }));
        return usb;
    }

    @Override
    public void act(ScriptHost host) {
        UsbDevice serial = device("/dev/bus/usb/001/003", 1027);
        UsbManager usb = plugIn(device("/dev/bus/usb/001/002", 1133), serial);
        host.click("Connect");
        // A null asked means the app never requested permission after Connect.
        System.out.println("permission asked for " + (asked == null ? "no device" : asked.getDeviceName())
                + "; app may use it: " + usb.hasPermission(serial));
    }
}
