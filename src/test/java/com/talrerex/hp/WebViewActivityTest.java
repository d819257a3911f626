/*
 * Robolectric tests that drive the hosted web flows against a local SOAP backend, which is started
 * fresh for each test. Each test clicks a tile on the index screen, builds the WebViewActivity
 * from the intent that click records, and checks the page URL and Authorization header it loads.
 * Later steps feed page loads and navigations to the WebView's client and follow the activity each
 * one starts. Login state, the index screen's mode and the credit flag are static fields, so setUp
 * and tearDown reset them, and openTile sets the mode before each build.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import backend.SoapBackend;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.UserInfo;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.util.App;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The hosted web flows: each tile's WebView request and what the app does when it ends. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * Started in setUp and stopped in tearDown, so each test gets its own server.
	 */
	private SoapBackend backend;
	/**
	 * Every expected page URL is built from this resource value.
	 */
	private String base;

	@Before
	public void setUp() {
		// This flag is static, so a login left by an earlier test would turn public tile 6 into
		// ReactivateTariff.
		UserSession.loggedIn = false;
		backend = TestBackend.start();
		base = RuntimeEnvironment.getApplication().getString(R.string.ws_url);
	}

	@After
	public void tearDown() {
		backend.stop();
		// This flag is static, so a value set during one test would otherwise reach the next.
		MyAccountActivity.updateCredit = false;
	}

	/** Clicks a tile of the public or logged-in index screen and opens the WebViewActivity it starts. */
	private WebViewActivity openTile(boolean loggedInScreen, int tile) {
		// IndexActivity reads this static mode while it builds its tiles, so it must be set before
		// buildActivity: false selects the public screen and true the logged-in one.
		IndexActivityCommon.position = loggedInScreen;
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// btn is static and is filled by the setup above, so one index means a different tile per
		// screen: 6 is tariffs on the public screen and AddCredit on the logged-in one.
		IndexActivityCommon.btn[tile].performClick();
		// The click only records an intent and does not start the activity, so the test builds the
		// activity from that intent.
		Intent next = shadowOf(index).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
	}

	private ShadowWebView web(WebViewActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView));
	}

	/** Checks the page the WebView was given, and that Basic credentials go with it only when auth is set. */
	private void assertLoaded(WebViewActivity activity, String method, boolean auth) {
		// Source and Culture must follow the method query in exactly this order, because the check
		// compares whole strings.
		assertEquals(base + method + "&Source=hp_szczecin-1.8.5-pl&Culture=en", web(activity).getLastLoadedUrl());
		Map<String, String> headers = web(activity).getLastAdditionalHttpHeaders();
		// A load without extra headers gives a null map, so both a null map and a missing entry
		// count as no auth.
		assertEquals(auth ? "Basic MTIzNDU2Nzg5OjEyMzQ=" : null, headers == null ? null : headers.get("Authorization"));
	}

	/** The hosted page navigates to url and finishes loading it. */
	private void pageFinishes(WebViewActivity activity, String url) {
		WebView wv = activity.findViewById(R.id.webView);
		// The page-load callbacks run first, as they would on a real load, and only then is the
		// navigation offered to the client.
		web(activity).performSuccessfulPageLoadClientCallbacks();
		web(activity).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		// Idling the main looper lets work the client posted, such as starting the next activity,
		// run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent next(Activity activity, Class<?> expected) {
		// getNextStartedActivity removes the intent it returns. If nothing was started, next is
		// null and getComponent throws before assertEquals runs.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void publicTariffsLoadBusinessRulesPage() {
		WebViewActivity activity = openTile(false, 6);
		assertLoaded(activity, "method=GetBusinessRules", false);
	}

	@Test
	public void registerEndPageLogsInNewCustomer() {
		WebViewActivity activity = openTile(false, 8);
		assertLoaded(activity, "method=CreateCustomer", false);

		// a page of the form with the hidden fields still empty changes nothing
		pageFinishes(activity, base + "method=CreateCustomer&card=&pin=");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Only the end page with hmp-hosting=end and a filled card and PIN starts LoginActivity,
		// and the card and PIN are passed on as extras.
		pageFinishes(activity, base + "method=CreateCustomer&hmp-hosting=end&card=" + TestBackend.CARD + "&pin=" + TestBackend.PIN);
		Intent login = next(activity, LoginActivity.class);
		assertEquals(TestBackend.CARD, login.getStringExtra("card"));
		assertEquals(TestBackend.PIN, login.getStringExtra("pin"));

		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// The login answers asynchronously, so the test polls instead of asserting at once.
		assertTrue(TestBackend.waitFor(() -> shadowOf(loginActivity).peekNextStartedActivity() != null));
		assertTrue(next(loginActivity, IndexActivity.class).getBooleanExtra("positionLogin", false));
		assertTrue(UserSession.loggedIn);
	}

	@Test
	public void addCreditAsksBeforeLeavingAndEndOpensMyAccount() {
		// Logging in directly makes the logged-in tiles and Basic auth available without going
		// through LoginActivity.
		UserSession.getInstance().login(TestBackend.CARD, TestBackend.PIN);
		WebViewActivity activity = openTile(true, 6);
		assertLoaded(activity, "method=AddCredit", true);

		ReflectionHelpers.setField(web(activity), "originalUrl", null); // no page has loaded yet
		// Back during a payment does not leave at once: it shows the rollback dialog and starts
		// nothing until the positive button is pressed.
		activity.onBackPressed();
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.payment_rollback), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(next(activity, IndexActivity.class).getBooleanExtra("positionLogin", false));

		UserInfo.getInstance().balance = 5f; // stored before the top-up; the stand-in holds 29.5
		// The end of AddCredit opens MyAccountActivity, which has to fetch the balance rather than
		// show the 5 stored above.
		pageFinishes(activity, base + "method=AddCredit&hmp-hosting=end");
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, next(activity, MyAccountActivity.class)).setup().get();
		TextView credit = (TextView) account.findViewById(R.id.credit);
		// App.currentTask returning to null marks the account screen's backend request as
		// finished, and only then is the credit text final.
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
		assertEquals("29.5", credit.getText().toString());
	}

	@Test
	public void rentReturnLeavesToLoggedInIndexWithUpdate() {
		UserSession.getInstance().login(TestBackend.CARD, TestBackend.PIN);
		WebViewActivity activity = openTile(true, 7);
		assertLoaded(activity, "method=RentBikeExternal", true);

		// Unlike AddCredit, back leaves straight away, and the intent also carries triggerUpdate.
		activity.onBackPressed();
		Intent index = next(activity, IndexActivity.class);
		assertTrue(index.getBooleanExtra("positionLogin", false));
		assertTrue(index.getBooleanExtra("triggerUpdate", false));
	}

	@Test
	public void loggedInTariffsReactivateWithAuthorization() {
		UserSession.getInstance().login(TestBackend.CARD, TestBackend.PIN);
		// The same public tile 6 gives ReactivateTariff with auth once a session exists, so the
		// page depends on the login and not on the screen.
		WebViewActivity activity = openTile(false, 6);
		assertLoaded(activity, "method=ReactivateTariff", true);
	}
}
