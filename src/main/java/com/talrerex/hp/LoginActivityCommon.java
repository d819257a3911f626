/*
 * Runs the login screen. The card and PIN come from two fields or from the "card" and "pin"
 * extras, and a background LoginVerifyTask passes them to UserSession.login. onTaskCompleted then
 * acts on the integer result: success opens IndexActivity, invalid credentials lock input for five
 * seconds, and an I/O error shows a timeout message. The task survives rotation because
 * onRetainNonConfigurationInstance detaches it and onCreate reattaches it. It reports back only
 * while an activity is attached. Subclasses decide how the last login is stored, read and
 * prefilled, and logIn drops all database tables when the entered login differs from the stored
 * one.
 */
package com.talrerex.hp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerex.homeport.bitmaps.BitmapUtils;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyAlertDialog;
import com.talrerex.homeport.util.MyUtil;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public abstract class LoginActivityCommon extends BaseActivity{

    protected static final String TAG = "LoginActivity";
    protected EditText etlogin, etpass;
    protected Bundle bundle;
    protected ProgressDialog pd;
    protected LoginVerifyTask mTask;
    /**
     * Set after invalid credentials and cleared by the timer in onTaskCompleted five seconds
     * later; while it is true, logIn ignores every call, including the empty-field check.
     */
    protected boolean blocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Pins the screen to the orientation it was created in, letting the sensor choose only
        // between the two directions of that orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        initBitmaps();

        // An existing session goes straight to IndexActivity with the same extras a successful
        // login uses; this activity is not finished, so the rest of onCreate still runs.
        if(UserSession.loggedIn){
            Intent intent = new Intent(LoginActivityCommon.this, IndexActivity.class);
            intent.putExtra("positionLogin", true);
            intent.putExtra("triggerUpdate", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }


        etlogin = (EditText) findViewById(R.id.editText2);
        etpass = (EditText) findViewById(R.id.editText1);

        // Extras are acted on only on a fresh start, so recreating the activity after rotation
        // does not log in a second time with the same card and PIN.
        if(savedInstanceState == null) {
            Intent startIntent = getIntent();
            if(startIntent != null) {
                bundle = startIntent.getExtras();
                if (bundle != null) {
                    // A missing "card" or "pin" extra becomes an empty field, and logIn then only
                    // shows the empty-field toast.
                    etlogin.setText(bundle.getString("card") != null ? bundle.getString("card") : "");
                    etpass.setText(bundle.getString("pin") != null ? bundle.getString("pin") : "");

                    if (MyUtil.isNetworkOnline()) {
                        logIn();
                    } else {
                        MyAlertDialog.showDialog(LoginActivityCommon.this, getString(R.string.network_error), getString(R.string.unable_connect_localdata), getString(R.string.ok));
                    }
                }
            }
        }

        // A task handed over from before a configuration change is reattached instead of starting
        // a new one; its dialog is shown again while it runs. The listeners are installed on the
        // new views either way.
        Object obj = getLastNonConfigurationInstance();
        // This runs after both fields are found because a task that already finished calls
        // onTaskCompleted from setActivity at once, and that method touches the fields.
        if(obj instanceof LoginVerifyTask) {
            mTask = (LoginVerifyTask) obj;
            mTask.setActivity(this);
            if(!mTask.completed)
                mTask.onPreExecute();
        } else {
            // restore last login

            prefillSavedLogin();
        }

        // Pressing Done on the PIN keyboard does the same as the login button; other IME actions
        // return false so their default handling still runs.
        etpass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (MyUtil.isNetworkOnline()) {

                        logIn();
                    } else {

                        MyAlertDialog.showDialog(LoginActivityCommon.this, getString(R.string.network_error), getString(R.string.unable_connect_localdata), getString(R.string.ok));
                    }
                    handled = true;
                }
                return handled;
            }
        });


        // The arrow component has two buttons: back finishes the activity, and login repeats the
        // same network check and logIn call as the keyboard action.
        ArrowComponent ac = (ArrowComponent) findViewById(R.id.arrow_component);
        View.OnClickListener oclBack = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        View.OnClickListener oclLogin = new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (MyUtil.isNetworkOnline()) {

                    logIn();
                } else {
                    MyAlertDialog.showDialog(LoginActivityCommon.this, getString(R.string.network_error), getString(R.string.unable_connect_localdata), getString(R.string.ok));
                }
            }
        };
        ac.setTextsAndListeners(getString(R.string.back), getString(R.string.login), oclBack, oclLogin);


    }

    /**
     * Loads the login drawable resized to a square three tiles wide and center-cropped, so a 100
     * px tile gives a 300x300 image. The resource is looked up by name at run time, and an unknown
     * name yields id 0 instead of a build error.
     */
    protected void initBitmaps() {
        ImageView iv = (ImageView) findViewById(R.id.imageView1);

        int pxs = BitmapUtils.getTilePixels();
        int drawableResourceId = getResources().getIdentifier("login_big_576px_576px", "drawable", getPackageName());
        Picasso.with(this).load(drawableResourceId).resize(pxs * 3, pxs * 3).centerCrop().into(iv);
    }

    /**
     * Checks the fields, records the login and starts at most one LoginVerifyTask. Nothing starts
     * while the screen is blocked or when UserSession already reports a login. Both fields stay
     * disabled until a result arrives.
     */
    protected void logIn() {
        String login = etlogin.getText().toString();
        String pin = etpass.getText().toString();


        if(!blocked){

            if(!login.isEmpty() && !pin.isEmpty()) {

                // The previous login has to be read before saveLogin overwrites it. A null
                // previous login keeps the tables, and a different one drops all of them. The
                // login is saved before it is checked, so a rejected attempt also becomes the
                // previous login.
                String preLogin = getPreviousLogin();
                if(preLogin != null && !preLogin.equals(login)) {
                    DatabaseManager db = DatabaseManager.getInstance(this);
                    db.dropAllTables();
                }
                // update last login
                saveLogin(login);

                if(!UserSession.loggedIn) {
                    etlogin.setEnabled(false);
                    etpass.setEnabled(false);
                    // A retained task that has not finished is reattached instead of starting a
                    // second one; otherwise a new task runs, after any other app-wide task has
                    // been cancelled.
                    Object obj = getLastNonConfigurationInstance();
                    if(obj instanceof LoginVerifyTask && !((LoginVerifyTask) obj).completed){
                        mTask = (LoginVerifyTask) obj;
                        mTask.setActivity(LoginActivityCommon.this); // this is for screen rotation
                    }
                    else{
                        mTask = new LoginVerifyTask(LoginActivityCommon.this);
                        if(App.currentTask != null)
                            App.currentTask.cancel(true);
                        mTask.execute(login, pin);
                    }
                }
            } else {
                String text = getString(R.string.empty_field);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The task is detached before it is handed over, so it never calls into the dying
        // activity; a result that arrives meanwhile is kept until setActivity. The dialog belongs
        // to this window, and a task that already delivered its result is not handed over.
        if(mTask != null)
            mTask.setActivity(null); // this is for screen rotation
        if(pd != null)
            pd.dismiss();
        return mTask != null && mTask.completed ? null : mTask;
    }


    /**
     * Keeps the int result of one login attempt. setActivity swaps the activity reference across
     * rotations, and completed records that onPostExecute ran, so an activity attached later still
     * receives the result.
     */
    protected class LoginVerifyTask extends AsyncTask<String, Void, Void> {

        private LoginActivityCommon activity;
        private boolean completed = false;
        private int result;

        private LoginVerifyTask(LoginActivityCommon activ){
            activity = activ;
        }

        public int getResult() {
            return result;
        }

        @Override
        protected void onPreExecute() {
            // onCreate also calls this directly to bring the dialog back for a reattached task, so
            // an activity must be attached. The dialog is stored in activity.pd so that
            // onTaskCompleted, or the activity before rotation, can dismiss it.
            activity.pd = new ProgressDialog(activity);
            activity.pd.setTitle(R.string.logging);
            activity.pd.setMessage(getString(R.string.loading_wait));
            activity.pd.setCancelable(false);
            activity.pd.setIndeterminate(true);
            activity.pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // The params are the login and then the PIN, in the order logIn passes them to
            // execute.
            result = UserSession.getInstance().login(params[0], params[1]);
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            // completed is set before notifying, so a task with no activity attached holds its
            // result until setActivity delivers it.
            completed = true;
            notifyActivityTaskCompleted();
        }

        @Override
        protected void onCancelled(Void v) {
            App.currentTask = null;
            App.taskType = GenericListActivity.UNDEF;
        }

        /**
         * Attaching an activity to a finished task delivers the result right away; passing null
         * only detaches.
         */
        private void setActivity(LoginActivityCommon activ) {
            activity = activ;
            if(completed)
                notifyActivityTaskCompleted();
        }

        private void notifyActivityTaskCompleted() {
            if(activity != null)
                activity.onTaskCompleted();
        }
    }


    /**
     * Reads the result from mTask, so mTask must already point at the finished task; onCreate
     * assigns it before calling setActivity.
     */
    protected void onTaskCompleted() {
        if(pd!=null)
            pd.dismiss();
        int result = mTask.getResult();
        // A positive result opens IndexActivity with CLEAR_TOP and the same two extras as an
        // existing session, and the fields stay disabled.
        if(result > 0) {

            Intent intent = new Intent(LoginActivityCommon.this, IndexActivity.class);
            intent.putExtra("positionLogin", true);
            intent.putExtra("triggerUpdate", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if(result == UserSession.ERR_INVALID_CREDENTIALS) {
            // Invalid credentials lock input for 5000 ms: the login turns the error color, the PIN
            // is cleared, and the reset runs on the timer's thread, which posts it to the UI
            // thread because only that thread may touch views.
            blocked = true;
            Toast.makeText(this, getString(R.string.invalid_login), Toast.LENGTH_LONG).show();
            etlogin.setTextColor(getResources().getColor(R.color.err));
            etpass.setText("");
            etlogin.setEnabled(false);
            etpass.setEnabled(false);
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The one-shot timer cancels itself so its thread ends after this run.
                    timer.cancel();
                    // The Thread here only serves as a Runnable: runOnUiThread calls its run
                    // method on the UI thread, and the thread itself is never started.
                    runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            etlogin.setEnabled(true);
                            etlogin.setTextColor(getResources().getColor(R.color.test_text));
                            etlogin.setText("");
                            etpass.setEnabled(true);
                            etlogin.requestFocus();
                            blocked = false;
                        }
                    }));
                }
            };
            timer.schedule(task, 5000);
        } else if(result==UserSession.ERR_IO_EXCEPTION){
            Toast.makeText(this, getString(R.string.connection_timeout), Toast.LENGTH_LONG).show();

            etlogin.setEnabled(true);
            etpass.setEnabled(true);
        }
        // Runs on every outcome and clears the app-wide task record.
        App.currentTask = null;
        App.taskType = GenericListActivity.UNDEF;
    }

    /**
     * logIn treats a null return as no previous login, which keeps the local tables.
     */
    protected abstract String getPreviousLogin();

    protected abstract void prefillSavedLogin();

    protected abstract void saveLogin(String login);
}
