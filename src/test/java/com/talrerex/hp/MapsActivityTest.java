/*
 * Tests the station map. It checks the markers and the camera from downloaded map data, the
 * fill-level icons cached in IndexActivityCommon.sIcons, the info window text, and the two buttons
 * that move the camera. It also checks that a screen whose download is skipped still shows stored
 * stations. setUp clears the current task, the download lock and the icon cache, so every key read
 * comes from this test. tearDown releases the lock again because the second test sets it.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.SoapBackend;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.mapdata.MapDataList;
import com.talrerex.homeport.util.App;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

	private SoapBackend backend;

	@Before
	public void setUp() {
		App.currentTask = null;
		MapDataList.downloadLock = false;
		IndexActivityCommon.sIcons.clear();
		backend = TestBackend.start();
	}

	@After
	public void tearDown() {
		backend.stop();
		MapDataList.downloadLock = false;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void assertCamera(double lat, double lon, LatLng at) {
		// A tolerance of 1e-4 degrees allows for rounding in the camera position.
		assertEquals(lat, at.latitude, 1e-4);
		assertEquals(lon, at.longitude, 1e-4);
	}

	@Test
	public void stationsShowWithFillIconsInfoWindowsAndCameraButtons() {
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
		// The markers appear only when the download finishes, so the test polls until all six are
		// present.
		assertTrue(TestBackend.waitFor(() -> maps.m.getMarkers().size() == 6));
		assertCamera(53.4285, 14.5528, maps.m.getCameraPosition().target);

		// fill levels: 9/12 -> 6, 10/10 -> 8, 1/8 -> 1, 8/15 -> 4, 0/10 -> 0, 4/6 -> 5
		Set<Integer> levels = new HashSet<>();
		for (int key : IndexActivityCommon.sIcons.keySet()) {
			// Icon keys are the fill level offset by 41, so for example key 47 stands for level 6.
			int level = key - 41;
			levels.add(level);
			Bitmap b = IndexActivityCommon.sIcons.get(key);
			while (shadowOf(b).getCreatedFromBitmap() != null) b = shadowOf(b).getCreatedFromBitmap();
			assertEquals(maps.getResources().getIdentifier("m" + level + "_192px", "drawable", maps.getPackageName()),
					shadowOf(b).getCreatedFromResId());
		}
		// Six stations give six distinct levels, so no two stations share an icon here.
		assertEquals(Set.of(0, 1, 4, 5, 6, 8), levels);

		Marker plac = null, brama = null;
		// Markers are found through Station.eventMarkerMap, which maps each marker to its station
		// data.
		for (Marker mk : maps.m.getMarkers()) {
			String name = Station.eventMarkerMap.get(mk).name;
			if (name.equals("Plac Rodła")) plac = mk;
			if (name.equals("Brama Portowa")) brama = mk;
		}
		maps.m.getOnMarkerClickListener().onMarkerClick(plac);
		assertTrue(plac.isInfoWindowShown());
		View info = maps.m.getInfoWindowAdapter().getInfoContents(plac);
		assertEquals("Plac Rodła", text(info, R.id.textView1));
		// Each bike type sits on its own line, and its count sits on the matching line of
		// tvBikeCnt.
		assertEquals("City bike\nE-bike", text(info, R.id.textView2));
		assertEquals(" ... 8x\n ... 2x", text(info, R.id.tvBikeCnt));
		assertEquals(maps.getString(R.string.free_locks), text(info, R.id.textView3));
		assertEquals(" ... 3x", text(info, R.id.tvLockCnt));
		info = maps.m.getInfoWindowAdapter().getInfoContents(brama);
		// A station with no bikes shows a single count line, with no leading space.
		assertEquals("... 0x", text(info, R.id.tvBikeCnt));
		assertEquals(" ... 10x", text(info, R.id.tvLockCnt));

		// the "stations" and "my location" buttons above the map
		ViewGroup root = (ViewGroup) maps.findViewById(R.id.arrow_component).getParent();
		// The button row is reached by position: the second child of the root's first child, so a
		// layout change moves it.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(53.44);
		here.setLongitude(14.52);
		shadowOf((LocationManager) maps.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The second button centers the camera on the last known GPS location set just above.
		buttons.getChildAt(1).performClick();
		assertCamera(53.44, 14.52, maps.m.getCameraPosition().target);
		// The first button moves the camera back to the stations' initial view.
		buttons.getChildAt(0).performClick();
		assertCamera(53.4285, 14.5528, maps.m.getCameraPosition().target);
	}

	@Test
	public void skippedDownloadKeepsTheStoredPositionAndStations() {
		Robolectric.buildActivity(MapsActivity.class).setup();
		// The first screen's download finishes and its stations are stored before the lock is
		// taken.
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
		// another download holds the lock, so the second screen's task gets no map data
		MapDataList.downloadLock = true;
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
		assertCamera(53.4285, 14.5528, maps.m.getCameraPosition().target);
		// The second screen shows the stored camera position and all six markers without any new
		// download.
		assertEquals(6, maps.m.getMarkers().size());
	}
}
