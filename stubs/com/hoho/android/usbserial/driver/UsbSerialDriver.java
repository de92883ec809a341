/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver: a device with one serial port, behind
 * which stands the Handheld stand-in.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    UsbSerialDriver(UsbDevice device) {
        mDevice = device;
        mPorts = Collections.singletonList(new UsbSerialPort(Handheld.of(device)));
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }
}
