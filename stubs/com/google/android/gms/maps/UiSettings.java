/*
 * Stand-in for Google Maps Android API v2's UiSettings (not served by any registry): plain
 * stand-in, no rendering, so there is no my-location button to show or hide.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
