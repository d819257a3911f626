/*
 * Shows a map of bike stations with a table of the nearest stations that have free bikes or free
 * locks. onCreate checks Google Play Services and the network, loads stored defaults and stations,
 * sets up the map, then handleTasks reuses a running UpdateMapDataTask or starts one. When the
 * download ends, onTaskCompleted copies the task's position, zoom and stations into the activity,
 * adds markers and calls goDefLoc, which recentres the camera and refills the table through
 * updateDistances. latitude, longtitude, zoom and stations are shared: loadStationsFromTable and
 * onTaskCompleted write them, and the camera and table methods read them. Across configuration
 * changes the task is detached in onRetainCustomNonConfigurationInstance and reattached through
 * handleTasks or update, with App.currentTask as a global handle.
 */
package com.talrerex.hp;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FindBikeLockActivityCommon extends BaseFragmentActivity implements LocationListener,
		SimpleGestureFilter.SimpleGestureListener {

	/**
	 * Built-in camera position and zoom, kept unless the stored map table or the downloaded map
	 * data supplies its first item's defaults.
	 */
	protected float latitude = 50.089f;
	protected float longtitude = 14.42f;
	protected int zoom = 13;
	/**
	 * Metres per kilometre, and the threshold above which adjustDistanceFormat switches to
	 * kilometres.
	 */
	protected static final int DEF_MAX_M_TO_KM = 1000;
	/**
	 * Size of the station table; updateDistances looks up views named textView11 to textView54
	 * from these counts, so the layout must hold a matching id for every cell.
	 */
	protected static int TABLE_ROWS = 5;
	protected static int TABLE_COLS = 4;
	protected Bundle mBundle;
	protected static final String TAG = FindBikeLockActivityCommon.class
			.getSimpleName();
	protected GoogleMap m;
	protected LocationManager service = null;
	protected List<String> providers;
	/**
	 * Sorted by distance on every updateDistances call, so index 0 is the nearest station.
	 */
	protected List<Station> stations;
	// markers on a map
	public HashMap<Marker, Station> eventMarkerMap = new HashMap<Marker, Station>();
	/**
	 * Makes updateDistances replace eventMarkerMap with a new empty map once, on its first call
	 * with stations present.
	 */
	protected boolean first = true;
	protected TableLayout bikesLocksTL;
	/**
	 * When true, showHideTable sets the table to GONE; when false it is shown.
	 */
	protected boolean bikesLocksVisible = true;
	protected ImageView bikeIV;
	protected ImageView lockIV;
	protected SimpleGestureFilter detector;
	protected UpdateMapDataTask mTask;
	// for handling positions of info window
	int mapHeight;
	int mez1, mez2, mez3, mez4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_bike_lock);
		// A fresh start takes the intent extras; a recreation takes the bundle stored under
		// "mBundle" by onSaveInstanceState.
		if (savedInstanceState == null) {
			mBundle = getIntent().getExtras();
		} else {
			mBundle = savedInstanceState.getBundle("mBundle");
		}
		initComponents();
		// check availability of the Google Play Services SDK
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		service = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean networkAvailable = isNetworkAvailable();
		// The map is set up only when Play Services and a connection are both present; otherwise a
		// dialog is shown whose OK button or dismissal finishes the activity.
		if (status == ConnectionResult.SUCCESS) {
			if (networkAvailable) {
				// Must run before handleTasks, because a new UpdateMapDataTask copies stations,
				// zoom and position from the activity when it is constructed.
				loadStationsFromTable();
				SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				providers = service.getAllProviders();
				m = supportMapFragment.getMap();
				m.setMyLocationEnabled(true);
				m.getUiSettings().setMyLocationButtonEnabled(true);
				m.moveCamera(CameraUpdateFactory.zoomTo(zoom));
				mapHeight = (getResources().getDisplayMetrics().heightPixels * 5) / 6;
				mez1 = mapHeight / 5;
				mez2 = mapHeight * 2 / 5;
				mez3 = mapHeight * 3 / 5;
				mez4 = mapHeight * 4 / 5;
				// handleTasks runs before goDefLoc, so the first table fill uses the stored
				// defaults, and onTaskCompleted later refills it with downloaded data.
				handleTasks();
				goDefLoc();
			} else {
				AlertDialog.Builder alertDialogBuilder =
						new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.network_error);
				alertDialogBuilder
						.setMessage(R.string.unable_connect)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, close current activity
								setResult(RESULT_OK);
								finish();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		} else {
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			dialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							setResult(RESULT_OK);
							finish();
						}
					}
			);
			dialog.show();
		}
		// arrow component at the top of the page
		ArrowComponent ac = (ArrowComponent) findViewById(R.id.arrow_component);
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		};
		ac.setTextsAndListeners(getString(R.string.back), ocl);
		// Created last; dispatchTouchEvent passes every touch to it.
		detector = new SimpleGestureFilter(this, this);
	}

	private void initComponents() {
		((ImageView) findViewById(R.id.bikes)).setImageResource(R.drawable.bike_map);
		((ImageView) findViewById(R.id.locks)).setImageResource(R.drawable.lock_map);
		bikesLocksTL = (TableLayout) findViewById(R.id.free_bikes_locks_table);
	}

	/**
	 * Three cases: an UpdateMapDataTask already registered in App is reattached, preferring the
	 * instance retained over a configuration change. Any other registered task is cancelled and a
	 * fresh update started. With no task, update starts one.
	 */
	protected void handleTasks() {
		if (App.currentTask != null) {
			if (App.currentTask instanceof UpdateMapDataTask) {
				Object retained = getLastCustomNonConfigurationInstance();
				if (retained instanceof UpdateMapDataTask) {
					mTask = (UpdateMapDataTask) retained;
				} else {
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
	 * Updates markers.
	 */
	protected void update() {
		// A task retained over a configuration change is reused instead of starting a second
		// download; a new one is registered in App so other screens can find or cancel it.
		Object retained = getLastCustomNonConfigurationInstance();
		if (retained instanceof UpdateMapDataTask) {
			mTask = (UpdateMapDataTask) retained;
			mTask.setActivity(this);
		} else {
			mTask = new UpdateMapDataTask(this);
			App.taskType = GenericListActivity.UNDEF;
			App.currentTask = mTask;
			mTask.execute();
		}
	}

	/**
	 * The gesture filter sees each event first, then normal dispatch still runs, so the map and
	 * buttons keep receiving touches.
	 */
	public boolean dispatchTouchEvent(MotionEvent me) {
		detector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onSwipe(int swipeDirection) {
	}

	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
    public void onDoubleTap() {
    }

	/**
	 * Only the first stored item supplies defaults; an empty list leaves the current position and
	 * zoom unchanged.
	 */
	protected void loadStationsFromTable() {
		MapDataList map = MapDataList.getInstance();
		ArrayList<MapDataItem> mapItem = map.loadFromTable();
		if (!mapItem.isEmpty()) {
			latitude = mapItem.get(0).defaultLatitude;
			longtitude = mapItem.get(0).defaultLongitude;
			zoom = mapItem.get(0).defaultZoomLevel;
		}
		stations = Station.initStations();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Camera state is saved only when the map exists; onRestoreInstanceState applies it only
		// when the map exists and a connection is present.
		if (m != null) {
			bundle.putDouble("lat", m.getCameraPosition().target.latitude);
			bundle.putDouble("lon", m.getCameraPosition().target.longitude);
			bundle.putFloat("zoom", m.getCameraPosition().zoom);
		}
		bundle.putBundle("mBundle", mBundle);
		bundle.putBoolean("bikesLocksVisible", bikesLocksVisible);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		if (isNetworkAvailable() && m != null) {
			m.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(bundle.getDouble("lat"), bundle.getDouble("lon")),
					bundle.getFloat("zoom")));
		}
		bikesLocksVisible = bundle.getBoolean("bikesLocksVisible");
		showHideTable();
	}

	protected boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null with no active network, which counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public void onLocationChanged(Location location) {
		updateDistances(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// No implementation needed
	}

	@Override
	public void onProviderEnabled(String provider) {
		// No implementation needed
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// No implementation needed
	}

	public void goStations(View v) {
		if (m != null && service != null) {
			// Moves the camera to the default station area and refills the table relative to the
			// position returned by MyUtil.getUsersLocation for the current default coordinates.
			m.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longtitude)));
			updateDistances(MyUtil.getUsersLocation(service, latitude, longtitude));
		}
	}

	protected void goDefLoc() {
		if (m != null && service != null) {
			LatLng latLng = new LatLng(latitude, longtitude);
			m.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			updateDistances(MyUtil.getUsersLocation(service, latitude, longtitude));
		}
	}

	public void goMyLoc(View v) {
		if (m != null && service != null) {
			LatLng latLng;
			// Last known fixes are tried in order GPS, network, passive; if all three are null, a
			// Location is built from the default coordinates so updateDistances still has a
			// reference point, and a toast reports the missing position.
			Location loc = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null) {
				loc = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (loc == null) {
				loc = service.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
			if (loc != null) {
				latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
			} else {
				latLng = new LatLng(latitude, longtitude);
				loc = new Location(LocationManager.NETWORK_PROVIDER);
				loc.setLatitude(latitude);
				loc.setLongitude(longtitude);
				Toast.makeText(this, getString(R.string.pos_error), Toast.LENGTH_LONG)
						.show();
			}
			m.animateCamera(CameraUpdateFactory.newLatLng(latLng));
			updateDistances(loc);
		}
	}

	public void updateDistances(Location loc) {
		if (stations != null) {
			for (Station s : stations) {
				// Copying loc keeps its provider, and only the coordinates are replaced with the
				// station's, so distanceTo gives the distance in metres from loc to the station.
				Location s_loc = new Location(loc);
				s_loc.setLatitude(s.lat);
				s_loc.setLongitude(s.lon);
				s.dist = loc.distanceTo(s_loc);
			}
			Collections.sort(stations);
			int[][] tvidLocks = new int[TABLE_ROWS][TABLE_COLS];
			for (int i = 0; i < TABLE_ROWS; i++) {
				for (int j = 0; j < TABLE_COLS; j++) {
					// Builds names such as "id/textView11" for row 1, column 1; getIdentifier
					// resolves them within this package.
					String uri = "id/textView" + (i + 1) + (j + 1);
					tvidLocks[i][j] =
							getResources().getIdentifier(uri, null, getPackageName());
				}
			}
			TextView[][] tvs = new TextView[TABLE_ROWS][TABLE_COLS];
			for (int i = 0; i < TABLE_ROWS; i++) {
				for (int j = 0; j < TABLE_COLS; j++) {
					tvs[i][j] = (TextView) findViewById(tvidLocks[i][j]);
				}
			}
			// i counts filled rows and j walks the sorted list. For example, with three stations
			// where the nearest has no bikes and no locks, rows 1 and 2 get the other two, and
			// rows 3 to 5 get the "no station" placeholders once j reaches the last index.
			int i = 0, j = -1;
			while (i < TABLE_ROWS) {
				if (j < stations.size() - 1) {
					j++;
					Station s = stations.get(j);
					// stations with neither free bikes nor free locks are skipped
					if (s.free_bikes != 0 || s.free_locks != 0) {
						tvs[i][0].setText(s.name);
						tvs[i][1].setText("" + adjustDistanceFormat(s.dist));
						tvs[i][2].setText("" + s.free_bikes);
						tvs[i][3].setText("" + s.free_locks);
						i++;
					}
				} else {
					for (; i < TABLE_ROWS; i++) {
						tvs[i][0].setText(R.string.no_station);
						tvs[i][1].setText(R.string.hyphens);
						tvs[i][2].setText("0");
						tvs[i][3].setText("0");
					}
					break;
				}
			}
			if (first) {
				eventMarkerMap = new HashMap<Marker, Station>();
				first = false;
			}
		}
	}

	/**
	 * Stations are copied before addMoreMarkers so markers match the downloaded list; goDefLoc
	 * runs last to recentre and refill the table with the new data.
	 */
	public void onTaskCompleted() {
		zoom = mTask.getZoom();
		latitude = mTask.getLat();
		longtitude = mTask.getLng();
		stations = mTask.getItems();
		m.setInfoWindowAdapter(Station.createInfoWindowAdapter(this, eventMarkerMap));
		m.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				marker.showInfoWindow();
				// Returning true consumes the click, so only this custom camera move runs, with
				// the map target offset to leave room for the info window.
				LatLng latLng = centerInfoWindow(marker);
				m.animateCamera(CameraUpdateFactory.newLatLng(latLng));
				return true;
			}
		});
		if (eventMarkerMap != null) {
			Station.addMoreMarkers(getApplicationContext(), m,
					stations, eventMarkerMap, m.getCameraPosition().target);
		}
		goDefLoc();
	}

	/**
	 * Holds a reference to the activity and loads the map data from the server.
	 */
	protected class UpdateMapDataTask extends AsyncTask<Void, Object, Void> {

		private FindBikeLockActivityCommon activity;
		private boolean completed;
		// Start from the activity's table or built-in values, which stay when no map data comes.
		private List<Station> stations = FindBikeLockActivityCommon.this.stations;
		private int zoom = FindBikeLockActivityCommon.this.zoom;
		private float lat = latitude;
		private float lng = longtitude;

		private UpdateMapDataTask(FindBikeLockActivityCommon activity) {
			this.activity = activity;
		}

		public List<Station> getItems() { return stations;}

		public float getLng() { return lng;}

		public float getLat() { return lat;}

		public int getZoom() { return zoom;}

		@Override
		protected Void doInBackground(Void... params) {
			// MapDataList.downloadLock keeps more than one download from running. If it is already
			// set, this task does nothing, and its getters return the activity's values.
			if (!MapDataList.downloadLock) {
				MapDataList.downloadLock = true;
				MapDataList map = MapDataList.getInstance();
				map.loadFromServer(this);
				ArrayList<MapDataItem> mapItem = map.cloneList();
				if (!mapItem.isEmpty()) {
					zoom = mapItem.get(0).defaultZoomLevel;
					lat = mapItem.get(0).defaultLatitude;
					lng = mapItem.get(0).defaultLongitude;
				}
				stations = Station.initStations();
				MapDataList.downloadLock = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Recorded so setActivity can still deliver the result to an activity that was
			// detached when the task finished.
			completed = true;
			App.currentTask = null;
			notifyActivityTaskCompleted();
		}

		@Override
		protected void onCancelled(Void result) {
			// Clears the global handles so handleTasks starts a new update next time.
			App.currentTask = null;
			App.taskType = GenericListActivity.UNDEF;
		}

		private void setActivity(FindBikeLockActivityCommon activity) {
			this.activity = activity;
			// A task that finished while detached notifies the newly attached activity at once.
			if (completed) {
				notifyActivityTaskCompleted();
			}
		}

		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				activity.onTaskCompleted();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaching stops onPostExecute from calling into the activity that is being destroyed;
		// the new activity gets the task from getLastCustomNonConfigurationInstance.
		if (mTask != null) {
			mTask.setActivity(null);
		}
		return mTask;
	}

	protected String adjustDistanceFormat(float dist) {
		// Strictly greater than 1000 switches units: 1234.5 m becomes MyUtil.round(1.2345, 2) with
		// the kilometre label, while exactly 1000 stays in metres.
		return dist > DEF_MAX_M_TO_KM ? MyUtil.round(dist / DEF_MAX_M_TO_KM, 2) + " " + getString(R.string.kilometre) :
				MyUtil.round(dist, 2) + " " + getString(R.string.metre);
	}

	public void showHideTable() {
		if (bikesLocksVisible) {
			bikesLocksTL.setVisibility(View.GONE);
		} else {
			bikesLocksTL.setVisibility(View.VISIBLE);
		}
	}

	public void tableToggle(View v) {
		bikesLocksVisible = !bikesLocksVisible;
		showHideTable();
	}

	/**
	 * Shifts the marker's screen point upward before converting it back to a map position, so
	 * centring the camera there places the marker lower and leaves its info window visible.
	 * Tablets get the marker position unchanged.
	 */
	private LatLng centerInfoWindow(Marker marker) {
		LatLng latLng = marker.getPosition();
		Projection projection = m.getProjection();
		Point point = projection.toScreenLocation(latLng);
		// only in cellphones
		if (!MyUtil.isTablet(this)) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (bikesLocksVisible) {
					// go little up
					point.y = point.y - 80;
				} else {
					// go up relative to table
					point.y = point.y - bikesLocksTL.getHeight() - 80;
				}
			} else {
				// landscape
				if (point.y < mez1) {
					// Landscape bands: with mapHeight 1600, a point at y 500 is below mez2 (640)
					// and moves to -140, while a point at y 1400 is past mez4 and is set to 800.
					point.y = point.y - mez2;
				} else if (point.y < mez2) {
					point.y = point.y - mez2;
				} else if (point.y < mez3) {
					point.y = point.y - mez2;
				} else if (point.y < mez4) {
					point.y = point.y - mez1;
				} else {
					point.y = mapHeight / 2;
				}
			}
		}
		return projection.fromScreenLocation(point);
	}

}
