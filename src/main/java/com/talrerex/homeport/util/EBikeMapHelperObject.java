/*
 * Holder that pairs map marker options with an int flag and, optionally, route data given as a
 * list of routes, each route a list of string maps. FLAG_MARKER and FLAG_ROUTE are plain ints.
 * setFlag accepts any value, and nothing here ties the flag to whether the marker or the routes
 * are filled in.
 */
package com.talrerex.homeport.util;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

public class EBikeMapHelperObject {
    public static final int FLAG_MARKER = 0;
    public static final int FLAG_ROUTE = 1;

    private MarkerOptions mo;
    private int flag;
    /**
     * Stays null until setRoutes is called, and getRoutes hands back the stored list itself.
     */
    private List<List<HashMap<String, String>>> routes = null;

    public void setMO(MarkerOptions markerOptions) {
        mo = markerOptions;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    public void setRoutes(List<List<HashMap<String, String>>> routes) {
        this.routes = routes;
    }

    public List<List<HashMap<String, String>>> getRoutes() {
        return routes;
    }

    public MarkerOptions getMO() {
        return mo;
    }
}
