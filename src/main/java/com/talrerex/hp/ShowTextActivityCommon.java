/*
 * Shows a title and an HTML body in a WebView, both read from a Bundle that comes in the launching
 * intent and survives recreation through onSaveInstanceState. The body is wrapped in a page styled
 * with colors from app resources. The Callback client sends each clicked link out of the WebView:
 * mailto links go to an email intent, and all others go to a browser. When the bundle asks for it,
 * a terms view is shown, and openTerms opens the stored usage terms on a new text screen.
 */
package com.talrerex.hp;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class ShowTextActivityCommon extends BaseActivity {

	protected Bundle bundle;
	protected String usageTerms;
	/**
	 * Base URL for the loaded page; relative links resolve against it, which is why Callback
	 * strips it off again.
	 */
	protected static final String FAKE = "file:///android_asset/flags/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_text);		
		// First launch reads the intent extras; after recreation the copy saved in
		// onSaveInstanceState under "bundle" is used.
		if (savedInstanceState == null) {
			bundle = getIntent().getExtras();
		} else {
			bundle = savedInstanceState.getBundle("bundle");
		}
		ArrowComponent ac = (ArrowComponent) findViewById(R.id.arrow_component);
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		ac.setTextsAndListeners(getString(R.string.back), ocl);
		TextView tv1 = (TextView) findViewById(R.id.textView1);
		WebView wv = (WebView) findViewById(R.id.webViewA);
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		wv.setWebViewClient(new Callback());
		String title = bundle.getString("title");
		String text = bundle.getString("text");
		usageTerms = bundle.getString("usageTerms");
		if (bundle.getBoolean("showTerms")) {
			TextView tv3 = (TextView) findViewById(R.id.textView3);
			tv3.setVisibility(View.VISIBLE);
		}
		tv1.setText(title);
		int textC = getResources().getColor(R.color.test_text);
		// Drops the first two hex digits, which for an opaque color are the alpha byte: 0xFF336699
		// becomes "ff336699" and then "#336699".
		String textColor = "#" + Integer.toHexString(textC).substring(2);

		int bgC = getResources().getColor(R.color.test_textlist_bg);
		String bgColor = "#" + Integer.toHexString(bgC).substring(2);

		// override HTML default properties of Android
		String CSS_RESET_STYLE  = 
			".reset { margin: 0; padding: 0; font : normal; font-family : inherit; font-size : medium; font-style : normal;   font-variant : normal;  font-weight : normal; text-decoration : none; text-decoration-color : inherit;  text-decoration-line : none; text-decoration-style : solid;  text-indent : 0; color: " + textColor + "; }";
		String style = "<style type=\"text/css\"> body { background-color: " + bgColor +" ; color: " + textColor + "; } "
				+ " h1 { font-size: 1em; } h2 { font-size: .9em; }" + CSS_RESET_STYLE + " </style>";
		// A null text becomes an empty body rather than the word null.
		String container = "<html><header><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"
				+ style + "</header>" + "<body style=\"float:left; text-align:justify; vertical-align:top;\"> "
				+ (text==null ? "" : text) + " </body></html>";
		wv.loadDataWithBaseURL(FAKE, container, "text/html", "UTF-8", "");
	}

	protected void startBrowser(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);		
	}
	
	protected class Callback extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mailto:")) {
			    MailTo mt = MailTo.parse(url);
			    Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
			    startActivity(i);
			    view.reload();			
			} else {
				if (url.contains(FAKE)) 
					url = url.replace(FAKE, "");
				if (!url.startsWith("https://") && !url.startsWith("http://"))
					url = "http://" + url;
				startBrowser(url);
			}
			// Returning true for every URL means the WebView never loads a clicked link itself.
			return (true);
		}
		
		private Intent newEmailIntent(String address, String subject, String body, String cc) {
		    Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		    intent.putExtra(Intent.EXTRA_TEXT, body);
		    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    // CC is added only when the mailto link carries one.
		    if (cc != null) intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
		    intent.setType(getString(R.string.mail_mime));
		    return intent;
		}
	}
	
	/**
	 * Opens another text screen with the terms title and the usageTerms string taken from this
	 * screen's bundle.
	 */
	public void openTerms(View v){
		Intent intent = new Intent(this, ShowTextActivity.class);
		intent.putExtra("title", getString(R.string.terms));
		intent.putExtra("text", usageTerms);
		startActivity(intent);
	}
	
	@Override
	  protected void onSaveInstanceState(Bundle outState) {
		// The whole incoming bundle is stored, so onCreate can rebuild the same title, text and
		// terms state from it.
		super.onSaveInstanceState(outState);
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
	    outState.putBundle("bundle", bundle);
	}	
	
}
