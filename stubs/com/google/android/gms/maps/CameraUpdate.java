/*
 * Stand-in for Google Maps (play-services-maps; the served 17.0.0 is built on AndroidX): no map is
 * drawn, the map keeps the markers and the camera that the code sets.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move that shows the whole of bounds, padding pixels inside the map's edges; or one that
 * centres target at a zoom level.
 */
public final class CameraUpdate {
    public final LatLngBounds bounds;
    public final int padding;
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
        this.target = null;
        this.zoom = 0;
    }

    CameraUpdate(LatLng target, float zoom) {
        this.bounds = null;
        this.padding = 0;
        this.target = target;
        this.zoom = zoom;
    }
}
