package tw.evsaria.sangoutility.wireless;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;

import tw.evsaria.sangoutility.Debug;
import tw.evsaria.sangoutility.Strings;

/**
 * This class is for setting several beacons to query wanted beacon in specific
 * time out.
 */
public class BeaconHelper implements BeaconConsumer {
    /**
     * The interface is for {@link BeaconHelper}'s calling back query beacon
     * result. The callback methods will be called with different timing. The
     * onInitialed() method you may show some waiting UI to let user know what
     * system do. As completed, you will receive one of 3 callback methods
     * onFind, onResult and onTimeout According to the different condition.
     * 
     */
    public interface OnQueryBeaconListener {
        /**
         * This callback will tell you when this {@link BeaconHelper} is
         * prepared to query beacons. When you receive this callback information,
         * it means this beacon library is ready to start, you may just turn
         * your UI page to user to wait.
         */
        void onInitialed();

        /**
         * This callback delivers the list of a scanning round in MATCH_ALL and
         * MATCH_SKIP modes. In MATCH_ALL mode the list holds the matched
         * wanted beacons and is null when none of them is matched.
         * 
         * @param beaconList the scanning result.
         */
        void onResult(ArrayList<BeaconObject> beaconList);

        /**
         * This callback will tell you one of specific beacons is found. It
         * happens in the modes MATCH_FIRST and MATCH_ALL.
         * 
         * @param result the scanning result
         */
        void onFind(BeaconObject result);

        /**
         * This callback will tell you beacons you want are not found single one
         * in specific time. It is a single round test. If you want to detect
         * the beacons disappear, please refer to {@link OnQueryBeaconListener}
         * .onMissedInRound().
         */
        void onTimeout();

        /**
         * This callback only takes effect when disappear beacon detection is
         * effective and wanted beacons are not found in 5 continuous checks,
         * one check per second.
         */
        void onMissedInRound();
    }

    // broadcast identifier
    private final String REGION_ID = "EvsariaRangingUniqueId";
    /**
     * Counted in one-second ticks of the lost timer. Ticks come at 0, 1, 2, 3 and 4 s, so the
     * fifth tick reaches 5 and raises onMissedInRound about 4 s after the start, unless a match
     * resets the count.
     */
    private final int BEACON_MISSED_THRESHHOLD = 5;

    // self-object
    private BeaconManager beaconManager = null;
    private OnQueryBeaconListener beaconListener = null;
    // region for beacon manager
    private Region queryRegion = null;
    // store the beacon targets that will be queried with
    private ArrayList<BeaconObject> beaconList = null;

    /**
     * Only setFinished sets this, and it lets through just the first final result in STOP_ONCE.
     * Nothing in this class clears it, so each instance finishes one query.
     */
    private boolean isFinished = false;
    private boolean enableLostTimer = false;
    /**
     * Counts lost-timer ticks since the last match. Every match of a wanted beacon in the range
     * callback resets it to 0.
     */
    private int beaconMissedTimes = 0;

    // user select system default method and assign new method for turning
    // bluetooth on
    private boolean forceBluetooth = false;
    // timeout value
    private int timeout = -1;

    /**
     * The three groups of mode values use separate ranges (0x0x, 0x1x, 0x2x). Each setter
     * therefore rejects a value from another group and keeps its old mode.
     */
    public static final int MATCH_SKIP = 0x00000000;// Nothing do with beacon
                                                    // comparing.
    public static final int MATCH_FIRST = 0x00000001;// One of the queried
                                                     // beacons is matched.
    public static final int MATCH_ALL = 0x00000002;// All queried beacons are
                                                   // matched.
    // default match mode is MATCH_FIRST
    private int compareMode = MATCH_FIRST;
    public static final int STOP_ONCE = 0x00000010;// Query one time only.
    public static final int NONSTOP = 0x00000011;// Query beacons with infinite
                                                 // rounds.
    // default scan mode is STOP_ONCE
    private int scanMode = STOP_ONCE;

    public static final int HISTROY = 0x00000020;// Distance is calculated with
                                                 // algorithm API.
    public static final int INSTANT = 0x00000021;// Distance is calculated with
                                                 // specific algorithm.
    // default distance calculating mode is HISTROY
    private int disCalMode = HISTROY;

    /**
     * Used only in INSTANT mode. HISTROY mode takes the distance the library gives for each
     * beacon.
     */
    private CurveFittedDistanceCalculator distanceCalculator = null;

    /**
     * Guards isFinished, so the range callback, the timeout and the lost timer cannot each report
     * a final result.
     */
    private Object scanningMutex = null;

    /**
     * The constructor only accept an Activity object since the
     * {@link BeaconManager.bind} method need an {@link ServiceConnection}
     * object for connection to the manager
     * 
     * @param parentActivity
     *            the activity you want to link with
     * @param useBluetoothFlag
     *            the bluetooth opening mode. If false, turning bluetooth on
     *            requires user interaction
     */
    public BeaconHelper(Activity parentActivity, boolean useBluetoothFlag) {
        this.parentActivity = parentActivity;
        beaconManager = BeaconManager.getInstanceForApplication(parentActivity);
        // Reads a 16-byte first id at bytes 4-19 and 2-byte ids at 20-21 and 22-23, which are used
        // below as uuid, major and minor.
        beaconManager.getBeaconParsers()
            .add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Coefficients for the INSTANT distance mode, applied to each beacon's tx power and RSSI.
        distanceCalculator = new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992);
        forceBluetooth = useBluetoothFlag;

        // Created here, before any start method can run, because isFinished() and setFinished()
        // lock on it.
        scanningMutex = new Object();
    }

    private boolean isFinished() {
        synchronized (scanningMutex) {
            return isFinished;
        }
    }

    // turn the bluetooth on
    private void prepareBluetooth() {
        // With forceBluetooth the adapter is switched on without asking. Otherwise discovery waits
        // for the dialog, and the cancel button leaves discovery unstarted.
        if (forceBluetooth) {
            new OpenBluetoothTask().execute();
        }
        else {
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new OpenBluetoothTask().execute();
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            builder.setCancelable(false);
            builder.setTitle(Strings.dialog_bluetooth_permission_title);
            builder.setMessage(Strings.dialog_bluetooth_permission_msg);
            builder.setPositiveButton(Strings.dialog_bluetooth_permission_btn, dialogListener);
            builder.setNegativeButton(Strings.dialog_btn_cancel, null);
            builder.show();
        }
    }

    // turn the location on
    private void prepareLocation() {
        // From API 23 on, BLE scan results need location services on, so discovery starts only
        // when the GPS provider is enabled. Older versions skip the check.
        if (android.os.Build.VERSION.SDK_INT > 22) {
            LocationManager lm = (LocationManager)parentActivity.getSystemService(Context.LOCATION_SERVICE);
            boolean isOpenGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isOpenGps) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only opens the settings screen and does not start discovery.
                        // startDiscovery must be called again after the user returns.
                        parentActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setCancelable(false);
                builder.setTitle(Strings.dialog_location_permission_title);
                builder.setMessage(Strings.dialog_location_permission_msg);
                builder.setPositiveButton(Strings.dialog_location_permission_btn, dialogListener);
                builder.setNegativeButton(Strings.dialog_btn_cancel, null);
                builder.show();
            }
            else {
                runDiscovery();
            }
        }
        else {
            runDiscovery();
        }
    }

    // release timer for countdown or beacon lost timeout
    private void releaseTimer() {
        // startTimer creates both lost-timer objects together, so one null check covers both.
        // Nulling the fields makes repeated calls harmless.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            countDownTask.cancel();
            countDownTask = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    // peform beacon re-scanning and start related timer objects
    private void runDiscovery() {
        if (beaconListener != null) {
            // Called before the timers start and before the binding, so the UI can show waiting
            // first.
            beaconListener.onInitialed();
        }
        // when user enables the beacon lost detection timer
        if (enableLostTimer) {
            startTimer();
        }
        // when user give a timeout value
        if (timeout != -1) {
            // -1 is the default and means no timeout. The timers start before binding, so the
            // timeout also counts the time the beacon service takes to connect.
            startTimeoutTimer(timeout);
        }
        // bind to the beacon manager for readying scanning
        beaconManager.bind(this);
    }

    /**
     * Atomic test-and-set. It returns true only for the first caller; later callers get false and
     * must not report a result.
     */
    private boolean setFinished() {
        synchronized (scanningMutex) {
            if (isFinished) {
                return false;
            }
            else {
                isFinished = true;
            }
            return true;
        }
    }

    // create timer task for scanning timeout event
    private void startTimeoutTimer(int timeout) {
        // The interval equals the total, so onTick does no work and onFinish fires once after
        // timeout ms. For example, setTimeout(10) gives 10000 ms.
        timeoutTimer = new CountDownTimer(timeout, timeout) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            /**
             * If this countdown time out be reached, it means we cannot find
             * the beacons that we need. This function will send a result
             * callback to the method onTimeout
             */
            @Override
            public void onFinish() {
                if (setFinished()) {
                    if (beaconListener != null) {
                        beaconListener.onTimeout();
                    }
                    releaseTimer();
                }
            }

        }.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            beaconMissedTimes++;
            if (beaconMissedTimes >= BEACON_MISSED_THRESHHOLD) {
                // Reports only if no match or timeout has already ended the query.
                if (setFinished()) {
                    if (beaconListener != null) {
                        beaconListener.onMissedInRound();
                    }

                    releaseTimer();
                }
            }
        }
    };

    private Timer countDownTimer = null;
    private MissionCountDownTask countDownTask = null;

    // this timer is used to detect beacon is disappear or not
    private void startTimer() {
        countDownTask = new MissionCountDownTask();
        countDownTimer = new Timer();
        // First tick at 0 ms, then one every 1000 ms.
        countDownTimer.schedule(countDownTask, 0, 1000);
    }

    private class MissionCountDownTask extends TimerTask {
        @Override
        public void run() {
            // Return a message to the handler if 1000ms is passed.
            timerHandler.sendEmptyMessage(0);
        }
    };

    private CountDownTimer timeoutTimer = null;
    private Activity parentActivity = null;

    // this class is an task for enabling Bluetooth
    private class OpenBluetoothTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pgDialog;

        @Override
        protected void onPreExecute() {
            pgDialog = new ProgressDialog(parentActivity);
            pgDialog.setMessage(Strings.dialog_bluetooth_permission_enabling);
            pgDialog.setCancelable(false);
            pgDialog.show();

            // enable() returns before the adapter is on. The 2 s sleep below gives it time before
            // the location check and discovery start.
            BluetoothHelper.openBluetooth();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(2000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the wait. It may show the location dialog while the
            // progress dialog is still up; the progress dialog is dismissed afterwards.
            prepareLocation();

            if (pgDialog != null) {
                pgDialog.dismiss();
                pgDialog = null;
            }
        }
    }

    /**
     * This method is for starting discovery either there is timer detection or
     * not by one time
     */
    public void startDiscovery() {
        startDiscovery(false);
    }

    /**
     * This method is for starting discovery. This method will assign the enable
     * flag variable for follow processing. So if you just want to query beacons
     * without missed beacon effective, you may use startDiscovery() instead.
     * 
     * @param enableLostTimer
     *            enable the detection of disappear beacons or not.
     */
    public void startDiscovery(boolean enableLostTimer) {
        // Must be stored before the Bluetooth and location steps, because runDiscovery reads it
        // only at the end of that chain.
        this.enableLostTimer = enableLostTimer;

        // start discovery after open bluetooth and location
        if (BluetoothHelper.isBluetoothEnabled() == false) {
            prepareBluetooth();
        }
        else {
            prepareLocation();
        }
    }

    /**
     * The library calls this once per ranging round. All results and the finish flag are handled
     * here.
     */
    private class MyRangeNotifier implements RangeNotifier {
        /**
         * Query beacons in defined region. This range method is called back with
         * the list of beacons detected in one round. The callback methods will
         * be called as following rules:
         * <ul>
         * <li>{@link #MATCH_FIRST}: onFind is called when one of the wanted
         * beacons is matched, and the timers are released.</li>
         * <li>{@link #MATCH_ALL}: onFind is called for each matched wanted
         * beacon, then onResult is called with the list of matched beacons, or
         * with null if none is matched.</li>
         * <li>{@link #MATCH_SKIP}: no comparison is done and onResult is called
         * with all scanned beacons.</li>
         * </ul>
         * With scanning mode {@link #STOP_ONCE} the result is called back once
         * only; with {@link #NONSTOP} it is called back every round.
         */
        @SuppressLint("DefaultLocale")
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beaconList, Region region) {
            // An empty round does nothing: no onResult(null) and no finish. Missed rounds are
            // counted only by the lost timer.
            if (beaconList.size() > 0) {
                // List for storing matched result if compare mode setting as
                // MATCH_ALL
                ArrayList<BeaconObject> roundResults = new ArrayList<BeaconObject>();

                for (Beacon beacon : beaconList) {
                    // UUIDs are upper-cased on both sides, so letter case in the setBeaconList
                    // entries does not matter.
                    String uuid = beacon.getId1().toString().toUpperCase();
                    int major = beacon.getId2().toInt();
                    int minor = beacon.getId3().toInt();
                    int rssi = beacon.getRssi();

                    // compare mode is not SKIP
                    if (compareMode != MATCH_SKIP) {
                        // Check if any result is wanted beacon
                        for (BeaconObject obj : BeaconHelper.this.beaconList) {
                            if (uuid.equals(obj.uuid.toUpperCase()) && major == obj.major && minor == obj.minor) {
                                // reset missed beacon counter to 0
                                beaconMissedTimes = 0;

                                // get rssi and distance for the response back if
                                // enabling
                                obj.rssi = rssi;
                                if (disCalMode == INSTANT) {
                                    obj.distance = distanceCalculator.calculateDistance(beacon.getTxPower(), rssi);
                                }
                                else {
                                    obj.distance = beacon.getDistance();
                                }

                                // This situation means to find one of the
                                // queried beacons when scanning beacons
                                if (compareMode == MATCH_FIRST) {
                                    // Call back if querying succeed
                                    // Don't response when following wanted
                                    // beacons mixed in this list

                                    // Guarantee to call back only once unless
                                    // scanning nonstop
                                    if (scanMode != NONSTOP && !setFinished())
                                        return;

                                    // Prevent to call onFind after onTimeout
                                    if (beaconListener != null) {
                                        beaconListener.onFind(obj);
                                    }
                                    // This also runs in NONSTOP, so after the first match no
                                    // timeout or missed-round callback follows.
                                    releaseTimer();
                                    // Returning here ends the whole round, so any later wanted
                                    // beacons in the same list are ignored.
                                    return;
                                }
                                // This situation means to find all of the
                                // queried beacons
                                else if (compareMode == MATCH_ALL) {
                                    // When the scan mode is NONSTOP, every match
                                    // calls back. Otherwise only until the round
                                    // is finished
                                    if (scanMode == NONSTOP || !isFinished()) {
                                        if (beaconListener != null) {
                                            beaconListener.onFind(obj);
                                        }
                                    }

                                    // Added even when onFind is suppressed. A wanted beacon listed
                                    // twice in setBeaconList is added twice.
                                    roundResults.add(obj);
                                }
                            }
                        }
                    }
                    // No beacon comparing and adding all scanned beacons to the
                    // return array
                    else {
                        // MATCH_SKIP builds new objects, so the wanted list is neither touched nor
                        // needed.
                        BeaconObject beaconObj = new BeaconObject();
                        beaconObj.uuid = uuid;
                        beaconObj.major = major;
                        beaconObj.minor = minor;
                        beaconObj.rssi = rssi;
                        if (disCalMode == INSTANT) {
                            beaconObj.distance = distanceCalculator.calculateDistance(beacon.getTxPower(), rssi);
                        }
                        else {
                            beaconObj.distance = beacon.getDistance();
                        }

                        roundResults.add(beaconObj);
                    }
                }

                // Only need to response when compare mode is MATCH_ALL or
                // MATCH_SKIP
                if (compareMode == MATCH_ALL || compareMode == MATCH_SKIP) {
                    // In STOP_ONCE the first non-empty round ends the query. This holds even in
                    // MATCH_ALL with no match, which reports onResult(null).
                    if (scanMode == NONSTOP || setFinished()) {
                        if (beaconListener != null) {
                            // No matches are reported as null, never as an empty list.
                            if (roundResults.size() != 0) {
                                beaconListener.onResult(roundResults);
                            }
                            else {
                                beaconListener.onResult(null);
                            }
                        }
                        releaseTimer();
                    }
                }
            }
        }
    }

    /**
     * Start range beacon scanning
     */
    @Override
    public void onBeaconServiceConnect() {
        beaconManager.setRangeNotifier(new MyRangeNotifier());
        try {
            // A region with all ids null matches every beacon. Filtering by the wanted list
            // happens in the range callback.
            queryRegion = new Region(REGION_ID, null, null, null);
            beaconManager.startRangingBeaconsInRegion(queryRegion);
        }
        catch (RemoteException e) {
        }
    }

    /**
     * Release beacon service binding
     * 
     * @throws RemoteException
     */
    public void close() throws RemoteException {
        // Order matters: unbind goes through unbindService, which uses parentActivity, so
        // parentActivity is cleared only afterwards.
        beaconManager.stopRangingBeaconsInRegion(queryRegion);
        beaconManager.unbind(this);
        queryRegion = null;
        parentActivity = null;

        // Release the beacon lost timer and the timeout timer, whichever runs
        releaseTimer();
    }

    /***
     * Simple put in settings, is passed from beacon consumed activity level
     * 
     * @param beaconList
     */
    public void setBeaconList(ArrayList<BeaconObject> beaconList) {
        this.beaconList = beaconList;
    }

    /**
     * Put in settings, is passed from beacon consumed activity level
     * 
     * @param listener
     */
    public void setListener(OnQueryBeaconListener listener) {
        beaconListener = listener;
    }

    /**
     * Set scanning mode, which is {@link STOP_ONCE} or {@link NONSTOP}
     * 
     * @param scanMode
     *            The scanning mode
     */
    public void setScanningMode(int scanMode) {
        if (scanMode == STOP_ONCE || scanMode == NONSTOP) {
            this.scanMode = scanMode;
        }
        else {
            Debug.infoLog("## Set scanning mode failed. No mode value of '" + scanMode + "'");
        }
    }

    /**
     * Set comparing mode which is {@link MATCH_SKIP}, {@link MATCH_ALL} or
     * {@link MATCH_FIRST}
     * 
     * @param compareMode
     *            The comparing mode
     */
    public void setComparingMode(int compareMode) {
        if (compareMode == MATCH_SKIP || compareMode == MATCH_FIRST || compareMode == MATCH_ALL) {
            this.compareMode = compareMode;
        }
        else {
            Debug.infoLog("## Set comparing mode failed. No mode value of '" + compareMode + "'");
        }
    }

    /**
     * Set distance calculating mode which is {@link HISTROY} or {@link INSTANT}
     * 
     * @param disCalMode
     *            The distance calculating mode
     */
    public void setDistanceCalculateMode(int disCalMode) {
        if (disCalMode == HISTROY || disCalMode == INSTANT) {
            this.disCalMode = disCalMode;
        }
        else {
            Debug.infoLog("## Set distance calculating mode failed. No mode value of '" + disCalMode + "'");
        }
    }

    /**
     * Set timeout value
     * 
     * @param timeout
     *            the value for timeout in seconds
     */
    public void setTimeout(int timeout) {
        // Stored in milliseconds for CountDownTimer; for example, 5 becomes 5000.
        this.timeout = timeout * 1000;
    }

    /**
     * Binds an Android {@link Service} for beacon ranging/scanning. Normally
     * the beacon library handles binding to the service, so this call need not
     * be made by the developer of an Android app using the BeaconManager
     * service to find beacons. However, if an app uses its own foreground
     * service to do ranging and monitoring, it is the app developer's
     * responsibility to bind to that service.
     * 
     * @param intent
     *            intent instance
     * @param serviceConnection
     *            service object which has connection that will be used for
     *            communicating with
     * @param flags
     *            the flags passed on to the activity's bindService
     * @return always <code>true</code>; a failed binding is only logged
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        boolean success = parentActivity.bindService(intent, serviceConnection, flags);

        if (!success) {
            Debug.errLog("## bind ibeacon failed..");
            return true;
        }
        return success;
    }

    /**
     * Unbind Android service
     * 
     * @param serviceConnection
     *            object which has the information about service
     */
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        parentActivity.unbindService(serviceConnection);
    }

    /**
     * Get application context. Required when using beacon library
     * 
     * @return application context
     */
    @Override
    public Context getApplicationContext() {
        return parentActivity.getApplicationContext();
    }

    /**
     * Put service in foreground when need be
     */
    public void goForeground() {
        if (beaconManager.isBound(this)) {
            beaconManager.setBackgroundMode(false);
        }
    }

    /**
     * Put service in background when need be
     */
    public void goBackground() {
        if (beaconManager.isBound(this)) {
            beaconManager.setBackgroundMode(true);
        }
    }
}
