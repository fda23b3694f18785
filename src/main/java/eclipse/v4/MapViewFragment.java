/*
 * Shows a Google Maps MapView, either embedded or inside an alert dialog with a close button,
 * centred on LOCATION at ZOOM. Both onCreateView and onCreateDialog go through initControl, which
 * inflates the layout, gets the map from Util.initMap and moves the camera. The lifecycle
 * overrides pass resume, pause, saved state, low memory and destroy on to the MapView, which needs
 * these calls to draw and release its resources. Each forward checks mapView for null, so nothing
 * is passed on before the view has been built.
 */
package eclipse.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import eclipse.R;
import eclipse.Util;

public class MapViewFragment extends DialogFragment {
    public Object LOCATION;
    public int ZOOM = 14;

    ViewGroup layout;
    MapView mapView = null;
    GoogleMap map = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False in dialog mode or when no map could be made; the superclass view is then returned
        // instead of the layout.
        if (this.initControl(inflater, container, savedInstanceState) == false) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            return layout;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        this.initControl(null, null, savedInstanceState);
        builder.setView(layout).setNegativeButton(Util.DIALOG_CLOSE, null);
        return builder.create();
    }

    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean ret = true;
        // The layout is inflated only once. A later call keeps the first map, and an embedded view
        // created anew is the same layout.
        if (layout != null) {
            // On a repeat call only the result is decided: false in dialog mode so onCreateView
            // defers to onCreateDialog, true when embedded.
            ret = !getShowsDialog();
        } else {
            if (inflater == null) {
                inflater = getActivity().getLayoutInflater();
            } else {
                if (getShowsDialog() == true) {
                    return false;
                }
            }
            if (container == null) {
                layout = (ViewGroup) inflater.inflate(R.layout.fragment_mapview, null);
            } else {
                layout = (ViewGroup) inflater.inflate(R.layout.fragment_mapview, container, false);
            }
            if (Util.isGooglePlayServicesAvailable() == true) {
                Util.log("isGooglePlayServicesAvailable:TRUE");
            } else {
                Util.log("isGooglePlayServicesAvailable:FALSE");
            }
            mapView = (MapView) layout.findViewById(R.id.mapView);
            // savedInstanceState is passed on so the map can restore itself. A null map makes this
            // call return false, but layout stays set, so a later call takes the branch above and
            // builds no new map.
            map = Util.initMap(mapView, savedInstanceState);
            if (map == null) {
                ret = false;
            } else {
                // Without LOCATION the camera is left wherever Util.initMap placed it.
                if (LOCATION != null) {
                    LatLng position = Util.getMapLocation(LOCATION);
                    Util.setMapLocation(map, position, ZOOM);
                }
            }
        }
        return ret;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onStart() {
        super.onStart();
        Util.log("onStart");
    }

    public void onResume() {
        Util.log("onResume");
        if (mapView != null) {
            mapView.onResume();
        }
        super.onResume();
    }

    public void onPause() {
        Util.log("onPause");
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void onStop() {
        Util.log("onStop");
        super.onStop();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            // The map's state goes into the same outState bundle, which returns as
            // savedInstanceState and reaches Util.initMap in initControl.
            mapView.onSaveInstanceState(outState);
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    public void onDestroy() {
        Util.log("onDestroy");
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
