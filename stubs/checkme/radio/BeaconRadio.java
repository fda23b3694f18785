/*
 * Stand-in for the phone's Bluetooth radio (a device, which is not rebuilt here): the beacons in
 * range are those a run names with inRange("uuid:major:minor,..."), or else the system property
 * beacons. It reaches the real altbeacon library through the library's own simulator hook:
 * install() hands it to BeaconManager.setBeaconSimulator, and the library's BeaconService reports
 * these beacons at the end of each scan cycle, as if it had heard them (in a debuggable app only).
 */
package checkme.radio;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.simulator.BeaconSimulator;

import java.util.ArrayList;
import java.util.List;

public final class BeaconRadio implements BeaconSimulator {
    private static String inRange;

    private BeaconRadio() {
    }

    public static void install() {
        BeaconManager.setBeaconSimulator(new BeaconRadio());
    }

    /** The beacons in range from now on, "uuid:major:minor" each, comma-separated; "" for none, null for the property. */
    public static void inRange(String beacons) {
        inRange = beacons;
    }

    @Override
    public List<Beacon> getBeacons() {
        List<Beacon> beacons = new ArrayList<Beacon>();
        for (String beacon : (inRange != null ? inRange : System.getProperty("beacons", "")).split(",")) {
            String[] ids = beacon.split(":");
            if (ids.length == 3) {
                beacons.add(new Beacon.Builder().setId1(ids[0]).setId2(ids[1]).setId3(ids[2])
                        .setRssi(-60).setTxPower(-59).build());
            }
        }
        return beacons;
    }
}
