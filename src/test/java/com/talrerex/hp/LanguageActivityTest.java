/*
 * Tests the language screen. It checks which flag buttons accept clicks, the confirmation dialog,
 * the exit that the restart ends with, and that the chosen code is stored and used by a later FAQ
 * download. setUp saves the JVM default locale, clears FaqList's download lock and starts the
 * backend. tearDown restores the locale and stops the backend, so later tests start with the same
 * default.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import backend.SoapBackend;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.tiles.FaqList;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The language screen: enabled buttons, confirmation, and the stored language in later requests. */
@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

	private SoapBackend backend;
	private Locale locale;

	@Before
	public void setUp() {
		// Saved so that tearDown can put back whatever default locale the language change leaves.
		locale = Locale.getDefault();
		// Cleared so that loadFromServer below runs its download instead of being skipped as if
		// another download held the lock.
		FaqList.downloadLock = false;
		backend = TestBackend.start();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		backend.stop();
	}

	@Test
	public void confirmedLanguageIsStoredAndSentWithLaterRequests() {
		LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		List<String> enabled = Arrays.asList(activity.getResources().getStringArray(R.array.enabled_languages));
		// Flag views are named imageView1 onward in the order of codes; a view has a click
		// listener exactly when its code is listed in enabled_languages, and a failure reports the
		// code.
		for (int i = 0; i < LanguageActivity.codes.length; i++) {
			int id = activity.getResources().getIdentifier("imageView" + (i + 1), "id", activity.getPackageName());
			assertEquals(LanguageActivity.codes[i], enabled.contains(LanguageActivity.codes[i]),
					activity.findViewById(id).hasOnClickListeners());
		}

		activity.findViewById(R.id.imageView6).performClick(); // pl
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.change_lang_msg), shadowOf(dialog).getMessage().toString());
		// The restart ends with System.exit; a security manager turns it into an exception here.
		System.setSecurityManager(new SecurityManager() {
			// Allowing every other permission check stops the installed manager from breaking
			// unrelated calls during the click.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The exit status is carried in the message so the catch can check that the
				// restart exits with 0.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The click posts work to the main looper; idling runs it, and reaching fail means no
			// exit was attempted.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			fail("no restart");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			// Removed in finally so that a failed assertion does not leave exits blocked for later
			// tests.
			System.setSecurityManager(null);
		}
		// The choice is kept in the preferences file named after the package, under the key held
		// in R.string.locale.
		assertEquals("pl", activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
				.getString(activity.getString(R.string.locale), null));

		FaqList faqs = FaqList.getInstance();
		// The task passed in does nothing; the assertion right after the call relies on
		// loadFromServer having filled the list by the time it returns.
		faqs.loadFromServer(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		});
		// The first title is the one the backend returns for pl, which shows that the stored
		// language was sent with the request.
		assertEquals("Jak wypożyczyć rower?", faqs.cloneList().get(0).title);
	}
}
