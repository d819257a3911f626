/*
 * Stand-in for Google Maps Android API v2's CameraPosition (not served by any registry): plain
 * stand-in, the camera's target and zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    /**
     * The real class also has tilt and bearing.
     */
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
