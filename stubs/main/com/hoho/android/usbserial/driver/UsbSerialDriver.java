// Stand-in for usb-serial-for-android's com.hoho.android.usbserial.driver.UsbSerialDriver (the library is
// not served by any registry): only the member the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** A serial driver bound to one attached USB device. */
public interface UsbSerialDriver {
    UsbDevice getDevice();
}
