/*
 * Tests how the logged-in screen and UpdateService handle active rentals. Rentals stored in the
 * active-rentals table fill the lock-number tile and the running-time tile. The service that the
 * screen starts on resume downloads rentals, schedules a repeating alarm and posts an expiry
 * warning. LoggedInTest starts the backend and logs in first, then emptyActiveRentals clears the
 * table. runService builds the service under Robolectric, waits until it stops itself, then idles
 * the main looper so its broadcast reaches the screen. The tests call it repeatedly to check a
 * second start, a switch of user and the offline path.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.Chronometer;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.ActiveRentalList;
import com.talrerex.homeport.dataobjects.RentalItem;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.UpdateService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class IndexRentalUpdatesTest extends LoggedInTest {

	/**
	 * The table is purged before each test and filled directly below, so it has to be the table
	 * the app reads active rentals from, or the tiles would show nothing.
	 */
	private static final String TABLE = "table_active_rentals";
	private final Context app = App.getContext();

	@Before
	public void emptyActiveRentals() {
		// JUnit runs the superclass @Before (the login) before this one, so the counts asserted
		// later only reflect rows that this test inserts or that the service downloads.
		DatabaseManager.getInstance(app).purgeTable(TABLE);
	}

	/** Runs the service with the intent, until it stops itself and its broadcast is delivered. */
	private void runService(Intent intent) {
		// Flags 0 and start id 1, as on a first start by the system, after onCreate has run.
		UpdateService s = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		// waitFor polls until the service has called stopSelf; if that never happens it returns
		// false and the test fails.
		assertTrue(TestBackend.waitFor(() -> shadowOf(s).isStoppedBySelf()));
		// Idling the main looper delivers the broadcast and any posted work, so the tiles already
		// show the downloaded rental when they are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}


	@Test
	public void tilesShowStoredActiveRentalLockNumberAndRunningTime() {
		RentalItem r = new RentalItem();
		r.statusCode = RentalItem.SC_ACTIVE;
		r.bikePassword = "2468";
		// 300000 ms puts the start 5 minutes back, so the chronometer reads 05:ss.
		r.startTime = new Date(System.currentTimeMillis() - 300000);
		// The single row is wrapped in a mutable ArrayList, the list type used for insertData
		// elsewhere.
		DatabaseManager.getInstance(app).insertData(TABLE, new ArrayList<>(List.of(r.getContentValues())));

		loggedInScreen();
		assertEquals("2468", IndexActivityCommon.btn[8].tvSmall.getText().toString());
		Chronometer time = IndexActivityCommon.btn[9].chronometer;
		assertEquals(View.VISIBLE, time.getVisibility());
		// The regex accepts any seconds value, because seconds pass while the test runs; the
		// actual text is given as the failure message.
		assertTrue(time.getText().toString(), time.getText().toString().matches("05:\\d\\d"));

		// With the row gone, a freshly opened screen has no rental, so both tiles come back blank.
		DatabaseManager.getInstance(app).purgeTable(TABLE);
		loggedInScreen();
		assertEquals("", IndexActivityCommon.btn[8].tvSmall.getText().toString());
		assertEquals("", IndexActivityCommon.btn[9].chronometer.getText().toString());
	}

	@Test
	public void resumeStartsServiceThatSchedulesUpdatesAndWarnsOncePerRental() {
		// Opening the screen resumes it, which starts UpdateService; getNextStartedService pops
		// that intent so the test can run the service itself.
		Intent service = shadowOf(loggedInScreen()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(1001, service.getIntExtra("userID", -1));
		// Both managers are fetched once, and their shadows keep what the three service runs add,
		// so each assertion counts from the state the previous step left.
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		NotificationManager nm = app.getSystemService(NotificationManager.class);

		// the stand-in customer's rental started 27 minutes ago: inside the last five of 30 free minutes
		runService(service);
		assertEquals(1, ActiveRentalList.getInstance().loadFromTable().size());
		assertEquals("9876", IndexActivityCommon.btn[8].tvSmall.getText().toString());
		// Exactly one alarm, repeating at DOWNLOAD_PERIOD while the rental is still inside its
		// free time.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(IndexActivityCommon.DOWNLOAD_PERIOD, alarms.peekNextScheduledAlarm().getIntervalMs());
		assertEquals(1, shadowOf(nm).size());
		assertEquals(app.getString(R.string.rental_exp_title),
				shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

		// cancelAll empties the shadow's list, so a count of zero after the second run shows that
		// the same rental is not warned about again.
		nm.cancelAll();
		runService(service);
		assertEquals(0, shadowOf(nm).size());

		// past the free time (the other customer's rental, 45 of 20 minutes) the polling slows down
		UserSession.getInstance().login("987654321", "4321");
		runService(shadowOf(loggedInScreen()).getNextStartedService());
		// The run for the second user leaves one alarm rather than two, so its schedule replaced
		// the first user's.
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Past the free time the interval is five periods: for example, a DOWNLOAD_PERIOD of 60000
		// ms would give 300000 ms.
		assertEquals(IndexActivityCommon.DOWNLOAD_PERIOD * 5, alarms.peekNextScheduledAlarm().getIntervalMs());
		// the alarm polls for the user now logged in, not the first one
		assertEquals(1002, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("userID", -1));
	}

	@Test
	public void offlineServiceStopsWithoutDownloading() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// With neither mobile nor wifi info, the app sees no connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		loggedInScreen();
		Intent intent = new Intent(app, UpdateService.class).putExtra("userID", 1001);
		runService(intent);
		// Nothing is stored and no alarm is set, so the service stops before downloading or
		// scheduling.
		assertTrue(ActiveRentalList.getInstance().loadFromTable().isEmpty());
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());

		// a second start before the service ends leaves no wake lock held once it is destroyed
		ServiceController<UpdateService> twice = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		// The wake lock taken by the first start, which is checked after the second start and
		// destroy.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		twice.startCommand(0, 2).destroy();
		// Destroying the service releases the first lock even though a second start (id 2) came
		// before the first one ended.
		assertFalse(first.isHeld());
	}
}
