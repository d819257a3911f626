package com.talrerex.homeport.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * One-button message dialog used for the network and offline notices.
 */
public class MyAlertDialog {

    /**
     * Shows title and message over the given activity; the single button only closes the dialog.
     */
    public static void showDialog(Activity activity, String title, String message, String button) {
        // activity must still be running; showing the dialog over a finishing activity throws
        // WindowManager.BadTokenException.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
