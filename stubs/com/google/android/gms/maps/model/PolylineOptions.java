/*
 * Stand-in for Google Maps Android API v2's PolylineOptions (not served by any registry): plain
 * stand-in, no rendering, so the points, width and colour are not kept.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions() {
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
