package com.talrerex.homeport.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Google Directions API JSON response: each route becomes a list of points, each point a
 * map with the keys "lat" and "lng" holding the coordinates as strings. The distance of all legs
 * read is summed up for getDistance().
 */
public class DirectionsJSONParser {

    /**
     * In metres; reset at the start of each parse call, so it covers only the last response.
     */
    private int distance = 0;

    /**
     * Walks routes, legs and steps in order and decodes the encoded polyline of every step, so
     * the points of a route follow the road from origin to destination. A response without
     * routes gives an empty list; a malformed one gives the routes read before the error.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        distance = 0;
        try {
            // A response without the routes key throws here and yields an empty list.
            JSONArray jRoutes = jObject.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
                // One path per route; the points of all its legs are appended in order, with no
                // break between legs.
                List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
                for (int j = 0; j < jLegs.length(); j++) {
                    JSONObject jLeg = jLegs.getJSONObject(j);
                    // The leg's distance value is in metres.
                    distance += jLeg.getJSONObject("distance").getInt("value");
                    JSONArray jSteps = jLeg.getJSONArray("steps");
                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                        List<double[]> list = decodePoly(polyline);
                        for (double[] p : list) {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("lat", Double.toString(p[0]));
                            hm.put("lng", Double.toString(p[1]));
                            path.add(hm);
                        }
                    }
                }
                // Added only after all its legs are read, so a route that fails midway is left out
                // entirely.
                routes.add(path);
            }
        } catch (JSONException e) {
            // Errors are only logged; distance keeps the legs summed before the error, including
            // those of the route that was dropped.
            e.printStackTrace();
        }
        return routes;
    }

    /**
     * Total distance in metres of the legs read by the last parse call.
     */
    public int getDistance() {
        return distance;
    }

    /**
     * Decodes an encoded polyline into {latitude, longitude} pairs. Each value is a signed
     * difference to the previous point, in units of 1e-5 degree, written in 5-bit chunks (low
     * chunk first, 0x20 marks that more chunks follow, each chunk plus 63 is one character);
     * the lowest bit of the result is the sign.
     */
    private List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<double[]>();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;

        // Expects a complete polyline; reading past its end throws
        // StringIndexOutOfBoundsException, which is not a JSONException and leaves parse.
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // Subtracting 63 gives back the 6-bit chunk, e.g. '_' (95) gives 32: continuation
                // bit set, value 0.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // E.g. result 3 gives ~1 = -2 and result 4 gives 2; lat is the running sum, in units
            // of 1e-5 degree.
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            // E.g. a sum of 3850000 becomes 38.5 degrees.
            poly.add(new double[] { lat / 1E5, lng / 1E5 });
        }
        return poly;
    }
}
