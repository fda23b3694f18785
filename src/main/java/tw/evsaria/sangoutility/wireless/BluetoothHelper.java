package tw.evsaria.sangoutility.wireless;

import android.bluetooth.BluetoothAdapter;

/**
 * This class is for assisting user controlling the bluetooth
 */
public class BluetoothHelper {
    /**
     * Read once when the class loads. getDefaultAdapter gives null on devices without Bluetooth,
     * and every method here dereferences it.
     */
    static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * This function can close the bluetooth system of Android device
     */
    public static void closeBluetooth() {
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
    }

    /**
     * This function can open the bluetooth system of Android device
     */
    public static void openBluetooth() {
        if (!mBluetoothAdapter.isEnabled()) {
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
        return mBluetoothAdapter.isEnabled();
    }
}
