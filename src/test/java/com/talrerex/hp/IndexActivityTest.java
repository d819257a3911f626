/*
 * Checks the logged-out IndexActivity: the nine tile labels on btn[1] to btn[9], a right swipe
 * that starts LoginActivity, and the social buttons, each of which opens its URL with ACTION_VIEW.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talrerex.homeport.dataobjects.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

	@Test
	public void publicScreenShowsTilesAndRightSwipeOpensLogin() {
		UserSession.loggedIn = false;
		// Static state shared between tests is reset before the screen is built.
		IndexActivityCommon.position = false;
		IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
		int[] labels = { R.string.info, R.string.faq, R.string.news, R.string.contact, R.string.map,
				R.string.tariffs_prices, R.string.language, R.string.register, R.string.login };
		for (int i = 0; i < labels.length; i++) {
			// btn is indexed from 1, so label i belongs to btn[i + 1].
			assertEquals(activity.getString(labels[i]), IndexActivityCommon.btn[i + 1].tvBig.getText().toString());
		}
		assertTrue(IndexActivityCommon.btn[8].isEnabled());

		long t = SystemClock.uptimeMillis();
		// The swipe is a down, two moves and an up, with x rising from 20 to 260 and y almost
		// fixed, over 50 ms.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 202, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 220, 204, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 260, 205, 0));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void socialControlsOpenSocialUrls() {
		UserSession.loggedIn = false;
		IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
		View arrows = activity.findViewById(R.id.arrow_component);
		ViewGroup screen = (ViewGroup) arrows.getParent();
		// The social buttons' container is found by its place, just before the arrow component in
		// the same parent.
		ViewGroup social = (ViewGroup) screen.getChildAt(screen.indexOfChild(arrows) - 1);
		int[] urls = { R.string.soc1_url, R.string.soc2_url };
		for (int i = 0; i < urls.length; i++) {
			// Each click is followed at once by reading the started intent, so
			// getNextStartedActivity returns only that click's intent.
			social.getChildAt(i).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, next.getAction());
			assertEquals(activity.getString(urls[i]), next.getDataString());
		}
	}
}
