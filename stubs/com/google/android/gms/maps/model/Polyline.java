/*
 * Stand-in for Google Maps Android API v2's Polyline (not served by any registry): plain
 * stand-in, no rendering. Made by GoogleMap.addPolyline, which lists it for tests.
 */
package com.google.android.gms.maps.model;

public final class Polyline {

    /**
     * Called by GoogleMap.addPolyline only.
     */
    public Polyline(PolylineOptions options) {
    }
}
