/*
 * Application base that stores the application context in a static field at startup and exposes it
 * through getContext(). It also reads the external client string from resources at the same time.
 */
package com.talrerex.homeport.util;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.talrerex.hp.R;

public class AppCommon extends Application {

    protected static Context sContext;
    public static int taskType = 0;
    public static AsyncTask currentTask = null;
    public static String EXTERNAL_CLIENT;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // getString needs sContext, so this line must follow the assignment above. Until onCreate
        // has run, getContext() and EXTERNAL_CLIENT are both null.
        EXTERNAL_CLIENT = sContext.getString(R.string.external_client);
    }

    public static Context getContext() {
        return sContext;
    }
}
