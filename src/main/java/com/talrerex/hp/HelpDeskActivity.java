/*
 * Shows a help-desk contact screen with fixed actions (contact form, email, call) and a table of
 * contact tiles. The tile list comes first from the ContactList singleton's local table. When
 * online, it is then refreshed by an UpdateHelpDeskTask that loads from the server and hands a
 * cloned list back through onTaskCompleted. App.currentTask and the object returned by
 * onRetainNonConfigurationInstance let a recreated instance reattach to a running task instead of
 * starting another. The Callback web client sends mailto links to an email app and other links to
 * a browser, flagging Google Maps links so the list is reloaded from the local table on resume.
 */
package com.talrerex.hp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.tiles.ContactList;
import com.talrerex.homeport.dataobjects.tiles.TileItem;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.GenericListActivityRetainedObj;
import com.talrerex.homeport.util.HtmlStringDecorator;
import com.talrerex.homeport.util.HttpGetDrawableTask;
import com.talrerex.homeport.util.MyAlertDialog;
import com.talrerex.homeport.util.MyUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

public class HelpDeskActivity extends BaseActivity {
	private static final String TAG = HelpDeskActivity.class.getSimpleName();

	/**
	 * Arrays from the extras bundle; titles and texts are paired by index, so texts must have at
	 * least as many entries as titles.
	 */
	String[] titles, previews, fullTexts;
	
	public boolean drawn = false;
	
	private UpdateHelpDeskTask mTask;
	private GenericListActivityRetainedObj genericObj;
	private ArrayList<TileItem> list;
	/**
	 * The extras bundle, carried across recreation under the key "bundle"; Callback also writes
	 * the "googlemaps" flag into it.
	 */
	private Bundle bundle;
	
	private SecureRandom random = new SecureRandom();
	Loader loader;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_desk);
		
		// After recreation the saved copy is used, so a googlemaps flag set before recreation is
		// still seen below.
		if (savedInstanceState == null) {
			bundle = getIntent().getExtras();
		} else {
			bundle = savedInstanceState.getBundle("bundle");
		}
		
		((TextView) findViewById(R.id.textView5)).setText(R.string.contact);
		((TextView) findViewById(R.id.label1)).setText(R.string.contact_form);
		((TextView) findViewById(R.id.label2)).setText(R.string.email);
		((TextView) findViewById(R.id.label3)).setText(R.string.call_now);
		((TextView) findViewById(R.id.label4)).setText(R.string.places);
		
		((TextView) findViewById(R.id.desc1)).setText(R.string.fill_in);
		((TextView) findViewById(R.id.desc2)).setText(R.string.helpdesk_mail);
		((TextView) findViewById(R.id.desc3)).setText(R.string.helpdesk_tel);
		
		loader = (Loader) findViewById(R.id.loader);

	
		titles = bundle.getStringArray("titles");
		previews = bundle.getStringArray("previews");
		fullTexts = bundle.getStringArray("texts");
		
		list = new ArrayList<TileItem>(titles.length);
		
		for (int i = 0; i < titles.length; i++) {
			TileItem item = new TileItem();
			item.title = titles[i];
			item.content = fullTexts[i];
			
			list.add(item);
		}
		
		ArrowComponent ac = (ArrowComponent) findViewById(R.id.arrow_component);
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		ac.setTextsAndListeners(getString(R.string.back), ocl);
		
		// Offline, or back from a maps link, only the local table is shown; otherwise handleTasks
		// shows it and also refreshes it in the background.
		if (MyUtil.isNetworkOnline()) {
			if (bundle.getBoolean("googlemaps", false)) {
				loader.stop();
				setList();
			} else {
				handleTasks();
			}
		} else {
			loader.stop();
			setList();
		}
	}

	/**
	 * Sends an ACTION_SEND intent through a chooser, with the help-desk address resource as the
	 * only recipient.
	 */
	public void writeEmail(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(getString(R.string.mail_mime));
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.helpdesk_mail) });
		startActivity(Intent.createChooser(intent, "Send Email"));
	}

	public void fillForm(View v) {
		Intent intent = new Intent(this, ContactFormActivity.class);
		startActivity(intent);
	}

	/**
	 * If no activity can handle ACTION_CALL, the exception is caught and the screen stays as it
	 * is.
	 */
	public void call(View v) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + getString(R.string.helpdesk_tel)));
			startActivity(callIntent);
		} catch (ActivityNotFoundException e) {

		}
	}
	
	/**
	 * The task's list replaces the shown one only when it is non-empty, so a failed or empty
	 * download leaves the local table visible; the loader is re-enabled in both cases, undoing
	 * click().
	 */
	public void onTaskCompleted(){
		if(mTask.getList() != null && !mTask.getList().isEmpty()){
			list = mTask.getList();
			setTextViews();
		}
		
		loader.stop();
		loader.setEnabled(true);
	}
	
	/**
	 * Rebuilds the contacts table from list; a null or empty list leaves the current table
	 * untouched. Each tile gets id i + 1, which the click listener maps back with id - 1, e.g. the
	 * third tile has id 3 and opens list.get(2).
	 */
	private void setTextViews(){
		if(list != null && !list.isEmpty()){
			int color = getResources().getColor(R.color.test_text) ;
			TableLayout table = (TableLayout) findViewById(R.id.tl_contacts);
			table.removeAllViews();
			
			for (int i = 0; i < list.size(); i++) {
				TileItem item = list.get(i);
				String t = item.title;
				String p = MyUtil.getPreviewString(item.content);
				
				TableLayout tableItem = new TableLayout(this);
				TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 0, 20);
				tableItem.setLayoutParams(lp);
				tableItem.setBackgroundResource(R.drawable.bg_round_corners_text);
				tableItem.setId(i + 1);
				tableItem.setShrinkAllColumns(true);

				TableRow tr = new TableRow(this);
				tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
				TableRow tr2 = new TableRow(this);
				tr2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

				TextView title = new TextView(this);
				title.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
				title.setText(Html.fromHtml(t + ""));
				title.setTextColor(color);
				title.setPadding(5, 5, 5, 5);
				title.setTypeface(Typeface.DEFAULT_BOLD);

				final TextView preview = new TextView(this);
				preview.setMaxLines(5);
				preview.setText(Html.fromHtml(p + ""));
				preview.setTextColor(color);
				preview.setTypeface(Typeface.DEFAULT);
				preview.setPadding(5, 5, 5, 5);
				
				// Kept final because the ImageGetter below captures it.
				final String html = new HtmlStringDecorator().decorate(p);
				
				// This replaces the plain preview set just above. The getter returns null, so
				// images are left out of this rendering, and each image source is fetched
				// asynchronously by an HttpGetDrawableTask given the preview view and the html.
				preview.setText(Html.fromHtml(html, new ImageGetter() {

					@Override
					public Drawable getDrawable(String source) {
						HttpGetDrawableTask httpGetDrawableTask = new HttpGetDrawableTask(preview, html);
						httpGetDrawableTask.execute(source);
						return null;
					}
				}, null));
				
				tr.addView(title);
				tr2.addView(preview);
				
				tableItem.addView(tr);
				tableItem.addView(tr2);
				
				tableItem.setOnClickListener(getNewOnClicListener());
				
				table.addView(tableItem, lp);
			}
		}	
	}
	
	/**
	 * The listener reads list when clicked, not when created, so tile ids must still match indexes
	 * of the current list.
	 */
	private OnClickListener getNewOnClicListener(){
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				int rowId = v.getId();
				TileItem item = list.get(rowId - 1);
				
				Intent intent = new Intent(HelpDeskActivity.this, ShowTextActivity.class);
				if (item.title != null) {
					intent.putExtra("title", item.title);
				}
				if (item.content != null) {
					intent.putExtra("text", item.content);
				}
				startActivity(intent);
			}
		};
	}
	
	/**
	 * Takes the list kept by the previous instance instead of reloading it.
	 */
	private void retrieveList(){
		list = (ArrayList<TileItem>) genericObj.getList();
		setTextViews();
	}
	
	private void setList(){
		ContactList c = ContactList.getInstance();
		list = c.loadFromTable();
		setTextViews();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		if(mTask != null){
			mTask.setActivity(null);
			genericObj.setTask(mTask);
			genericObj.setList(list);
		}
		return genericObj;
	}

	/**
	 * Builds a random non-negative number of num bits and renders it in base 32, e.g. 130 bits
	 * gives at most 26 characters.
	 */
	public String nextSessionId(int num) {
		return new BigInteger(num, random).toString(32);
	}
	
	/**
	 * The loader is disabled so repeated taps are ignored until onTaskCompleted, or the offline
	 * branch below, re-enables it.
	 */
	public void click(View v) {
		loader.start();
		loader.setEnabled(false);
		if (MyUtil.isNetworkOnline()) {
			handleTasks();
		} else {
			MyAlertDialog.showDialog(this, getString(R.string.network_error),
					getString(R.string.unable_connect_localdata),
					getString(R.string.ok));
			loader.stop();
			loader.setEnabled(true);
		}
	}
	
	/**
	 * Reattaches to a task kept across a configuration change, or shows the local table and starts
	 * a new task registered in App.currentTask.
	 */
	private void update(){
		Object retained = getLastNonConfigurationInstance();
		if(retained instanceof GenericListActivityRetainedObj){
			genericObj = (GenericListActivityRetainedObj) retained;
			retrieveList();
			mTask = (UpdateHelpDeskTask) genericObj.getTask();
			// setActivity also replays the completion if the task finished while no activity was
			// attached.
			mTask.setActivity(this);
		}else{
			genericObj = new GenericListActivityRetainedObj();
			setList();
			mTask = new UpdateHelpDeskTask(this);
			App.currentTask =  mTask;
			App.taskType = GenericListActivity.UNDEF;
			mTask.execute();
		}
	}
	
	/**
	 * A running help-desk task is reused, a task of any other type is cancelled before starting a
	 * new one, and with no task update() decides.
	 */
	private void handleTasks(){
		if (App.currentTask != null) {
			if (App.currentTask instanceof UpdateHelpDeskTask) {
				Object retained = getLastNonConfigurationInstance();
				if (retained instanceof GenericListActivityRetainedObj) {
					genericObj = (GenericListActivityRetainedObj) retained;
					retrieveList();
					mTask = (UpdateHelpDeskTask) genericObj.getTask();
					mTask.setActivity(this);
				} else {
					genericObj = new GenericListActivityRetainedObj();
					setList();
					// No retained object, but a global help-desk task exists, e.g. one started by
					// an earlier instance, so this instance attaches to it.
					mTask = (UpdateHelpDeskTask) App.currentTask;
				}
				mTask.setActivity(this);
			} else {
				App.currentTask.cancel(true);
				update();
			}
		} else {
			update();
		}
	}
	
	/**
	 * Holds a completed flag and the current activity, so a result that arrives while the activity
	 * is detached is delivered on the next setActivity call.
	 */
	private class UpdateHelpDeskTask extends AsyncTask<Object, Object, Void> {
		private boolean completed;
		private HelpDeskActivity activity;
		private ArrayList<TileItem> list;

		private UpdateHelpDeskTask(HelpDeskActivity taskActivity) {
			activity = taskActivity;
		}
		
		public ArrayList<TileItem> getList() {
			return list;
		}

		@Override
		protected Void doInBackground(Object... params) {
			ContactList c = ContactList.getInstance();
			
			// If another download holds the lock, the server load is skipped and only the current
			// contents are cloned.
			if(!ContactList.dowloadLock){
				ContactList.dowloadLock = true;
				c.loadFromServer(this);
				ContactList.dowloadLock = false;
			}
			// Cloned so the activity gets its own copy of the contacts.
			list = c.cloneList();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			completed = true;
			// Clears the global slot so the next handleTasks starts a new task instead of
			// reattaching to this finished one.
			App.currentTask = null;
			notifyActivityTaskCompleted();
		}
		
		@Override
		protected void onCancelled(Void Nothing) {
			// A newer task's slot is kept.
			if (App.currentTask == this) {
				App.currentTask = null;
				App.taskType = GenericListActivity.UNDEF;
			}
		}

		private void setActivity(HelpDeskActivity activity) {
			this.activity = activity;
			if (completed) {
				notifyActivityTaskCompleted();
			}
		}

		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.onTaskCompleted();
			}
		}
	}

	/**
	 * After a maps link the background refresh is skipped, so the table is reloaded from local
	 * data each time the screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(bundle.getBoolean("googlemaps", false)){
			setList();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Stores the extras, including any googlemaps flag, for onCreate to restore.
		bundle.putBundle("bundle", this.bundle);
	}

	protected static final String GOOGLE_MAPS = "maps.google";

	/**
	 * Prefix removed from links before they are opened.
	 */
	protected static final String FAKE = "file:///android_asset/flags/";

	/**
	 * Returning true marks each URL as handled here; for non-mail links the code then opens a
	 * browser and also loads the URL in the view itself.
	 */
	protected class Callback extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mailto:")) {
				MailTo mt = MailTo.parse(url);
				Intent i = newEmailIntent(mt.getTo(), mt.getSubject(),
						mt.getBody(), mt.getCc());
				startActivity(i);
				view.reload();
			} else {
				if (url.contains(FAKE)) {
					url = url.replace(FAKE, "");
				}

				if (!url.startsWith("https://") && !url.startsWith("http://")) {
					url = "http://" + url;
				}

				if (url.contains(GOOGLE_MAPS)) {
					bundle.putBoolean("googlemaps", true);
				}

				startBrowser(url);
				view.loadUrl(url);
			}

			return (true);
		}

		private void startBrowser(String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}

		/**
		 * CC is added only when present; the MIME type comes from the same resource that
		 * writeEmail uses.
		 */
		private Intent newEmailIntent(String address, String subject,
				String body, String cc) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (cc != null) intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
			intent.setType(getString(R.string.mail_mime));
			return intent;
		}
	}
}
