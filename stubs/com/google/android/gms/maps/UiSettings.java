/*
 * Stand-in for Google Maps (play-services-maps; the served 17.0.0 is built on AndroidX): no map is
 * drawn, the map keeps the markers and the camera that the code sets.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    /** No controls are drawn. */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
