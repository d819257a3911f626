/*
 * Exercises the account and motor-mode screens, opened through LoggedInTest's tile helper, which
 * clicks a tile and returns the intent it started. The account test checks stored profile fields,
 * then downloaded cards and contracts, the contract-detail text screen and its link handling, and
 * finally the offline path. The motor-mode tests drive touches on the picture and the back arrow.
 * They use ShadowPausedAsyncTask.overrideExecutor to hold upload tasks, so a second choice can be
 * made while the first upload has not finished.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.UpdateCustomer;
import com.talrerex.homeport.dataobjects.UserInfo;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.util.App;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Tiles 1 and 2 of the logged-in screen: my account and the e-bike motor mode. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest extends LoggedInTest {

	private static String text(ViewGroup v, int... path) {
		// Every index but the last descends one level of ViewGroups, and the last one picks the
		// TextView; for example text(contracts, 0, 0, 1) reads child 1 of child 0 of row 0.
		for (int i = 0; i < path.length - 1; i++)
			v = (ViewGroup) v.getChildAt(path[i]);
		return ((TextView) v.getChildAt(path[path.length - 1])).getText().toString();
	}

	@Test
	public void myAccountShowsStoredThenDownloadedDataAndContractDetails() {
		MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class, tile(1, MyAccountActivity.class)).setup().get();
		// Each field is followed by a separator, so all four values are checked at once, including
		// an empty one.
		String shown = "";
		for (int id : new int[] { R.id.name, R.id.email, R.id.tel, R.id.credit })
			shown += ((TextView) a.findViewById(id)).getText() + "|";
		assertEquals("Inż. Anna Maria Kowalska|anna.kowalska@example.org|+48 601 234 567|29.5|", shown);
		final ViewGroup cards = (ViewGroup) a.findViewById(R.id.tl_cards);
		ViewGroup contracts = (ViewGroup) a.findViewById(R.id.tl_contracts);
		// Polls until the download task has ended and the card table has two children; the card is
		// read from row 1.
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null && cards.getChildCount() == 2));
		assertEquals("123456790 5678", text(cards, 1, 0) + " " + text(cards, 1, 1));
		assertEquals("Annual member", text(contracts, 0, 0, 0));
		assertEquals("01/01/2026", text(contracts, 0, 0, 1));
		assertEquals("31/12/2026", text(contracts, 0, 1, 1));

		contracts.getChildAt(0).performClick();
		Intent details = shadowOf(a).getNextStartedActivity();
		// The contract's details open as HTML text that includes its price row.
		assertTrue(details.getStringExtra("text").contains("<td>1h</td><td>Price</td><td>2.0</td>"));
		ShowTextActivity show = Robolectric.buildActivity(ShowTextActivity.class, details).setup().get();
		// textView3 opens the contract's rule text on a further text screen.
		show.findViewById(R.id.textView3).performClick();
		assertEquals("Up to 2 bikes at a time. Rides over 30 minutes are charged.",
				shadowOf(show).getNextStartedActivity().getStringExtra("text"));
		WebView wv = (WebView) show.findViewById(R.id.webViewA);
		// A link that arrives with the asset prefix is turned into an http URL and opened in
		// another activity, and the WebView itself loads nothing.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file:///android_asset/flags/www.example.org");
		assertEquals("http://www.example.org", shadowOf(show).getNextStartedActivity().getDataString());
		assertNull(shadowOf(wv).getLastLoadedUrl());

		// Offline: the stored cards and contracts show, and a refresh brings the network dialog.
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		// Points every stored contract at a rule id with no stored text, so the offline detail
		// intent carries no text.
		DatabaseManager.getInstance(a).getWritableDatabase().execSQL("UPDATE table_customer_contracts SET businessRuleExtId = 'FM9'");
		MyAccountActivity off = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		// Offline, the cards and contracts come from the database written by the earlier download.
		assertEquals("123456790", text((ViewGroup) off.findViewById(R.id.tl_cards), 1, 0));
		assertEquals("Annual member", text((ViewGroup) off.findViewById(R.id.tl_contracts), 0, 0, 0));
		((ViewGroup) off.findViewById(R.id.tl_contracts)).getChildAt(0).performClick(); // no stored rule FM9
		assertNull(shadowOf(off).getNextStartedActivity().getStringExtra("text"));
		// A refresh while offline only brings up the dialog saying the data shown is local.
		off.findViewById(R.id.loader).performClick();
		assertEquals(off.getString(R.string.unable_connect_localdata),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static String shown(ImageView img) {
		// Robolectric records a bitmap's source in its description, so the resource name can be
		// matched; any other drawable gives an empty string.
		return img.getDrawable() instanceof BitmapDrawable
				? shadowOf(((BitmapDrawable) img.getDrawable()).getBitmap()).getDescription() : "";
	}

	@Test
	public void motorModeTouchPicksZoneAndLeavingSavesPower() {
		MotorModeActivity a = Robolectric.buildActivity(MotorModeActivity.class, tile(2, MotorModeActivity.class)).setup().get();
		final ImageView img = (ImageView) a.findViewById(R.id.imageView2);
		assertTrue(TestBackend.waitFor(() -> shown(img).contains("mm3_1344px"))); // stored 60
		long t = SystemClock.uptimeMillis();
		// A touch at the right edge, x = width - 1 and y = 10, picks the highest zone.
		img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, img.getWidth() - 1, 10, 0));
		assertTrue(TestBackend.waitFor(() -> shown(img).contains("mm5_1344px")));

		a.findViewById(R.id.textView4).performClick(); // back arrow
		assertTrue(TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		// Leaving through the back arrow uploads the choice, and the toast reports the saved
		// power.
		assertEquals("Motor power saved: 100 %", ShadowToast.getTextOfLatestToast());
		// The cached value is zeroed first, so the 100 after reloading must have come from the
		// server.
		UserInfo.getInstance().eBikeMotorPower = 0;
		UserInfo.getInstance().loadFromServer(UserSession.getInstance().getUserID(), null);
		assertEquals(100, UserInfo.getInstance().eBikeMotorPower);
	}

	/** Touches the motor-mode picture at x and leaves with the back arrow. */
	private static void choose(MotorModeActivity a, float x) {
		long t = SystemClock.uptimeMillis();
		a.findViewById(R.id.imageView2).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		a.findViewById(R.id.textView4).performClick();
	}

	@Test
	public void motorPowerPickedDuringAnUploadIsUploadedButNotClaimedWhenLockIsHeld() throws InterruptedException {
		MotorModeActivity first = Robolectric.buildActivity(MotorModeActivity.class, tile(2, MotorModeActivity.class)).setup().get();
		MotorModeActivity again = Robolectric.buildActivity(MotorModeActivity.class).setup().get();
		ArrayList<Runnable> held = new ArrayList<>();
		// From here on, AsyncTask work is added to held instead of being executed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// The right-edge touch picks 100 on the first screen, and leaving queues its upload.
		choose(first, first.findViewById(R.id.imageView2).getWidth() - 1); // 100
		Thread upload = new Thread(held.remove(0));
		upload.start();
		upload.join(); // 100 is sent; the task's end still waits for the main thread
		choose(again, 0); // 20, picked on the reopened screen
		// Later tasks run normally again, and the tasks still held are started on their own
		// threads.
		ShadowPausedAsyncTask.reset();
		held.forEach(r -> new Thread(r).start());
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null && "Motor power saved: 20 %".equals(ShadowToast.getTextOfLatestToast())));
		UserInfo.getInstance().loadFromServer(UserSession.getInstance().getUserID(), null);
		// The server ends with 20, the later choice, even though the upload of 100 started first.
		assertEquals(20, UserInfo.getInstance().eBikeMotorPower);

		// Another upload holds the lock: nothing is sent, and no toast says it was saved.
		MotorModeActivity third = Robolectric.buildActivity(MotorModeActivity.class).setup().get();
		int toasts = ShadowToast.shownToastCount();
		// The lock stands for another upload in progress, so this choice is neither sent nor
		// announced.
		UpdateCustomer.uploadLock = true;
		choose(third, third.findViewById(R.id.imageView2).getWidth() - 1);
		// The wait result is kept so that the lock is released before asserting, even if the wait
		// failed.
		boolean ended = TestBackend.waitFor(() -> App.currentTask == null);
		UpdateCustomer.uploadLock = false;
		assertTrue(ended);
		// The toast count is unchanged, so no saved message appeared.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
