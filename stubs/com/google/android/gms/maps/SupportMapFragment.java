/*
 * Stand-in for Google Maps Android API v2's SupportMapFragment (not served by any registry):
 * plain stand-in, no rendering. A support-v4 Fragment whose view is an empty FrameLayout filling
 * its parent, and whose getMap() gives one GoogleMap that keeps its state.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapArea = new FrameLayout(inflater.getContext());
        mapArea.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return mapArea;
    }

    /**
     * Gives the same map on every call.
     */
    public GoogleMap getMap() {
        // Never null here; the real getMap gives null until the map is ready.
        if (map == null)
            map = new GoogleMap(this);
        return map;
    }
}
