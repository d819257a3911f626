/*
 * Stand-in for Google Maps Android API v2's MarkerOptions (not served by any registry): plain
 * stand-in, no rendering. Keeps position, title, icon and anchor; Parcelable so the e-bike map can
 * keep its markers in the saved instance state.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only the position, title, icon and anchor it is given, unlike the Maps library's
 * MarkerOptions, which also carries a snippet, alpha, rotation, visibility, draggability and more,
 * and has getters for each of them; here only getPosition and getTitle can be read back.
 */
public final class MarkerOptions implements Parcelable {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position != null ? 1 : 0);
        if (position != null) {
            dest.writeDouble(position.latitude);
            dest.writeDouble(position.longitude);
        }
        dest.writeString(title);
        dest.writeInt(icon != null ? 1 : 0);
        if (icon != null) {
            dest.writeParcelable(icon.getBitmap(), flags);
            dest.writeFloat(icon.getHue());
        }
        dest.writeFloat(anchorU);
        dest.writeFloat(anchorV);
    }

    public static final Parcelable.Creator<MarkerOptions> CREATOR = new Parcelable.Creator<MarkerOptions>() {
        @Override
        public MarkerOptions createFromParcel(Parcel in) {
            MarkerOptions options = new MarkerOptions();
            if (in.readInt() != 0)
                options.position = new LatLng(in.readDouble(), in.readDouble());
            options.title = in.readString();
            if (in.readInt() != 0) {
                Bitmap bitmap = in.readParcelable(Bitmap.class.getClassLoader());
                options.icon = new BitmapDescriptor(bitmap, in.readFloat());
            }
            options.anchorU = in.readFloat();
            options.anchorV = in.readFloat();
            return options;
        }

        @Override
        public MarkerOptions[] newArray(int size) {
            return new MarkerOptions[size];
        }
    };
}
