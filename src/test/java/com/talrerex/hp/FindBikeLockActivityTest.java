package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.talrerex.TestBackend;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.DirectionsJSONParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Tile 3 of the logged-in screen (find bike or lock) and the e-bike map with its route. */
@RunWith(RobolectricTestRunner.class)
public class FindBikeLockActivityTest extends LoggedInTest {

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
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
		assertEquals(6, m.getMarkers().size());
		// no fix known: distances from the stations' default position
		String[] rows = { "Brama Portowa 421.25 m 0 10", "Plac Rodła 432.6 m 9 3", "Wały Chrobrego 881.89 m 10 0",
				"Dworzec Główny 1.24 km 8 7", "Łasztownia 1.42 km 4 2" };
		for (int i = 0; i < rows.length; i++) {
			String row = "";
			for (int j = 1; j <= 4; j++)
				row += (j > 1 ? " " : "") + ((TextView) a.findViewById(a.getResources()
						.getIdentifier("textView" + (i + 1) + j, "id", a.getPackageName()))).getText();
			assertEquals(rows[i], row);
		}
		View table = a.findViewById(R.id.free_bikes_locks_table);
		assertEquals(View.GONE, table.getVisibility());
		a.tableToggle(null);
		assertEquals(View.VISIBLE, table.getVisibility());
		a.tableToggle(null);
		assertEquals(View.GONE, table.getVisibility());
	}

	@Test
	public void eBikeMapDrawsDownloadedBikesAndCopesWithNoRoute() {
		// The directions host is out of reach: its requests go to a closed local port.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		EBikeMapActivity a = Robolectric.buildActivity(EBikeMapActivity.class).setup().get();
		GoogleMap m = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
		assertEquals(3, m.getMarkers().size());
		assertEquals("1: " + a.getString(R.string.source), m.getMarkers().get(0).getTitle());
		assertEquals(53.4331, m.getMarkers().get(0).getPosition().latitude, 1e-6);
		assertEquals("3: " + a.getString(R.string.destination), m.getMarkers().get(2).getTitle());
		assertEquals(0, m.getPolylines().size());
	}

	@Test
	public void directionsAnswerGivesRoutePointsAndDistance() throws Exception {
		JSONObject answer = new JSONObject("{\"routes\":[{\"legs\":[{\"distance\":{\"value\":4250},"
				+ "\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}]}]}");
		DirectionsJSONParser parser = new DirectionsJSONParser();
		List<List<HashMap<String, String>>> routes = parser.parse(answer);
		assertEquals(4250, parser.getDistance());
		double[][] points = { { 38.5, -120.2 }, { 40.7, -120.95 }, { 43.252, -126.453 } };
		assertEquals(points.length, routes.get(0).size());
		for (int i = 0; i < points.length; i++) {
			assertEquals(points[i][0], Double.parseDouble(routes.get(0).get(i).get("lat")), 1e-9);
			assertEquals(points[i][1], Double.parseDouble(routes.get(0).get(i).get("lng")), 1e-9);
		}
	}
}
