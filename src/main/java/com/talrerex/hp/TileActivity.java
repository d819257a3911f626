/*
 * Shows a list of news, contact, FAQ or info entries, first from string arrays passed in the
 * launching intent and then, when the network is up, from a background refresh. onCreate fills the
 * list from the extras and calls handleTasks. If the UpdateTileTask held in App.currentTask serves
 * the same type, it is reattached; any other task is cancelled and update starts a new one. The
 * task downloads the matching singleton list, copies it into the arrays through fillContent and
 * builds a TileAdapter. onPostExecute clears the App slot, and onTaskCompleted shows the adapter.
 * Across recreation the task is detached and handed on through onRetainNonConfigurationInstance.
 */
package com.talrerex.hp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.tiles.ContactList;
import com.talrerex.homeport.dataobjects.tiles.FaqList;
import com.talrerex.homeport.dataobjects.tiles.InfoList;
import com.talrerex.homeport.dataobjects.tiles.NewsList;
import com.talrerex.homeport.dataobjects.tiles.TileItem;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyAlertDialog;
import com.talrerex.homeport.util.MyUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

public class TileActivity extends BaseActivity {
	private Bundle bundle;
	private UpdateTileTask mTask;
	/**
	 * Parallel arrays with one entry per list row; fullTexts matches titles in length, while
	 * published can be null or keep the intent's length.
	 */
	String[] titles;
	String[] previews;
	String[] fullTexts;
	String[] published;
	ListView lv;
	Loader loader;
	/**
	 * Holds NEWS, CONTACT, FAQ, INFO or UNDEF. It chooses the download branch and is stored in
	 * App.taskType, so handleTasks can tell whether a running task serves this screen.
	 */
	int type;
	
	private SecureRandom random = new SecureRandom();
	
	private static final String TAG = TileActivity.class.getSimpleName();
	/**
	 * These values are compared with App.taskType, and UNDEF marks that no list task is running.
	 */
	private static final int NEWS = 1; 
	private static final int CONTACT = 2; 
	private static final int FAQ = 3; 
	private static final int INFO = 4;
	private static final int UNDEF = -1;
	
	private class UpdateTileTask extends AsyncTask<Object, Object,Void> {
		/**
		 * The activity to notify on completion; it is null while detached during recreation.
		 */
		private TileActivity activity;
		/**
		 * Set once onPostExecute has run, so a later setActivity can still deliver the result.
		 */
		private boolean completed;
		private TileAdapter adapter;
	
		private UpdateTileTask(TileActivity activity){
			this.activity = activity;
		}
		
	
		public TileAdapter getAdapter() {
			return adapter;
		}

		private TileActivity getFilledActivity() {
			return TileActivity.this;
		}
	
		@Override
		protected Void doInBackground(Object... arg0) {
			
			// type, and the arrays that fillContent writes, belong to the activity that created
			// this task, not to one attached later.
			switch(type){
			case NEWS:
				NewsList n = NewsList.getInstance();
				// When another download already holds the lock, the download is skipped and the
				// list's current contents are used as they are.
				if(!NewsList.downloadLock){
					NewsList.downloadLock = true;
					n.loadFromServer(this);
					NewsList.downloadLock = false;
				}
				// Only news and info pass true, so only they replace the published array with
				// per-item dates.
				fillContent(n.cloneList(),true); 
			break;
			case CONTACT :
				ContactList contacts = ContactList.getInstance();
				if(!ContactList.dowloadLock){
					ContactList.dowloadLock = true;
					contacts.loadFromServer(this);
					ContactList.dowloadLock = false;
				}
				fillContent(contacts.cloneList(), false); 
			break;
			case FAQ:
				FaqList faqs = FaqList.getInstance();
				if(!FaqList.downloadLock){
					FaqList.downloadLock = true;
					faqs.loadFromServer(this);
					FaqList.downloadLock = false;
				}
				fillContent(faqs.cloneList(), false); 
			break;
			case INFO:
				InfoList infos = InfoList.getInstance();
				if(!InfoList.downloadLock){
					InfoList.downloadLock = true;
					infos.loadFromServer(this);
					InfoList.downloadLock = false;
				}
				fillContent(infos.cloneList(),true); 
			break;
			default: 
			}
			// With UNDEF or an empty list, the adapter is built from the arrays the intent
			// supplied.
			adapter =  new TileAdapter(TileActivity.this, titles, previews, published);
			return null;
		}
		@Override
		protected void onPostExecute(Void dumm) {
			completed = true;
			// Clearing the slot makes the next handleTasks start a fresh download instead of
			// reattaching to this finished task.
			App.currentTask = null;
			App.taskType = UNDEF;
			notifyActivityTaskCompleted();
		}
		
		@Override
	    protected void onCancelled(Void unused) {
			// A newer task's slot is kept.
			if (App.currentTask == this) {
				App.currentTask = null;
				// Unlike onPostExecute, this sets GenericListActivity.UNDEF and does not notify the
				// activity, so the loader keeps spinning if a cancelled task was the only one.
				App.taskType = GenericListActivity.UNDEF;
			}
		}
		
		private void setActivity(TileActivity activity) {
	        this.activity = activity;
	        // A task that finished while detached notifies the newly attached activity at once.
	        if (completed) {
	        	notifyActivityTaskCompleted();
	        }
	    }
	    
	    private void notifyActivityTaskCompleted() {
	        if (null != activity) {
	            activity.onTaskCompleted();
	        }
	    }
	}
	public void onTaskCompleted() {
		// The task filled the arrays of the activity that started it, so a reattached activity
		// takes them over for its clicks.
		TileActivity filled = mTask.getFilledActivity();
		titles = filled.titles;
		previews = filled.previews;
		fullTexts = filled.fullTexts;
		published = filled.published;
		// Show the downloaded content
		lv.setAdapter(mTask.getAdapter());
		loader.stop();
		loader.setEnabled(true);
	}
	
		@Override
		public Object onRetainNonConfigurationInstance() {
			if (null != mTask) {
		        // Detaching keeps the old activity from being notified; the new one reattaches in
		        // handleTasks or update.
		        mTask.setActivity(null);
		    }
	    return mTask;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tile);
		
		if (savedInstanceState == null) {
			bundle = getIntent().getExtras();
		} else {
			bundle = savedInstanceState.getBundle("bundle");
		}
		
		lv = (ListView) findViewById(R.id.listView5);
		loader = (Loader) findViewById(R.id.loader);
		// These intent arrays are shown until a download replaces them.
		titles = bundle.getStringArray("titles");
		previews = bundle.getStringArray("previews");
		fullTexts = bundle.getStringArray("texts");
		published = bundle.getStringArray("published");
		// A missing type gives UNDEF, which makes the task skip every download branch.
		type = bundle.getInt("type", UNDEF);
		String title = bundle.getString("title");
		TextView tv = (TextView) findViewById(R.id.textView5);
		tv.setText(title);
		
		TileAdapter adapter = new TileAdapter(this,titles, previews, published);
		lv.setAdapter(adapter);
		
		ArrowComponent ac = (ArrowComponent) findViewById(R.id.arrow_component);
		
		
		View.OnClickListener ocl = new View.OnClickListener(){

			public void onClick(View dumm) {
				finish();
			}
		};
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TileActivity.this, ShowTextActivity.class);
				// titles bounds the position, and fullTexts has the same length; published keeps the
				// intent's array for contacts and FAQ, so it may be shorter.
				if(titles != null && position < titles.length ){
					if(titles != null) intent.putExtra("title", titles[position]);
					if(fullTexts != null) intent.putExtra("text", fullTexts[position]);
					if(published != null && position < published.length) intent.putExtra("published", published[position]);
					startActivity(intent);
				}
			}
		});
		
		ac.setTextsAndListeners(getString(R.string.back), ocl	);
		
		// Offline, the list keeps the intent data and the loader just stops.
		if (MyUtil.isNetworkOnline()) {
			handleTasks();
        } else {
	       loader.stop();
        }
	
	

}
	
	
	
	
	private void handleTasks() {
		// Example: a NEWS task still running when a FAQ screen opens has taskType 1 against type
		// 3, so it is cancelled and a FAQ task starts. A NEWS task met by a NEWS screen is
		// reattached instead.
		if (null != App.currentTask) {
			if (App.currentTask instanceof UpdateTileTask){
				if(App.taskType == type ){
					// The retained instance is preferred, since it is the task this activity's
					// predecessor held.
					Object retained = getLastNonConfigurationInstance();
					if (retained instanceof UpdateTileTask) {
				        mTask = (UpdateTileTask)retained;
				    } else {
				    	mTask = (UpdateTileTask) App.currentTask;
				    }
					mTask.setActivity(this);
				}else{
					App.currentTask.cancel(true);
					update();
				}
			}else{
				App.currentTask.cancel(true);
				update();
			}
		}else {
			update();
		}
	}





	private void fillContent(ArrayList<TileItem> list, boolean addPublished) {
		// An empty list leaves the current arrays, and so the intent's entries, in place.
		if(!list.isEmpty()){		
			int length = getResources().getInteger(R.integer.chars_before_more);
			this.titles = new String[list.size()];
			this.previews = new String[list.size()];
			this.fullTexts = new String[list.size()];
			if(addPublished) this.published = new String[list.size()];
			for(int i = 0; i < list.size(); i++){
				TileItem it = list.get(i);
				this.titles[i] = it.title;
				if(it.content.length() > length){
					this.previews[i] = MyUtil.getPreviewString(it.content);
				}else{
					this.previews[i] = MyUtil.getPreviewString(it.content);
				}
				
				this.fullTexts[i] = it.content;
				if(addPublished) this.published[i] = it.published;
			}
		}
	}

	 /**
	  * Builds a random number of bitLength bits from the SecureRandom and writes it in base 32;
	  * with bitLength 130 that is at most 26 digits.
	  */
	 public String nextSessionId(int bitLength) {
		return  new BigInteger(bitLength, this.random).toString(32);
	}

	public void click(View view){
        // The loader is disabled so repeated taps wait until onTaskCompleted, or the offline
        // branch, enables it again.
        loader.start();
        loader.setEnabled(false);
        if(MyUtil.isNetworkOnline()){
    		handleTasks();
        }else{
        	MyAlertDialog.showDialog(TileActivity.this, getString(R.string.network_error), getString(R.string.unable_connect_localdata), getString(R.string.ok));
        	loader.stop();
        	loader.setEnabled(true);
        }
	}
	
	private void update() {
		Object retained = getLastNonConfigurationInstance();
		// After a recreation the retained task is reused instead of starting a second download.
		if (retained instanceof UpdateTileTask) {
			mTask = (UpdateTileTask)retained;
            mTask.setActivity(this);
		}else{
			mTask = new UpdateTileTask(this);
			// The slot and type are set before execute, so handleTasks on another screen can find
			// and cancel this task.
			App.currentTask = mTask;
			App.taskType = this.type;
			mTask.execute();
		}
		
	}
	
	
	
  @Override
    protected void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // Only the original extras are saved. A recreated activity shows the intent data again and
        // gets downloaded arrays only through onTaskCompleted.
        savedInstance.putBundle("bundle", this.bundle);
    }
  
}
