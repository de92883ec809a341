/*
 * Stand-in for usb-serial-for-android's UsbSerialPort: the bytes written reach the Handheld
 * stand-in and its answers are read back. Opened at 1200 baud and closed, it resets the handheld.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public class UsbSerialPort {

    private final Handheld mHandheld;
    private boolean mOpen;
    private int mBaudRate;

    UsbSerialPort(Handheld handheld) {
        mHandheld = handheld;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null)
            throw new IOException("no connection to the device");
        mOpen = true;
    }

    /**
     * dataBits, stopBits and parity are ignored and only the baud rate is kept, whereas the
     * library's port applies them all to the line.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        checkOpen();
        mBaudRate = baudRate;
    }

    public int write(byte[] src, int timeoutMillis) throws IOException {
        checkOpen();
        mHandheld.receive(src);
        return src.length;
    }

    /**
     * Returns at once with what the handheld has answered so far, possibly nothing.
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        checkOpen();
        return mHandheld.answer(dest);
    }

    public void close() throws IOException {
        checkOpen();
        mOpen = false;
        if (mBaudRate == 1200)
            mHandheld.reset();
    }

    private void checkOpen() throws IOException {
        if (!mOpen)
            throw new IOException("port is not open");
    }
}
