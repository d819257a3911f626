/*
 * Tests the login screen and the logout tile. It checks the login prefilled from preferences, the
 * wipe of stored tables when a different card logs in, error toasts and field locking, a rotation
 * while a login is running, and logout cancelling the update alarm. setUp clears
 * UserSession.loggedIn and starts the backend. tearDown stops the backend unless a test already
 * did and set it to null, then resets the session flag and IndexActivityCommon.position. saveLogin
 * writes the remembered login straight into the preferences, so each test controls what the form
 * shows on open.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import backend.SoapBackend;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.CardList;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.util.UpdateService;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private SoapBackend backend;

	@Before
	public void setUp() {
		UserSession.loggedIn = false;
		backend = TestBackend.start();
	}

	@After
	public void tearDown() {
		// One test stops the backend itself and sets the field to null, so it is not stopped
		// twice.
		if (backend != null) backend.stop();
		UserSession.loggedIn = false;
		IndexActivityCommon.position = false;
	}

	private static void saveLogin(String login) {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the value is in place before the activity reads it
		// during setup.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("login", login).commit();
	}

	@Test
	public void otherUsersLoginWipesTablesAndOpensLoggedInScreen() {
		// The remembered login and a stored card row both belong to another card, so a login with
		// TestBackend.CARD has something to wipe.
		saveLogin("987654321");
		ContentValues card = new ContentValues();
		card.put("cardNumberPrinted", "987654321");
		ArrayList<ContentValues> rows = new ArrayList<>();
		rows.add(card);
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).insertData(CardList.getInstance().getTableName(), rows);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText card2 = login.findViewById(R.id.editText2), pin = login.findViewById(R.id.editText1);
		// The card field opens prefilled with the remembered login.
		assertEquals("987654321", card2.getText().toString());
		card2.setText(TestBackend.CARD);
		pin.setText(TestBackend.PIN);
		login.findViewById(R.id.imageButton1).performClick();
		// The login completes off the main thread, so the test polls until both the session flag
		// is set and the next screen has been started.
		assertTrue(TestBackend.waitFor(() -> UserSession.loggedIn && shadowOf(login).peekNextStartedActivity() != null));
		// The card table is empty because the user who logged in differs from the remembered one.
		assertTrue(CardList.getInstance().loadFromTable().isEmpty());

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(IndexActivity.class, next).setup();
		// The index opened with the login's intent labels tile 1 as my account.
		assertEquals(login.getString(R.string.my_account), IndexActivityCommon.btn[1].tvBig.getText().toString());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A new login screen now prefills the card that just logged in.
		assertEquals(TestBackend.CARD, ((EditText) again.findViewById(R.id.editText2)).getText().toString());
	}

	@Test
	public void emptyFieldWrongPinAndStoppedBackendAreReported() {
		saveLogin(null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText card = login.findViewById(R.id.editText2), pin = login.findViewById(R.id.editText1);
		assertEquals("", card.getText().toString());
		// With both fields empty the click is answered by the empty_field toast, without
		// contacting the backend.
		login.findViewById(R.id.imageButton1).performClick();
		assertEquals(login.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());

		card.setText(TestBackend.CARD);
		pin.setText("9999");
		// The IME done action on the PIN field submits just as the button does.
		pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(TestBackend.waitFor(() -> login.getString(R.string.invalid_login).equals(ShadowToast.getTextOfLatestToast())));
		// After a wrong PIN both fields are disabled until a timer enables them again.
		assertFalse(card.isEnabled());
		assertFalse(pin.isEnabled());
		// unblocked by the 5 s timer
		assertTrue(TestBackend.waitFor(card::isEnabled));
		// Once the fields are enabled again, the card field is empty.
		assertEquals("", card.getText().toString());

		backend.stop();
		// Set to null so tearDown does not stop the backend again.
		backend = null;
		card.setText(TestBackend.CARD);
		pin.setText(TestBackend.PIN);
		login.findViewById(R.id.imageButton1).performClick();
		assertTrue(TestBackend.waitFor(() -> login.getString(R.string.connection_timeout).equals(ShadowToast.getTextOfLatestToast())));
		// Unlike a wrong PIN, a timeout leaves the fields enabled and no session.
		assertTrue(card.isEnabled());
		assertTrue(pin.isEnabled());
		assertFalse(UserSession.loggedIn);
	}

	@Test
	public void rotationDuringLoginKeepsTheArrowsWorking() {
		saveLogin(null);
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) c.get().findViewById(R.id.editText2)).setText(TestBackend.CARD);
		((EditText) c.get().findViewById(R.id.editText1)).setText(TestBackend.PIN);
		c.get().findViewById(R.id.imageButton1).performClick();
		// recreate stands for a rotation while the login request is still running; the new
		// instance must still react once the login completes.
		LoginActivity rotated = c.recreate().get();
		assertTrue(TestBackend.waitFor(() -> UserSession.loggedIn));
		rotated.findViewById(R.id.ImageButton21).performClick();
		// The arrow on the recreated instance finishes it, so its click handler was wired up after
		// the rotation.
		assertTrue(rotated.isFinishing());
	}

	@Test
	public void logoutTileEndsSessionAndCancelsAlarms() {
		// Logs in directly, without the login screen, so the index opens with the logout tile.
		UserSession.getInstance().login(TestBackend.CARD, TestBackend.PIN);
		IndexActivityCommon.position = false;
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		assertEquals(index.getString(R.string.logout), IndexActivityCommon.btn[9].tvBig.getText().toString());
		// The UPDATE_REFRESH broadcast, delivered by idling the looper, makes the screen schedule
		// an alarm whose PendingIntent starts UpdateService.
		index.sendBroadcast(new Intent(IndexActivityCommon.UPDATE_REFRESH));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) index.getSystemService(Context.ALARM_SERVICE));
		assertEquals(UpdateService.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		// The logout tile ends the session, cancels that alarm, relabels tile 9 as login, leaves
		// tile 8 enabled and shows exit_login.
		IndexActivityCommon.btn[9].performClick();
		assertFalse(UserSession.loggedIn);
		assertNull(alarms.getNextScheduledAlarm());
		assertEquals(index.getString(R.string.login), IndexActivityCommon.btn[9].tvBig.getText().toString());
		assertTrue(IndexActivityCommon.btn[8].isEnabled());
		assertEquals(index.getString(R.string.exit_login), ShadowToast.getTextOfLatestToast());
	}
}
