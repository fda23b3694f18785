/*
 * Shows sites on a Google map around the user's position. onCreate loads the sites named by the
 * "available_site_id_set" extra from CheckmeDatabase and requests the map; on API 23 and above,
 * this happens only after the permission helper grants access. onMapReady draws a user marker and
 * one marker per site into a LatLngBounds, then fits the camera to it with 50 px padding once the
 * map view is laid out. GPS updates run between onResume and onPause. Each fix goes through
 * locationHandler to showLocation, which clears the map and redraws the markers.
 */
package com.alnovik.checkme.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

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
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.LogUtil;
import com.alnovik.checkme.util.PermissionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class MapActivity extends BaseFragmentActivity implements View.OnClickListener,
															   GoogleMap.OnMarkerClickListener,
															   OnMapReadyCallback {
	/**
	 * Receives GPS fixes, shows and logs each one, then forwards it as a USER_POSITION_UPDATED
	 * message; the provider state callbacks are left empty.
	 */
	private class LocationUpdateListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			Toast.makeText(getBaseContext(),
						   "Location changed: Lat: " + location.getLatitude() + " Lng: " + location.getLongitude(),
						   Toast.LENGTH_SHORT).show();
			Log.v("Marlo", "Longitude: " + location.getLongitude());
			Log.v("Marlo", "Latitude: " + location.getLatitude());
			// The fix travels in msg.obj, and the handler casts it back to a Location.
			Message msg = new Message();
			msg.what = R.id.USER_POSITION_UPDATED;
			msg.obj = location;
			locationHandler.sendMessage(msg);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private GoogleMap map;
	/**
	 * Compared against the clicked marker in onMarkerClick: a match on this one bounces it, a
	 * match on shuffleMarker recolours it.
	 */
	private Marker bounceMarker;
	private Marker shuffleMarker;
	/**
	 * Loaded in onCreate; sortSitesByDistance reorders this list in place and writes each site's
	 * distance.
	 */
	private ArrayList<MapSite> sites;
	/**
	 * Rebuilt by every updateMapBounds call; both camera moves read the latest value.
	 */
	private LatLngBounds bounds;
	private final Random random = new Random();
    /**
     * Fallback marker position, used only when there is neither a last known fix nor any site.
     */
    private LatLng defaultLocation = new LatLng(25.046232, 121.515962);
	private LocationListener locationListener = null;
	/**
	 * Holds the latest user marker so showLocation can remove it before redrawing.
	 */
	private Marker userMarker = null;
	private PermissionHelper permissionHelper = null;
	/**
	 * Set once requestMap runs. onResume starts location updates, and onPause stops them, only
	 * after this is true.
	 */
	private boolean mapRequested = false;

	@SuppressLint("HandlerLeak")
	private Handler locationHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == R.id.USER_POSITION_UPDATED)
				showLocation((Location)msg.obj);
		}
	};

	/**
	 * Adds a flat, unrotated marker using the given drawable resource; the map must already be
	 * ready.
	 */
	private Marker addMarker(double lat, double lng, String title, int icon) {
		LatLng location = new LatLng(lat, lng);
		return map.addMarker(new MarkerOptions().position(location)
												.title(title)
												.icon(BitmapDescriptorFactory.fromResource(icon))
												.flat(true)
												.rotation(0));
	}

	private void requestMap() {
		mapRequested = true;

		SupportMapFragment mapFragment =
				(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFrag);
		// Asynchronous: onMapReady receives the GoogleMap later, and until then isMapReady returns
		// false.
		mapFragment.getMapAsync(this);
	}

	/**
	 * Sort registered sites by distance
	 */
	private void sortSitesByDistance(Location location) {
		for (MapSite site : sites) {
			site.distance = AppUtil.distanceMeters(location.getLatitude(),
												   location.getLongitude(),
												   site.latitude,
												   site.longitude);
		}

		// Ascending by distance. For example, sites at 300 and 120 compare as 1, so the one at 120
		// comes first. Equal distances return 0 and keep their order, because Collections.sort is
		// stable.
		Collections.sort(sites, new Comparator() {
			public int compareSites(MapSite site1, MapSite site2) {
				return (site1.distance > site2.distance ? 1 : (site1.distance < site2.distance ? -1 : 0));
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareSites((MapSite) o1, (MapSite) o2);
			}
		});
	}

	private void updateMapBounds(Location location) {
		boolean hasMarker = false;

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // With no fix passed in, the last known GPS or network fix is used; if neither exists, no
        // user marker is drawn.
        if (location == null)
            location = getBestLastLocation();
        if (location != null) {
			hasMarker = true;
			// Sorting needs a position, so it only happens when a fix exists; the site markers
			// below are then added nearest first.
			sortSitesByDistance(location);

            // 標示登入位置
			int icon = R.drawable.checkme_map_here;
			userMarker = addMarker(location.getLatitude(),
								   location.getLongitude(),
								   getString(R.string.text_here_me),
								   icon);
			builder.include(userMarker.getPosition());
        }

        if (sites.size() > 0) {
			hasMarker = true;

			// 標示已登入的幾個特約店家位置
			int icon = R.drawable.checkme_map_shop;
			for (MapSite site: sites) {
				Marker marker = addMarker(site.latitude, site.longitude, site.title, icon);
				builder.include(marker.getPosition());
			}
        }

        if (!hasMarker) {
			// 若一個有資料的 marker 都沒有, 使用預設位置
			int icon = R.drawable.checkme_map_here;
			userMarker = addMarker(defaultLocation.latitude,
								   defaultLocation.longitude,
								   getString(R.string.text_here_me),
								   icon);
			builder.include(userMarker.getPosition());
        }

		// The builder always holds at least one point here because of the fallback marker; build
		// throws IllegalStateException on an empty builder.
		bounds = builder.build();
	}
	
	private Location getProviderLocation(String providerType) {
		Location location = null;
		
		// Only GPS and network are queried; any other provider name returns null without touching
		// LocationManager.
		if (isUsableProvider(providerType)) {
			LocationManager locationManager = (LocationManager)getApplicationContext()
																 .getSystemService(Context.LOCATION_SERVICE);
			try {
				// Yields null when the provider is disabled or has no cached fix. An unknown
				// provider throws IllegalArgumentException, which is logged and also yields null.
				if (locationManager.isProviderEnabled(providerType))
					location = locationManager.getLastKnownLocation(providerType);
			}
			catch (IllegalArgumentException ex) {
				Log.d("Checkme", "Cannot acces Provider " + providerType);
			}
		}
		
		return location;
	}

	private boolean isUsableProvider(String providerType) {
		return (providerType.equals(LocationManager.GPS_PROVIDER) ||
				providerType.equals(LocationManager.NETWORK_PROVIDER));
	}

	private void startLocationUpdates() {
		// At least 5000 ms between updates, and below, at least 10 m of movement.
		final int PERIOD = 5000;

		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Listens to GPS only. If GPS is off, no updates start and locationListener stays null; if
		// they already run, the listener is kept so onPause can remove it.
		if (locationListener == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationListener = new LocationUpdateListener();
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
												   PERIOD,
												   10,
												   locationListener);
		}
	}

	/**
	 * True once onMapReady has stored the map; before that, logs and returns false.
	 */
	private boolean isMapReady() {
		boolean ret = false;
		if (map == null)
			LogUtil.logInfo("Map not ready!");
		else
			ret = true;
		return ret;
	}

	private Location getBestLastLocation() {
		Location locGps = this.getProviderLocation(LocationManager.GPS_PROVIDER);
		Location locNet = this.getProviderLocation(LocationManager.NETWORK_PROVIDER);

		Location loc = null;
		// GPS wins whenever it has a fix, even if the network fix is newer; the result is null
		// only when both are missing.
		if (locGps != null)
			loc = locGps;
		else if (locNet != null)
			loc = locNet;

		return loc;
	}

	public void showLocation(Location location) {
		// Before onMapReady there is no map to draw on; onMapReady draws around the last fix.
		if (!isMapReady())
			return;
		if (userMarker != null)
			userMarker.remove();
		// Clears every marker, then redraws the user and site markers around the new fix.
		onClearMap(null);
		updateMapBounds(location);

		// Moves the camera so the user and all sites fit, with 50 px padding.
		if (map != null)
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
	}

	public void onClearMap(View view) {
		if (!isMapReady())
			return;
		map.clear();
	}

	//
	// OnClickListener
	//
	@Override
	public void onClick(View v) {
		// The left action bar button acts like the back key.
		if (v.getId() == R.id.fbtnLeft)
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar shows only the left button, wired to onClick, under the map title.
		super.enableActionBar();
		super.showActionBar();
		super.setActionBarButtons(View.VISIBLE, View.INVISIBLE, this, null);
		super.setActionBarTitle(R.string.text_map_title);

		setContentView(R.layout.fragment_map);

		// 取得可以使用的店家的位置
		String siteIdSet = getIntent().getStringExtra("available_site_id_set");
		// Tables are created before the query, and the database is closed as soon as the sites are
		// read.
		CheckmeDatabase db = new CheckmeDatabase(getApplicationContext());
		db.createTables();
		sites = db.findSites(siteIdSet);
		db.close();

		// Runtime permissions apply above API 22; older devices load the map directly.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			// load map when permission got
			permissionHelper = new PermissionHelper();
			// If permission is already granted, only the map is requested here; the onResume after
			// onCreate sees mapRequested and starts GPS updates.
			if (!permissionHelper.hasPermission(this, 102)) {
				permissionHelper.setListener(new PermissionHelper.PermissionListener() {
				        @Override
				        public void onPermissionResult(int permissionCode, boolean granted) {
				            // On a grant, both the map and GPS updates start here. On a denial,
				            // neither runs and mapRequested stays false.
				            if (granted) {
				                requestMap();
				                startLocationUpdates();
				            }
				        }
				    });
				permissionHelper.requestPermission(this, 102);
			}
			else
				requestMap();
		}
		else
			requestMap();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		this.map.getUiSettings().setZoomControlsEnabled(true);
		// Draws markers around the last known fix; the camera move waits for layout below.
		updateMapBounds(null);
		
		map.setOnMarkerClickListener(this);

        // Override the default content description on the view, for accessibility mode.
        googleMap.setContentDescription("Map with lots of markers.");

        // newLatLngBounds with padding needs the map view's size, so the camera move runs on the
        // first global layout. The listener then removes itself so the move runs once.
        final View mapView = getSupportFragmentManager().findFragmentById(R.id.mapFrag).getView();
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
				// We check which build version we are using.
                @Override
                public void onGlobalLayout() {
                	// API levels below 16 only offer the older removeGlobalOnLayoutListener name.
                	if (android.os.Build.VERSION.SDK_INT < 16) {
                		mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                	} else {
                		mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                	}
                	map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                }
            });
        }
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Bounce the clicked marker into position, or shuffle its icon and alpha.
		
		if (marker.equals(bounceMarker)) {
			// Bounce: over 1500 ms the anchor's y goes from 3 down to 1, updated every 16 ms. At t
			// = 0 the interpolation is 0, so v = 1 and the anchor is 1 + 2 = 3; the marker starts
			// two heights above its point and bounces down onto it.
			final Handler handler = new Handler();
			final long startTime = SystemClock.uptimeMillis();
			final long duration = 1500;

			final Interpolator interpolator = new BounceInterpolator();

			handler.post(new Runnable() {
				@Override
				public void run() {
					long elapsed = SystemClock.uptimeMillis() - startTime;
					float t = elapsed / (float) duration;
					float v = Math.max(1 - interpolator.getInterpolation(t), 0);
					marker.setAnchor(0.5f, 1 + 2 * v);

					if (v > 0.0) {
						// Post again 16ms later.
						handler.postDelayed(this, 16);
					}
				}
			});
		} else if (marker.equals(shuffleMarker)) {
			// Shuffle: random hue in [0, 360) and random alpha in [0, 1).
			marker.setIcon(BitmapDescriptorFactory.defaultMarker(random
					.nextFloat() * 360));
			marker.setAlpha(random.nextFloat());
		}
		// Returning false keeps the map's default click behaviour of centring on the marker and
		// opening its info window.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

        LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// Updates are removed only if they were started. Clearing the listener lets the next
		// onResume register a fresh one.
		if (mapRequested && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The helper is null below API 23, where no runtime request is made.
		if (permissionHelper != null)
			permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

    /**
     * Clears the map and redraws around the last known fix without moving the camera.
     */
    public void onResetMap(View view) {
        if (!isMapReady())
            return;
        map.clear();
		updateMapBounds(null);
    }

	@Override
	public void onResume() {
		super.onResume();

		// Skipped until the map has been requested, which on API 23 and above means permission was
		// granted.
		if (mapRequested)
			startLocationUpdates();
	}
}
