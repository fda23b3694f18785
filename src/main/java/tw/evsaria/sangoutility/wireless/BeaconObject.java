package tw.evsaria.sangoutility.wireless;

/**
 * This class depicts the information of a specific beacon, instance is passed
 * to the upper class
 */
public class BeaconObject {
    /**
     * uuid, major and minor identify the beacon. BeaconHelper fills in rssi and distance.
     */
    public int major;
    public int minor;

    public String uuid;
    public int rssi;
    public double distance;

    @Override
    public String toString() {
        return "uuid:" + uuid + ", major:" + major + ", minor:" + minor + ", distance:" + distance + ", rssi:" + rssi;
    }
}
