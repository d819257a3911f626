/*
 * Shows one of several server-backed lists in a ListView, picked by an integer type passed in the
 * launching intent's extras. onCreate reads the titles and the type; when online, handleTasks and
 * update start or reattach to a background download, and when offline, setList fills the view from
 * local tables. A single download is tracked process-wide in App.currentTask and App.taskType. It
 * is handed across configuration changes, with the lists already shown, through
 * onRetainNonConfigurationInstance. When the download ends, onTaskCompleted copies its lists and
 * setAdapter picks the adapter for the type; for business rules, a spinner of simultaneous-rental
 * counts filters the rows.
 */
package com.talrerex.hp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.ActiveRentalList;
import com.talrerex.homeport.dataobjects.CardList;
import com.talrerex.homeport.dataobjects.CustomerAccountActivitiesList;
import com.talrerex.homeport.dataobjects.RentalList;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.dataobjects.businesrules.BusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.BusinessRuleList;
import com.talrerex.homeport.dataobjects.businesrules.DayTicketBusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.FullMemberBusinessRuleItem;
import com.talrerex.homeport.dataobjects.mapdata.EBikeLocationList;
import com.talrerex.homeport.dataobjects.userinfo.ContractList;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.GenericListActivityRetainedObj;
import com.talrerex.homeport.util.MyAlertDialog;
import com.talrerex.homeport.util.MyUtil;

import java.util.ArrayList;
import java.util.Collections;

public class GenericListActivity extends BaseActivity {
  private static final String TAG = GenericListActivity.class.getSimpleName();

  /**
   * Type codes passed as the "adapterType" extra; each one selects the local table in setList, the
   * download branch in the task and the adapter in setAdapter. ACTIVE_RENTALS and LOCKS load the
   * same data but get different adapters.
   */
  public static final int ACTIVE_RENTALS = 11;
  
  // transactions
  public static final int PAYMENTS = 22;
  
  // rentals
  public static final int RENTALS = 33;
  
  // contracts and business rules
  public static final int CONTRACTS = 44;
  
  // E-bike locations
  public static final int EBIKES = 55;
  
  // customer's credit cards
  public static final int CARDS = 66;
  
  // active rentals for locking/unlocking
  public static final int LOCKS = 88;
  
  // business rules retrieved from server
  public static final int BUSINESS_RULES = 77;
  
  /**
   * Starting filter value for the business-rules spinner.
   */
  private static final int DEF_SPINNER_RENTALS = 1;
 
  /**
   * Static, so the last chosen filter is kept by every later instance of this activity in the same
   * process.
   */
  private static int spinner_item = DEF_SPINNER_RENTALS; 
  /**
   * Set once in onCreate; with UNDEF, no switch branch matches, list stays null and nothing is
   * shown.
   */
  int aType;

  public static final int UNDEF = -11;
  
  /**
   * The launch extras, saved in onSaveInstanceState so that a recreated activity shows the same
   * title, headers and type.
   */
  private Bundle bundle;
  private ArrayList<?> list;
  /**
   * Only used for CONTRACTS, where it holds the business rules shown beside the contracts in list.
   */
  private ArrayList<?> list2;
  private Spinner spinner;
  
  ListView lv;
  Loader loader;  
 
  /**
   * Carrier for the task and lists that onRetainNonConfigurationInstance hands to the next
   * instance after a configuration change.
   */
  private GenericListActivityRetainedObj genericObj;
  private UpdateGenericTask mTask;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.generic_list);

    // A new launch reads the intent extras; a recreated activity reads the copy stored under
    // "bundle".
    if (savedInstanceState==null){
      bundle = getIntent().getExtras();
    }else{
      bundle = savedInstanceState.getBundle("bundle");
    }
    
    loader = (Loader) findViewById(R.id.loader);

    final TextView maintv = (TextView) findViewById(R.id.textView5);
    maintv.setText(bundle.getString(getString(R.string.title)));
    
    TextView tv1 = (TextView)findViewById(R.id.textView1); 
    tv1.setText(bundle.getString("header1"));
    TextView tv2 = (TextView)findViewById(R.id.textView2);
    tv2.setText(bundle.getString("header2"));    
    
    lv = (ListView)findViewById(R.id.listView5);
     
    aType = bundle.getInt("adapterType", UNDEF);
    
    // The spinner is only looked up for BUSINESS_RULES and stays null otherwise, so setSpinner may
    // only run for that type, as both of its callers ensure.
    if (aType == BUSINESS_RULES){
      findViewById(R.id.bus_header).setVisibility(View.VISIBLE);
      spinner = (Spinner) findViewById(R.id.spinner);
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> adapter, View view,
            int pos, long id) {
          Object o = adapter.getItemAtPosition(pos);
          if (o != null){
            // Items are the strings from getSimRentals; choosing "2" sets spinner_item to 2, and
            // setAdapter then rebuilds the list with only the rules whose maxSimRentals is 2.
            spinner_item = Integer.parseInt(o.toString());
            setAdapter();
          }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }  
      });
    }
    
    ArrowComponent ac = (ArrowComponent)findViewById(R.id.arrow_component);
    View.OnClickListener ocl = new View.OnClickListener() {
      public void onClick(View v) {
        setResult(RESULT_OK);
        finish();
      }
    };
    ac.setTextsAndListeners(getString(R.string.back), ocl);
    
    // When offline, cached table data is shown and no download is attempted.
    if (MyUtil.isNetworkOnline()){
      handleTasks();
    }else{
      loader.stop();
      setList();
    }
  }
 
  /**
   * If the running task is for the same type, the activity reattaches to it. Active rentals and
   * locks count as the same type. Any other running task is cancelled and a new download is
   * started, and with no task running one is simply started.
   */
  private void handleTasks(){
    if (App.currentTask != null){
      if (App.currentTask instanceof UpdateGenericTask){
        if (App.taskType == aType){
          // A retained object exists only after a configuration change and restores the lists
          // already on screen. Otherwise, the local tables are shown while the running task
          // finishes.
          Object retained = getLastNonConfigurationInstance();
          if (retained instanceof GenericListActivityRetainedObj){
            genericObj = (GenericListActivityRetainedObj)retained;
            retrieveList();
            mTask = (UpdateGenericTask) genericObj.getTask();
          }else{
            genericObj = new GenericListActivityRetainedObj();
            setList();
            mTask = (UpdateGenericTask) App.currentTask;
          }
          // If the adopted task has already finished, setActivity delivers its result at once.
          mTask.setActivity(this);
        }else{                     
          if ((App.taskType == ACTIVE_RENTALS || App.taskType== LOCKS) 
              && (aType==ACTIVE_RENTALS || aType==LOCKS)){
            // ACTIVE_RENTALS and LOCKS share the same download, so the running task is reused
            Object retained = getLastNonConfigurationInstance();
            if (retained instanceof GenericListActivityRetainedObj){
              genericObj = (GenericListActivityRetainedObj)retained;
              retrieveList();
              mTask = (UpdateGenericTask) genericObj.getTask();
            }else{
              genericObj = new GenericListActivityRetainedObj();
              setList();
              mTask = (UpdateGenericTask) App.currentTask;
            }
            mTask.setActivity(this);            
          }else{
            // update puts the new task into App.currentTask straight away, so the cancelled task's
            // onCancelled later finds a different task there and leaves the slot alone.
            App.currentTask.cancel(true);
            update();
          }
        }
      }else{
        App.currentTask.cancel(true);
        update();
      }  
    }else{
      update();
    }
  }
  /**
   * Reuses a retained task if there is one; otherwise it shows local data and starts a fresh
   * download.
   */
  private void update(){
    Object retained = getLastNonConfigurationInstance();
    if (retained instanceof GenericListActivityRetainedObj){
      genericObj = (GenericListActivityRetainedObj)retained;
      retrieveList();
      mTask = (UpdateGenericTask) genericObj.getTask();
      // For a task that completed during the configuration change, this calls onTaskCompleted
      // immediately.
      mTask.setActivity(this);
    }else{
      genericObj = new GenericListActivityRetainedObj();
      setList();
      mTask = new UpdateGenericTask(this);
      // The global slot and type are set before execute so that a handleTasks call in another
      // instance sees this download as running.
      App.currentTask = mTask;
      App.taskType = aType;
      mTask.execute();
    }    
  }
  /**
   * Runs on the main thread, from onPostExecute or setActivity. The spinner is rebuilt first so
   * its choices reflect the freshly downloaded rules. If a download branch was skipped because its
   * lock was held, getList returns null and setAdapter keeps the current adapter.
   */
  public synchronized void onTaskCompleted(){
    if (aType == BUSINESS_RULES) setSpinner();
    list = mTask.getList();
    list2 = mTask.getList2();
    setAdapter();
    loader.stop();
    loader.setEnabled(true);    
  }
  @Override
  public void onBackPressed() {
    setResult(RESULT_OK);
    finish();
  }
  public void setInvisible(View v){
    ((LinearLayout)findViewById(R.id.ll2)).setVisibility(View.INVISIBLE);
  }

  /**
   * Refresh handler: the loader is disabled while working and re-enabled either here when offline
   * or in onTaskCompleted once the download finishes.
   */
  public void click(View v){
    loader.start();
    loader.setEnabled(false);
    if (MyUtil.isNetworkOnline()){
      handleTasks();
    }else{
      MyAlertDialog.showDialog(this, getString(R.string.network_error), 
          getString(R.string.unable_connect_localdata), 
          getString(R.string.ok));
      loader.stop();
      loader.setEnabled(true);
    }  
  }   

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Keeps the original extras so onCreate can rebuild the same screen.
    bundle.putBundle("bundle", this.bundle);
  }

  /**
   * Restores the lists saved by onRetainNonConfigurationInstance instead of rereading tables; only
   * CONTRACTS needs list2.
   */
  private synchronized void retrieveList(){
    switch (aType){
    case ACTIVE_RENTALS : case LOCKS :
      list = genericObj.getList();
      break;
    case PAYMENTS : 
      list = genericObj.getList();
      break;
    case RENTALS : 
      list = genericObj.getList();
      break;
    case CONTRACTS : 
      list = genericObj.getList();
      list2 = genericObj.getList2();
      break;
    case EBIKES :
      list = genericObj.getList();
      break;
    case CARDS : 
      list = genericObj.getList();
      break;
    case BUSINESS_RULES :
      list = genericObj.getList();
      break;  
    }
    setAdapter();
  }

  /**
   * Reads the locally stored copy of each type's data through its singleton. For CONTRACTS, list
   * gets contracts and list2 gets business rules.
   */
  private synchronized void setList(){
    switch (aType){
    case ACTIVE_RENTALS : case LOCKS : 
      ActiveRentalList ar = ActiveRentalList.getInstance();
      list = ar.loadFromTable();      
      break;
    case PAYMENTS : 
      CustomerAccountActivitiesList acc = CustomerAccountActivitiesList.getInstance();
      list = acc.loadFromTable();
      break;
    case RENTALS :
      RentalList r = RentalList.getInstance();
      list = r.loadFromTable();
      break;
    case CONTRACTS :
      BusinessRuleList bus = BusinessRuleList.getInstance();
      ContractList contr = ContractList.getInstance();
      list = contr.loadFromTable();
      list2 = bus.loadFromTable();      
      break;
    case EBIKES :
      EBikeLocationList eb = EBikeLocationList.getInstance();
      list = eb.loadFromTable();      
      break;
    case CARDS :
      CardList c = CardList.getInstance();
      list = c.loadFromTable();      
      break;
    case BUSINESS_RULES :
      BusinessRuleList br = BusinessRuleList.getInstance();
      // The spinner is filled before the list is loaded so the filter choices exist when
      // setAdapter runs.
      setSpinner();
      list = br.loadFromTable();
      break;  
    }   
    setAdapter();
  }  

  /**
   * A null or empty list leaves the current adapter untouched. CONTRACTS also returns early unless
   * both lists have rows.
   */
  private synchronized void setAdapter(){
    if (list!=null && !list.isEmpty()){
      ListAdapter adapter = null;
      switch (aType){
      case ACTIVE_RENTALS :
        adapter = ActiveRentalAdapter.getInstance(this, (ArrayList)list);
        break;
      case PAYMENTS : 
        adapter = TransactionAdapter.getInstance(this, (ArrayList)list);
        break;
      case RENTALS : 
        adapter = MyRentalsAdapter.getInstance(this, (ArrayList)list);
        break;
      case CONTRACTS :
        if (list2!=null && !list2.isEmpty())
          adapter = MyContractsAdapter.getInstance(this, (ArrayList)list,
            (ArrayList)list2, lv);
        else 
          return;
        break;
      case EBIKES :
        adapter = EbikeInfoAdapter.getInstance(this, (ArrayList)list);
        break;
      case CARDS :
        adapter = MyCardsAdapter.getInstance(this, (ArrayList)list);
        break;
      case LOCKS :
        adapter = LockNumberAdapter.getInstance(this, (ArrayList)list);
        break;  
      case BUSINESS_RULES :
        // Filters the full rule list by the current spinner value instead of showing every rule.
        adapter = getFilteredAdapter(spinner_item);
        break;  
      }
      lv.setAdapter(adapter);
    }
  }
  
  @Override
  public Object onRetainNonConfigurationInstance() {
    // The activity is detached first so that a task finishing during the change does not call into
    // the instance being destroyed. If the activity started offline, both mTask and genericObj are
    // null, so null is returned and the next instance starts afresh.
    if (mTask != null) {
      mTask.setActivity(null);
      genericObj.setTask(mTask);
      genericObj.setList(list);
      genericObj.setList2(list2);
    }
    return genericObj;
  }

 /**
  * Downloads one type's data off the main thread and holds the result until an activity is
  * attached. As an inner class, it switches on aType of the activity that created it, not the one
  * attached later.
  */
 private class UpdateGenericTask extends AsyncTask<Object, Object, Void>{
   private GenericListActivity activity;
   private ArrayList<?> aList;
   private ArrayList<?> aList2;
   /**
    * Set in onPostExecute so that an activity attached after completion still receives the result
    * through setActivity.
    */
   private boolean completed;
   
   public ArrayList<?> getList() {
     return aList;
   }
   public ArrayList<?> getList2() {
     return aList2;
   }
   
   private UpdateGenericTask(GenericListActivity activity){
     this.activity = activity;
   }
   
   @Override
   protected Void doInBackground(Object... params) {      
     switch (aType){

     case ACTIVE_RENTALS : case LOCKS :
       ActiveRentalList ar = ActiveRentalList.getInstance();
       // The static downloadLock flags stop two downloads of the same list from running at once.
       // When the flag is already set, this branch does nothing and aList stays null.
       if (!ActiveRentalList.downloadLock){
         ActiveRentalList.downloadLock = true;
         ar.loadFromServer(this, UserSession.getInstance().getUserID());
         aList = ar.cloneList();
         ActiveRentalList.downloadLock = false;
       }
       break;

    case BUSINESS_RULES : 
       BusinessRuleList br = BusinessRuleList.getInstance();
       if (!BusinessRuleList.downloadLock){
         BusinessRuleList.downloadLock = true;
         br.loadFromServer(this);
         aList = br.cloneList();
         BusinessRuleList.downloadLock = false;
       }
       break;
     case CARDS : 
        CardList c = CardList.getInstance();
        if (!CardList.downloadLock){
          CardList.downloadLock = true;
          c.loadFromServer(this);
          aList = c.cloneList();
          CardList.downloadLock = false;
        }
        break;
     // Two downloads in sequence: business rules go into aList2, then contracts go into aList,
     // because setAdapter needs both.
     case CONTRACTS:
       BusinessRuleList bus = BusinessRuleList.getInstance();
       if (!BusinessRuleList.downloadLock){
         BusinessRuleList.downloadLock = true;
         bus.loadFromServer(this);
         aList2 = bus.cloneList();
         BusinessRuleList.downloadLock = false;
       }

       ContractList contr = ContractList.getInstance();
       if (!ContractList.downloadLock){
         ContractList.downloadLock = true;
         contr.loadFromServer(this);
         aList = contr.cloneList();
         ContractList.downloadLock = false;
       }
       break;
     case EBIKES : 
       EBikeLocationList eb = EBikeLocationList.getInstance();
       if (!EBikeLocationList.downloadLock){
         EBikeLocationList.downloadLock = true;
         eb.loadFromServer(this);
         aList = eb.cloneList();
         EBikeLocationList.downloadLock = false;
       }
       break;
     case PAYMENTS : 
       CustomerAccountActivitiesList Cusacc = CustomerAccountActivitiesList.getInstance();
       if (!CustomerAccountActivitiesList.downloadLock){
         CustomerAccountActivitiesList.downloadLock = true;
         Cusacc.loadFromServer(this);
         aList = Cusacc.cloneList();  
         CustomerAccountActivitiesList.downloadLock = false;
       }
       break;
     case RENTALS : 
       RentalList rent = RentalList.getInstance();
       if (!RentalList.downloadLock){
         RentalList.downloadLock = true;
         rent.loadFromServer(this);
         aList = rent.cloneList();
         RentalList.downloadLock = false;
       }
       break;        
     }
     return null;
   }
   
   @Override
   protected void onPostExecute(Void result) {
     // Clearing the global slot here lets the next handleTasks start a new download instead of
     // reattaching to a finished one.
     completed = true;
     App.currentTask = null;
     App.taskType = UNDEF;
     // When no activity is attached, for example mid-rotation, delivery waits for setActivity,
     // which checks completed.
     notifyActivityTaskCompleted();
   }
   
   @Override
   protected void onCancelled(Void unused) {
     // A cancelled task never notifies the activity; only the global slot is cleared, unless a
     // newer task holds it already.
     if (App.currentTask == this) {
       App.currentTask = null;
       App.taskType = UNDEF;
     }
   }
   
   /**
    * Called with null when the activity is going away and with the new instance after recreation.
    */
   private void setActivity(GenericListActivity activity) {
     this.activity = activity;
     if (completed) notifyActivityTaskCompleted();
   }

   private void notifyActivityTaskCompleted() {
     if (activity != null) {
       activity.onTaskCompleted();
     }
   }   
 }
  
  /**
   * Keeps only FullMemberBusinessRuleItem and DayTicketBusinessRuleItem entries whose
   * maxSimRentals equals simRentals. For example, rules with 1, 2 and 1 filtered by 1 leave two
   * rows; other rule kinds are always dropped. With a null or empty list, this returns null.
   */
  protected ListAdapter getFilteredAdapter(int simRentals){
    BusinessRulesAdapter ba = null;
    if (list!=null && !list.isEmpty()){
      ArrayList<BusinessRuleItem> filteredList = new ArrayList<BusinessRuleItem>();
      Object o;
      int cnt = list.size();
      for (int i=0; i<cnt; i++){
        o = list.get(i);
        if ((o instanceof FullMemberBusinessRuleItem)){
          FullMemberBusinessRuleItem it = (FullMemberBusinessRuleItem)o;
          if (it.maxSimRentals == simRentals){
            filteredList.add(it);
          }
        }
        if ((o instanceof DayTicketBusinessRuleItem)){
          DayTicketBusinessRuleItem it = (DayTicketBusinessRuleItem)o;
          if (it.maxSimRentals == simRentals){
            filteredList.add(it);
          }
        }
      }
      ba = BusinessRulesAdapter.getInstance(this, filteredList, lv);
    }
    return ba;
  }
  
  protected void setSpinner(){
    BusinessRuleList bus = BusinessRuleList.getInstance();
    ArrayList<String> spinnerArray = bus.getSimRentals();
    // Strings sort lexicographically, so "10" would come before "2" in the dropdown.
    Collections.sort(spinnerArray);
    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, 
        android.R.layout.simple_spinner_item, spinnerArray);
    spinnerArrayAdapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item); 
    // Replacing the adapter refreshes the spinner's choices after each business-rules load.
    spinner.setAdapter(spinnerArrayAdapter); 
  }
  
 }
