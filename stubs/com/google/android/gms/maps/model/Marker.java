/*
 * Stand-in for Google Maps Android API v2's Marker (not served by any registry): plain stand-in,
 * no rendering. Made by GoogleMap.addMarker; keeps the position and title of its options.
 * showInfoWindow() marks this marker's info window as the one shown (at most one per map) and
 * asks the map's info window adapter for the window, then the contents, as a real map does.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private boolean infoWindowShown;

    /**
     * Called by GoogleMap.addMarker only.
     */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        for (Marker other : map.getMarkers())
            other.infoWindowShown = false;
        infoWindowShown = true;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        // When both give null, or there is no adapter, a real map draws its default window; this
        // stub draws nothing.
        if (adapter != null && adapter.getInfoWindow(this) == null)
            adapter.getInfoContents(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
