package com.talrerex.hp;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches an activity passes in through onTouchEvent into swipe and double-tap
 * callbacks. A fling counts as a swipe when it travels at least SWIPE_MIN_DISTANCE pixels and
 * is faster than SWIPE_MIN_VELOCITY pixels per second along its main axis.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener
{
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_RIGHT = 3;
	public static final int SWIPE_LEFT = 4;

	/**
	 * In pixels, measured between the down event and the last move event.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	/**
	 * In pixels per second, the unit GestureDetector reports.
	 */
	private static final int SWIPE_MIN_VELOCITY = 100;

	private final GestureDetector detector;
	private final SimpleGestureListener listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener)
	{
		// The filter is its own listener, so the detector calls onFling and onDoubleTap below.
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
	}

	/**
	 * Feeds one touch event to the detector; the callers ignore the result and dispatch the event
	 * as usual.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		return detector.onTouchEvent(event);
	}

	/**
	 * The longer axis of the movement decides between a horizontal and a vertical swipe; a
	 * finger moving to the right is SWIPE_RIGHT, one moving down is SWIPE_DOWN.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// The down event can be missing when the gesture began before the detector saw it.
		if(e1 == null || e2 == null)
		{
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();

		// Equal travel on both axes counts as horizontal. E.g. dx 150, dy -80 at velocityX 120 is
		// SWIPE_RIGHT.
		if(Math.abs(dx) >= Math.abs(dy))
		{
			if(Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY)
			{
				return false;
			}
			listener.onSwipe(dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT);
		}
		else
		{
			if(Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY)
			{
				return false;
			}
			listener.onSwipe(dy > 0 ? SWIPE_DOWN : SWIPE_UP);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		listener.onDoubleTap();
		return true;
	}

	/**
	 * Implemented by the activities that create the filter.
	 */
	public interface SimpleGestureListener
	{
		void onSwipe(int direction);

		void onDoubleTap();
	}
}
