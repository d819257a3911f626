/*
 * Stand-in for Google Maps Android API v2's BitmapDescriptor (not served by any registry): plain
 * stand-in, no rendering. Keeps what it was made from: a bitmap, or the hue of a default marker.
 * getBitmap() and getHue() are stand-in only, for tests.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /**
     * The bitmap given to BitmapDescriptorFactory.fromBitmap, or null for a default marker.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The hue given to BitmapDescriptorFactory.defaultMarker; 0 for a bitmap.
     */
    public float getHue() {
        return hue;
    }
}
