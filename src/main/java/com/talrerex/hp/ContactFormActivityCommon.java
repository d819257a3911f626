/*
 * Shows the contact form and wires its arrow bar so that back closes the screen and send calls
 * sendEmailIntented, which each subclass supplies.
 */
package com.talrerex.hp;

import android.os.Bundle;
import android.view.View;

public abstract class ContactFormActivityCommon extends BaseActivity
{
	protected static final String TAG = ContactFormActivityCommon.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_form);
		ArrowComponent ac = (ArrowComponent)findViewById(R.id.arrow_component);
		View.OnClickListener ocl = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		};
		View.OnClickListener oclSend = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendEmailIntented();
			}

		};
		ac.setTextsAndListeners(getString(R.string.back), getString(R.string.send), ocl, oclSend);
	}
	
	/**
	 * Called on each tap of the right arrow or its label.
	 */
	protected abstract void sendEmailIntented();
}
