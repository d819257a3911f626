/*
 * Drives FindBikeLockActivity, opened from tile 3, and EBikeMapActivity against the test backend,
 * each time waiting until App.currentTask is null before reading the map. The tests cover markers,
 * the nearest-stations table and its toggle, a blocked download keeping stored data, sorting of
 * many stations, e-bike markers and the directions URL, a rotation while offline,
 * DirectionsJSONParser, the day sent in the e-bike location request, and reading stored routes.
 * Two tests send HTTPS through a closed port by system properties, and clearProxy resets them.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.mapdata.EBikeLocationItem;
import com.talrerex.homeport.dataobjects.mapdata.EBikeLocationList;
import com.talrerex.homeport.dataobjects.mapdata.EBikeRouteList;
import com.talrerex.homeport.dataobjects.mapdata.MapDataList;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.DirectionsJSONParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Tile 3 of the logged-in screen (find bike or lock) and the e-bike map with its route. */
@RunWith(RobolectricTestRunner.class)
public class FindBikeLockActivityTest extends LoggedInTest {

	/**
	 * Runs after every test, so the proxy properties set by the e-bike tests do not reach later
	 * tests in the same JVM.
	 */
	@After
	public void clearProxy() {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	@Test
	public void findBikeLockShowsMarkersAndNearestStations() {
		FindBikeLockActivity a = Robolectric.buildActivity(FindBikeLockActivity.class,
				tile(3, FindBikeLockActivity.class)).setup().get();
		GoogleMap m = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The screen's download runs as App.currentTask, so markers and table are only read once
		// it has finished and cleared that field.
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
		assertEquals(6, m.getMarkers().size());
		// no fix known: distances from the stations' default position
		String[] rows = { "Brama Portowa 421.25 m 0 10", "Plac Rodła 432.6 m 9 3", "Wały Chrobrego 881.89 m 10 0",
				"Dworzec Główny 1.24 km 8 7", "Łasztownia 1.42 km 4 2" };
		// Row i is read from views textView(i+1)1 to textView(i+1)4, looked up by name, so
		// textView12 is row 1, column 2. The cells are joined by spaces: name, distance (metres
		// under 1 km, km above) and two counts, nearest first.
		for (int i = 0; i < rows.length; i++) {
			String row = "";
			for (int j = 1; j <= 4; j++)
				row += (j > 1 ? " " : "") + ((TextView) a.findViewById(a.getResources()
						.getIdentifier("textView" + (i + 1) + j, "id", a.getPackageName()))).getText();
			assertEquals(rows[i], row);
		}
		View table = a.findViewById(R.id.free_bikes_locks_table);
		assertEquals(View.GONE, table.getVisibility());
		// A null view is accepted, and two calls bring the table back to GONE.
		a.tableToggle(null);
		assertEquals(View.VISIBLE, table.getVisibility());
		a.tableToggle(null);
		assertEquals(View.GONE, table.getVisibility());
	}

	@Test
	public void skippedDownloadKeepsTheStoredPositionAndStations() {
		Robolectric.buildActivity(FindBikeLockActivity.class, tile(3, FindBikeLockActivity.class)).setup();
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
		// another download holds the lock, so the second screen's task gets no map data
		MapDataList.downloadLock = true;
		FindBikeLockActivity a = Robolectric.buildActivity(FindBikeLockActivity.class,
				tile(3, FindBikeLockActivity.class)).setup().get();
		boolean done = TestBackend.waitFor(() -> App.currentTask == null);
		MapDataList.downloadLock = false;
		assertTrue(done);
		GoogleMap m = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// With no new data, the camera must stay at the stored position left by the first screen,
		// latitude 53.4285 within 1e-4, and show the same six markers.
		assertEquals(53.4285, m.getCameraPosition().target.latitude, 1e-4);
		assertEquals(6, m.getMarkers().size());
	}

	@Test
	public void manyStationsAtFewPlacesSortNearestFirst() {
		FindBikeLockActivity a = Robolectric.buildActivity(FindBikeLockActivity.class,
				tile(3, FindBikeLockActivity.class)).setup().get();
		GoogleMap m = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
		// addMoreMarkers and updateDistances get separate lists, so each one's sort is checked on
		// its own.
		List<Station> markers = threePlaces();
		Station.addMoreMarkers(a, m, markers, new HashMap<>(), new LatLng(53.43, 14.55));
		Location here = new Location("gps");
		here.setLatitude(53.43);
		here.setLongitude(14.55);
		a.stations = threePlaces();
		a.updateDistances(here);
		for (List<Station> sorted : List.of(markers, a.stations)) {
			assertEquals("S0", sorted.get(0).name);
			// Names cycle S0, S1, S2 at 1, 2 and 3 km, giving 22 S0, 21 S1 and 21 S2. Sorted
			// nearest first, index 0 is an S0 and index 63, the last, is an S2.
			assertEquals("S2", sorted.get(63).name);
		}
	}

	/** 64 stations at three places, 1, 2 and 3 km north of 53.43, 14.55, in turn. */
	private static List<Station> threePlaces() {
		List<Station> stations = new ArrayList<>();
		for (int i = 0; i < 64; i++)
			stations.add(new Station(53.43 + 0.009 * (i % 3 + 1), 14.55, 5, 10, 5, 0, "S" + i % 3, new ArrayList<>()));
		return stations;
	}

	@Test
	public void eBikeMapDrawsDownloadedBikesAndCopesWithNoRoute() throws Exception {
		// The directions host is out of reach: its requests go to a closed local port.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		EBikeMapActivity a = Robolectric.buildActivity(EBikeMapActivity.class).setup().get();
		GoogleMap m = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
		assertEquals(3, m.getMarkers().size());
		// Titles are the marker number followed by source or destination; marker 1 is at latitude
		// 53.4331.
		assertEquals("1: " + a.getString(R.string.source), m.getMarkers().get(0).getTitle());
		assertEquals(53.4331, m.getMarkers().get(0).getPosition().latitude, 1e-6);
		assertEquals("3: " + a.getString(R.string.destination), m.getMarkers().get(2).getTitle());
		// No polyline is drawn, because the directions request cannot connect through the closed
		// port.
		assertEquals(0, m.getPolylines().size());

		// of twelve points, the waypoints are spread up to the last inner one
		ArrayList<EBikeLocationItem> points = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			EBikeLocationItem p = new EBikeLocationItem();
			// Both coordinates equal i, so each waypoint in the URL shows which of the twelve
			// points it came from.
			p.latitude = p.longtitude = i;
			points.add(p);
		}
		// getDirectionsUrl is private in the task's class, so it is reached by reflection.
		Method url = a.mTask.getClass().getDeclaredMethod("getDirectionsUrl", ArrayList.class);
		url.setAccessible(true);
		// Of indexes 0 to 11, points 2, 4, 6, 8 and 10 become waypoints: every second inner point,
		// with the first and last left out and a bar after each one.
		assertTrue(((String) url.invoke(a.mTask, points)).endsWith("&waypoints=2.0,2.0|4.0,4.0|6.0,6.0|8.0,8.0|10.0,10.0|"));
	}

	@Test
	public void eBikeMapRotatedOfflineWhileLoadingKeepsRunning() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		// the download is held back until the screen has been rotated
		List<Runnable> held = new ArrayList<>();
		// overrideExecutor makes AsyncTasks hand their work to this list instead of running it, so
		// the download is still pending when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<EBikeMapActivity> c = Robolectric.buildActivity(EBikeMapActivity.class).setup();
		// the rotated screen finds no network, so it does not take the task over
		shadowOf(c.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// Only after recreate are the held tasks run, so the first task finishes after its screen
		// is gone. The wait then proves App.currentTask is still cleared.
		c.recreate();
		held.forEach(Runnable::run);
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
	}

	@Test
	public void directionsAnswerGivesRoutePointsAndDistance() throws Exception {
		JSONObject answer = new JSONObject("{\"routes\":[{\"legs\":[{\"distance\":{\"value\":4250},"
				+ "\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}]}]}");
		DirectionsJSONParser parser = new DirectionsJSONParser();
		List<List<HashMap<String, String>>> routes = parser.parse(answer);
		// 4250 is the leg's distance value in the answer.
		assertEquals(4250, parser.getDistance());
		double[][] points = { { 38.5, -120.2 }, { 40.7, -120.95 }, { 43.252, -126.453 } };
		// The single step's encoded polyline must give exactly the three listed points, read back
		// from the lat and lng strings within 1e-9.
		assertEquals(points.length, routes.get(0).size());
		for (int i = 0; i < points.length; i++) {
			assertEquals(points[i][0], Double.parseDouble(routes.get(0).get(i).get("lat")), 1e-9);
			assertEquals(points[i][1], Double.parseDouble(routes.get(0).get(i).get("lng")), 1e-9);
		}
	}

	@Test
	public void eBikeLocationsAreAskedForToday() throws Exception {
		// A listener in place of the stand-in keeps the request and answers with an empty body.
		backend.stop();
		// A one-element array lets the handler lambda store the request body it received.
		String[] sent = new String[1];
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Uri.parse(App.getContext().getString(R.string.enviroment_url)).getPort()), 0);
		http.createContext("/", ex -> {
			sent[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// An empty SOAP body is enough, since only the request is checked.
			byte[] out = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body/></s:Envelope>".getBytes();
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		http.start();
		try {
			// The request has finished by the time loadFromServer returns, because sent[0] is read
			// right after it.
			EBikeLocationList.getInstance().loadFromServer(new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
			});
		} finally {
			// The listener is stopped and the backend restarted even if the load throws, so the
			// backend field again holds a running backend.
			http.stop(0);
			backend = TestBackend.start();
		}
		// Today's date as yyyy-MM-dd in the default zone must appear as the ext:day element of the
		// request.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(sent[0], sent[0].contains("<ext:day>" + today + "</ext:day>"));
	}

	@Test
	public void storedEBikeRoutesAreRead() {
		// No screen creates the routes table yet: it is made here from its own create command.
		EBikeRouteList routes = EBikeRouteList.getInstance();
		DatabaseManager db = DatabaseManager.getInstance(App.getContext());
		SQLiteDatabase w = db.getWritableDatabase();
		// The table is made from the list's own create command, so its columns match what
		// loadFromTable reads.
		w.execSQL(routes.getTableCreateCommand());
		w.close();
		ContentValues row = new ContentValues();
		// Only routeId and latitude are set; routeId comes back as bikeIdentifier.
		row.put("routeId", "R-1");
		row.put("latitude", 53.4331);
		db.insertData(routes.getTableName(), new ArrayList<>(List.of(row)));
		EBikeLocationItem first = (EBikeLocationItem) routes.loadFromTable().get(0);
		assertEquals("R-1", first.bikeIdentifier);
		assertEquals(53.4331, first.latitude, 1e-6);
	}
}
