/*
 * Stand-in for usb-serial-for-android's UsbSerialProber, which no registry here serves: only the
 * members that the app calls. Every device that the UsbManager lists gets one driver.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        // No vendor or product id is matched here, unlike the library's prober.
        for (UsbDevice device : manager.getDeviceList().values())
            drivers.add(new UsbSerialDriver(device));
        return drivers;
    }
}
