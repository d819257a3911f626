/*
 * Saves and reads the last login in the package's shared preferences under the key "login", so the
 * common login screen can prefill it and move focus to the password field.
 */
package com.talrerex.hp;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginActivity extends LoginActivityCommon {

	@Override
	protected void saveLogin(String login) {
		SharedPreferences prefs = getSharedPreferences(
                getApplicationContext().getPackageName(), 
                Context.MODE_PRIVATE);
		prefs.edit().putString("login", login).commit();
	}

	@Override
	protected String getPreviousLogin() {
		SharedPreferences prefs = getSharedPreferences(
                getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		return prefs.getString("login", null);		
	}

	@Override
	protected void prefillSavedLogin() {
		SharedPreferences prefs = getSharedPreferences(
				getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		String log = prefs.getString("login", null);
		// Fields are left as they are when no login was saved before.
		if (log!= null) {
			etlogin.setText("" + log);
			etpass.requestFocus();
		}
	}
}
