/*
 * Goes from the public index screen's contact tile into HelpDeskActivity and checks each way to
 * reach the helpdesk. setUp logs out, clears App.currentTask, starts the backend, builds
 * IndexActivity and empties table_contacts. The test waits for two contact cards, then opens a
 * card's text, the mail chooser, a phone call and the contact form. The form's send button builds
 * a mail that carries the typed text.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import backend.SoapBackend;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.util.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpDeskActivityTest {

	private SoapBackend backend;
	private IndexActivity index;

	@Before
	public void setUp() {
		UserSession.loggedIn = false;
		App.currentTask = null;
		backend = TestBackend.start();
		index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// Emptying table_contacts keeps rows stored by an earlier test from adding to the two
		// expected cards.
		DatabaseManager.getInstance(index).purgeTable("table_contacts");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private static String cardTitle(TableLayout table, int i) {
		// Each card is a nested TableLayout, and the first child of its row i holds the text read
		// here.
		return ((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText().toString();
	}

	private static View row(HelpDeskActivity hd, int labelId) {
		// The clickable row is the label's grandparent, not the label itself.
		return (View) hd.findViewById(labelId).getParent().getParent();
	}

	@Test
	public void contactTileShowsCardsAndOpensTextMailCallAndForm() {
		IndexActivityCommon.btn[4].performClick();
		HelpDeskActivity hd = Robolectric.buildActivity(HelpDeskActivity.class,
				shadowOf(index).getNextStartedActivity()).setup().get();
		TableLayout table = (TableLayout) hd.findViewById(R.id.tl_contacts);
		// Cards appear only after the download, so the child count is polled until it reaches two.
		assertTrue(TestBackend.waitFor(() -> table.getChildCount() == 2));
		assertEquals("Helpdesk", cardTitle((TableLayout) table.getChildAt(0), 0));
		assertEquals("E-mail", cardTitle((TableLayout) table.getChildAt(1), 0));

		table.getChildAt(0).performClick();
		Intent show = shadowOf(hd).getNextStartedActivity();
		assertEquals(ShowTextActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("Helpdesk", show.getStringExtra("title"));
		assertTrue(show.getStringExtra("text").startsWith("<p>Phone +48 91 000 00 00"));

		row(hd, R.id.label2).performClick();
		// The mail is wrapped in a chooser, so the send intent itself is read from EXTRA_INTENT.
		Intent mail = shadowOf(hd).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(hd.getString(R.string.helpdesk_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		row(hd, R.id.label3).performClick();
		Intent call = shadowOf(hd).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes to a tel: URI built from the helpdesk_tel string.
		assertEquals("tel:" + hd.getString(R.string.helpdesk_tel), call.getDataString());

		row(hd, R.id.label1).performClick();
		ContactFormActivity cf = Robolectric.buildActivity(ContactFormActivity.class,
				shadowOf(hd).getNextStartedActivity()).setup().get();
		((EditText) cf.findViewById(R.id.editText1)).setText("My bike has a flat tyre");
		// imageButton1 sends the form, which starts another chooser around the mail.
		cf.findViewById(R.id.imageButton1).performClick();
		mail = shadowOf(cf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(hd.getString(R.string.helpdesk_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("My bike has a flat tyre", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
