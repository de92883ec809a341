/*
 * Runs flashing end to end under Robolectric. A board is registered with the shadow UsbManager,
 * MainActivity starts from written settings, and the result is read back from the board's flash
 * through Handheld. The tests cover the repository download button, the file dialog with an
 * .arduboy archive, refusal of a bad image or a missing board, a broken checksum, and a bootloader
 * that never answers.
 */
package de.selrerel.arduboymate;

import static de.selrerel.arduboymate.MainActivityTest.json;
import static de.selrerel.arduboymate.MainActivityTest.rows;
import static de.selrerel.arduboymate.MainActivityTest.saveSettings;
import static de.selrerel.arduboymate.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.Handheld;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.selrerel.arduboymate.flashing.ArduboyFlasher;
import de.selrerel.arduboymate.flashing.Firmware;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {

    /**
     * Two data records and an end-of-file record: bytes 00 to 0F at address 0 and A0 to A7 at
     * 0x80. The image is therefore 0x88 bytes, with 0xFF from 0x10 to 0x7F.
     */
    static final String HEX = ":10000000000102030405060708090A0B0C0D0E0F78\n:08008000A0A1A2A3A4A5A6A75C\n:00000001FF\n";

    /**
     * Gives every attached board its own device name, so boards from several tests never collide.
     */
    static int sDevices;

    /** Plugs in a stand-in board, as Android lists an Arduino Leonardo-like device. */
    static UsbDevice attachBoard() {
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/" + ++sDevices);
        when(device.getVendorId()).thenReturn(0x2341);
        when(device.getProductId()).thenReturn(0x8036);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    static void assertFlashed(UsbDevice device) throws Exception {
        // The success toast marks the end of the asynchronous flash.
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.flash_succeeded).equals(ShadowToast.getTextOfLatestToast()));
        byte[] flash = Handheld.of(device).flash();
        // The first 0x88 bytes must equal the parsed image, gaps included.
        assertArrayEquals(new Firmware(HEX.getBytes(StandardCharsets.US_ASCII)).getData(), Arrays.copyOf(flash, 0x88));
        assertEquals(0x0F, flash[15]);
        assertEquals((byte) 0xA7, flash[0x87]);
        // 0x88 lies past the image but inside the last written page, so it must hold the 0xFF
        // padding.
        assertEquals((byte) 0xFF, flash[0x88]);
        // The board must have left its bootloader after the final command.
        assertFalse(Handheld.of(device).inBootloader());
    }

    @Test
    public void flashButtonFlashesTheRepositoryHex() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/game.hex", HEX.getBytes(StandardCharsets.US_ASCII));
            // The binary's device matches the saved model, so the row's download button is
            // enabled.
            saveSettings("Production", server.serve("/repo.json", json("{'api-version':'1.0','repository':'R','maintainer':'m','items':["
                    + "{'title':'Game','binaries':[{'filename':'" + server.url("/game.hex") + "','device':'Production'}]}]}")));
            UsbDevice device = attachBoard();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // One row means the repository has loaded; select(1) in onCreate already shows it.
            waitFor(() -> rows(activity).size() == 1);
            rows(activity).get(0).findViewById(R.id.button_download).performClick();
            assertFlashed(device);
        }
    }

    /**
     * Names of the rows the file list has laid out, in display order.
     */
    static List<String> files(Dialog dialog) {
        RecyclerView view = dialog.findViewById(R.id.fileview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++)
            names.add(((TextView) view.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    static void click(Dialog dialog, String name) {
        RecyclerView view = dialog.findViewById(R.id.fileview);
        // The row is found at the same index its name holds in files.
        view.getChildAt(files(dialog).indexOf(name)).performClick();
    }

    @Test
    public void openDialogBrowsesAndFlashesAnArduboyFile() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        FileUtils.writeStringToFile(new File(storage, "games/inner.hex"), HEX, StandardCharsets.US_ASCII);
        FileUtils.writeStringToFile(new File(storage, "b.hex"), HEX, StandardCharsets.US_ASCII);
        // notes.txt never appears in the listings below, which show only folders and .hex and
        // .arduboy files.
        FileUtils.writeStringToFile(new File(storage, "notes.txt"), "", StandardCharsets.US_ASCII);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("info.json"));
            // An empty info.json entry comes before the hex, so Firmware has to skip it to find
            // game.hex.
            out.putNextEntry(new ZipEntry("game.hex"));
            out.write(HEX.getBytes(StandardCharsets.US_ASCII));
        }
        FileUtils.writeByteArrayToFile(new File(storage, "a.arduboy"), zip.toByteArray());
        UsbDevice device = attachBoard();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        saveSettings("Production");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_open);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Folders come before files, and files sort by name.
        waitFor(() -> files(dialog).equals(Arrays.asList("games", "a.arduboy", "b.hex")));
        click(dialog, "games");
        // Inside a folder, a ".." entry leads back up.
        waitFor(() -> files(dialog).equals(Arrays.asList("..", "inner.hex")));
        click(dialog, "..");
        waitFor(() -> files(dialog).equals(Arrays.asList("games", "a.arduboy", "b.hex")));
        click(dialog, "games");
        // Back leaves the folder for its parent first, and at the top it closes the dialog.
        dialog.onBackPressed();
        waitFor(() -> files(dialog).size() == 3);
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());

        shadowOf(activity).clickMenuItem(R.id.action_open);
        Dialog second = ShadowDialog.getLatestDialog();
        // A new dialog starts at the storage root again.
        waitFor(() -> files(second).size() == 3);
        click(second, "a.arduboy");
        assertFlashed(device);
    }

    @Test
    public void nothingIsWrittenWithoutValidHexOrBoard() throws Exception {
        saveSettings("Production");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.loadFromBytes(HEX.getBytes(StandardCharsets.US_ASCII));
        // Without a board, the image is parsed and then refused before any USB step.
        assertEquals(activity.getString(R.string.no_board), ShadowToast.getTextOfLatestToast());

        UsbDevice device = attachBoard();
        activity.loadFromBytes("<html>".getBytes(StandardCharsets.US_ASCII));
        // The parser's message varies, so only the text before it is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.hex_invalid, "")));
        // An unchanged first byte shows that nothing was written.
        assertEquals((byte) 0xFF, Handheld.of(device).flash()[0]);
    }

    @Test(expected = IOException.class)
    public void badChecksumIsRefused() throws Exception {
        // Changing the first record's checksum from 78 to 77 leaves its byte sum at 0xFF instead
        // of zero.
        new Firmware(HEX.replace("78\n", "77\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void silentBootloaderFailsTheFlashAndFreesThePort() throws Exception {
        UsbDevice device = attachBoard();
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbSerialPort port = UsbSerialProber.getDefaultProber().findAllDrivers(manager).get(0).getPorts().get(0);
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The board was never reset into its bootloader, so nothing answers the flasher;
        // result::set captures the reported outcome.
        new ArduboyFlasher().execute(RuntimeEnvironment.getApplication(), (ArduboyFlasher.FlashCompleted) result::set,
                device, port, new Firmware(HEX.getBytes(StandardCharsets.US_ASCII)));
        waitFor(() -> result.get() != null);
        assertFalse(result.get());
        assertEquals((byte) 0xFF, Handheld.of(device).flash()[0]);
        // The flasher must close the port even on failure, so a read afterwards has to throw.
        assertThrows("port left open", IOException.class, () -> port.read(new byte[1], 0));
    }
}
