package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.UserInfo;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.util.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Tiles 1 and 2 of the logged-in screen: my account and the e-bike motor mode. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest extends LoggedInTest {

	private static String text(ViewGroup v, int... path) {
		for (int i = 0; i < path.length - 1; i++)
			v = (ViewGroup) v.getChildAt(path[i]);
		return ((TextView) v.getChildAt(path[path.length - 1])).getText().toString();
	}

	@Test
	public void myAccountShowsStoredThenDownloadedDataAndContractDetails() {
		MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class, tile(1, MyAccountActivity.class)).setup().get();
		String shown = "";
		for (int id : new int[] { R.id.name, R.id.email, R.id.tel, R.id.credit })
			shown += ((TextView) a.findViewById(id)).getText() + "|";
		assertEquals("Inż. Anna Maria Kowalska|anna.kowalska@example.org|+48 601 234 567|29.5|", shown);
		final ViewGroup cards = (ViewGroup) a.findViewById(R.id.tl_cards);
		ViewGroup contracts = (ViewGroup) a.findViewById(R.id.tl_contracts);
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null && cards.getChildCount() == 2));
		assertEquals("123456790 5678", text(cards, 1, 0) + " " + text(cards, 1, 1));
		assertEquals("Annual member", text(contracts, 0, 0, 0));
		assertEquals("01/01/2026", text(contracts, 0, 0, 1));
		assertEquals("31/12/2026", text(contracts, 0, 1, 1));

		contracts.getChildAt(0).performClick();
		Intent details = shadowOf(a).getNextStartedActivity();
		assertTrue(details.getStringExtra("text").contains("<td>1h</td><td>Price</td><td>2.0</td>"));
		ShowTextActivity show = Robolectric.buildActivity(ShowTextActivity.class, details).setup().get();
		show.findViewById(R.id.textView3).performClick();
		assertEquals("Up to 2 bikes at a time. Rides over 30 minutes are charged.",
				shadowOf(show).getNextStartedActivity().getStringExtra("text"));

		// Offline: the stored cards and contracts show, and a refresh brings the network dialog.
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		MyAccountActivity off = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		assertEquals("123456790", text((ViewGroup) off.findViewById(R.id.tl_cards), 1, 0));
		assertEquals("Annual member", text((ViewGroup) off.findViewById(R.id.tl_contracts), 0, 0, 0));
		off.findViewById(R.id.loader).performClick();
		assertEquals(off.getString(R.string.unable_connect_localdata),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static String shown(ImageView img) {
		return img.getDrawable() instanceof BitmapDrawable
				? shadowOf(((BitmapDrawable) img.getDrawable()).getBitmap()).getDescription() : "";
	}

	@Test
	public void motorModeTouchPicksZoneAndLeavingSavesPower() {
		MotorModeActivity a = Robolectric.buildActivity(MotorModeActivity.class, tile(2, MotorModeActivity.class)).setup().get();
		final ImageView img = (ImageView) a.findViewById(R.id.imageView2);
		assertTrue(TestBackend.waitFor(() -> shown(img).contains("mm3_1344px"))); // stored 60
		long t = SystemClock.uptimeMillis();
		img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, img.getWidth() - 1, 10, 0));
		assertTrue(TestBackend.waitFor(() -> shown(img).contains("mm5_1344px")));

		a.findViewById(R.id.textView4).performClick(); // back arrow
		assertTrue(TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("Motor power saved: 100 %", ShadowToast.getTextOfLatestToast());
		UserInfo.getInstance().eBikeMotorPower = 0;
		UserInfo.getInstance().loadFromServer(UserSession.getInstance().getUserID(), null);
		assertEquals(100, UserInfo.getInstance().eBikeMotorPower);
	}
}
