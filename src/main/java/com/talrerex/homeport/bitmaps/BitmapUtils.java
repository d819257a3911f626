package com.talrerex.homeport.bitmaps;

import android.util.DisplayMetrics;

import com.talrerex.homeport.util.App;

/**
 * Screen-dependent image sizes in pixels, taken from the shorter side of the display so that they
 * do not change with the orientation.
 */
public class BitmapUtils
{
	/**
	 * Base size of the menu tile images: an eighth of the shorter screen side. Callers scale it,
	 * e.g. tile icons at 4/3, the logo height at 2 and the login picture at 3 times this value.
	 */
	public static int getTilePixels()
	{
		// E.g. a 1080 x 1920 screen gives 1080 / 8 = 135 pixels; integer division rounds down.
		return getShorterSide() / 8;
	}

	/**
	 * Size of the motor-mode picture: the shorter screen side; MotorModeActivity shows it at two
	 * thirds of this.
	 */
	public static int getMMPixels()
	{
		return getShorterSide();
	}

	/**
	 * Name of the logo drawable, looked up with getIdentifier(name, "drawable", package).
	 */
	public static String getLogoName()
	{
		return "logo";
	}

	private static int getShorterSide()
	{
		DisplayMetrics dm = App.getContext().getResources().getDisplayMetrics();
		// Turning the device only swaps width and height, so this value stays the same.
		return Math.min(dm.widthPixels, dm.heightPixels);
	}
}
