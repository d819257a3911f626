/*
 * Turns a finger lift on a WebView inside a list row into an item click on that row's ListView.
 */
package com.talrerex.hp;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

class WebViewClickListener implements View.OnTouchListener {
	private WebView wv;
	private ViewGroup vg;
	private int position;
	public WebViewClickListener(WebView wv,ViewGroup vg, int position){
		this.vg = vg;
		this.position = position;
		this.wv = wv;
	}
	public boolean onTouch(View v, MotionEvent event) {		
		boolean result = false;
		int action = event.getAction();
		
		// Only ACTION_UP is consumed; other events return false, so the WebView still receives
		// them.
		switch (action) {
	    case MotionEvent.ACTION_UP:            
	        sendClick();
	    	result = true;
	    default:
	        break;
	    }
	    return result;
	}
	public void sendClick() {
		// vg must be a ListView, or the cast throws.
		ListView lv = (ListView) vg;
		lv.performItemClick(this.wv, this.position, 0);
	}

}
