package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.SoapBackend;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.util.App;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Base of the tests of the logged-in screen's jobs: the stand-in backend runs and its customer is
 * logged in through UserSession.
 */
public abstract class LoggedInTest {

	protected SoapBackend backend;

	@Before
	public void logIn() {
		// Statics outlive a test in the same JVM, so the session flag and the current task are
		// reset before the next login.
		UserSession.loggedIn = false;
		App.currentTask = null;
		backend = TestBackend.start();
		UserSession.getInstance().login(TestBackend.CARD, TestBackend.PIN);
	}

	@After
	public void logOut() {
		backend.stop();
		UserSession.loggedIn = false;
		// This flag is static. It is cleared so a screen built later without the positionLogin
		// extra starts with it false.
		IndexActivityCommon.position = false;
	}

	/** The logged-in screen, as the login opens it. */
	static IndexActivity loggedInScreen() {
		return Robolectric.buildActivity(IndexActivity.class,
				new Intent(App.getContext(), IndexActivity.class).putExtra("positionLogin", true)).setup().get();
	}

	/** Clicks a tile of the logged-in screen and returns the intent it starts for that screen. */
	static Intent tile(int n, Class<?> screen) {
		IndexActivity index = loggedInScreen();
		// btn is static and holds the tiles of the screen just built, so tile n is btn[n].
		IndexActivityCommon.btn[n].performClick();
		Intent started = shadowOf(index).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}
}
