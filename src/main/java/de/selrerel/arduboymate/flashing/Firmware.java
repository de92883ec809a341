/*
 * Turns Intel HEX text into one contiguous byte image starting at address zero. A ZIP archive,
 * recognised by its leading PK bytes, is first unpacked to its first .hex entry. Only data records
 * and the end-of-file record, with 16-bit addresses, are accepted.
 */
package de.selrerel.arduboymate.flashing;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The flash image of a game, read from an Intel HEX file or from a .arduboy archive holding one.
 */
public class Firmware {

    /**
     * Grows as records arrive, and stays empty if the end-of-file record comes first.
     */
    private byte[] mData = new byte[0];

    /**
     * Throws IOException when the bytes are no hex file, a record is broken or the archive holds
     * no .hex file.
     */
    public Firmware(byte[] bytes) throws IOException {
        if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K')
            bytes = hexFromArchive(bytes);
        try {
            // A non-hex digit makes parseInt throw NumberFormatException, which is turned into
            // IOException so callers catch one type.
            parseHex(new String(bytes, StandardCharsets.US_ASCII));
        } catch (NumberFormatException e) {
            throw new IOException("not a hex file", e);
        }
    }

    private static byte[] hexFromArchive(byte[] bytes) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            // The first entry ending in .hex, in any letter case, wins. Reading the stream at this
            // point yields only that entry's bytes.
            if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".hex"))
                return IOUtils.toByteArray(zip);
        }
        throw new IOException("no .hex file in the archive");
    }

    /**
     * Reads data records into the image, gaps filled with 0xFF, up to the end-of-file record.
     */
    private void parseHex(String hex) throws IOException {
        for (String line : hex.split("\n")) {
            // trim also drops the carriage return of CRLF line ends.
            line = line.trim();
            if (line.isEmpty())
                continue;
            // A record is a colon plus an even number of digits, and at least five bytes: count,
            // two address bytes, type and checksum.
            if (!line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0)
                throw new IOException("bad record " + line);
            byte[] record = new byte[line.length() / 2];
            int sum = 0;
            for (int i = 0; i < record.length; i++) {
                record[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
                // The checksum byte is included, so a good record sums to zero modulo 256, and
                // signed bytes leave the low eight bits unchanged. Example: 08 00 80 00, then A0
                // to A7, then 5C add up to 0x600.
                sum += record[i];
            }
            int count = record[0] & 0xFF;
            // Example: a line of 43 characters holds 21 bytes, which must equal a count of 16 plus
            // five.
            if ((sum & 0xFF) != 0 || record.length != count + 5)
                throw new IOException("bad record " + line);
            int address = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
            // Type 1 ends the file, and anything after it is ignored.
            if (record[3] == 1)
                return;
            if (record[3] != 0)
                throw new IOException("unsupported record " + line);
            // Example: after a 16-byte record at address 0, a record of 8 bytes at 0x80 grows the
            // image to 0x88 bytes and fills 0x10 to 0x7F with 0xFF.
            if (address + count > mData.length) {
                int end = mData.length;
                mData = Arrays.copyOf(mData, address + count);
                Arrays.fill(mData, end, mData.length, (byte) 0xFF);
            }
            System.arraycopy(record, 4, mData, address, count);
        }
        // Reached only when the text runs out without a type 1 record.
        throw new IOException("no end-of-file record");
    }

    public byte[] getData() {
        return mData;
    }
}
