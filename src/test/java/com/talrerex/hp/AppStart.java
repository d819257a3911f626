package com.talrerex.hp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import backend.SoapBackend;

import com.talrerex.TestBackend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the stand-in backend and the manifest's launcher activity in
 * Robolectric, then writes a screenshot of its window to target/screenshot.png. Not named like a
 * test, so the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		SoapBackend backend = TestBackend.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// The launcher is read from the manifest, so a change of launcher activity needs no
			// change here.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			// Taken before setup, so the one-second wait below counts from the activity's start.
			final long start = SystemClock.uptimeMillis();
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			final ImageView logo = (ImageView) activity.findViewById(R.id.img_logo);
			// The logo is loaded asynchronously. The screenshot is not taken until the view has a
			// drawable.
			TestBackend.waitFor(() -> logo.getDrawable() != null);
			// Picasso fades its images in.
			TestBackend.waitFor(() -> SystemClock.uptimeMillis() > start + 1000);
			// The decor view is the window's top view, so the image covers the whole window and
			// not only the content view.
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// FileOutputStream does not create directories, so target/ must already exist.
			try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + launcher.getName() + "; screenshot: target/screenshot.png");
		} finally {
			backend.stop();
		}
	}
}
