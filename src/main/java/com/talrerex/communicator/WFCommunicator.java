/*
 * Drives a WebView through hosted registration and credit pages, keeping every navigation inside
 * the view and showing a non-cancellable progress dialog while pages load. When a finished page
 * URL contains END_STR, WebViewActivity.operation decides the next step: registration opens
 * LoginActivity with card and pin extras, and a credit charge opens MyAccountActivity. With
 * frontend 2.0, card and pin are read from the URL query. Otherwise injected JavaScript passes the
 * page HTML to MyJavaScriptInterface.parseHTML, which reads the hidden inputs with jsoup. The
 * logMeIn and goToMyAccount flags keep each launch to one per arming.
 */
package com.talrerex.communicator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyUtil;
import com.talrerex.hp.LoginActivity;
import com.talrerex.hp.MyAccountActivity;
import com.talrerex.hp.R;
import com.talrerex.hp.WebViewActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Web view frontend communicator.
 * 
 * Gets back numbers in hidden fields when returning to app.
 */
public class WFCommunicator extends WebViewClient {
    // params
    private static final String TAG = WFCommunicator.class.getSimpleName();
    /**
     * Operation markers compared with WebViewActivity.operation in onPageFinished; only
     * OP_REGISTER and OP_CHARGE_CREDIT are checked there.
     */
    public static final String OP_BUSINESS_RULES = "method=GetBusinessRules";
    public static final String OP_REGISTER_OLD = "RegisterUser.ashx";
    public static final String OP_REGISTER = "method=CreateCustomer";
    public static final String OP_CHARGE_CREDIT_OLD = "ExecCommand.ashx?Name=Payment";
    public static final String OP_RENT_RETURN_BIKE = "method=RentBikeExternal";
	public static final String OP_REACTIVATE_TARIFF = "method=ReactivateTariff";
    public static final String OP_CHARGE_CREDIT = "method=AddCredit";
    /**
     * Marks the final page of a hosted flow; onPageFinished acts only on URLs containing it.
     */
    public static final String END_STR = "hmp-hosting=end";

    // payment pages and their CVC fields
    private static final String BT_PAGE = "tkhs-online-payment";
    private static final String BT_CVC = "cvv";

	private static final String PP_PAGE = "paypal";
	private static final String PP_CVC = "cvv2_number";

	private static final String GP_PAGE = "fsfsdfsdfsdfsdf";
	private static final String GP_CVC = "fsfsdfsdfsdfsdf";

	private static final String FA_PAGE = "mastercard";
	private static final String FA_CVC = "Securecode";

	// flag if frontend 2.0 is enabled
	public static final boolean frontend_2_enabled = App.getContext()
			.getResources().getBoolean(R.bool.frontend_2_0_enabled);

	// web service url
	public static final String URL = frontend_2_enabled ? App.getContext()
			.getString(R.string.ws_url) : App.getContext().getString(
			R.string.ws_url_old);

    // javaScriptStr for jsoup to parse html elements:
    public static String javaScriptStr = "javascript:window.HtmlViewer.showHTML('<html>'"
	    + "+document.getElementsByTagName('html')[0].innerHTML+'</html>');";

    // members
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Filled by parseCardPin or parseHTML and sent as LoginActivity extras; they start empty so
     * startLogin never puts null.
     */
    private String card = "";
    private String pin = "";
    /**
     * One-shot guards, true after construction and cleared by startLogin and startMyAccount, so
     * repeated finish events on an end-marker URL do not relaunch.
     */
    private boolean logMeIn;
    private boolean goToMyAccount;

    public WFCommunicator(Context context) {
	this.context = context;
	logMeIn = true;
	goToMyAccount = true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	String realUrl = !url.startsWith("https://") && !url.startsWith("http://") ? "http://"
		+ url
		: url;
	view.loadUrl(realUrl);

	// Returning true tells WebView the load is handled here, so it does not also open the original
	// URL.
	return true;

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	// The dialog is created here or in onLoadResource, whichever runs first, and is then reused;
	// it cannot be dismissed by touch or back.
	if (progressDialog == null) {
	    progressDialog = new ProgressDialog(this.context);
	    progressDialog.setMessage(this.context
		    .getString(R.string.loading_wait));
	    progressDialog.show();
	    progressDialog.setCanceledOnTouchOutside(false);
	    progressDialog.setCancelable(false);
	} else {
	    progressDialog.show();
	}
    }

    @Override
    public void onPageFinished(WebView view, String url) {
	// In the old frontend, the script sends the whole page HTML to parseHTML of the interface
	// exposed as HTMLOUT.
	if (!frontend_2_enabled) {
	    String jsStr = "javascript:window.HTMLOUT.parseHTML('<html>'"
		    + "+document.getElementsByTagName('html')[0].innerHTML+'</html>');";

	    // On API 16 and later the prefix is removed, so the script calls HTMLOUT.parseHTML
	    // directly.
	    if (Build.VERSION.SDK_INT >= 16) {
		jsStr = jsStr.replace("window.", "");
	    }

	    if (url.contains(END_STR)
		    && WebViewActivity.operation.equals(OP_REGISTER)) {
		view.loadUrl(jsStr, null);
	    }

	    if (url.contains(END_STR)
		    && WebViewActivity.operation.equals(OP_CHARGE_CREDIT)) {
		startMyAccount();
	    }
	} else {
	    // 2.0 frontend
	    if (url.contains(this.context.getString(R.string.hidden_field_name_card))
		    && url.contains(this.context
			    .getString(R.string.hidden_field_name_pin))) {
		// In the 2.0 flow, card and pin arrive as URL query parameters, and both names must appear
		// before parsing.
		parseCardPin(url);
	    }

	    // startLogin parses the URL again and clears logMeIn, so the registration end page leads
	    // to one login launch.
	    if (url.contains(END_STR)
		    && WebViewActivity.operation.equals(OP_REGISTER) && logMeIn) {
		startLogin(url);
	    }

	    if (url.contains(END_STR)
		    && WebViewActivity.operation.equals(OP_CHARGE_CREDIT)
		    && goToMyAccount) {
		startMyAccount();
	    }

	}

	// Runs for both frontends, hiding the dialog shown in onPageStarted.
	if (progressDialog.isShowing()) {
	    progressDialog.dismiss();
	}

    }

    /**
     * Called with a URL from the 2.0 flow, or with null from parseHTML, which skips URL parsing
     * and sends the values already captured. NEW_TASK lets the start work from a non-activity
     * context.
     */
    private void startLogin(String url) {
	// disable this method to log in in once, really important!!!
	logMeIn = false;

	Intent intent = new Intent(this.context, LoginActivity.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	// put hidden values into intent
	if (url != null) {
	    parseCardPin(url);
	}

	intent.putExtra(this.context.getString(R.string.hidden_field_name_card),
		card);
	intent.putExtra(this.context.getString(R.string.hidden_field_name_pin),
		pin);

	this.context.startActivity(intent);
    }

    private void startMyAccount() {
	// disable this method to open once, really important!!!
	goToMyAccount = false;
	// Static flag on MyAccountActivity, raised before the launch that follows a finished credit
	// charge.
	MyAccountActivity.updateCredit = true;

	Intent intent = new Intent(this.context, MyAccountActivity.class);
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	this.context.startActivity(intent);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
	    String description, String failingUrl) {
	Log.e("HTTP COM ERR: ", errorCode + ":" + description + ":" + failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
	    SslError error) {
	// Cancelling stops loading the page whose certificate failed instead of proceeding.
	handler.cancel();
	Log.e("SSL COM ERR: ", "" + error.toString());
    }

    /**
     * loading progress
     */
    @Override
    public void onLoadResource(WebView view, String url) {
	// Only creates and shows the dialog when none exists; unlike onPageStarted, an existing hidden
	// dialog stays hidden.
	if (progressDialog == null) {
	    progressDialog = new ProgressDialog(this.context);
	    progressDialog.setMessage(this.context
		    .getString(R.string.loading_wait));
	    progressDialog.show();
	    progressDialog.setCanceledOnTouchOutside(false);
	    progressDialog.setCancelable(false);
	}
    }

    /**
     * Builds the source parameter. For example, package "com.talrerex.hp", version "2.2" and locale
     * "cz" give "Source=hp-2.2-cz". It returns an empty string if the package lookup fails.
     */
    public static String getSourceString() {
	String source = "";
	try {
	    // package without com.talrerex
	    String pckg = App.getContext().getPackageName()
		    .replace("com.talrerex.", "");
	    // apk version
	    String version = App.getContext().getPackageManager()
		    .getPackageInfo(App.getContext().getPackageName(), 0).versionName;
	    // country formatted like cz/en/de...
	    String locale = App.getContext().getString(
		    R.string.locale_country);
	    // hill-prague-home-2.2
	    source = "Source=" + pckg + "-" + version + "-" + locale;
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}

	return source;
    }

    /**
     * Builds the Culture query parameter from MyUtil.getLanguageCode().
     */
    public static String getLangString() {
	return "Culture=" + MyUtil.getLanguageCode();
    }

    /**
     * Fetches card and pin from web url
     */
    private void parseCardPin(String url) {
	// Each query part is split at its first "="; a part with no value gives an empty string.
	String[] queries = MyUtil.getQueriesFromUrl(url);

	for (String s : queries) {
	    // With limit 2 only the first = splits, so a part x=ab=c yields name x and value ab=c.
	    String[] param = s.split("=", 2);
	    // A later part with the same name overwrites an earlier one; if neither name appears, card
	    // and pin keep their previous values.
	    if (param[0].equals(this.context
		    .getString(R.string.hidden_field_name_card))) {
		card = param.length > 1 ? param[1] : "";
	    }
	    if (param[0].equals(this.context
		    .getString(R.string.hidden_field_name_pin))) {
		pin = param.length > 1 ? param[1] : "";
	    }
	}
    }

    /**
     * Returns a fresh bridge bound to this instance, so parseHTML writes this communicator's card
     * and pin.
     */
    public MyJavaScriptInterface getJSInterface() {
	return new MyJavaScriptInterface();
    }

    /**
     * To get input fields values from website.
     */
    public class MyJavaScriptInterface {
	MyJavaScriptInterface() {
	}

	/**
	 * The annotation exposes this method to page JavaScript; the old-frontend script in
	 * onPageFinished calls it with the page's html element.
	 */
	@JavascriptInterface
	public void parseHTML(String html) {
	    // process the html as needed by the app
	    Elements inputElements = Jsoup.parse(html).select("input[type=hidden]");
	    for (Element inputElement : inputElements) {
		if (inputElement.attr("name").equals(
			WFCommunicator.this.context
				.getString(R.string.hidden_field_name_card))) {
		    // hidden found
		    WFCommunicator.this.card = inputElement.attr("value");
		}
		if (inputElement.attr("name").equals(
			WFCommunicator.this.context
				.getString(R.string.hidden_field_name_pin))) {
		    // hidden found
		    WFCommunicator.this.pin = inputElement.attr("value");
		}

	    }

	    // Re-arms logMeIn before startLogin(null) clears it again, so each parsed page can launch
	    // login once with the hidden values.
	    if (WFCommunicator.this.card != null
		    && WFCommunicator.this.pin != null) {
		WFCommunicator.this.logMeIn = true;
		startLogin(null);
	    }
	}
    }

    private void hideCVC(String id, WebView webView) {
    }
}
