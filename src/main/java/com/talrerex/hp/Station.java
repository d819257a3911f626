/*
 * Builds bike stations from stored location and bike tables, puts them on a Google map as markers
 * whose icon shows how full each station is, and fills the marker info window. initStations joins
 * the tables and clears the shared static activity and marker map. createInfoWindowAdapter sets
 * both, and addMoreMarkers needs them set, because it reads activity for drawables and records
 * each marker in eventMarkerMap for the adapter's lookup. Stations can be sorted by distance from
 * a point or by their dist field.
 */
package com.talrerex.hp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.talrerex.homeport.bitmaps.BitmapUtils;
import com.talrerex.homeport.dataobjects.mapdata.MapDataLocationBikeInfoItem;
import com.talrerex.homeport.dataobjects.mapdata.MapDataLocationBikeInfoList;
import com.talrerex.homeport.dataobjects.mapdata.MapDataLocationInfoItem;
import com.talrerex.homeport.dataobjects.mapdata.MapDataLocationInfoList;
import com.talrerex.homeport.bitmaps.BitmapLoader;
import com.talrerex.homeport.util.MyUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A bike station with its coordinates, lock and bike counts, and per-type bike entries. The
 * natural order sorts by dist, nearest first.
 */
public class Station implements Comparable<Station> {
	/**
	 * Read only by compareTo; initStations leaves it at 0.
	 */
	public float dist = 0;
	public double lat;
	public double lon;
	public int free_locks;
	public int total_locks;
	public int free_bikes;
	public int free_bikes_ext;
	public String name;
	public ArrayList<MapDataLocationBikeInfoItem> bikeList;

	/**
	 * Shared by addMoreMarkers and the info window adapter; set in createInfoWindowAdapter and
	 * reset to null in initStations.
	 */
	public static Activity activity;
	public static HashMap<Marker, Station> eventMarkerMap;

	public Station(double lat, double lon, int free_locks, int total_locks, int free_bikes, int free_bikes_ext,
			String name, ArrayList<MapDataLocationBikeInfoItem> bikeList) {
		super();
		this.lat = lat;
		this.lon = lon;
		this.free_locks = free_locks;
		this.total_locks = total_locks;
		this.free_bikes = free_bikes;
		this.free_bikes_ext = free_bikes_ext;
		this.name = name;
		this.bikeList = bikeList;
	}

	public static void addMoreMarkers(Context c, GoogleMap m, List<Station> stations,
			HashMap<Marker, Station> map, LatLng loc) {
		if (stations == null || stations.isEmpty()) return;
		// Places the stations nearest to loc first.
		Collections.sort(stations, new StationComparable(loc));
		Bitmap bitmap = null;
		MyUtil.getDpiDependentMarkerDim();
		for (Station s : stations) {
			// The icon key is 41 plus the fill level 0 to 8, and the drawable name uses the level
			// itself: level 3 gives key 44 and "m3_192px". Each key's scaled bitmap is loaded
			// once, then taken from the shared sIcons cache.
			int res = 42 + getMapMarkerNum(s.free_bikes, s.total_locks) - 1;
			if (!IndexActivityCommon.sIcons.containsKey(res)) {
				int imageResource = activity.getResources().getIdentifier("m" + (res + 1 - 42) + "_192px", "drawable",
						activity.getPackageName());
				// Icons are square, two thirds of the tile size.
				int pxs = BitmapUtils.getTilePixels() * 2 / 3;
				bitmap = BitmapLoader.loadBitmap(imageResource, pxs, pxs); // 192px original
				bitmap = Bitmap.createScaledBitmap(bitmap, pxs, pxs, true);
				IndexActivityCommon.sIcons.put(res, bitmap);
			} else {
				bitmap = IndexActivityCommon.sIcons.get(res);
			}
			Marker marker = m.addMarker(new MarkerOptions().position(new LatLng(s.lat, s.lon))
					.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 1.0f));
			// Lets getInfoContents find the station behind a tapped marker.
			eventMarkerMap.put(marker, s);
		}
	}

	/**
	 * Maps the share of bikes to locks onto eighths, rounded. For example, 3 of 10 gives 2.4, so
	 * 2. With 1 of 20, 0.4 rounds to 0 and is raised to 1, so a station with any bike never looks
	 * empty. With 12 of 10, 9.6 rounds to 10 and is capped at 8. With no locks, any bike means
	 * full.
	 */
	private static int getMapMarkerNum(int bikes, int total_locks) {
		final int FULL_STATION = 8; // there are 8 bitmaps named for 1/8-8/8 of
									// free bikes
		final int EMPTY_STATION = 0;

		if (total_locks <= 0) {
			return (bikes > 0 ? FULL_STATION : EMPTY_STATION);
		} else {
			int res = (int) Math.round(((double) bikes / total_locks) * FULL_STATION);
			if (res == EMPTY_STATION && bikes > 0) {
				return (1);
			} else if (res > FULL_STATION) {
				return (FULL_STATION);
			} else {
				return (res);
			}
		}
	}

	/**
	 * For each location, sums count and count_ext over bike entries with the same location_id and
	 * keeps those entries, scanning every bike entry once per location. Free locks are total locks
	 * minus counted bikes, floored at 0: 10 locks and 12 bikes give 0. count_ext is not
	 * subtracted.
	 */
	public static synchronized List<Station> initStations() {
		activity = null;
		eventMarkerMap = null;

		List<Station> s = new ArrayList<>();
		MapDataLocationInfoList loc = MapDataLocationInfoList.getInstance();
		ArrayList<MapDataLocationInfoItem> locList = loc.loadFromTable();
		MapDataLocationBikeInfoList bike = MapDataLocationBikeInfoList.getInstance();
		ArrayList<MapDataLocationBikeInfoItem> bikeList = bike.loadFromTable();
		int free_bikes = 0;
		int free_bikes_ext = 0;

		int cnt1 = locList.size();
		for (int i = 0; i < cnt1; i++) {
			MapDataLocationInfoItem l = locList.get(i);
			ArrayList<MapDataLocationBikeInfoItem> bl = new ArrayList<>();

			int cnt2 = bikeList.size();
			for (int j = 0; j < cnt2; j++) {
				MapDataLocationBikeInfoItem b = bikeList.get(j);
				if (l.id == b.location_id) {
					free_bikes += b.count;
					free_bikes_ext += b.count_ext;
					bl.add(b);
				}
			}
			int freeLocks = l.totalLocks - free_bikes < 0 ? 0 : l.totalLocks - free_bikes;

			Station st = new Station(l.latitude, l.longtitude, freeLocks, l.totalLocks, free_bikes, free_bikes_ext, l.name, bl);
			s.add(st);
			// Resets the counters so the next location starts from zero.
			free_bikes = 0;
			free_bikes_ext = 0;
		}
		return s;
	}

	public static GoogleMap.InfoWindowAdapter createInfoWindowAdapter(final Activity c,
			final HashMap<Marker, Station> eventMarkerMap) {
		Station.activity = c;
		Station.eventMarkerMap = eventMarkerMap;

		GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
			// Inflated once and reused for every marker, so each call overwrites the same views.
			private final View contents = Station.activity.getLayoutInflater().inflate(R.layout.map_info_window, null);

			@Override
			public View getInfoContents(Marker marker) {
				Station s = Station.eventMarkerMap.get(marker);
				if (s == null)
					return (null);
				String title = (s.name != null ? s.name : "");
				TextView txtTitle = ((TextView) contents.findViewById(R.id.textView1));
				txtTitle.setText(title);

				TextView txt2 = ((TextView) contents.findViewById(R.id.textView2));

				TextView txt3 = ((TextView) contents.findViewById(R.id.textView3));

				TextView txtBikes = ((TextView) contents.findViewById(R.id.tvBikeCnt));
				TextView txtLocks = ((TextView) contents.findViewById(R.id.tvLockCnt));

				String bikesStr = "";

				String bikeCnt = "";
				// With free_locks at -99 or no bike list, no type rows are written. Each bike
				// entry adds one type line and one count line of count plus count_ext, joined by
				// newlines with none after the last: entries 2+1 and 0+0 give " ... 3x\n ... 0x".
				if (s.free_locks != -99 && s.bikeList != null) {
					for (int i = 0; i < s.bikeList.size(); i++) {
						MapDataLocationBikeInfoItem item = s.bikeList.get(i);
						bikesStr += item.type;

						bikeCnt += " ... " + (item.count + item.count_ext) + "x";
						if (s.bikeList.size() - 1 != i) {
							bikesStr += "\n";
							bikeCnt += "\n";
						}
					}
				}
				// With no entries written, the count column still shows zero bikes.
				if (bikeCnt.isEmpty())
					bikeCnt = "... 0x";

				txt2.setText(bikesStr);
				txtBikes.setText(bikeCnt);

				txt3.setText(activity.getString(R.string.free_locks));
				txtLocks.setText(" ... " + s.free_locks + "x");

				return contents;
			}

			// Returning null keeps the map's default window frame, which is filled by
			// getInfoContents.
			@Override
			public View getInfoWindow(Marker marker) {			
				return null;
			}
		};
		return (infoWindowAdapter);
	}

	/**
	 * Orders stations by straight-line distance in metres from the given point, nearest first; the
	 * Location copies made in compare reuse loc's provider name.
	 */
	private static class StationComparable implements Comparator<Station> {
		private Location loc = new Location("GPS_PROVIDER");

		public StationComparable(LatLng loc) {
			this.loc.setLatitude(loc.latitude);
			this.loc.setLongitude(loc.longitude);
		}

		@Override
		public int compare(Station arg0, Station arg1) {
			Location loc0 = new Location(loc);
			loc0.setLatitude(arg0.lat);
			loc0.setLongitude(arg0.lon);
			Location loc1 = new Location(loc);
			loc1.setLatitude(arg1.lat);
			loc1.setLongitude(arg1.lon);
			// Two stations at the same distance compare as equal.
			return Float.compare(loc.distanceTo(loc0), loc.distanceTo(loc1));
		}
	}

	@Override
	public int compareTo(Station another) {
		// The smaller dist orders first; equal distances compare as equal.
		return Float.compare(this.dist, another.dist);
	}

	private class StationMarker {
		private Station station;
		private Marker marker;

		private StationMarker(Station station, Marker marker) {
			super();
			this.station = station;
			this.marker = marker;
		}
	}
}
