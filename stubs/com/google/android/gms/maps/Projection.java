/*
 * Stand-in for Google Maps Android API v2's Projection (not served by any registry): plain
 * stand-in, no rendering. A snapshot of the camera taken by GoogleMap.getProjection(): a
 * Web-Mercator world of 256 * 2^zoom pixels, with the camera target at the centre of a view of the
 * map fragment's view size. toScreenLocation and fromScreenLocation invert each other (to within
 * the rounding to whole pixels).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.worldSize = 256 * Math.pow(2, zoom);
        this.centerX = worldX(target.longitude);
        this.centerY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) - centerX + width / 2.0;
        double y = worldY(location.latitude) - centerY + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - width / 2.0 + centerX;
        double y = point.y - height / 2.0 + centerY;
        // Longitude is not wrapped, so a point past the antimeridian gives more than 180 degrees;
        // the real map wraps it.
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
