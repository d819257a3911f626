/*
 * Stand-in for Google Maps Android API v2's UiSettings (not served by any registry): plain
 * stand-in, no rendering. Only keeps whether the my-location button is enabled.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
