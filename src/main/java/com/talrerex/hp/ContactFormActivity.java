package com.talrerex.hp;

import android.content.Intent;
import android.widget.EditText;

/**
 * Sends the text typed into the form to the helpdesk address through the user's e-mail app.
 */
public class ContactFormActivity extends ContactFormActivityCommon {

	/**
	 * The message goes in the body and the form's title in the subject; the chooser lets the user
	 * pick the mail app, as in HelpDeskActivity.writeEmail.
	 */
	@Override
	protected void sendEmailIntented() {
		EditText message = (EditText) findViewById(R.id.editText1);
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The MIME type decides which apps the chooser offers.
		intent.setType(getString(R.string.mail_mime));
		// EXTRA_EMAIL takes an array of addresses, even for one recipient.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.helpdesk_mail) });
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_form));
		intent.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
		startActivity(Intent.createChooser(intent, "Send Email"));
	}
}
