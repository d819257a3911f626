/*
 * Integer keys naming the app's images, used to pick entries from IndexActivityCommon.sIcons, as
 * BitmapLoader does with PLACEHOLDER_TILE_IMG. The values are plain ints, so nothing stops two
 * names from sharing a value or a caller from passing some other int.
 */
package com.talrerex.homeport.bitmaps;

public class ImagesIdetificator
{
	public static final int LOGOUT_IMG = 0;
	public static final int INFO_IMG = 1;
	public static final int FAQ_IMG = 2;
	public static final int NEWS_IMG = 3;
	public static final int CONTACTS_IMG = 4;
	public static final int MAP_IMG = 5;
	public static final int TARIF_IMG = 6;
	public static final int LANGUAGE_IMG = 7;
	public static final int REGISTRATION_IMG = 8;
	public static final int LOGIN_IMG = 9;
	public static final int MY_ACCOUNT_IMG = 10;
	public static final int EBIKE_IMG = 11;
	public static final int FIND_BIKE_LOCK_IMG = 12;

	public static final int RENTALS_IMG = 13;
	public static final int PAYMENTS_IMG = 14;
	public static final int CREDIT_IMG = 15;
	public static final int RENT_BIKE_IMG = 16;
	public static final int LOCK_IMG = 17;
	public static final int CLOCK_IMG = 18;
	/**
	 * BitmapLoader reads this key for the drawable it shows while a BitmapWorkerTask is still
	 * decoding.
	 */
	public static final int PLACEHOLDER_TILE_IMG = 19;
	public static final int LOGO_IMG = 20;
	public static final int ARROW_LEFT_IMG = 21;
	public static final int ARROW_LEFT_PRESSED_IMG = 22;
	public static final int ARROW_RIGHT_IMG = 23;
	public static final int ARROW_RIGHT_PRESSED_IMG = 24;
	public static final int MM1_IMG = 25;
	public static final int MM2_IMG = 26;
	public static final int MM3_IMG = 27;
	public static final int MM4_IMG = 28;
	public static final int MM5_IMG = 29;

	public static final int EMAIL_IMG = 30;
	public static final int CALLCENTRUM_IMG = 31;
	public static final int CONTACT_FORM_IMG = 32;
	public static final int BIKE_MAP_IMG = 33;
	public static final int LOCK_MAP_IMG = 34;
	public static final int FRAME3_IMG = 35;
	/**
	 * This key has the same value, 35, as FRAME3_IMG, so either name selects the same entry
	 * wherever these keys are looked up.
	 */
	public static final int LOGIN_BIG_IMG = 35;
	public static final int FRAME1_IMG = 36;
	public static final int FRAME2_IMG = 37;
	public static final int FRAME4_IMG = 39;
	public static final int FRAME5_IMG = 40;
	public static final int FRAME6_IMG = 41;

	/**
	 * Keys from here on continue the same sequence, 42 through 50, one for each M-numbered image.
	 */
	public static final int M0_IMG = 42;
	public static final int M1_IMG = 43;
	public static final int M2_IMG = 44;
	public static final int M3_IMG = 45;
	public static final int M4_IMG = 46;
	public static final int M5_IMG = 47;
	public static final int M6_IMG = 48;
	public static final int M7_IMG = 49;
	public static final int M8_IMG = 50;
}
