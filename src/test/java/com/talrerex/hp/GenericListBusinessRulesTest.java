/*
 * Opens GenericListActivity with adapterType 77 and the GetBusinessRules operation, then follows
 * the tariffs flow. The spinner of simultaneous-rental counts filters the rule list, and
 * BusinessRulesAdapter clears the fee in a recycled row. A click opens ShowTextActivity with the
 * rule's HTML details, and its terms view opens the usage terms. setUp first clears
 * App.currentTask and BusinessRuleList.downloadLock, both static, so a previous test's state
 * cannot hold back the download.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.SoapBackend;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.businesrules.BusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.BusinessRuleList;
import com.talrerex.homeport.dataobjects.businesrules.FullMemberBusinessRuleItem;
import com.talrerex.homeport.util.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tariffs list (adapterType 77) that tile 6 opens when frontend 2.0 is off. */
@RunWith(RobolectricTestRunner.class)
public class GenericListBusinessRulesTest {

	private SoapBackend backend;

	@Before
	public void setUp() {
		App.currentTask = null;
		BusinessRuleList.downloadLock = false;
		backend = TestBackend.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private static String row(ListView lv, int position, int textView) {
		// Renders the row without a convertView and returns the text of a single view.
		View v = lv.getAdapter().getView(position, null, lv);
		return ((TextView) v.findViewById(textView)).getText().toString();
	}

	@Test
	public void rulesFilteredBySimultaneousRentalsOpenDetailsAndTerms() {
		String tariffs = RuntimeEnvironment.getApplication().getString(R.string.tariffs_prices);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericListActivity.class)
				.putExtra("title", tariffs).putExtra("operation", "method=GetBusinessRules")
				.putExtra("header1", tariffs).putExtra("adapterType", 77);
		GenericListActivity activity = Robolectric.buildActivity(GenericListActivity.class, intent).setup().get();
		ListView lv = activity.findViewById(R.id.listView5);
		Spinner spinner = activity.findViewById(R.id.spinner);
		// Both conditions are needed: the task must be done and the spinner must hold all three
		// counts.
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null && spinner.getCount() == 3));

		// one rule allows 1 rental at a time (the day ticket), one 2 and one 4
		assertEquals("1", spinner.getSelectedItem());
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("24 hours of rides", row(lv, 0, R.id.textView2));

		spinner.setSelection(1);
		// The selection reaches its listener through the main looper, so the looper is idled
		// before the list is read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Annual member", row(lv, 0, R.id.textView1));
		assertEquals("10 PLN", row(lv, 0, R.id.textView2));

		// a rule with no period fee shows no fee, also in a row recycled from a rule with one
		FullMemberBusinessRuleItem free = new FullMemberBusinessRuleItem();
		free.name = "Free member";
		BusinessRulesAdapter ad = BusinessRulesAdapter.getInstance(activity, new ArrayList<BusinessRuleItem>(
				List.of((BusinessRuleItem) lv.getAdapter().getItem(0), free)), new ListView(activity));
		// Rendering the free rule into the view of a rule with a fee shows that a missing period
		// fee clears the old text.
		View recycled = ad.getView(1, ad.getView(0, null, lv), lv);
		assertEquals("", ((TextView) recycled.findViewById(R.id.textView2)).getText().toString());

		// performItemClick on the list calls its item listener for position 0, the annual member
		// rule.
		lv.performItemClick(null, 0, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowTextActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Annual member", details.getStringExtra("title"));
		String text = details.getStringExtra("text");
		// The details must hold the rule's description and an HTML table row with the cells 60,
		// Price and 2.0.
		assertTrue(text, text.contains("One year of rides") && text.contains("<td>60</td><td>Price</td><td>2.0</td>"));

		ShowTextActivity show = Robolectric.buildActivity(ShowTextActivity.class, details).setup().get();
		View terms = show.findViewById(R.id.textView3);
		// The terms view must be shown for a rule that has usage terms.
		assertEquals(View.VISIBLE, terms.getVisibility());
		// Clicking the terms view opens another ShowTextActivity, with the terms title and the
		// terms as its text.
		terms.performClick();
		Intent usage = shadowOf(show).getNextStartedActivity();
		assertEquals(show.getString(R.string.terms), usage.getStringExtra("title"));
		assertEquals("Up to 2 bikes at a time. Rides over 30 minutes are charged.", usage.getStringExtra("text"));
	}
}
