package tw.evsaria.sangoutility.wireless;

import android.bluetooth.BluetoothAdapter;

/**
 * This class is for assisting user controlling the bluetooth
 */
public class BluetoothHelper {
    /**
     * Read once when the class loads. getDefaultAdapter gives null on devices without Bluetooth,
     * where Bluetooth stays off.
     */
    static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * This function can close the bluetooth system of Android device
     */
    public static void closeBluetooth() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
    }

    /**
     * This function can open the bluetooth system of Android device
     */
    public static void openBluetooth() {
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // enable() only starts switching Bluetooth on. It returns before the adapter is ready.
            mBluetoothAdapter.enable();
        }
    }

    /**
     * The interface for calling back status of Android bluetooth
     * 
     * @return True: Bluetooth is on, False: Bluetooth is off
     */
    public static boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
}
