/*
 * Stand-in for the handheld itself (an ATmega32U4 with the Caterina bootloader), which is a device
 * and not rebuilt. Its game runs and ignores the serial port until the port is opened at 1200 baud
 * and closed; then its bootloader answers the AVR109 commands that the app sends: 'S' (its id),
 * 'A' (a word address), 'B' size 'F' data (a page written into the 28 KiB that games may use) and
 * 'E' (leave and start the game). Anything else is answered with '?'. Runs and tests read its
 * flash back.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class Handheld {

    public static final String ID = "CATERIN";
    public static final int PAGE_SIZE = 128;
    public static final int GAME_SPACE = 28 * 1024;

    private static final Map<String, Handheld> sHandhelds = new HashMap<>();

    private final byte[] mFlash = new byte[GAME_SPACE];
    private boolean mInBootloader;
    private int mAddress;
    private ByteArrayOutputStream mInput = new ByteArrayOutputStream();
    private final Queue<Byte> mOutput = new LinkedList<>();

    /**
     * The handheld behind a USB device, the same one for each look-up by its device name.
     */
    public static synchronized Handheld of(UsbDevice device) {
        Handheld handheld = sHandhelds.get(device.getDeviceName());
        if (handheld == null) {
            handheld = new Handheld();
            Arrays.fill(handheld.mFlash, (byte) 0xFF);
            sHandhelds.put(device.getDeviceName(), handheld);
        }
        return handheld;
    }

    public synchronized byte[] flash() {
        return mFlash.clone();
    }

    public synchronized boolean inBootloader() {
        return mInBootloader;
    }

    synchronized void reset() {
        // The handheld stays in the bootloader until 'E' arrives. The Caterina bootloader on a
        // device also leaves by itself after a timeout.
        mInBootloader = true;
        mInput.reset();
        mOutput.clear();
    }

    synchronized void receive(byte[] bytes) {
        if (!mInBootloader)
            return;
        mInput.write(bytes, 0, bytes.length);
        byte[] input = mInput.toByteArray();
        int used = 0;
        for (int n = execute(input, 0); n > 0; n = execute(input, used))
            used += n;
        mInput = new ByteArrayOutputStream();
        mInput.write(input, used, input.length - used);
    }

    synchronized int answer(byte[] dest) {
        int n = 0;
        while (n < dest.length && !mOutput.isEmpty())
            dest[n++] = mOutput.poll();
        return n;
    }

    /**
     * Executes the command at start; returns the bytes it took, or 0 when it is not complete yet.
     */
    private int execute(byte[] in, int start) {
        int left = in.length - start;
        if (left == 0 || !mInBootloader)
            return 0;
        switch (in[start]) {
            case 'S':
                reply(ID);
                return 1;
            case 'A':
                if (left < 3)
                    return 0;
                mAddress = 2 * (((in[start + 1] & 0xFF) << 8) | (in[start + 2] & 0xFF));
                reply("\r");
                return 3;
            case 'B':
                int size = left < 3 ? 0 : ((in[start + 1] & 0xFF) << 8) | (in[start + 2] & 0xFF);
                if (left < 4 + size)
                    return 0;
                // Only flash pages inside game space are written. Caterina writes EEPROM for
                // memory type 'E', but here that gets '?' and its data is skipped.
                if (in[start + 3] == 'F' && size <= PAGE_SIZE && mAddress + size <= GAME_SPACE) {
                    System.arraycopy(in, start + 4, mFlash, mAddress, size);
                    mAddress += size;
                    reply("\r");
                } else {
                    reply("?");
                }
                return 4 + size;
            case 'E':
                mInBootloader = false;
                reply("\r");
                return 1;
            default:
                reply("?");
                return 1;
        }
    }

    private void reply(String answer) {
        for (byte b : answer.getBytes(StandardCharsets.US_ASCII))
            mOutput.add(b);
    }
}
