/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry): plain
 * stand-in, Play services always count as available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * Always answers ConnectionResult.SUCCESS.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Only reached for a status other than SUCCESS, which this stand-in never reports; gives an
     * empty dialog.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}
