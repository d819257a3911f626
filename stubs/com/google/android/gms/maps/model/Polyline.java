/*
 * Stand-in for Google Maps Android API v2's Polyline (not served by any registry): plain
 * stand-in, no rendering. Made by GoogleMap.addPolyline; keeps the points, width and colour of
 * its options.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;

    /**
     * Called by GoogleMap.addPolyline only.
     */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
        this.width = options.width;
        this.color = options.color;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
