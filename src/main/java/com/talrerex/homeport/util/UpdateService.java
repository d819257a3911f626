/*
 * Started service that, on each start, takes a partial wake lock, refreshes the active rentals in
 * a background task and then checks how long the first rental has been running against a free-time
 * window. If the rental is in the last five minutes of its free time and alerts are still enabled,
 * it posts one high-priority notification and disables further alerts. It then broadcasts either
 * UPDATE_REFRESH or UPDATE_DELAY and stops itself. The notify_enabled preference is the shared
 * state that stops the alert repeating; it is switched back on only when there is no rental or the
 * first one is not active.
 */
package com.talrerex.homeport.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talrerex.homeport.dataobjects.ActiveRentalList;
import com.talrerex.homeport.dataobjects.RentalItem;
import com.talrerex.homeport.dataobjects.UserInfo;
import com.talrerex.hp.IndexActivity;
import com.talrerex.hp.IndexActivityCommon;
import com.talrerex.hp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UpdateService extends  Service{

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    public static final String TAG = Service.class.getSimpleName();
    /**
     * Read once when the class loads, so App.getContext() must already be set by then.
     */
    protected static boolean DEBUG = App.getContext().getResources().getBoolean(R.bool.debug);
    private PowerManager.WakeLock mWakeLock;

    private int userID;

    private int MIN_MINS;
    private int MAX_MINS;
    /**
     * Last nonzero elapsed rental time in milliseconds. It keeps its old value when the current
     * computation gives 0.
     */
    private long activeRentalTime = 0;

    private static final int DEFAULT_FREE_RENTAL_MINS = 30;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is created once per service instance and is not reference counted, so a single
        // release in onDestroy frees it however many starts acquired it.
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.setReferenceCounted(false);
        }
        mWakeLock.acquire();

        // Without mobile or Wi-Fi the service stops at once, and onDestroy then releases the wake
        // lock.
        if(!MyUtil.isNetworkOnline()) {
            //nemame internet - vypnout sluzbu
            stopSelf();
            return;
        }
        if (intent!=null) {
            // A missing extra gives -1, and a null intent keeps the previous userID.
            userID = intent.getIntExtra("userID", -1);
        }
        int freeRentalMins = UserInfo.getInstance().getFreeRentalMins();
        // A free time of 0 falls back to 30 minutes. The alert window begins five minutes earlier,
        // so 30 gives a window from 25 to 30 minutes.
        MAX_MINS = freeRentalMins != 0 ? freeRentalMins : DEFAULT_FREE_RENTAL_MINS;
        MIN_MINS = MAX_MINS - 5;

        // update() and notificationEnable use prefs and editor, so these must be ready before the
        // task finishes.
        initSharedPrefs();
        new DownloadUpdateTask().execute();
    }

    private void initSharedPrefs() {
        prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Both start callbacks route to handleIntent. onStartCommand is overridden without calling
        // super, so the platform does not also call onStart.
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // The system will not recreate the service after killing it unless a new start arrives.
        return START_NOT_STICKY;
    }

    protected void update() {
        if (DEBUG) {
            Log.d(TAG, "update");
        }

        //zkontrolovat, zda existuje aspon jedna aktivni vypujcka:
        ArrayList<RentalItem> rList = ActiveRentalList.getInstance().loadFromTable();
        // In debug builds the loaded list is replaced. It becomes empty or, with
        // TEST_ACTIVE_RENTAL, holds one active test rental with a fixed start time.
        if (getResources().getBoolean(R.bool.debug)) {
            //TESTING
            rList.clear();
            if (IndexActivityCommon.TEST_ACTIVE_RENTAL) {
                RentalItem ri = new RentalItem();
                ri.statusCode = 1;
                try {
                    ri.startTime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse("2015-07-08 17:33:00");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                ri.bikePassword = "000";
                rList.add(ri);
            }
        }
        // With no rentals, alerts are enabled again and the delayed-update broadcast is sent.
        if (rList==null || rList.isEmpty()) {
            if (DEBUG) {
                Log.d(TAG, "no active rentals 1");
            }
            notificationEnable(true);
            setDelayedUpdate();
            return;
        }
        // Only the first rental is examined. Status code 1 counts as active, and any other code
        // enables alerts again.
        RentalItem r = rList.get(0);
        if (r.statusCode != 1) {
            if (DEBUG) {
                Log.d(TAG, "no active rentals 2");
            }
            notificationEnable(true);
            setDelayedUpdate();
            return;
        }

        // Elapsed time is 0 without a start, now minus start while the rental is running, and end
        // minus start once it has ended.
        long curTime = 0;
        if (r.startTime == null) {
            curTime = 0;
        } else if (r.endTime == null) {
            Date end = new Date();
            curTime = end.getTime() - r.startTime.getTime();
        } //RentalItem už je dokončená
        if (r.startTime != null && r.endTime != null) {
            curTime = r.endTime.getTime() - r.startTime.getTime();
        }
        if (curTime != 0 && activeRentalTime != curTime) {
            activeRentalTime = curTime;
        }
        boolean notify = prefs.getBoolean("notify_enabled", true);
        // Milliseconds are compared with minutes times 60000, and both bounds are exclusive. With
        // MAX_MINS 30, an elapsed 27 minutes (1620000 ms) lies between 1500000 and 1800000, so it
        // notifies if notify_enabled is still true.
        if (activeRentalTime>(MIN_MINS*60000) && activeRentalTime<(MAX_MINS*60000) && notify) {
            invokeNotification();
        }
        // Past the free time, alerts stay off and the delayed-update broadcast is sent. Otherwise
        // the frequent-update broadcast is sent, including at exactly MAX_MINS.
        if (activeRentalTime>(MAX_MINS*60000)) {
            if (DEBUG) {
                Log.d(TAG, "delayUpdate: doba vypujcky za MAX_MINS");
            }
            notificationEnable(false);
            setDelayedUpdate();
        } else {
            setFrequentUpdate();
        }
    }

    private void setFrequentUpdate() {
        if (DEBUG) {
            Log.d(TAG, "setFrequentUpdate");
        }
        // The service only broadcasts here. Nothing in this class schedules its next run.
        Intent i = new Intent(IndexActivityCommon.UPDATE_REFRESH);
        sendBroadcast(i);
    }

    private void setDelayedUpdate() {
        if (DEBUG) {
            Log.d(TAG, "setDelayedUpdate");
        }
        Intent i = new Intent(IndexActivityCommon.UPDATE_DELAY);
        sendBroadcast(i);
    }

    private void notificationEnable(boolean en) {
        // apply writes to disk asynchronously, but later reads through prefs see the new value at
        // once.
        editor.putBoolean("notify_enabled", en);
        editor.apply();
    }

    private void invokeNotification() {

        // Disabling alerts first keeps the next update from alerting again while the rental is
        // still in the window.
        notificationEnable(false);

        Intent intent = new Intent(this, IndexActivity.class);
        //when activity is already on top of stack we don't launch another one
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with no flags, so an existing matching PendingIntent is reused.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // build notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.rental_exp_title))
                .setContentText(getString(R.string.rental_exp_text1))
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.noti)
                .setColor(0xff000000)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[]{200, 200, 200, 200, 200});

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification noti = mBuilder.build();
        // The fixed id 1 means a later notify replaces this notification. FLAG_ONLY_ALERT_ONCE
        // keeps that replacement silent while the old one is still shown.
        noti.defaults |= Notification.DEFAULT_LIGHTS;
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        noti.flags |=Notification.FLAG_SHOW_LIGHTS;

        mNotificationManager.notify(1, noti);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing a lock that is not reference counted frees it whatever the number of acquires.
        mWakeLock.release();
    }

    /**
     * Runs the server download off the main thread, then calls update() and stopSelf on the main
     * thread.
     */
    class DownloadUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            //The active rentals download can start before the previous one ends - two threads could be run
            if (!ActiveRentalList.downloadLock) {
                // When the flag is already set, this run skips the download, and update() still
                // works from the table as it stands.
                ActiveRentalList.downloadLock = true;
                ActiveRentalList rent = ActiveRentalList.getInstance();
                rent.loadFromServer(this, userID);
                ActiveRentalList.downloadLock = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            update();
            stopSelf();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // A cancelled task stops the service without running update().
            stopSelf();
        }
    }

}
