/*
 * Shows e-bike locations from a server as numbered map markers, plus a walking route between them
 * fetched from the Google Directions API. onCreate checks Google Play Services and the network,
 * sets up the map, centres it on the last known fix and then starts or reattaches an
 * UpdateEBikeMapTask through handleTasks. The task downloads the list, sends each marker to the UI
 * thread as progress, and fetches and parses the route; onPostExecute then hands control to
 * onTaskCompleted, which draws the line and the distance. App.currentTask is shared global state
 * that records the running task. Across a configuration change the task is retained and detached,
 * and the camera and markers travel in the saved-state bundle.
 */
package com.talrerex.hp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerex.homeport.dataobjects.mapdata.EBikeLocationItem;
import com.talrerex.homeport.dataobjects.mapdata.EBikeLocationList;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.DirectionsJSONParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The LocationListener and gesture callbacks are empty here, but the gesture filter still receives
 * every touch through dispatchTouchEvent.
 */
public class EBikeMapActivityCommon extends BaseFragmentActivity implements LocationListener, SimpleGestureFilter.SimpleGestureListener {
    protected static final String TAG = EBikeMapActivityCommon.class.getSimpleName();
    /**
     * Markers currently shown; saved into the state bundle and replaced by the task's own list in
     * onTaskCompleted. It stays null when onCreate takes one of its error branches.
     */
    protected ArrayList<MarkerOptions> markerOptArr;
    /**
     * The task feeding this activity: newly started, taken from App.currentTask, or the instance
     * retained across a configuration change.
     */
    protected UpdateEBikeMapTask mTask;

    // Default coordinates used when no location is known
    protected final static double DEF_LAT = 50.099;
    protected final static double DEF_LNG = 14.39308;
    /**
     * Applied once in onCreate before centring; goMyLoc only moves the camera target, so this zoom
     * is kept.
     */
    protected final static int DEF_ZOOM = 12;

    protected SimpleGestureFilter detector;
    /**
     * Null unless Play Services are available and a network was connected when onCreate ran.
     */
    protected GoogleMap m;
    protected LocationManager service = null;
    /**
     * All provider names; filled only when the map is set up, otherwise null.
     */
    protected List<String> providers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebike_map);

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean networkAvailable = isNetworkAvailable();
        if(status == ConnectionResult.SUCCESS) {
            if (networkAvailable) {
                SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                providers = service.getAllProviders();
                m = supportMapFragment.getMap();
                // The my-location layer is drawn, but the built-in button is hidden, so centring
                // goes through goMyLoc.
                m.setMyLocationEnabled(true);
                m.getUiSettings().setMyLocationButtonEnabled(false);
                // Zoom is set first so the centring move in goMyLoc keeps this level.
                m.moveCamera(CameraUpdateFactory.zoomTo(DEF_ZOOM));
                goMyLoc(null);
                // Must exist before handleTasks, because onTaskCompleted calls clear on this list.
                markerOptArr = new ArrayList<MarkerOptions>();
                handleTasks();
            }
            else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.network_error);
                alertDialogBuilder.setMessage(R.string.unable_connect)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
        else {
            int requestCode = 10;
            // Dismissing the error dialog finishes the activity, whether or not the user resolved
            // the problem.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        }
        // Runs in every branch, so the back arrow works even when no map is shown.
        ArrowComponent arrowComponent = (ArrowComponent)findViewById(R.id.arrow_component);
        View.OnClickListener backListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openMotorMode(v);
            }
        };
        arrowComponent.setTextsAndListeners(getString(R.string.back), backListener);
        detector = new SimpleGestureFilter(this,this);
    }

    /**
     * Both the back arrow and the hardware back key end here, finishing with a slide animation.
     */
    public void openMotorMode(View v){
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onBackPressed(){
        openMotorMode(null);
    }

    /**
     * A running map task is reattached, any other task in App.currentTask is cancelled and
     * replaced, and with no task a new one is started.
     */
    protected void handleTasks() {
        if(App.currentTask != null) {
            if(App.currentTask instanceof UpdateEBikeMapTask) {  // Resume related task
                // A task retained from a configuration change is preferred over the global one,
                // since it is the instance this activity's predecessor was using.
                Object retained = getLastCustomNonConfigurationInstance();
                if (retained instanceof UpdateEBikeMapTask) {  // Another orientation change in middle of task?
                    mTask = (UpdateEBikeMapTask)retained;
                } else {
                    mTask = (UpdateEBikeMapTask)App.currentTask;
                }
                mTask.setActivity(this);
            } else {  // Other task (currentTask not null but not UpdateEBikeMapTask)
                App.currentTask.cancel(true);
                update();
            }
        } else { // No currentTask
            update();
        }
    }

    /**
     * Reuses a retained task if there is one; otherwise it registers a new task globally before
     * executing it, so handleTasks in a later instance can find it.
     */
    protected void update() {
        Object retained = getLastCustomNonConfigurationInstance();
        if(retained instanceof UpdateEBikeMapTask) {
            mTask = (UpdateEBikeMapTask)retained;
            mTask.setActivity(this);
        } else {
            mTask = new UpdateEBikeMapTask(this);
            App.taskType = GenericListActivity.UNDEF;
            App.currentTask = mTask;
            mTask.execute();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // The gesture filter sees each event first; normal dispatch then goes ahead regardless of
        // what the filter did.
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {

    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        if(m != null) {
            bundle.putDouble("lat",m.getCameraPosition().target.latitude);
            bundle.putDouble("lon",m.getCameraPosition().target.longitude);
            bundle.putFloat("zoom", m.getCameraPosition().zoom);
            bundle.putParcelableArrayList("markerOpts", markerOptArr);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle){
        super.onRestoreInstanceState(bundle);
        if(isNetworkAvailable()) {
            m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bundle.getDouble("lat"), bundle.getDouble("lon")), bundle.getFloat("zoom")));
            markerOptArr = bundle.<MarkerOptions>getParcelableArrayList("markerOpts");
            if (markerOptArr != null) {
                for (MarkerOptions markerOption : markerOptArr) {
                    m.addMarker(markerOption);
                }
            }
        }
    }

    /**
     * False when there is no active network (null info) or when it is not connected.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Tries the GPS, network and passive last-known fixes in that order; with none, it centres on
     * DEF_LAT/DEF_LNG and shows a toast. Only the camera target moves, not the zoom.
     */
    public void goMyLoc(View v){
        if(m != null && service != null) {
            LatLng myPos;
            Location loc = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if(loc == null)
                loc = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(loc == null)
                loc = service.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            if(loc != null)
                myPos = new LatLng(loc.getLatitude(), loc.getLongitude());
            else {
                myPos = new LatLng(DEF_LAT, DEF_LNG);
                loc = new Location(LocationManager.NETWORK_PROVIDER);
                loc.setLatitude(DEF_LAT);
                loc.setLongitude(DEF_LNG);
                Toast.makeText(this, getString(R.string.ebike_pos_error), Toast.LENGTH_LONG).show();
            }
            m.moveCamera(CameraUpdateFactory.newLatLng(myPos));
        }
    }

    /**
     * Has no input or return value; its results live in fields that onTaskCompleted reads through
     * the getters, and progress values are single markers.
     */
    protected class UpdateEBikeMapTask extends AsyncTask<Void, MarkerOptions, Void> {
        /**
         * Shadows the activity's field; filled by drawMarkers and handed over in onTaskCompleted.
         */
        private ArrayList<MarkerOptions> markerOptArr = null;
        /**
         * Routes, each a list of points with "lat" and "lng" strings; null when no list was
         * loaded, when the task was cancelled or when parsing failed.
         */
        private List<List<HashMap<String, String>>> result = null;
        /**
         * Set from the parser; onTaskCompleted divides it by 1000 and shows it as km.
         */
        private int distance;
        /**
         * Set in onPostExecute, so setActivity can replay the completion to an activity attached
         * after the task finished.
         */
        private boolean completed;
        /**
         * Null while detached across a configuration change.
         */
        private EBikeMapActivityCommon activity;

        private UpdateEBikeMapTask(EBikeMapActivityCommon activity) {
            this.activity = activity;
        }

        public List<List<HashMap<String, String>>> getResult() {
            return result;
        }

        public ArrayList<MarkerOptions> getMarkerOpt() {
            return markerOptArr;
        }

        public int getDistance() {
            return distance;
        }

        @Override
        protected void onCancelled(Void result) {
            App.currentTask = null;
            App.taskType = GenericListActivity.UNDEF;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<EBikeLocationItem> eBikeLocList = null;
            // Static flag so only one download of the location list runs at a time; a task that
            // finds it set has no list, so it draws no markers and asks for no route.
            if (!EBikeLocationList.downloadLock) {
                EBikeLocationList.downloadLock = true;
                // Download items in list
                EBikeLocationList ebl = EBikeLocationList.getInstance();
                ebl.loadFromServer(this);

                // Clone list
                eBikeLocList = ebl.cloneList();

                // Unlock
                EBikeLocationList.downloadLock = false;
            }
            // An empty or missing list leaves result null, so no route or distance is shown.
            if (eBikeLocList != null && !eBikeLocList.isEmpty()) {
                drawMarkers(eBikeLocList);
                // Getting URL to the Google Directions API
                String url = getDirectionsUrl(eBikeLocList);

                // Start downloading json data from Google Directions API
                String data = "";
                try {
                    // On failure data stays "", new JSONObject("") then throws, and the catch
                    // below leaves routes null.
                    data = downloadUrl(url);
                } catch (Exception e) {
                }
                // A task cancelled during the download keeps result null.
                if (!isCancelled()) {

                    List<List<HashMap<String, String>>> routes = null;

                    try {
                        JSONObject jObject = new JSONObject(data);
                        // Instantiating DirectionsJSONParser class
                        DirectionsJSONParser parser = new DirectionsJSONParser();

                        if (isCancelled())
                            return null;

                        // Starts parsing data
                        routes = parser.parse(jObject);
                        distance = parser.getDistance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The only assignment of result; it stays null if parsing threw.
                    result = routes;
                }
            }
            return null;
        }

        /**
         * A method to download json data from url
         */
        private String downloadUrl(String strUrl) throws IOException {
            String data = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strUrl);

                // Creating an http connection to communicate with url
                urlConnection = (HttpURLConnection) url.openConnection();

                if (isCancelled()) {
                    return null;
                }

                // Connecting to url
                urlConnection.connect();

                if (isCancelled()) {
                    return null;
                }

                // Reading data from url
                iStream = urlConnection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

                StringBuffer sb = new StringBuffer();

                String line = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    if(isCancelled())
                        break;
                }

                data = sb.toString();

                br.close();

            } catch (Exception e) {
            } finally {
                if (iStream != null)
                    iStream.close();
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return data;
        }

        /**
         * Numbers markers from 1. For three items: "1: source" in blue, "2" in green and "3:
         * destination" in red. A single item gets only the blue source marker, because the
         * destination test is an else-if.
         */
        private void drawMarkers(ArrayList<EBikeLocationItem> eblList) {
            markerOptArr = new ArrayList<MarkerOptions>();
            for(int i = 0; i < eblList.size(); i++) {
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(eblList.get(i).latitude, eblList.get(i).longtitude));
                options.title("" + (i + 1));
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                if (i == 0) {
                    options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                    options.title((i + 1) + ": " + getString(R.string.source));
                } else if (i == eblList.size() - 1) {
                    options.title((i + 1) + ": " + getString(R.string.destination));
                    options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                }
                markerOptArr.add(options);
                // Each marker is posted to the UI thread as soon as it is built, so markers appear
                // before the route arrives.
                publishProgress(options);
            }
        }

        /**
         * The first and last items become origin and destination; only inner points can become
         * waypoints.
         */
        private String getDirectionsUrl(ArrayList<EBikeLocationItem> eblList) {
            LatLng origin = new LatLng(eblList.get(0).latitude, eblList.get(0).longtitude);
            LatLng dest = new LatLng(eblList.get(eblList.size() - 1).latitude, eblList.get(eblList.size() - 1).longtitude);

            // At most 8 waypoints are sent, spread over the inner points
            double range = (eblList.size() - 2) / 8.0;
            // For 20 items: 18 inner points give range 2.25 and step 3, so i takes 3, 6, 9, 12, 15
            // and 18, which is 6 waypoints. For 10 items: range 1.0 and step 1 give all 8 inner
            // points.
            int step = (int) Math.ceil(range);
            String waypoints = "";
            // With fewer than 8 inner points every inner point becomes a waypoint; endpoints are sent
            // as origin and destination.
            if(range < 1) {
                // With 1 or 2 items the range is not above zero, this loop adds nothing, and the
                // URL ends with a bare "&".
                for(int i = 1; i < eblList.size() - 1; i++) {
                    // Waypoints
                    if (i == 1)
                        waypoints = "waypoints=";
                    waypoints += eblList.get(i).latitude + "," + eblList.get(i).longtitude + "|";
                }
            } else {
                // j caps the count at 8, and i stops before the last item, which is already the
                // destination.
                for (int i = step, j = 1; i < eblList.size() - 1 && j <= 8; i += step, j++) {
                    // Waypoints
                    if (j == 1)
                        waypoints = "waypoints=";
                    waypoints += eblList.get(i).latitude + "," + eblList.get(i).longtitude + "|";
                }
            }

            // Building the parameters to the web service
            String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
            String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

            // Sensor disabled
            String sensor = "sensor=false";

            // Avoid highways and tolls, walking mode
            String parameters = str_origin + "&" + str_dest + "&" + sensor + "&avoid=highways&avoid=tolls&mode=walking" + "&" + waypoints;

            // Output format
            String output = "json";

            // Building the url to the web service
            return "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
        }

        @Override
        protected void onProgressUpdate(MarkerOptions... markerOptions) {
            // Progress arriving while detached is not drawn; the markers stay in the task's list.
            if (activity != null)
                activity.m.addMarker(markerOptions[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            completed = true;
            App.currentTask = null;
            notifyActivityTaskCompleted();
        }

        /**
         * Called with null from onRetainCustomNonConfigurationInstance and with the new activity
         * from handleTasks or update.
         */
        private void setActivity(EBikeMapActivityCommon activity) {
            this.activity = activity;
            if (completed)
                notifyActivityTaskCompleted();
        }

        private void notifyActivityTaskCompleted() {
            if (null != activity)
                activity.onTaskCompleted();
        }
    }

    /**
     * Adopts the task's markers when it built any, then draws the route and the distance if a
     * result exists.
     */
    public void onTaskCompleted() {
        ArrayList<MarkerOptions> markerOpts = mTask.getMarkerOpt();
        if (markerOpts != null && !markerOpts.isEmpty()) {
            markerOptArr.clear();
            markerOptArr = markerOpts;
        }

        List<List<HashMap<String, String>>> result = mTask.getResult();
        int distance = mTask.getDistance();
    ArrayList<LatLng> points = null;
    PolylineOptions polyLineOptions = null;

    // With no result, the distance text and the route line are left unchanged.
    if(result != null) {
        TextView tv = (TextView) findViewById(R.id.distance);
        // For example, a distance of 2350 shows as "2.35 km".
        tv.setText(getString(R.string.distance) + ": " + distance / 1000.0 + " km");
        // Traversing through all the routes
        for (int i = 0; i < result.size(); i++) {
            points = new ArrayList<LatLng>();
            polyLineOptions = new PolylineOptions();
            List<HashMap<String, String>> path = result.get(i);

            // Fetching all the points in i-th route
            for (int j = 0; j < path.size(); j++) {
                HashMap<String, String> point = path.get(j);

                // Points come from the parser as strings and are parsed here on the UI thread.
                double lat = Double.parseDouble(point.get("lat"));
                double lng = Double.parseDouble(point.get("lng"));
                LatLng position = new LatLng(lat, lng);

                points.add(position);
            }

            // Adding all the points in the route to LineOptions
            polyLineOptions.addAll(points);
            polyLineOptions.width(2);
            polyLineOptions.color(Color.RED);
        }

        if (polyLineOptions != null)
            m.addPolyline(polyLineOptions);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (null != mTask) {
            mTask.setActivity(null);
        }
        return mTask;
    }
}
