/*
 * Stand-in for Google Maps Android API v2's CameraUpdate (not served by any registry): plain
 * stand-in, no rendering. Holds the new target and/or zoom; null means "keep the current one".
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
