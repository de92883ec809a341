/*
 * Resets a USB serial device into its bootloader on a background thread by opening its port,
 * setting 1200 baud and closing it again. doInBackground takes Context, BootloaderStarted
 * listener, UsbDevice and UsbSerialPort as positional arguments. The listener is called on the UI
 * thread only when every step succeeded.
 */
package de.selrerel.arduboymate.flashing;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

public class StartBootloder extends AsyncTask<Object, Integer, Boolean> {

    private final String TAG = StartBootloder.class.getSimpleName();

    private BootloaderStarted mListener;

    Context mContext;

    public interface BootloaderStarted{
        void OnBootloaderStarted();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        mContext = (Context) params[0];
        mListener = (BootloaderStarted) params[1];
        UsbDevice device = (UsbDevice) params[2];
        UsbSerialPort port = (UsbSerialPort) params[3];

        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        UsbDeviceConnection connection = manager.openDevice(device);

        // Starts as true and is set to false only when openDevice returns null; an IOException
        // returns false directly.
        Boolean bReturn = true;

        if (connection == null)
        {
            Log.d(TAG, "Connection failed! - no connection");
            bReturn = false;
        }
        else
        {
            // Opening the port at 1200 baud makes the device reset into its bootloader
            try
            {
                port.open(connection);
                try {
                    port.setParameters(1200, 8, 1, 0);
                } finally {
                    // Port and connection are closed even if setParameters throws, so the device
                    // is not left held open.
                    port.close();
                    connection.close();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                // An IOException from opening, setting parameters or closing yields false, so no
                // callback fires.
                return false;
            }
        }
        return bReturn;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // On failure the listener is never called, so callers learn of a failed reset only because
        // no callback arrives.
        if(success && mListener != null){
            mListener.OnBootloaderStarted();
        }
    }
}
