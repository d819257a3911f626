/*
 * Stand-in for Google Maps Android API v2's GoogleMap (not served by any registry): plain
 * stand-in, no rendering. It keeps the camera, the added markers and polylines, and the listeners
 * the app sets, so tests can read them back:
 * - getCameraPosition(): the camera; moveCamera and animateCamera both apply the update at once.
 *   The camera starts at LatLng(0, 0), zoom 2.
 * - getMarkers() / getPolylines(): every marker / polyline added, in order (stand-in only; the
 *   real API has no such lists).
 * - getInfoWindowAdapter() / getOnMarkerClickListener(): the listeners last set, or null
 *   (stand-in only; the real API has only the setters). A test clicks a marker by calling
 *   getOnMarkerClickListener().onMarkerClick(marker).
 * - getProjection(): converts between LatLng and screen points for the current camera.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * No device location is drawn, so there is nothing to switch.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Any thread may call this; the real map throws IllegalStateException when not on the main
     * thread.
     */
    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : cameraPosition.target;
        // Zoom is kept as given; the real map clamps it between its minimum and maximum zoom
        // levels.
        float zoom = update.zoom != null ? update.zoom : cameraPosition.zoom;
        cameraPosition = CameraPosition.fromLatLngZoom(target, zoom);
    }

    /**
     * No animation: the camera takes its new position at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * A snapshot of the current camera, in a view of the map fragment's view size (0 x 0 while
     * the fragment has no view).
     */
    public Projection getProjection() {
        View view = fragment.getView();
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return new Projection(cameraPosition.target, cameraPosition.zoom, width, height);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    /**
     * Stand-in only: the markers added so far, in order.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * Stand-in only: the polylines added so far, in order.
     */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }
}
