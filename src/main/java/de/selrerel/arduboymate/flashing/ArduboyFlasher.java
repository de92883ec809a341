/*
 * Flashes firmware to a USB serial device on a background thread, and finds a serial driver by
 * vendor id and optional product id. doInBackground opens the device and its port and configures
 * the port. It hands the port to Avr109, calling initialize first and run only if that returns
 * true. The port and connection are closed afterwards, all while a partial wake lock is held. The
 * result is true only when initialize returned true and run threw no IOException. onPostExecute
 * then passes that result to the listener that doInBackground stored in mListener.
 */
package de.selrerel.arduboymate.flashing;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

/**
 * Asynchronously flash the arduboy
 */
public class ArduboyFlasher  extends AsyncTask<Object, Integer, Boolean> {

    static final String TAG = "ArduboyFlasher";

    private Context mContext;
    private FlashCompleted mListener;

    public interface FlashCompleted{
        void OnFlashComplete(boolean bSucceeded);
    }

    /**
     * Returns null when the prober finds no drivers or none matches; a PID of 0 accepts any
     * product id, so with PID 0 the first driver whose vendor id equals VID is returned.
     */
    public static UsbSerialDriver getUsbSerialDriver(Context ctx, int VID, int PID)
    {
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

        if (availableDrivers.size() == 0)
        {
            return null;
        }

        for (UsbSerialDriver driver : availableDrivers)
        {
            List<UsbSerialPort> ports = driver.getPorts();
            if (ports.size() == 0) return null;

            // Return the first driver matching the vendor id and, if given, the product id.
            UsbDevice device = driver.getDevice();
            Log.d(TAG, String.format("Found USB Device %s : %s", device.getVendorId(), device.getProductId()));

            if (device.getVendorId() == VID && (PID == 0 || device.getProductId() == PID))
            {
                return driver;
            }
        }
        return null;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Arguments are positional and must be passed as Context, FlashCompleted, UsbDevice,
        // UsbSerialPort, Firmware; any other order fails with a ClassCastException.
        mContext = (Context)params[0];
        mListener = (FlashCompleted) params[1];

        UsbDevice device = (UsbDevice) params[2];
        UsbSerialPort port = (UsbSerialPort) params[3];
        Firmware firmware = (Firmware) params[4];
        Boolean bReturn = false;
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running during the flash, and the outer finally
        // releases it on both success and failure.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"ArduboyFlasher");
        try {
            wl.acquire();
            UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            UsbDeviceConnection connection = manager.openDevice(device);

            if (connection == null)
            {
                Log.d(TAG, "Connection failed!");
                // Throwing here skips straight to the catch, so the result stays false and the
                // wake lock is still released.
                throw new IOException("Connection to bootloader failed.");
            }

            port.open(connection);
            // Port and connection are closed whether or not the flash succeeds.
            try {
                port.setParameters(9760, 8, 1, 0);

                Avr109 avr = new Avr109();
                // If initialize returns false nothing is written, the result stays false and the
                // port is still closed.
                if (avr.initialize(port) == true)
                {
                    avr.run(firmware);
                    bReturn = true;
                }
            } finally {
                port.close();
                connection.close();
            }
        } catch (IOException e) {
            // Any IOException from opening, initialize, run or closing is only logged, so
            // onPostExecute reports false rather than crashing.
            Log.d(TAG, e.getMessage());
        }
        finally {
            wl.release();
        }
        return bReturn;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(mListener != null){
            // Runs on the UI thread; a null listener means the result is simply dropped.
            mListener.OnFlashComplete(success);
        }
    }
}
