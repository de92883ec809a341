/*
 * Talks to the board's bootloader over a serial port. initialize must come first, because it
 * stores the port that run and the helpers use. run sends each 128-byte page as a set-address
 * command followed by a block write. Every command must be acknowledged with a carriage return, or
 * an IOException ends the write.
 */
package de.selrerel.arduboymate.flashing;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Writes a Firmware through the AVR109 protocol of the handheld's bootloader (Caterina on an
 * ATmega32U4).
 */
public class Avr109 {

    /**
     * Bytes per block write; the last page of an image is padded up to this size.
     */
    static final int PAGE_SIZE = 128;
    /**
     * Milliseconds allowed for each port write and read, and also the overall deadline of one
     * read.
     */
    static final int TIMEOUT = 1000;

    private UsbSerialPort mPort;

    /**
     * Asks for the software id; true when the bootloader answered with its seven characters.
     */
    public boolean initialize(UsbSerialPort port) throws IOException {
        mPort = port;
        mPort.write(new byte[]{'S'}, TIMEOUT);
        // Fewer than seven bytes within TIMEOUT, as from a board still running a game, gives
        // false.
        return read(7).length == 7;
    }

    /**
     * Writes the image page by page, padded with 0xFF, then leaves the bootloader to start it.
     */
    public void run(Firmware firmware) throws IOException {
        byte[] data = firmware.getData();
        for (int offset = 0; offset < data.length; offset += PAGE_SIZE) {
            // The address counts 16-bit words: offset 128 gives word 64, sent high byte first as
            // 0x00 0x40.
            int wordAddress = offset / 2;
            command(new byte[]{'A', (byte) (wordAddress >> 8), (byte) wordAddress});
            byte[] block = new byte[4 + PAGE_SIZE];
            // Bytes past the image keep 0xFF: an image of 0x88 bytes fills its second page with
            // its bytes 0x80 to 0x87 and pads the rest.
            Arrays.fill(block, (byte) 0xFF);
            block[0] = 'B';
            block[1] = (byte) (PAGE_SIZE >> 8);
            block[2] = (byte) PAGE_SIZE;
            block[3] = 'F';
            System.arraycopy(data, offset, block, 4, Math.min(PAGE_SIZE, data.length - offset));
            command(block);
        }
        // Leaves the bootloader so the board starts the new program.
        command(new byte[]{'E'});
    }

    private void command(byte[] command) throws IOException {
        mPort.write(command, TIMEOUT);
        byte[] answer = read(1);
        if (answer.length != 1 || answer[0] != '\r')
            throw new IOException("bootloader refused command " + (char) command[0]);
    }

    /**
     * Reads up to count bytes; fewer when the bootloader is silent for TIMEOUT milliseconds.
     */
    private byte[] read(int count) throws IOException {
        byte[] answer = new byte[count];
        int got = 0;
        long end = System.currentTimeMillis() + TIMEOUT;
        // A read that returns nothing keeps looping until the deadline, so a silent port costs
        // about TIMEOUT rather than hanging.
        while (got < count && System.currentTimeMillis() < end) {
            byte[] buffer = new byte[count - got];
            int n = mPort.read(buffer, TIMEOUT);
            System.arraycopy(buffer, 0, answer, got, n);
            got += n;
        }
        return Arrays.copyOf(answer, got);
    }
}
