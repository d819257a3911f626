/*
 * Shows stations on a Google map. onCreate checks Play Services and connectivity, reads stored map
 * data and stations from the local table, and centers the camera. It then starts or reattaches an
 * UpdateMapDataTask through handleTasks. The task downloads fresh map data in the background,
 * guarded by the static MapDataList.downloadLock. onTaskCompleted copies the task's position, zoom
 * and stations back, installs the info-window adapter and marker click handler, adds markers and
 * recenters. The task survives rotation through the custom non-configuration instance and
 * App.currentTask, and the camera position travels in the saved-instance bundle.
 */
package com.talrerex.hp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.talrerex.homeport.dataobjects.mapdata.MapDataItem;
import com.talrerex.homeport.dataobjects.mapdata.MapDataList;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapsActivityCommon extends BaseFragmentActivity implements LocationListener{

    protected final static String TAG = MapsActivityCommon.class.getSimpleName();

    /**
     * Fallback center and zoom that loadStationsFromTable uses when the table yields no map item.
     */
    protected static final float DEF_LATITUDE = 50.0890F;
    protected static final float DEF_LONGITUDE = 14.4200F;
    protected static final int DEF_ZOOM = 13;

    /**
     * The current station center and zoom: onCreate sets them from the table and onTaskCompleted
     * replaces them with the task's values. goStations and goDefLoc move the camera to this point.
     */
    protected float latitude;
    protected float longtitude;
    protected GoogleMap m;
    protected LocationManager service = null;
    protected List<String> providers;
    protected List<Station> stations;
    /**
     * The same object as Station's static map when that map is set, otherwise a new map for this
     * activity; both the info-window adapter and addMoreMarkers receive it.
     */
    protected HashMap<Marker, Station> eventMarkerMap;
    protected UpdateMapDataTask mTask;
    /**
     * Five sixths of the display height in pixels. mez1 to mez4 split it into five equal bands for
     * centerInfoWindow; a display 1200 px high gives 1000, with band limits at 200, 400, 600 and
     * 800.
     */
    protected int mapHeight;
    protected int zoom;

    int mez1, mez2, mez3, mez4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        eventMarkerMap = Station.eventMarkerMap;
        if(Station.eventMarkerMap == null)
            eventMarkerMap = new HashMap<Marker, Station>();

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean networkAvailable = isNetworkAvailable();
        // The map is set up only when Play Services are available and a network is connected. In
        // every other case a dialog finishes the activity with RESULT_OK when it closes, and m and
        // providers stay null.
        if(status == ConnectionResult.SUCCESS){
            if(!networkAvailable){

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // set title
                alertDialogBuilder.setTitle(R.string.network_error);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.unable_connect)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            } else {

                // The table is read first so that latitude, longitude and zoom are set before the
                // camera is zoomed and goDefLoc centers it; the task may replace these values
                // later.
                loadStationsFromTable();

                SupportMapFragment supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
                providers = service.getAllProviders();

                m = supportMapFragment.getMap();

                m.setMyLocationEnabled(true);
                m.getUiSettings().setMyLocationButtonEnabled(true);
                m.moveCamera(CameraUpdateFactory.zoomTo(zoom));

                // This comes after m is set because a retained task that already finished calls
                // onTaskCompleted at once, and that method uses m.
                handleTasks();

                mapHeight = getResources().getDisplayMetrics().heightPixels*5/6;
                mez1 = mapHeight/5;
                mez2 = mapHeight*2/5;
                mez3 = mapHeight*3/5;
                mez4 = mapHeight*4/5;

                goDefLoc();
            }
        } else {
            // status is an error code, for which Play Services provide a dialog
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 10);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
            dialog.show();
        }

        //create ArrowComponent
        ArrowComponent ac = (ArrowComponent) findViewById(R.id.arrow_component);
        //create onClickListener for "back" button in ArrowComponent
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        };
        // The back button is set up even when map setup was skipped, and like the dialogs it
        // finishes with RESULT_OK.
        ac.setTextsAndListeners(getString(R.string.back), ocl);
    }




    /**
     * A running UpdateMapDataTask is reattached, and the retained instance is preferred over
     * App.currentTask. Any other app-wide task is cancelled and a fresh update starts.
     */
    protected void handleTasks() {
        if(App.currentTask != null){
            if(App.currentTask instanceof UpdateMapDataTask){
                Object obj = getLastCustomNonConfigurationInstance();
                if(obj instanceof UpdateMapDataTask){
                    mTask = (UpdateMapDataTask) obj;
                }
                else {
                    // Falls back to the app-wide record when no retained instance came through,
                    // that is, when no configuration change recreated the activity.
                    mTask = (UpdateMapDataTask) App.currentTask;
                }
                mTask.setActivity(this);
            } else {
                App.currentTask.cancel(true);
                update();
            }
        } else {
            update();
        }
    }

    /**
     * Reuses a retained task when there is one. Otherwise it starts a new task and records it in
     * App.currentTask, where handleTasks in a later instance can find it.
     */
    protected void update() {
        Object obj = getLastCustomNonConfigurationInstance();
        if(obj instanceof UpdateMapDataTask) {
            mTask = (UpdateMapDataTask) obj;
            mTask.setActivity(this);
        } else {
            mTask = new UpdateMapDataTask(this);
            App.taskType = GenericListActivity.UNDEF;
            App.currentTask = mTask;
            mTask.execute();
        }
    }


    /**
     * Holds the result of one map-data refresh for onTaskCompleted. setActivity swaps the activity
     * across rotations, and completed lets an activity attached later still receive the result.
     */
    protected class UpdateMapDataTask extends AsyncTask<Void, Object, Void> {

        private MapsActivityCommon activity;
        private boolean completed;
        // Start from the activity's table or default values, which stay when no map data comes.
        private List<Station> stations = MapsActivityCommon.this.stations;
        private float lat = latitude, lng = longtitude;
        private int zoom = MapsActivityCommon.this.zoom;

        private UpdateMapDataTask(MapsActivityCommon act){
            activity = act;
        }

        public List<Station> getItems() {
            return stations;
        }

        public float getLng() {
            return lng;
        }

        public float getLat() {
            return lat;
        }

        public int getZoom() {
            return zoom;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A download already running leaves this task's stations, position and zoom as the
            // activity had them.
            if(!MapDataList.downloadLock) {
                MapDataList.downloadLock = true;
                MapDataList map = MapDataList.getInstance();
                map.loadFromServer(this);
                // Position and zoom come from the first item only; an empty list leaves them as
                // they were.
                ArrayList<MapDataItem> mapItem = map.cloneList();
                if (!mapItem.isEmpty()) {
                    zoom = mapItem.get(0).defaultZoomLevel;
                    lat = mapItem.get(0).defaultLatitude;
                    lng = mapItem.get(0).defaultLongitude;
                }

                // Rebuilds the stations after the server load with the same Station.initStations
                // call that loadStationsFromTable makes after reading the table.
                stations = Station.initStations();


                // The lock is released only after the stations are rebuilt, so any task that
                // starts before this point skips the whole refresh.
                MapDataList.downloadLock = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // completed is set before notifying so a detached task keeps its result for
            // setActivity. Clearing App.currentTask makes handleTasks in the next instance go
            // through update, which still reuses a retained task.
            completed = true;
            App.currentTask = null;
            notifyActivityTaskCompleted();
        }

        @Override
        protected void onCancelled(Void v) {
            App.currentTask = null;
            App.taskType = GenericListActivity.UNDEF;
        }

        /**
         * Attaching an activity to a finished task delivers the result right away; passing null
         * only detaches.
         */
        private void setActivity(MapsActivityCommon act) {
            activity = act;
            if(completed)
                notifyActivityTaskCompleted();
        }

        private void notifyActivityTaskCompleted() {
            if(activity != null)
                activity.onTaskCompleted();
        }

    }

    /**
     * Only the first stored item supplies position and zoom, and an empty table falls back to the
     * DEF_ constants. The stations are rebuilt in both cases.
     */
    protected synchronized  void loadStationsFromTable() {
        MapDataList map = MapDataList.getInstance();
        ArrayList<MapDataItem> mapItem = map.loadFromTable();
        if(!mapItem.isEmpty()) {
            latitude = mapItem.get(0).defaultLatitude;
            longtitude = mapItem.get(0).defaultLongitude;

            zoom = mapItem.get(0).defaultZoomLevel;
        } else { // defaults
            latitude = DEF_LATITUDE;
            longtitude = DEF_LONGITUDE;
            zoom = DEF_ZOOM;
        }

        stations = Station.initStations();
    }

    /**
     * True only for an active network that is connected; a null NetworkInfo counts as no network.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Location updates arrive but are ignored; the camera moves only through the buttons and when
     * a task completes.
     */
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



    // To go to last camera position (after rotation screen)
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Nothing is saved while the map does not exist.
        if(m != null) {
            bundle.putDouble("lat", m.getCameraPosition().target.latitude);
            bundle.putDouble("lon", m.getCameraPosition().target.longitude);
            bundle.putFloat("zoom", m.getCameraPosition().zoom);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Runs after onCreate, so it overrides the goDefLoc centering; missing keys read as 0. A
        // task that completes later recenters on the station center through goDefLoc.
        if(m != null && isNetworkAvailable())
            m.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(bundle.getDouble("lat"), bundle.getDouble("lon")),
                    bundle.getFloat("zoom")));
    }

    /**
     * Animates to the current station center and does nothing before the map exists.
     */
    public void goStations(View view) {
        if(m != null && service!= null) {
            LatLng ll = new LatLng(latitude, longtitude);
            m.animateCamera(CameraUpdateFactory.newLatLng(ll));
        }
    }

    /**
     * Tries the last known fix from GPS, then network, then the passive provider. With none, it
     * uses the station center and shows a position-error toast.
     */
    public void goMyLoc(View view) {
        if(m != null && service!= null){
            Location loc = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(loc==null) {
                loc = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if(loc==null) {
                loc = service.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            LatLng ll;
            if(loc != null)
                ll = new LatLng(loc.getLatitude(), loc.getLongitude());
            else {
                ll = new LatLng(latitude, longtitude);
                loc = new Location(LocationManager.NETWORK_PROVIDER);
                loc.setLatitude(latitude);
                loc.setLongitude(longtitude);
                Toast toast = Toast.makeText(this, getString(R.string.pos_error), Toast.LENGTH_LONG);
                toast.show();
            }
            m.animateCamera(CameraUpdateFactory.newLatLng(ll));
        }
    }

    /**
     * Moves the camera without animation, unlike goStations.
     */
    protected void goDefLoc() {
        if(m != null && service!= null){
            LatLng ll = new LatLng(latitude, longtitude);
            m.moveCamera(CameraUpdateFactory.newLatLng(ll));
        }

    }

    /**
     * Replaces position, zoom and stations with the task's values, which are the activity's own
     * when the download was skipped.
     */
    public void onTaskCompleted() {

        // m is non-null here because tasks are started or reattached only in the branch of
        // onCreate that sets the map.
        zoom = mTask.getZoom();
        latitude = mTask.getLat();
        longtitude = mTask.getLng();
        stations = mTask.getItems();

        // The adapter and click listener are installed again on every completion, replacing the
        // ones set earlier.
        m.setInfoWindowAdapter(Station.createInfoWindowAdapter(this, eventMarkerMap));

        m.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the click and suppresses the map's default marker
                // handling, so this code shows the info window and moves the camera itself.
                marker.showInfoWindow();
                LatLng target = centerInfoWindow(marker);
                m.animateCamera(CameraUpdateFactory.newLatLng(target));
                return true;
            }
        });


        if(eventMarkerMap != null) {
            // Markers are added around the current camera target before goDefLoc recenters.
            Station.addMoreMarkers(getApplicationContext(), m, stations, eventMarkerMap, m.getCameraPosition().target);
        }
        goDefLoc();
    }


    /**
     * Computes the camera target that keeps the marker's info window visible on phones.
     *
     * @return Latitude and longitude of camera center
     */
    private LatLng centerInfoWindow(Marker marker) {

        LatLng mLatLng = marker.getPosition();

        Projection mProjection = m.getProjection();
        Point mPoint = mProjection.toScreenLocation(mLatLng);

        // On tablets the point is left as it is, so the camera centers on the marker.
        if(!MyUtil.isTablet(this)) {

            // Moving the point up and centering the camera on it puts the marker below the center.
            // In landscape the shift depends on the band: with mapHeight 1000, a y of 150, 350 or
            // 550 moves up 400, a y of 700 moves up 200, and a y of 900 is set to 500.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // for phones in portrait screen orientation
                mPoint.y -= 80;

            } else {
                // for phones in landscape screen orientation
                if(mPoint.y < mez1)
                    mPoint.y -= mez2;
                else if(mPoint.y < mez2)
                    mPoint.y -= mez2;
                else if(mPoint.y < mez3)
                    mPoint.y -= mez2;
                else if(mPoint.y < mez4)
                    mPoint.y -= mez1;
                else
                    mPoint.y = mapHeight/2;
            }
        }
        // Converts the adjusted pixel back to a map coordinate for the camera target.
        return mProjection.fromScreenLocation(mPoint);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The task is detached before it is handed over, so the old activity gets no callback. A
        // completed task is handed over too, and setActivity in the new instance delivers its
        // result again.
        if(mTask != null)
            mTask.setActivity(null);
        return mTask;
    }


}
