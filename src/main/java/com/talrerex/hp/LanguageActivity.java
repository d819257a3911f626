/*
 * Lets the user pick an app language and restarts the app in it. Buttons are looked up by the
 * names imageView1 to imageView9, matched to codes by position. All of them are dimmed, and only
 * those listed in the enabled_languages resource are made opaque and clickable. Confirming the
 * dialog applies the locale, stores its code in shared preferences, schedules IndexActivity
 * through AlarmManager and exits the process so the app starts fresh.
 */
package com.talrerex.hp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.talrerex.homeport.bitmaps.BitmapUtils;
import com.talrerex.homeport.dataobjects.tiles.LanguageItem;
import com.talrerex.homeport.util.App;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageActivity extends BaseActivity {
	private ArrayList<LanguageItem> list;

	/**
	 * Zero-length, fill-after animations used as fixed opacity settings: 0.3 dims a button, 1.0
	 * shows it fully.
	 */
	private AlphaAnimation alpha = new AlphaAnimation(0.3F, 0.3F);
	private AlphaAnimation alphaUp = new AlphaAnimation(1.0F, 1.0F);

	/**
	 * Position i belongs to the button named imageView(i + 1), so this order must match the
	 * layout.
	 */
	public static final String[] codes = new String[] { "ar", "cs", "en", "fr", "kk", "pl", "ru", "sk", "de" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language_new);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		alphaUp.setDuration(0);
		alphaUp.setFillAfter(true);
		setButtons();
		initBitmaps();
		ArrowComponent ac = (ArrowComponent) findViewById(R.id.arrow_component);
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		ac.setTextsAndListeners(getString(R.string.back), ocl);

	}

	private void setButtons() {
		int i;
		String[] enabledLanguages = getResources().getStringArray(R.array.enabled_languages);

		for (i = 0; i < codes.length; i++){
			Button btn;
			String buttonId = "imageView" + (i + 1);
			btn = (Button) findViewById(getResources().getIdentifier(buttonId, "id", getPackageName()));
			// Every button is dimmed first, so only the enabled ones below become opaque and
			// clickable.
			btn.startAnimation(alpha);
		}

		for (String enLang : enabledLanguages) {
			for (i = 0; i < codes.length; i++) {
				if (enLang.equals(codes[i])) {
					Button btn;
					String buttonId = "imageView" + (i + 1);
					btn = (Button) findViewById(getResources().getIdentifier(buttonId, "id", getPackageName()));
					btn.startAnimation(alphaUp);
					btn.setOnClickListener(onclickLis);
				}
			}
		}
	}

	private OnClickListener onclickLis = new OnClickListener() {
		@Override
		public void onClick(View v) {
			changeLanguage(v);
		}
	};

	public void changeLanguage(View v) {
		final String id = getResources().getResourceName(v.getId());
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.change_lang)
		.setMessage(R.string.change_lang_msg)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling also closes this screen.
				finish();
			}
		})
		.setPositiveButton(R.string.change_lang_restart, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Context c = App.getContext();
				
				// Index from the last character of the resource name, e.g. a name ending in
				// imageView3 gives 3 - 1 = 2, which is "en"; this only works with single-digit
				// suffixes, so at most nine buttons.
				int index = Integer.parseInt(id.substring(id.length() - 1)) - 1;

				String code = codes[index];
				Locale locale = new Locale(code);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

				SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
				// commit writes synchronously, so the code is stored before System.exit ends the
				// process.
				prefs.edit().putString(getString(R.string.locale), code).commit();
				
				Intent mStartActivity = new Intent(c, IndexActivity.class);
				int mPendingIntentId = 123456;
				PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
				// The alarm relaunches IndexActivity immediately after the process exits.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
				System.exit(0);
			}
		}) 
		.show();
	}

	void initBitmaps(){
		// Decodes only the bounds to get the logo's aspect ratio, then scales it to twice the tile
		// height. For example, a 400x100 logo with 50-pixel tiles gives a height of 100 and a
		// width of 100 * 4 = 400.
		int pxs = BitmapUtils.getTilePixels() * 2;

		Resources res = getApplicationContext().getResources();

		ImageView logoIv = (ImageView) findViewById(R.id.img_logo);
		int drawableResourceId = res.getIdentifier(BitmapUtils.getLogoName(), "drawable", getPackageName());

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, drawableResourceId, options);

		double imgAspect = (double) options.outWidth / (double) options.outHeight;

		int newWidth = (int) (pxs * imgAspect);
		Picasso.with(this).load(drawableResourceId)
		.resize(newWidth, pxs)
		.centerCrop()
		.into(logoIv);
	}
}
