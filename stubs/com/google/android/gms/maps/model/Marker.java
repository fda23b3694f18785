/*
 * Stand-in for Google Maps (play-services-maps; the served 17.0.0 is built on AndroidX): no map is
 * drawn, the map keeps the markers and the camera that the code sets.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> map;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; map is that map's marker list. */
    public Marker(MarkerOptions options, List<Marker> map) {
        position = options.position;
        title = options.title;
        icon = options.icon;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        map.remove(this);
    }

    /** Nothing is drawn: anchor and alpha change no marker state that is kept. */
    public void setAnchor(float u, float v) {
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAlpha(float alpha) {
    }
}
