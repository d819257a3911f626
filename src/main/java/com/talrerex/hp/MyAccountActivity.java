/*
 * Shows the signed-in user's account screen with contact details, credit, a cards table and a
 * contracts table. On creation the views are first filled from the UserInfo singleton. When
 * online, a background UpdateMyAccountTask is started or reattached. When offline, the locally
 * stored lists are shown instead. The task downloads user info, business rules, contracts and
 * cards, then calls onTaskCompleted on whichever activity instance is attached, and that method
 * rebuilds the tables. App.currentTask and the object passed through
 * onRetainNonConfigurationInstance carry the running task and the lists across recreation, and
 * tapping a contract opens ShowTextActivity with HTML details built from its matching business
 * rule.
 */
package com.talrerex.hp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.CardItem;
import com.talrerex.homeport.dataobjects.CardList;
import com.talrerex.homeport.dataobjects.UserInfo;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.dataobjects.businesrules.BusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.BusinessRuleList;
import com.talrerex.homeport.dataobjects.businesrules.DayTicketBusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.FullMemberBusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.PriceIntervalItem;
import com.talrerex.homeport.dataobjects.businesrules.PriceIntervalList;
import com.talrerex.homeport.dataobjects.userinfo.ContractItem;
import com.talrerex.homeport.dataobjects.userinfo.ContractList;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.GenericListActivityRetainedObj;
import com.talrerex.homeport.util.MyAlertDialog;
import com.talrerex.homeport.util.MyUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MyAccountActivity extends BaseActivity {
	
	/** Variable to determine if the amount of money credits should be updated
	 * when refreshing the activity, or if it should remain old money
	 */
	public static boolean updateCredit = false;
	
	private static final String TAG = MyAccountActivity.class.getSimpleName();
	
	/**
	 * Formats contract dates as two-digit day, two-digit month and four-digit year, separated by
	 * slashes.
	 */
	private DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
	
	private TextView nameView;
	private TextView emailView;
	private TextView phoneView;
	private TextView creditView;	
	/**
	 * Element types are fixed by use: cList holds CardItem, bList holds BusinessRuleItem and
	 * cntrList holds ContractItem, and each is cast when read.
	 */
	private ArrayList<?> cList;
	/**
	 * The launching intent's extras, written back in onSaveInstanceState so that they survive
	 * recreation.
	 */
	private Bundle bundle;
	private ArrayList<?> bList;
	private ArrayList<?> cntrList;
	private UpdateMyAccountTask mTask;
	/**
	 * Holder handed to the next instance through onRetainNonConfigurationInstance, carrying the
	 * task and the three lists.
	 */
	private GenericListActivityRetainedObj genericObj;		
	/**
	 * Progress widget that click starts and disables, and that onTaskCompleted or the offline
	 * branches stop again.
	 */
	Loader loader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
			
		// On first creation the extras come from the intent; after recreation they come from the
		// bundle saved under the key "bundle".
		if (savedInstanceState == null) {
        	bundle = getIntent().getExtras();
        }
        else {        	
        	bundle = savedInstanceState.getBundle("bundle");        	
        }
		loader = (Loader)findViewById(R.id.loader);	
		
        ((TextView)findViewById(R.id.textView5)).setText(R.string.my_account);
        ((TextView)findViewById(R.id.label1)).setText(R.string.my_credit);
        ((TextView)findViewById(R.id.label2)).setText(R.string.my_cards);
        ((TextView)findViewById(R.id.label3)).setText(R.string.my_contract);
        ((TextView)findViewById(R.id.header_cards1)).setText(R.string.username);
        ((TextView)findViewById(R.id.header_cards2)).setText(R.string.pin);
        ((TextView)findViewById(R.id.header_contracts1)).setText(R.string.name_of_contract);
        ((TextView)findViewById(R.id.header_contracts2)).setText(R.string.valid);
        
		nameView = (TextView)findViewById(R.id.name);
		emailView = (TextView)findViewById(R.id.email);
		phoneView = (TextView)findViewById(R.id.tel);
		creditView = (TextView)findViewById(R.id.credit);
		UserInfo uInfo = UserInfo.getInstance();
		// Fills the views right away from whatever UserInfo already holds, so values are visible
		// before any download finishes.
		setAttributes(uInfo);
		ArrowComponent ac = (ArrowComponent)findViewById(R.id.arrow_component);
		    	
    	// Does the same as onBackPressed: it returns to IndexActivity with positionLogin set, and
    	// CLEAR_TOP drops activities above an existing IndexActivity in the stack.
    	OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAccountActivity.this, IndexActivity.class);
				intent.putExtra("positionLogin", true);
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);	
			}
		};
		ac.setTextsAndListeners(getString(R.string.back), ocl);	
		
		// Online, a download is started or reattached; offline, the loader is stopped and only
		// locally stored tables are shown.
		if (MyUtil.isNetworkOnline())
			handleTasks();
		else {
			loader.stop();
			setList(); // This will trigger the setTextViewLists function
		}				
	}
	
	protected void setAttributes(UserInfo uInfo) {
		// The same five-part concatenation is repeated in doInBackground, so a change to the name
		// layout must be made in both places.
		String fullName = MyUtil.getContactItemAndSpace(uInfo.titleBefore, 1) + 
		MyUtil.getContactItemAndSpace(uInfo.name, 1)+ 
		MyUtil.getContactItemAndSpace(uInfo.middleName, 1) + 
		MyUtil.getContactItemAndSpace(uInfo.surname, 3)+ 
		MyUtil.getContactItemAndSpace(uInfo.titleAfter, 2);
		nameView.setText(fullName);
		emailView.setText(MyUtil.getContactItemAndSpace(uInfo.email, 3));
		phoneView.setText(MyUtil.getContactItemAndSpace(uInfo.phoneNumber, 3));		
		// The float balance is turned into text by concatenation, so 12.5f shows as "12.5".
		creditView.setText(MyUtil.getContactItemAndSpace(""+uInfo.balance, 3));		
	}
	
	/**
	 * Deals with back button press. Starts an intent with the main menu activity
	 * as the new activity.
	 */
	@Override
    public void onBackPressed() {
    	Intent intent = new Intent(MyAccountActivity.this, IndexActivity.class);
		intent.putExtra("positionLogin", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
	
	/**
	 * Determines what AsyncTask should be re-instantiated and sets its proper
	 * Activity. If there is no task currently executing, the activity launches
	 * one.
	 */
	private void handleTasks() {
		// App.currentTask is process-wide, so a download started by an earlier instance of this
		// activity is found here after recreation.
		if (App.currentTask != null) {
			if (App.currentTask instanceof UpdateMyAccountTask) {
				// This returns what the previous instance gave back from
				// onRetainNonConfigurationInstance, so it is non-null only after a configuration
				// change.
				Object retained = getLastNonConfigurationInstance();
				if (retained instanceof GenericListActivityRetainedObj) {
					genericObj = (GenericListActivityRetainedObj)retained;
					retrieveList();
					mTask = (UpdateMyAccountTask) genericObj.getTask();
				}
				else {
					// The task is still running but nothing was retained, so local data is shown
					// for now and the global task is adopted.
					genericObj = new GenericListActivityRetainedObj();
					setList(); // This will trigger the setTextViewLists function
					mTask = (UpdateMyAccountTask)App.currentTask;
				}
				// If the task has already finished, setActivity calls onTaskCompleted immediately,
				// so the results are not lost.
				mTask.setActivity(this);
			}
			else {
				// It would be really strange that it were possible to find any
				// other task running, but just in case
				App.currentTask.cancel(true);
				update();
			}
		}
		else {
			// No task was running
			update();
		}		
	}
	
	/**
	 * Re-launches a previous AsyncTask, or launches a new one.
	 */
	private void update() {		
		// A retained holder means a task from the previous instance exists, so it is reused
		// instead of starting a second download.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof GenericListActivityRetainedObj) {
			genericObj = (GenericListActivityRetainedObj)retained;
			retrieveList();
			mTask = (UpdateMyAccountTask)genericObj.getTask();
			mTask.setActivity(this);
		}
		else {
			genericObj = new GenericListActivityRetainedObj();
			setList(); // This will trigger the setTextViewLists function
			mTask = new UpdateMyAccountTask(this);
			// Registering the task globally lets handleTasks in a recreated instance find it and
			// reattach to it.
			App.currentTask = mTask;
			App.taskType = GenericListActivity.UNDEF;
			// doInBackground runs off the UI thread; onPostExecute, and through it
			// onTaskCompleted, runs back on the UI thread.
			mTask.execute();
		}
	}
	
	/**
	 * Called by the AsyncTask when it is done executing. Updates the UI with
	 * data downloaded in background.
	 */
	public void onTaskCompleted() {
		// Name, email and phone are always overwritten, while each list is replaced only by a
		// non-null, non-empty download, so a skipped or empty download keeps the rows already
		// shown.
		nameView.setText(mTask.getFullname());
		emailView.setText(mTask.getEmail());
		phoneView.setText(mTask.getPhoneNumber());
		// When updateCredit is false, the credit keeps the value that setAttributes wrote in
		// onCreate.
		if (updateCredit)
			creditView.setText("" + mTask.getBalance());
		if ((mTask.getContrList() != null)&& (!mTask.getContrList().isEmpty()))
			cntrList = mTask.getContrList();			
		if ((mTask.getBusList() != null) && (!mTask.getBusList().isEmpty()))
			bList = mTask.getBusList();
		if ((mTask.getCardList() != null) && (!mTask.getCardList().isEmpty()))
			cList = mTask.getCardList();			
		setTextViewLists();
		loader.stop();
		// Re-enables the loader that click disabled, which allows another refresh.
		loader.setEnabled(true);
	}
	
	public void click(View v) {
		// Disabling the loader blocks repeated taps; if a task is still running, handleTasks
		// reattaches to it rather than starting another.
		loader.start();
		loader.setEnabled(false);
		if (MyUtil.isNetworkOnline())
			handleTasks();
		else {
			// Offline, only an alert is shown and the loader is released; the tables keep their
			// current content.
			MyAlertDialog.showDialog(this, getString(R.string.network_error), 
    				getString(R.string.unable_connect_localdata), getString(R.string.ok));			
			loader.stop();
			loader.setEnabled(true);				
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);    	
    	// Stores the extras under the same key that onCreate reads back after recreation.
    	bundle.putBundle("bundle", this.bundle);    	
    }
	
	/**
	 * Called when the activity is rotated in order to keep the data downloaded
	 * from networks on a rotation change scenario. This function extracts
	 * instances saved into a managed object (genericObj) kept by the hosting 
	 * class to prevent re-creation by the SO.
	 */
	private void retrieveList() {
		// The three getters pair with setList, setList2 and setList3 in
		// onRetainNonConfigurationInstance, so their order must stay matched.
		cList = genericObj.getList();
		bList = genericObj.getList2();
		cntrList = genericObj.getList3();
		setTextViewLists();
    }
	
	/**
	 * Uses the singleton list instances (BusinessRuleList, ContractList and
	 * CardList) to load the locally stored data and display it in the tables.
	 */
	private void setList() {
		final BusinessRuleList bus = BusinessRuleList.getInstance();
		final ContractList contr = ContractList.getInstance();
		final CardList c = CardList.getInstance();
		// loadFromTable supplies the locally stored copies, which are used offline and until a
		// download completes.
		cntrList = contr.loadFromTable();
		bList = bus.loadFromTable();
		cList = c.loadFromTable();		
		setTextViewLists();
	}
	
	/**
	 * Fills the cards table and the contracts table from the current lists.
	 */
	private void setTextViewLists() {
		// Each table is cleared and rebuilt only when its data is present; otherwise the rows
		// already shown are left in place.
		int color = getResources().getColor(R.color.test_text);
		if ((cList != null) && (!cList.isEmpty())) {			
			final TableLayout tableCards = (TableLayout)findViewById(R.id.tl_cards);
			// Clearing first keeps repeated calls, such as a local load followed by a download,
			// from duplicating rows.
			tableCards.removeAllViews();			
		
			for (int i = 0; i < cList.size(); i++) {				
				CardItem ci = (CardItem)cList.get(i);
				TableRow tr = new TableRow(this);				
				TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT);
				tr.setLayoutParams(params);											
				
				TextView tv1 = new TextView(this);
				tv1.setId(i+1);
				tv1.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));				
				tv1.setText("" + ci.cardNumberPrinted);
				tv1.setTextColor(color);
				tr.addView(tv1);
							
				TextView tv2 = new TextView(this);
				tv2.setText(""+ ci.pin);
				tv2.setId(i+2);
				tv2.setTextColor(color);
				tv2.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));				
				tr.addView(tv2);
				
				tableCards.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));											
			}
		}
		
		// Contracts are drawn only when rules are also present, because the click listener looks
		// up each contract's rule in bList.
		if ((cntrList != null) && (bList != null) && (!cntrList.isEmpty()) && (!bList.isEmpty())) {			
			final TableLayout tableContracts = (TableLayout)findViewById(R.id.tl_contracts);	
			tableContracts.removeAllViews(); 
			
			for(int i = 0; i < cntrList.size(); i++) {				
				ContractItem c = (ContractItem)cntrList.get(i);
				final TableLayout tableItem = new TableLayout(this);			
				tableItem.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));
				// The id stores the position plus one, and the click listener subtracts one to
				// index cntrList; for example, the third contract gets id 3 and maps back to index
				// 2.
				tableItem.setId(i+1);
				tableItem.setShrinkAllColumns(true);
				
				final TableRow tr = new TableRow(this);
				tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));				
				
				TextView tv1 = new TextView(this);
				tv1.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));				
				// Blank defaults mean that a null rule name or date leaves an empty cell.
				tv1.setText("");
				tv1.setTextColor(color);
				
				TextView tv2 = new TextView(this);
				tv2.setText("");
				tv2.setTextColor(color);
				tv2.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));				
										
				if (c.businessRuleName != null)
					tv1.setText("" + c.businessRuleName);				
								
				if (c.validFrom != null)
					tv2.setText("" + df.format(c.validFrom));				
				tr.addView(tv1);
				tr.addView(tv2);
				
				final TableRow tr2 = new TableRow(this);
				tr2.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));
				
				// The empty first cell of the second row places the valid-until date under the
				// valid-from column.
				TextView tv3 = new TextView(this);
				tv3.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));				
										
				TextView tv4 = new TextView(this);
				tv4.setText("");
				tv4.setTextColor(color);
				tv4.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));		
			
				if (c.validUntil != null)
					tv4.setText("" + df.format(c.validUntil));
				tr2.addView(tv3);
				tr2.addView(tv4);
				
				final View line = new View(this);
				// A separator one pixel high, drawn below each contract.
				line.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1));
				line.setBackgroundResource(R.color.test_text);
				
				tableItem.addView(tr);
				tableItem.addView(tr2);
				tableItem.addView(line);
				tableItem.setOnClickListener(getNewOnClicListener());
				tableContracts.addView(tableItem, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));											
			}
		}
	}
	
	private OnClickListener getNewOnClicListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked view is the contract's inner TableLayout, whose id is its position
				// plus one.
				int rowId = v.getId();
				ContractItem it = (ContractItem)cntrList.get(rowId-1);
				Intent intent = new Intent(MyAccountActivity.this, ShowTextActivity.class);
				intent.putExtra("title", it.businessRuleName!= null ? it.businessRuleName:"");
				String text;
				BusinessRuleItem b = null;
				String usageTerms = "";
				// The rule is matched to the contract by external id. b stays null and usageTerms
				// empty if no rule matches.
				for (int i = 0; i < bList.size(); i++) {
					b = (BusinessRuleItem)bList.get(i);
					if (b.externalId.equals(it.businessRuleExtId)) {
						usageTerms = b.usageTerms;
						break;
					}
					b = null;
				}				
				
				// Without a matching rule no details text is passed.
				if (b instanceof FullMemberBusinessRuleItem) {
					FullMemberBusinessRuleItem f = (FullMemberBusinessRuleItem)b;
					// The HTML is a small table passed to ShowTextActivity as "text"; only
					// full-member and day-ticket rules produce one.
					text = 
							"<table><tr><td colspan='2'><b>" + getString(R.string.description) + "</b></td></tr>"
							+ "<tr><td colspan='2'>" + (f.description != null ? f.description : "") 
							+ "</td></tr>"
							+ "<tr><td><b>" + getString(R.string.contract_len) + "</b></td><td>" 
							+ f.defaultContractLength 
							+ "</td></tr>"
							+ "<tr><td><b>" + getString(R.string.period_fee) + "</b></td><td>" 
							+ f.periodFee 
							+ "</td></tr>" 
							+ "<tr><td><b>" + getString(R.string.min_req_credit) + "</b></td><td>" 
							+ f.minCredit 
							+ "</td></tr>" 
							+ "<tr><td><b>" + getString(R.string.max_sim_rentals) + "</b></td><td>" 
							+ f.maxSimRentals 
							+ "</td></tr>" 
							+ "<tr><td><b>" + getString(R.string.price_intervals) 
							+ "</b></td></tr></table><table>"
							+ getPriceIntervals(f.id) 
							+ "</table>";	
					intent.putExtra("text", text);
				}
				else if (b instanceof DayTicketBusinessRuleItem) {
					DayTicketBusinessRuleItem d = (DayTicketBusinessRuleItem)b;
					text = 
							"<table><tr><td colspan='2'><b>" + getString(R.string.description) + "</b></td></tr>"
							+ "<tr><td colspan='2'>" + (d.description != null ? d.description : "") 
							+ "</td></tr>"
							+ "<tr><td><b>" + getString(R.string.prepaid_dur) + "</b></td><td>" 
							+ d.prepaidDuration 
							+ "</td></tr>"
							+ "<tr><td><b>" + getString(R.string.prepaid_price) + "</b></td><td>" 
							+ d.prepaidPrice 
							+ "</td></tr>" 
							+ "<tr><td><b>" + getString(R.string.allow_ext) + "</b></td><td>" 
							+ (d.allowExtension ? getString(R.string.yes) : getString(R.string.no))
							+ "</td></tr>" 
							+ "<tr><td><b>" + getString(R.string.max_sim_rentals) + "</b></td><td>" 
							+ d.maxSimRentals 
							+ "</td></tr>" 
							+ "<tr><td><b>" + getString(R.string.price_intervals) + "</b></td></tr>"
							+ "</table><table>"
							+ getPriceIntervals(d.id) 
							+ "</table>";
				
					intent.putExtra("text", text);
				}				
				
				// Usage terms are always sent, as an empty string when no rule matched.
				intent.putExtra("usageTerms", usageTerms);
				intent.putExtra("showTerms", true);
				startActivity(intent);
				
			}
			
			// Scans the price intervals from PriceIntervalList and keeps those whose full_br_id
			// equals the rule id, one row each; for example, two intervals with full_br_id 7 and
			// id 7 give two rows. With no match it returns an empty string, which leaves an empty
			// table.
			private String getPriceIntervals(int id) {
				final PriceIntervalList p = PriceIntervalList.getInstance();
				ArrayList<PriceIntervalItem> pList = p.cloneList();
				String ret = "";
				PriceIntervalItem it = null;
				for (int i = 0; i < pList.size(); i++) {
					it = pList.get(i);
					if (it.full_br_id == id)
						ret += (	"<tr><td>" + getString(R.string.pi_duration) + "</td><td>" + 
									MyUtil.getTimeInterval(it.length) + 
									"</td><td>" + getString(R.string.pi_price) + "</td><td>" +
									it.price +  "</td></tr>");						
				}
				return ret;
			}
		};		
	}
	
	/**
	 * Downloads the account data, business rules, contracts and cards in
	 * background and reports back to the attached activity.
	 */
	private class UpdateMyAccountTask extends AsyncTask<Object, Object, Void> {
		/**
		 * Null while detached between onRetainNonConfigurationInstance and setActivity; results
		 * wait in this task's fields until the next attach.
		 */
		private MyAccountActivity activity;
		/**
		 * Set in onPostExecute so that an activity attaching later is notified straight away by
		 * setActivity.
		 */
		private boolean completed;
		private String fullname;
		private String phoneNumber;
		private String email;
		private ArrayList<?> busList;
		private float balance;
		private ArrayList<?> cardList;
		private ArrayList<?> contrList;
		
		public String getFullname() {
			return fullname;
		}

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public String getEmail() {
			return email;
		}
		
		private UpdateMyAccountTask(MyAccountActivity activity) {
			this.activity = activity;
		}
		
		public ArrayList<?> getContrList() {
			return contrList;
		}
		
		public float getBalance() {
			return balance;
		}
		
		public ArrayList<?> getCardList() {
			return cardList;
		}
		
		public ArrayList<?> getBusList() {
			return busList;
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			UserInfo ui = UserInfo.getInstance();
			// Each of the four sections runs only if its class-wide downloadLock is clear; a
			// skipped section leaves its field null, or zero for balance.
			if (!UserInfo.downloadLock) {
				UserInfo.downloadLock = true;
				ui.loadFromServer(UserSession.getInstance().getUserID(), this);
				// balance is copied only when updateCredit is set, which matches the same check in
				// onTaskCompleted.
				if (updateCredit)
					balance = ui.balance;	
				email = ui.email;
				phoneNumber = ui.phoneNumber;
				fullname = 	MyUtil.getContactItemAndSpace(ui.titleBefore, 1) + 
									MyUtil.getContactItemAndSpace(ui.name, 1)+ 
									MyUtil.getContactItemAndSpace(ui.middleName, 1) + 
									MyUtil.getContactItemAndSpace(ui.surname, 3)+ 
									MyUtil.getContactItemAndSpace(ui.titleAfter, 2);				
				UserInfo.downloadLock = false;
			}
			final BusinessRuleList bus = BusinessRuleList.getInstance();
			if (!BusinessRuleList.downloadLock) {
				BusinessRuleList.downloadLock = true;
				bus.loadFromServer(this);
				busList = 	bus.cloneList();
				BusinessRuleList.downloadLock = false;
			}
			final ContractList contr = ContractList.getInstance();
			if (!ContractList.downloadLock) {
				ContractList.downloadLock = true;
				contr.loadFromServer(this);
				contrList = contr.cloneList();
				ContractList.downloadLock = false;
			}
			final CardList c = CardList.getInstance();
			if (!CardList.downloadLock) {
				CardList.downloadLock = true;
				c.loadFromServer(this);
				cardList = c.cloneList();
				CardList.downloadLock = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {				
			completed = true;
			// Clearing the global reference lets the next handleTasks call start a fresh download.
			App.currentTask = null;
			notifyActivityTaskCompleted();
		}
		
		@Override
		protected void onCancelled(Void unused) {
			App.currentTask = null;
			// taskType is reset here as well, to the UNDEF value that update assigned when the
			// task started.
			App.taskType = GenericListActivity.UNDEF;
		}
		
		/**
		 * Reattaching after completion delivers the results at once; passing null detaches the
		 * task, so notifyActivityTaskCompleted then does nothing.
		 */
		private void setActivity(MyAccountActivity activity) {
			this.activity = activity;
			if (completed)
				notifyActivityTaskCompleted();
		}
		
		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.onTaskCompleted();
			}					
		}
	}		
	
	@Override
    public Object onRetainNonConfigurationInstance() {    	
    	// mTask stays null on the offline path, and genericObj is then returned as it is, without
    	// a task.
    	if (mTask != null) {
        	// Detaches the outgoing instance first, so a task that finishes during recreation
        	// stores its results instead of updating that instance.
        	mTask.setActivity(null);
        	genericObj.setTask(mTask);
        	genericObj.setList(cList);
        	genericObj.setList2(bList);
        	genericObj.setList3(cntrList);
        }        
        return genericObj;
    }      	
}
