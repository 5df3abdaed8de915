// Stand-in for usb-serial-for-android's com.hoho.android.usbserial.driver.UsbSerialProber (the library is
// not served by any registry): only the members the app calls, findAllDrivers with the vendor-id filter
// that the app's copy of the library has.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds a serial driver for each attached USB device of a vendor. */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager, int vendorId) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (final UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId) {
                drivers.add(new UsbSerialDriver() {
                    @Override
                    public UsbDevice getDevice() {
                        return device;
                    }
                });
            }
        }
        return drivers;
    }
}
