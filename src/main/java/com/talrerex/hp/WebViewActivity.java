/*
 * Runs one server-side operation, such as creating a customer or adding credit, inside a WebView
 * and then returns to IndexActivity. onCreate turns on JavaScript, clears cache and session
 * cookies, and wires in the WFCommunicator as page client and JavaScript bridge. It then calls
 * doRequest with the operation from the extras. doRequest builds the URL through
 * isAuthRequiredAndConcatenateMethod and adds Basic credentials for the operations that need them.
 * The static operation field also drives the back handling, since isExitable, returnToFirstScreen
 * and returnBack all read it.
 */
package com.talrerex.hp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrerex.communicator.WFCommunicator;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.util.App;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseActivity{

	private static final String TAG = WebViewActivity.class.getSimpleName();
	private WFCommunicator wfc;
	private WebView wv;
	private String url;
	private Bundle bundle;
	/**
	 * The orientation held when the activity was last paused; onResume locks the screen to that
	 * orientation's family.
	 */
	private int orientation;
	/**
	 * Static, so every instance shares it and it keeps the last operation set by onCreate.
	 */
	public static String operation;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_credit_web_view);
		
		if (savedInstanceState == null) {
			orientation = getResources().getConfiguration().orientation;
			bundle = getIntent().getExtras();
		}else{
			orientation = savedInstanceState.getInt("orientation");
			bundle = savedInstanceState.getBundle("bundle");
		}
		
		TextView tv1 = (TextView) findViewById(R.id.textView1);
		String title = bundle.getString("title");
		tv1.setText(title);
		wv = (WebView) findViewById(R.id.webView);
        wv.getSettings().setSupportZoom(true);            
        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wv.getSettings().setSaveFormData(false);
        wv.getSettings().setGeolocationEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.clearHistory();
        wv.clearCache(true);
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = android.webkit.CookieManager.getInstance();
		// Session cookies from earlier loads are dropped before the first request.
		cookieManager.removeSessionCookie();
		 
        Object retained = getLastNonConfigurationInstance();
        // A communicator retained across a configuration change is reused, so its state survives
        // rotation.
        if (retained instanceof WFCommunicator) wfc = (WFCommunicator) retained; else wfc = new WFCommunicator(this);
       
        // Page scripts reach the communicator's interface under the name HTMLOUT.
        wv.addJavascriptInterface(wfc.getJSInterface(), "HTMLOUT");
        wv.setWebViewClient(wfc);
        wv.setWebChromeClient(new GeoWebChromeClient());
        
        if(bundle != null){
        	operation = bundle.getString("operation");
        	 if (null != App.currentTask) {
				// Any task held in App.currentTask is cancelled before the operation page loads.
				App.currentTask.cancel(true);
			}
            // url is rebuilt from the base each time onCreate runs with extras, and doRequest then
            // appends method, source and language.
            this.url = WFCommunicator.URL;
            doRequest();
        }
        
        ArrowComponent ac = (ArrowComponent) findViewById(R.id.arrow_component);
        View.OnClickListener ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		};
        ac.setTextsAndListeners(getString(R.string.back), ocl);
	}

	private void doRequest() {
		if(isAuthRequiredAndConcatenateMethod()){
			// CARD:PIN is Base64-encoded without line breaks into a Basic Authorization header
			// that goes with this one load call.
			String credentials = UserSession.getInstance().getCARD()+":"+UserSession.getInstance().getPIN();
			String authorization = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Basic "+authorization);
			// Operations that need credentials always join source and language with &, whatever
			// frontend_2_enabled is.
			this.url = url + "&" + WFCommunicator.getSourceString() + "&"+ WFCommunicator.getLangString();
			
			this.wv.loadUrl(this.url, headers);
		}else{
			// Example with frontend_2_enabled false and CreateCustomer: url becomes URL, then
			// RegisterUser.ashx, then ? and source, & and language. With the flag true,
			// method=CreateCustomer is followed by & instead.
			this.url = this.url + ( WFCommunicator.frontend_2_enabled ? "&" : "?" ) + WFCommunicator.getSourceString() + "&"+ WFCommunicator.getLangString();
			this.wv.loadUrl(this.url);
		}
	}
	
	/**
	 * Appends the method of the current operation to the url and
	 * tells whether the request needs the user's credentials.
	 */
	private boolean isAuthRequiredAndConcatenateMethod(){
		boolean authRequired = false;
		// An operation not listed leaves url unchanged and needs no credentials.
		switch(operation){
		case "method=CreateCustomer":
			this.url = this.url + (WFCommunicator.frontend_2_enabled ? "method=CreateCustomer" : "RegisterUser.ashx");
			break;
		case "method=GetBusinessRules":
			this.url = this.url + "method=GetBusinessRules";
			break;
		case "method=AddCredit":
			this.url = this.url+ ( WFCommunicator.frontend_2_enabled ? "method=AddCredit" : "ExecCommand.ashx?Name=Payment");
			authRequired = true;
			break;
		case "method=RentBikeExternal":			
			this.url = this.url + "method=RentBikeExternal";
			authRequired = true;
			break;
		case "method=ReactivateTariff":			
			this.url = this.url + "method=ReactivateTariff";
			authRequired = true;
			break;
		}
		return authRequired;
	}
	 
    public class GeoWebChromeClient extends WebChromeClient {
       @Override
       public void onGeolocationPermissionsShowPrompt(
             String origin, GeolocationPermissions.Callback callback) {
           // Grants location access to every origin without asking the user, and the grant is not
           // remembered.
           callback.invoke(origin, true, false);
       }
   	}
    
    @Override
    public void onBackPressed() {
    	// A URL containing hmp-hosting=end marks the end of the flow, so the user may leave
    	// without a warning; getUrl is null before any page has loaded.
    	if((wv.getUrl() != null && wv.getUrl().contains("hmp-hosting=end")) || isExitable()){
    		returnBack();
    	}else{
	    	// For CreateCustomer, AddCredit and ReactivateTariff the user must confirm leaving
	    	// before the flow ends; Cancel keeps the page open.
	    	new AlertDialog.Builder(this)
	        .setTitle(R.string.warning)
	        .setMessage(R.string.payment_rollback)
	        .setNegativeButton(R.string.cancel, null)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	        {
	        	

	            public void onClick(DialogInterface arg0, int arg1)
	            {
                    returnBack();
	            }

	        }).show();
    	}
    }
    
    private void returnBack(){
    	Intent intent = new Intent(WebViewActivity.this, IndexActivity.class);
    	// CLEAR_TOP removes this activity and any others above an existing IndexActivity from the
    	// back stack.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// positionLogin is true for AddCredit and RentBikeExternal and false for every other
    	// operation.
    	if(!returnToFirstScreen()){
    		intent.putExtra("positionLogin", true);	
    	}else{
    		intent.putExtra("positionLogin", false);
    	}
    	// triggerUpdate is set only after a bike rental.
    	if(operation.equals("method=RentBikeExternal")) intent.putExtra("triggerUpdate", true);
    	startActivity(intent);
    }
    
    private boolean returnToFirstScreen(){
    	boolean firstScreen = true;
    	switch (operation) {
		case "method=AddCredit":
		case "method=RentBikeExternal":
			firstScreen = false;
			break;
		case "method=CreateCustomer":
		case "method=ReactivateTariff":
		case "method=GetBusinessRules":
		default:
			break;
		}
		return firstScreen;
    }
    
    private boolean isExitable(){
    	boolean exitable = true;
    	switch (operation) {
		case "method=CreateCustomer":
		case "method=AddCredit":
		case "method=ReactivateTariff":
			exitable = false;
			break;
		case "method=GetBusinessRules":
		case "method=RentBikeExternal":
		default:
			break;
		}
		return exitable;
    }
    
	@Override
    protected void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // The WebView state is saved with the activity state, and the current URL is saved too so
        // onRestoreInstanceState can load it.
        wv.saveState(savedInstance);
        savedInstance.putInt("orientation", orientation);
        savedInstance.putBundle("bundle", this.bundle);
        savedInstance.putString("url", wv.getUrl());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle restoredInstance) {
        super.onRestoreInstanceState(restoredInstance);
        // The saved URL is loaded first, and restoreState then sets back the saved WebView state.
        if(restoredInstance.getString("url") != null) wv.loadUrl(restoredInstance.getString("url"));
        wv.restoreState(restoredInstance);
    }
    
    @Override
	public Object onRetainNonConfigurationInstance() {
	    return wfc;
	}
    
    @Override
	 public void onPause() {
        super.onPause();
        // Recording the orientation here keeps the one the user last had, which
        // onSaveInstanceState then stores.
        orientation = getResources().getConfiguration().orientation;
	 }
    
    @Override
	 public void onResume() {
        super.onResume();
        // SENSOR_LANDSCAPE still allows both landscape directions but blocks turning to portrait;
        // SENSOR_PORTRAIT does the reverse.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
	 }
    
}
