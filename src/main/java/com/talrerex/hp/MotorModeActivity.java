/*
 * Lets the user pick an e-bike motor power by tapping one of five horizontal zones of an image,
 * and saves a changed choice in the background when the screen is left. onCreate wires the back
 * arrow and the touch listener. A tap sets eBikePower and swaps the image, while setCurrentMMPower
 * maps the stored power back to an image on create and resume. On leaving, setEBikeMotor compares
 * the choice with the UserInfo singleton and, if it differs, hands it to an UpdateMotorModeTask
 * through handleTasks and update. That task is shared through App.currentTask and carried across
 * configuration changes, with setActivity attaching or detaching the activity that shows the saved
 * toast.
 */
package com.talrerex.hp;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrerex.homeport.bitmaps.BitmapUtils;
import com.talrerex.homeport.dataobjects.UpdateCustomer;
import com.talrerex.homeport.dataobjects.UserInfo;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyAlertDialog;
import com.talrerex.homeport.util.MyUtil;
import com.squareup.picasso.Picasso;

public class MotorModeActivity extends BaseActivity {

	private static final String TAG = MotorModeActivity.class.getSimpleName();
    private ImageView mmImg;
    
    /**
     * Side in pixels of the square image, two thirds of BitmapUtils.getMMPixels(); every Picasso
     * load resizes to it.
     */
    private int pxs;
    
    private UpdateMotorModeTask mTask;
    public boolean drawn = false;
    /**
     * Power currently chosen on screen: loaded from UserInfo by setCurrentMMPower, overwritten by
     * each tap, and compared with UserInfo when leaving.
     */
    private byte eBikePower;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motor_mode);
		
		pxs = BitmapUtils.getMMPixels()*2/3;
		this.mmImg = (ImageView)findViewById(R.id.imageView2);
        ArrowComponent ac = (ArrowComponent)findViewById(R.id.arrow_component);
		android.view.View.OnClickListener oclLeft = new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves before cleanUp, because cleanUp nulls mmImg.
				setEBikeMotor(v);
				cleanUp();
				finish();
			}
		};
        ac.setTextsAndListeners(getString(R.string.back), oclLeft);
        initMotorMode();
	}
	
    /**
     * After this, mmImg is null, so nothing may load into it afterwards.
     */
    private void cleanUp() {
        if(mmImg!=null){
            mmImg.setImageBitmap(null);
            mmImg = null;
        }
        System.gc();
    }

    /**
     * Acts only on a change: stored 60 and chosen 60 does nothing, while chosen 80 starts the
     * upload, then writes 80 into UserInfo and calls fillTable. The view argument is not read, so
     * onBackPressed passes null.
     */
    public void setEBikeMotor(View v) {
		UserInfo ui = UserInfo.getInstance();
        if(ui.eBikeMotorPower!=eBikePower){
            handleTasks();
            ui.eBikeMotorPower = eBikePower;
            ui.fillTable();
        }
	}	
	
    /**
     * Four x thresholds splitting the image into five zones; a zero in edges[0] means they are not
     * yet computed.
     */
    private float[] edges = new float[4];
    private void initMotorMode() {
        mmImg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // Only the initial press is consumed; moves and releases return false.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    handled = true;
                    // Without a network connection the tap changes nothing and only an alert is
                    // shown.
                    if(MyUtil.isNetworkOnline()){
                        ImageView view = (ImageView) v;
                        // boundaries between the five power zones, computed once from the image width
                        if(edges[0]==0){
                            // Computed on a tap rather than in onCreate, since the view has its
                            // width only after layout. If getPxFromDp returned twice its argument,
                            // a width of 600 would give a middle of 290 and edges 180, 230, 290
                            // and 360.
                            float imgMiddle = mmImg.getWidth() / 2 - MyUtil.getPxFromDp(5);
                            edges[0] = imgMiddle - MyUtil.getPxFromDp(55);
                            edges[1] = imgMiddle - MyUtil.getPxFromDp(30);
                            edges[2] = imgMiddle;
                            edges[3] = imgMiddle + MyUtil.getPxFromDp(35);
                        }
                        float clicked = event.getX();
                        int mmpow = 0;
                        // Zones are half-open, so a tap exactly on a threshold goes to the higher
                        // zone: with the edges above, x = 230 selects zone 3 and power 60.
                        if(clicked < edges[0]){
                            mmpow = 1;
                            eBikePower = 20;
                        }
                        if(clicked >= edges[0] && clicked < edges[1]){
                            mmpow = 2;
                            eBikePower = 40;
                        }
                        if(clicked >= edges[1] && clicked < edges[2]){
                            mmpow = 3;
                            eBikePower = 60;
                        }
                        if(clicked >= edges[2] && clicked < edges[3]){
                            mmpow = 4;
                            eBikePower = 80;
                        }
                        if(clicked >= edges[3]){
                            mmpow = 5;
                            eBikePower = 100;
                        }
                        Resources res = App.getContext().getResources();

                        // The drawable is found by a name built from the zone number, so zone 3
                        // loads mm3_1344px.
                        int drawableResourceId = res.getIdentifier("mm" + mmpow + "_1344px", "drawable",
                                App.getContext().getPackageName());
                        Picasso.with(MotorModeActivity.this).
                            load(drawableResourceId).
                            resize(pxs, pxs).
                            centerCrop().
                            into(mmImg);
                    }else{
                        MyAlertDialog.showDialog(MotorModeActivity.this,
                                getString(R.string.network_error),
                                getString(R.string.unable_connect_localdata),
                                getString(R.string.ok));
                         
                    }
                }
                return handled;
            }
        });
        
        // Shows the stored power before any tap.
        setCurrentMMPower();
    }

    private void setCurrentMMPower() {
        UserInfo ui = UserInfo.getInstance();
        eBikePower = ui.eBikeMotorPower;
        int pow;
        // Reverses the tap mapping, using midpoints as cut-offs so that stored values between
        // steps still pick an image: 20 gives 1, 45 gives 2, 60 gives 3 and 100 gives 5. Negative
        // values fall into zone 1.
        if(eBikePower<=30){
            pow = 1;
        }else if(eBikePower<=50){
            pow = 2;
        }else if(eBikePower<=70){
            pow = 3;
        }else if(eBikePower<=90){
            pow = 4;
        }else{
            pow = 5;
        }
        Resources res = App.getContext().getResources();
        int drawableResourceId = res.getIdentifier("mm" + pow + "_1344px", "drawable",
                App.getContext().getPackageName());
        Picasso.with(MotorModeActivity.this).
            load(drawableResourceId).
            resize(pxs, pxs).
            centerCrop().
            into(mmImg);
    }

    /**
     * Called from the task after a successful upload and shows the power this activity currently
     * holds.
     */
    public void onTaskCompleted() {
        Toast.makeText(this, String.format(getString(R.string.mm_power_saved), eBikePower),Toast.LENGTH_SHORT).show();
    }
    
    private void handleTasks() {
        // If an update task is already running, it is reused and given the new power instead of
        // starting a second upload, unless it has already read its power; then a new upload
        // starts. Any other kind of pending task is cancelled first.
        if (App.currentTask != null) {
            if(App.currentTask instanceof UpdateMotorModeTask){
                // A task retained across a configuration change is preferred over the global one.
                Object retained = getLastNonConfigurationInstance();
                if (retained instanceof UpdateMotorModeTask) {
                    mTask = (UpdateMotorModeTask) retained;
                }else{
                    //Activity has been recreated, so take the task from App
                    mTask = (UpdateMotorModeTask) App.currentTask;
                }
                // When the handoff succeeds, the task is re-attached so this activity gets the
                // toast, at once if the task has already completed.
                if(mTask.setEBikePower(eBikePower)){
                    mTask.setActivity(this);
                }else{
                    update();
                }
            }else{
                //another task is unfinished, cancel it
                App.currentTask.cancel(true);
                update();
            }
        } else {
            //no task running
            update();
        }
    }

    private void update(){
        Object retained = getLastNonConfigurationInstance();

        if (retained instanceof UpdateMotorModeTask) {
            //previous process is running
            mTask = (UpdateMotorModeTask) retained;
            mTask.setActivity(this);
            mTask.setEBikePower(eBikePower);
        } else {
            //no previous process running
            mTask = new UpdateMotorModeTask(this);
            App.taskType = GenericListActivity.UNDEF;
            App.currentTask = mTask;
            // The power is set before execute, so doInBackground reads this value.
            mTask.setEBikePower(eBikePower);
            mTask.execute();
        }
    }

    // Async Task to update customer in background
    private class UpdateMotorModeTask extends AsyncTask<Void, Object, Void> {
        /**
         * Activity to notify; null while detached during a configuration change.
         */
        private MotorModeActivity activity;
        private byte eBikePower;
        /**
         * Set on completion, so that a later setActivity can deliver a notification that was
         * missed while detached.
         */
        private boolean completed;
        /**
         * Once true, further power changes no longer reach this run.
         */
        private boolean read;
        /**
         * Result of the update call; it stays false when the lock made this run skip.
         */
        private boolean uploaded;
        private UpdateMotorModeTask(MotorModeActivity activity){
            this.activity = activity;
        }

        /**
         * Returns false once the task has read its power, so that the caller starts a new upload
         * for this one.
         */
        public synchronized boolean setEBikePower(byte eBikePower) {
            this.eBikePower = eBikePower;
            return !read;
        }

        /**
         * Synchronized with setEBikePower, so a power set from the UI thread is either picked up
         * by this run or reported back as missed.
         */
        private synchronized byte readEBikePower() {
            read = true;
            return eBikePower;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // While another upload holds the lock, this run skips the update; then, or when the
            // update fails, the activity is not told that the power was saved.
            byte power = readEBikePower();
            if(!UpdateCustomer.uploadLock){
                UpdateCustomer.uploadLock = true;
                uploaded = UpdateCustomer.getInstance().update(power, this);
                UpdateCustomer.uploadLock = false;
            }
            return(null);
        }
        
        @Override
        protected void onPostExecute(Void unused) {
            // Clears the global slot, so the next change starts a new task.
            completed = true;
            App.currentTask = null;
            notifyActivityTaskCompleted();
        }

        @Override
        protected void onCancelled(Void unused){
            // A cancelled task clears the shared state and notifies no one.
            App.currentTask = null;
            App.taskType = GenericListActivity.UNDEF;
        }
        
        private void setActivity(MotorModeActivity activity){
            this.activity=activity;
            if(completed)
                notifyActivityTaskCompleted();
        }
        
        private void notifyActivityTaskCompleted(){
            // The toast appears only when an activity is attached and the upload reported success.
            if(null!=activity && uploaded){
                activity.onTaskCompleted();
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches the old instance so the task cannot notify it; the new instance picks the task
        // up through getLastNonConfigurationInstance.
        if(null!=mTask){
            mTask.setActivity(null);
        }
        return(mTask);
    }  
    
	@Override
	protected void onResume() {
	    super.onResume();
	    // Reloads the power from UserInfo, which resets any tap that has not yet been saved.
	    setCurrentMMPower();
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
        // Runs the same save and release as the back arrow, after the default back handling.
        setEBikeMotor(null);
        cleanUp();
	    
	}
	
}
