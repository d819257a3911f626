package com.talrerex.hp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Refresh indicator of the list screens: its image spins while data is loading. It spins from
 * the start, because the screens begin loading at once and call stop() when the first load ends;
 * start() is called again on a manual refresh.
 */
public class Loader extends ImageView
{
	/** One full turn takes this many milliseconds. */
	private static final long TURN_MILLIS = 1000;

	public Loader(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		start();
	}

	/**
	 * Spins the image around its centre until stop() is called.
	 */
	public void start()
	{
		RotateAnimation rotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(TURN_MILLIS);
		// Linear pacing with infinite repeats keeps the speed even across the 360 to 0 seam.
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		// Replaces any running animation, so calling start() again does not stack turns.
		startAnimation(rotate);
	}

	/**
	 * Stops the spinning and leaves the image at rest.
	 */
	public void stop()
	{
		clearAnimation();
	}
}
