package com.talrerex;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import backend.SoapBackend;

import com.talrerex.hp.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: runs the stand-in backend on the port of the app's enviroment_url, and waits for
 * the app's background tasks while the main looper runs.
 */
public final class TestBackend {

	public static final String CARD = "123456789";
	public static final String PIN = "1234";

	private TestBackend() {
	}

	public static SoapBackend start() {
		// A URL without an explicit port gives -1 here.
		return SoapBackend.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.enviroment_url)).getPort());
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		// 200 rounds of 50 ms looper time make the ten seconds; each round also sleeps 50 ms of
		// real time so background threads can go on.
		for (int i = 0; i < 200; i++) {
			// Runs the tasks posted to the paused main looper, such as AsyncTask results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}
}
