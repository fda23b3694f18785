/*
 * Shows nearby shops either on a Google map or as a list sorted by distance to the user. On
 * creation a ShopLoadTask waits until the app status is idle, reads all sites from the database,
 * then hands the list to the adapter and, if the map was requested, draws markers. On the first
 * resume the fragment asks for location permission, requests the map and starts GPS updates. Each
 * GPS fix goes through locationHandler, which clears the map and redraws the user and up to ten
 * nearest shops. If no location is known after a three-second wait, a hint and a dialog say so.
 */
package com.alnovik.checkme.discovery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alnovik.checkme.R;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.database.ResponseInfo;
import com.alnovik.checkme.main.MainTabFragment;
import com.alnovik.checkme.map.MapSite;
import com.alnovik.checkme.mission.Mission;
import com.alnovik.checkme.mission.MissionContainerFragment;
import com.alnovik.checkme.ui.BackRequestListener;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.ui.ManualActivity;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.LogUtil;
import com.alnovik.checkme.util.PermissionHelper;
import com.alnovik.checkme.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class DiscoveryFragment extends Fragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback,
        BackRequestListener {

    /**
     * Bound to the looper of the thread that creates the fragment, so fixes posted by
     * LocationUpdateListener are drawn there; only USER_POSITION_UPDATED messages are handled,
     * with the Location carried in msg.obj.
     */
    @SuppressLint("HandlerLeak")
    private Handler locationHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == R.id.USER_POSITION_UPDATED) {
                Location loc = (Location) msg.obj;
                onLocationReceived(loc);
            }
        }
    };

    /**
     * Reads all sites off the main thread and applies them on the main thread; onActivityCreated
     * starts one only on a fresh start with no task running and no shops held.
     */
    public class ShopLoadTask extends AsyncTask<Void, Void, Void> {

        private boolean done = false;

        /**
         * While the status is STATUS_UPDATE_MISSION it polls every 200 ms, so sites are read only
         * after that update ends; STATUS_IDLE runs the query, and STATUS_EXCEPTION ends the task
         * without loading anything.
         */
        protected Void loadInBackground(Void... params) {
            while (!done) {
                String status = PrefsHelper.getAppStatus(hostActivity);
                if (status.equals("STATUS_EXCEPTION")) {
                    done = true;
                } else if (status.equals("STATUS_IDLE")) {
                    queryShops();
                    done = true;
                } else if (status.equals("STATUS_UPDATE_MISSION")) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        // RUNS IN BACKGROUND
        public void queryShops() {
            shops.clear();
            shops = null;

            CheckmeDatabase dbHelper = new CheckmeDatabase(getActivity());
            dbHelper.createTables();

            // The field now points to a fresh list from the database; the adapter only receives it
            // when setShops runs on the main thread.
            shops = dbHelper.findAllSites();

            dbHelper.close();
        }

        /**
         * Called from onPostExecute: gives the list to the adapter, clears loadTask so a later
         * onActivityCreated may start another load, and draws markers only if the map was already
         * requested.
         */
        public void applyLoadedShops(Void result) {
            setShops(shops);
            loadTask = null;

            if (mapReady) {
                // currentLocation may still be null here, in which case updateMapView falls back
                // to the best last known provider location.
                updateMapView(currentLocation);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        public void onPostExecute(Void result) {
            applyLoadedShops(result);
        }
    };

    /**
     * Shows a progress dialog, sleeps three seconds in the background, then checks on the main
     * thread whether any fix arrived in the meantime.
     */
    public class LocationWaitTask extends AsyncTask<Void, Void, Void> {

        protected Void waitForLocation(Void... params) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void onWaitFinished(Void result) {
            BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
            act.dismissProgressDialog();

            // No fix within three seconds: the hint is shown and the timeout is recorded so
            // onResume starts no further wait. The unavailable-location dialog is kept in dialog
            // so a later onResume can dismiss it.
            if (currentLocation == null) {
                updateHintVisibility();
                locationTimedOut = true;

                dialog = AppUtil.showDialog(act, -1, R.string.text_location_unavailable, false, null);
            } else {
                locationTimedOut = false;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return waitForLocation(params);
        }

        @Override
        public void onPostExecute(Void result) {
            onWaitFinished(result);
        }

        @Override
        protected void onPreExecute() {
            BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
            act.showProgressDialog(act.getString(R.string.pgd_search_user_location));
        }
    };

    private FeedbackImageButton modeButton;

    private ListView listView;

    private TextView noLocationHint;

    private View mapLayout;

    private View rootView = null;

    /**
     * Bounds of the markers from the last updateMapView; onMapReady's layout listener fits the
     * camera to it again.
     */
    private LatLngBounds bounds;

    private final Random random = new Random();

    private Marker bounceMarker;

    private Marker randomMarker;

    private GoogleMap googleMap;

    private ArrayList<MapSite> shops = new ArrayList<MapSite>();

    private BaseFragmentActivity hostActivity;

    /**
     * Used for the here marker only when there is neither a location nor any placed shop marker.
     */
    private LatLng defaultLatLng = new LatLng(25.046232, 121.515962);

    /**
     * Non-null while GPS updates are registered; startLocationUpdates and onPause both use it as
     * their guard.
     */
    private LocationListener locationListener = null;

    private Marker hereMarker = null;

    /**
     * Location last used to draw the map, or null when none is known; it decides the hint's
     * visibility and whether the wait task reports a timeout.
     */
    private Location currentLocation = null;

    private PermissionHelper permissionHelper = null;

    /**
     * Set as soon as the map is requested, before onMapReady supplies googleMap; it gates GPS
     * updates, hint changes and redraws after loading.
     */
    private boolean mapReady = false;

    private ShopListAdapter adapter = null;

    private ShopLoadTask loadTask = null;

    /**
     * True while the map layout is visible and the button shows the list icon.
     */
    private boolean listMode = true;

    private AlertDialog dialog = null;

    private boolean locationTimedOut = false;

    /**
     * Set at creation and by requestLocationOnResume; the next onResume consumes it to ask for
     * permission, but only while the map has not yet been requested.
     */
    private boolean needsLocation = true;

    /**
     * Hands each fix to locationHandler instead of touching the map itself, so all drawing passes
     * through the handler's thread.
     */
    private class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            Message msg = new Message();
            msg.what = R.id.USER_POSITION_UPDATED;
            msg.obj = loc;
            locationHandler.sendMessage(msg);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    // check location available first
    private Location getProviderLocation(String provider) {
        // Returns null for any provider other than GPS or network, for a disabled provider, or
        // when the manager rejects the provider name.
        Location loc = null;

        if (isUsableProvider(provider)) {
            Context context = getActivity().getApplicationContext();

            LocationManager mgr = (LocationManager) context.getSystemService(
                    Context.LOCATION_SERVICE);

            try {
                if (mgr.isProviderEnabled(provider)) {
                    loc = mgr.getLastKnownLocation(provider);
                }
            } catch (IllegalArgumentException e) {
                Log.d("Checkme", "Cannot acces Provider " + provider);
            }
        }
        return loc;
    }

    /**
     * Returns null until onMapReady has set googleMap, so each caller checks the result before
     * reading its position.
     */
    private Marker addShopMarker(double aLatitude, double aLongitude, String aTitle, int iconID) {
        Marker result = null;

        if (googleMap != null) {
            LatLng latlng = new LatLng(aLatitude, aLongitude);

            result = googleMap.addMarker(new MarkerOptions()
                    .position(latlng)
                    .title(aTitle)
                    .icon(BitmapDescriptorFactory.fromResource(iconID))
                    .flat(true)
                    .rotation(0));
        }
        return result;
    }

    /**
     * Stores each shop's distance from userLoc in its distance field, then sorts ascending, e.g.
     * distances 300, 120 and 900 become 120, 300, 900, so the nearest shops come first both in the
     * list and among the map's ten markers.
     */
    private void sortShopsByDistance(Location userLoc) {
        if (shops != null) {
            for (MapSite shop : shops) {
                shop.distance = AppUtil.distanceMeters(userLoc.getLatitude(),
                        userLoc.getLongitude(),
                        shop.latitude, shop.longitude);
            }

            Collections.sort(shops, new Comparator() {
                public int compareSites(MapSite lhs, MapSite rhs) {
                    // Returns -1, 0 or 1; for 120 against 300 it gives -1, placing the 120 m shop
                    // first.
                    return lhs.distance > rhs.distance ? 1 : (lhs.distance < rhs.distance ? -1 : 0);
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareSites((MapSite) lhs, (MapSite) rhs);
                }
            });
            // The adapter shows this same list, so its rows follow the new order.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isUsableProvider(String provider) {
        return provider.equals(LocationManager.GPS_PROVIDER) ||
                provider.equals(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Marks the map as requested, then asks the child SupportMapFragment for it; the map arrives
     * later in onMapReady.
     */
    private void loadMapAsync() {
        mapReady = true;
        SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapFrag);
        mapFrag.getMapAsync(this);
    }

    /**
     * Uses the given location or, when null, the best last known one, and stores it in
     * currentLocation even if that is null. Markers are added to whatever is already on the map;
     * onLocationReceived clears it first.
     */
    private void updateMapView(Location inLoc) {
        int shopCount = 0;
        boolean updated = false;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Location loc = (inLoc == null) ? getBestLastLocation() : inLoc;
        currentLocation = loc;
        if (loc != null) {
            updateHintVisibility();
            sortShopsByDistance(loc);

            // add current location marker
            hereMarker = addShopMarker(loc.getLatitude(), loc.getLongitude(),
                    getString(R.string.text_here_me), R.drawable.checkme_map_here);
            if (hereMarker != null) {
                builder.include(hereMarker.getPosition());
                updated = true;
            }
        }

        if (shops != null && shops.size() > 0) {
            // add markers for at most 10 shops
            for (MapSite site : shops) {
                Marker tempMarker = addShopMarker(site.latitude, site.longitude, site.title,
                        R.drawable.checkme_map_shop);
                if (tempMarker != null) {
                    builder.include(tempMarker.getPosition());
                    updated = true;
                    // Counts only markers actually placed and stops after the tenth, the same
                    // limit the adapter applies to list rows.
                    if (++shopCount >= 10) {
                        break;
                    }
                }
            }
        }

        // Reached when there is no location and no shop marker was placed, e.g. no fix and an
        // empty list; with no googleMap nothing is placed and the camera is left alone.
        if (!updated) {
            // add default location marker
            hereMarker = addShopMarker(defaultLatLng.latitude, defaultLatLng.longitude,
                    getString(R.string.text_here_me), R.drawable.checkme_map_here);
            if (hereMarker != null) {
                builder.include(hereMarker.getPosition());
                updated = true;
            }
        }

        // fit the camera around all added markers, with a border
        if (updated) {
            // build() needs at least one included point, which updated guarantees.
            bounds = builder.build();

            if (googleMap != null) {
                // The padding is in pixels; onMapReady repeats this move once the map view has
                // been laid out.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                googleMap.moveCamera(cu);
            }
        }
    }

    /**
     * GPS only, at most every 5000 ms or 10 m of movement. The listener is kept so onPause can
     * unregister it; while it is registered, a second start does nothing.
     */
    private void startLocationUpdates() {
        LocationManager lMgr = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);

        if (locationListener == null && lMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationListener = new LocationUpdateListener();

            lMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    5000L,
                    10.0F, locationListener);
        }
    }

    /**
     * Runtime permission is only asked above Android 5.1. On older versions, or when request 102
     * is already granted, the map is requested at once and onResume starts GPS. Otherwise both
     * happen in the result callback, and only if granted; a denial leaves the map unrequested.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            permissionHelper = new PermissionHelper();

            if (!permissionHelper.hasPermission(
                    getActivity(), 102)) {
                permissionHelper.setListener(new PermissionHelper.PermissionListener() {
                    @Override
                    public void onPermissionResult(int requestCode, boolean result) {
                        if (result) {
                            loadMapAsync();
                            startLocationUpdates();
                        }
                    }
                });
                permissionHelper.requestPermission(this, 102);
            } else {
                loadMapAsync();
            }
        } else {
            loadMapAsync();
        }
    }

    /**
     * Does nothing until the map is requested; after that the hint is visible exactly when no
     * location is known, and INVISIBLE keeps its layout space.
     */
    synchronized private void updateHintVisibility() {
        if (mapReady) {
            if (currentLocation == null) {
                noLocationHint.setVisibility(View.VISIBLE);
            } else {
                noLocationHint.setVisibility(View.INVISIBLE);
            }
        }
    }

    private boolean isMapReady() {
        boolean result = false;
        if (googleMap == null) {
            LogUtil.logInfo("Map not ready!");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Prefers the GPS last fix and falls back to the network one; if both are null the result is
     * null.
     */
    private Location getBestLastLocation() {
        Location result = getProviderLocation(LocationManager.GPS_PROVIDER);
        Location network = getProviderLocation(LocationManager.NETWORK_PROVIDER);

        if (result == null) {
            result = network;
        }
        return result;
    }

    /**
     * Only takes effect while the map is still unrequested, since onResume reads needsLocation
     * only then.
     */
    public void requestLocationOnResume() {
        needsLocation = true;
    }

    /**
     * Removes the old here marker and clears the whole map so that updateMapView redraws from
     * scratch instead of stacking markers.
     */
    public void onLocationReceived(Location inLocation) {
        if (hereMarker != null) {
            hereMarker.remove();
        }
        clearMap(null);
        updateMapView(inLocation);
    }

    /**
     * Does nothing until onMapReady has supplied googleMap.
     */
    public void clearMap(View v) {
        if (isMapReady()) {
            googleMap.clear();
        }
    }

    /**
     * The adapter receives the same list object, so later in-place sorting also reorders its rows.
     */
    public void setShops(ArrayList<MapSite> inShops) {
        shops = inShops;
        if (adapter != null) {
            adapter.setShops(shops);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Always returns to the map view, with the same view changes as onClick, whatever mode was
     * showing.
     */
    @Override
    public void onBackRequested() {
        listMode = true;
        modeButton.setImageResource(R.drawable.checkme_btn_list);
        mapLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null && loadTask == null) {
            if (shops == null || shops.size() == 0) {
                loadTask = new ShopLoadTask();
                loadTask.execute();
            }
        }
    }

    /**
     * The first switch to the list opens a guide screen once, recorded by the MANUAL_DISCOVER_LIST
     * preference; pageIndex is set to 1, and while it is not 0 onResume starts no location wait.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fbtnDiscoveryMode) {
            listMode = !listMode;

            if (listMode) {
                modeButton.setImageResource(R.drawable.checkme_btn_list);
                mapLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            } else {
                modeButton.setImageResource(R.drawable.checkme_btn_map);
                mapLayout.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);

                if (PrefsHelper.getPreference(hostActivity, "MANUAL_DISCOVER_LIST") == null) {
                    ArrayList<Integer> bundleManualUI = new ArrayList<Integer>();
                    bundleManualUI.add(R.layout.activity_manual_discover_list);
                    Intent intent = new Intent(hostActivity, ManualActivity.class);
                    intent.putExtra("bundleManualUI", bundleManualUI);
                    hostActivity.startActivityForResult(intent, 48);
                    PrefsHelper.savePreference(hostActivity, "MANUAL_DISCOVER_LIST", "MANUAL_DISCOVER_LIST");
                    ManualActivity.pageIndex = 1;
                }
            }
        } else if (v.getId() == R.id.labNoLocationHint) {
            noLocationHint.setVisibility(View.INVISIBLE);
            LocationWaitTask waitTask = new LocationWaitTask();
            waitTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = (BaseFragmentActivity) getActivity();
    }

    /**
     * The layout and adapter are created once and reused when the view is recreated, while view
     * fields and listeners are bound again each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_discovery, container, false);
        }

        if (adapter == null) {
            adapter = new ShopListAdapter(inflater, shops);
        }

        noLocationHint = (TextView) rootView.findViewById(R.id.labNoLocationHint);
        noLocationHint.setOnClickListener(this);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        mapLayout = rootView.findViewById(R.id.flayoutMap);

        modeButton = (FeedbackImageButton) rootView.findViewById(R.id.fbtnDiscoveryMode);
        modeButton.setOnClickListener(this);

        return rootView;
    }

    /**
     * position indexes shops directly, which matches the rows because the adapter shows the same
     * list. The shop's missions and channel are read on the main thread; a missing channel gives
     * an empty title.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckmeDatabase dbHelper = new CheckmeDatabase(getActivity());
        dbHelper.createTables();

        MapSite shop = shops.get(position);
        ArrayList<Mission> mMissions = dbHelper.findMissions(shop.channelId, shop.id);

        ResponseInfo channel = dbHelper.findChannel(shop.channelId);
        String title = (channel == null) ? "" : channel.name;

        dbHelper.close();

        MissionContainerFragment fragment = new MissionContainerFragment();
        fragment.setData(mMissions, null);

        BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
        act.showFragment(fragment, title);
    }

    /**
     * Stores the map, draws markers from the best last location, and adds a layout listener that
     * removes itself on its first call and then repeats the camera fit.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        updateMapView(null);

        googleMap.setOnMarkerClickListener(this);
        map.setContentDescription("Map with lots of markers.");

        final View mapView = rootView.findViewById(R.id.mapFrag);
        ViewTreeObserver vto = mapView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                // removeGlobalOnLayoutListener is the name available below Jelly Bean.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // move the camera once the map view has been laid out
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                }
            });
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (marker.equals(bounceMarker)) {
            // This causes the marker to bounce into position when it is clicked.
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final long duration = 1500;

            final Interpolator interpolator = new BounceInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // t falls from 1 to 0 over 1500 ms, so the anchor's y goes from 3 to 1: the
                    // marker starts two heights above its point and bounces down onto it,
                    // reposting every 16 ms until t reaches 0.
                    float t = Math.max(1 - interpolator.getInterpolation((float) elapsed / duration), 0);
                    marker.setAnchor(0.5f, 1.0f + 2 * t);

                    if (t > 0.0) {
                        handler.postDelayed(this, 16);
                    }
                }
            });
        } else if (marker.equals(randomMarker)) {
            // This causes the marker to change color and alpha.
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(random.nextFloat() * 360));
            // The hue is random in 0 to 360 and the alpha is random in 0 to 1.
            marker.setAlpha(random.nextFloat());
        }
        return false;
    }

    /**
     * Unregisters GPS updates and clears the listener so that the next onResume registers a new
     * one.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocationManager lMgr = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);

        if (mapReady) {
            if (locationListener != null) {
                lMgr.removeUpdates(locationListener);
                locationListener = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers with both the parent tab fragment and the activity on every resume.
        MainTabFragment tabFragment = (MainTabFragment) getParentFragment();
        tabFragment.addBackListener(this);

        BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
        act.addBackListener(this);

        // The first resume requests permission once. GPS updates start once the map is requested,
        // and later resumes restart those stopped in onPause.
        if (!mapReady) {
            if (needsLocation) {
                needsLocation = false;
                checkLocationPermission();
            }
        }
        if (mapReady) {
            startLocationUpdates();
        }

        // With pageIndex 0, a requested map, no known location and no recorded timeout, any old
        // dialog is dismissed and a new three-second wait starts; with 2 the index is reset to 0
        // so a later resume may wait.
        if (ManualActivity.pageIndex == 0) {
            if (mapReady && currentLocation == null && !locationTimedOut) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    dialog = null;
                }

                LocationWaitTask waitTask = new LocationWaitTask();
                waitTask.execute();
            }
        } else if (ManualActivity.pageIndex == 2) {
            ManualActivity.pageIndex = 0;
        }

        // The first resume ever opens a two-page guide, recorded in MANUAL_DISCOVER so that it
        // shows only once; pageIndex 1 keeps the following resume from starting a location wait.
        if (PrefsHelper.getPreference(hostActivity, "MANUAL_DISCOVER") == null) {
            ArrayList<Integer> mResIds = new ArrayList<Integer>();
            mResIds.add(R.layout.activity_manual_discover);
            mResIds.add(R.layout.activity_manual_gift);
            Intent intent = new Intent(hostActivity, ManualActivity.class);
            intent.putExtra("bundleManualUI", mResIds);

            hostActivity.startActivityForResult(intent, 48);

            PrefsHelper.savePreference(hostActivity, "MANUAL_DISCOVER", "MANUAL_DISCOVER");
            ManualActivity.pageIndex = 1;
        }
    }
}
