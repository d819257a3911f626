/*
 * Opens GenericListActivity in several list modes and reads back the rendered rows. openTile
 * clicks a tile on the logged-in screen and builds the activity it started. The open overloads
 * build the activity and wait until App.currentTask clears. row renders one adapter position and
 * joins its text views. The tests cover rentals, payments, the active rental's lock and time
 * lists, contracts with their detail screen, e-bikes and cards, and row recycling in the rental
 * adapters.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.RentalItem;
import com.talrerex.homeport.util.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericListActivityTest extends LoggedInTest {

	/** Clicks the tile on the logged-in screen and opens the list it starts, after its download. */
	private GenericListActivity openTile(int tile) {
		IndexActivity index = loggedInScreen();
		// btn is a static array filled when the screen is built, so loggedInScreen must run before
		// a tile is clicked.
		IndexActivityCommon.btn[tile].performClick();
		// The started intent is taken from the shadow rather than launched, then built into a real
		// activity.
		return open(shadowOf(index).getNextStartedActivity());
	}

	private GenericListActivity open(Intent intent) {
		GenericListActivity a = Robolectric.buildActivity(GenericListActivity.class, intent).setup().get();
		assertTrue(TestBackend.waitFor(() -> App.currentTask == null));
		return a;
	}

	private GenericListActivity open(int adapterType) {
		return open(new Intent(App.getContext(), GenericListActivity.class).putExtra("adapterType", adapterType));
	}

	/** The texts of textView1..n of a row, joined by "|". */
	private static String row(ListView lv, int position, int n) {
		// A null convertView makes the adapter create a fresh row.
		View v = lv.getAdapter().getView(position, null, lv);
		int[] ids = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6 };
		StringBuilder sb = new StringBuilder();
		// The result has n - 1 separators, and n may be at most 6, the size of ids.
		for (int i = 0; i < n; i++)
			sb.append(i == 0 ? "" : "|").append(((TextView) v.findViewById(ids[i])).getText());
		return sb.toString();
	}

	@Test
	public void myRentalsTileListsBothPagesOfRentals() {
		GenericListActivity a = openTile(4);
		assertEquals("My rentals", ((TextView) a.findViewById(R.id.textView5)).getText().toString());
		// Rentals from both pages of results end up in one list of five.
		assertEquals(5, a.lv.getAdapter().getCount());
		assertEquals("14/06/2026 17:33|14/06/2026 17:58|Wały Chrobrego|Jasne Błonia|Duration: 00:25:00|Price: 0.00",
				row(a.lv, 1, 6));
		assertEquals("28/05/2026 18:40|28/05/2026 19:52|Jasne Błonia|Wały Chrobrego|Duration: 01:12:00|Price: 4.00",
				row(a.lv, 4, 6));
		// the active rental has no end location yet, also in a row recycled from a closed one
		View recycled = a.lv.getAdapter().getView(0, a.lv.getAdapter().getView(1, null, a.lv), a.lv);
		assertEquals("", ((TextView) recycled.findViewById(R.id.textView4)).getText().toString());
	}

	@Test
	public void myPaymentsTileListsAccountActivities() {
		GenericListActivity a = openTile(5);
		assertEquals(5, a.lv.getAdapter().getCount());
		assertEquals("10/06/2026 09:02|Rental fee|Price: -2.00|Balance: 29.50", row(a.lv, 0, 4));
		assertEquals("30/12/2025 14:12|Top-up|Price: 40.50|Balance: 40.50", row(a.lv, 4, 4));
	}

	@Test
	public void lockNumberAndRentalTimeTilesListTheActiveRental() {
		GenericListActivity locks = openTile(8);
		assertEquals(1, locks.lv.getAdapter().getCount());
		assertEquals("E-05|9876", row(locks.lv, 0, 2));
		GenericListActivity times = openTile(9);
		assertEquals(1, times.lv.getAdapter().getCount());
		// The elapsed time keeps counting while the test runs, so minute 27 or 28 is accepted.
		assertTrue(row(times.lv, 0, 2), row(times.lv, 0, 2).matches("E-05\\|00:2[78]:\\d\\d"));

		// a rental with no bike identifier shows none, also in a row recycled from another rental
		ActiveRentalAdapter ad = ActiveRentalAdapter.getInstance(times,
				new ArrayList<>(List.of((RentalItem) times.lv.getAdapter().getItem(0), new RentalItem())));
		// Rendering position 1 into position 0's view shows that a missing bike identifier clears
		// the text left by the other rental.
		View recycled = ad.getView(1, ad.getView(0, null, times.lv), times.lv);
		assertEquals("", ((TextView) recycled.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void contractsEBikesAndCardsLists() {
		GenericListActivity contracts = open(GenericListActivity.CONTRACTS);
		assertEquals("Annual member|01/01/2026|31/12/2026", row(contracts.lv, 0, 3));
		// Clicking a contract opens ShowTextActivity, with its text and its usage terms as extras.
		shadowOf(contracts.lv).performItemClick(0);
		Intent text = shadowOf(contracts).getNextStartedActivity();
		assertEquals(ShowTextActivity.class.getName(), text.getComponent().getClassName());
		assertTrue(text.getStringExtra("text").contains("01/01/2026"));
		assertEquals("Up to 2 bikes at a time. Rides over 30 minutes are charged.", text.getStringExtra("usageTerms"));

		GenericListActivity ebikes = open(GenericListActivity.EBIKES);
		assertEquals(3, ebikes.lv.getAdapter().getCount());
		assertEquals("E-05|27/09/2013 10:15|Eco", row(ebikes.lv, 0, 3));

		GenericListActivity cards = open(GenericListActivity.CARDS);
		assertEquals(2, cards.lv.getAdapter().getCount());
		assertEquals("123456790|5678", row(cards.lv, 1, 2));
	}
}
