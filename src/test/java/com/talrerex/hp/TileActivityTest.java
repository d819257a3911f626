/*
 * Tests the info, FAQ, news and help-desk screens opened from the index tiles. A screen first
 * shows the row stored in its table, and then the rows downloaded from the backend replace it.
 * Also covered are offline and unreachable refreshes, a row view reused while its image loads, a
 * download reattached after rotation, and parsing pages with no items. openTile seeds the tile's
 * table, clicks the tile on the index built in setUp, and opens the screen while AsyncTask work is
 * redirected into held. Each test can therefore decide when the screen's download runs.
 */
package com.talrerex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import backend.SoapBackend;

import com.talrerex.TestBackend;
import com.talrerex.homeport.dataobjects.UserSession;
import com.talrerex.homeport.dataobjects.database.DatabaseManager;
import com.talrerex.homeport.dataobjects.tiles.ContactList;
import com.talrerex.homeport.dataobjects.tiles.FaqList;
import com.talrerex.homeport.dataobjects.tiles.InfoList;
import com.talrerex.homeport.dataobjects.tiles.NewsList;
import com.talrerex.homeport.util.App;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class TileActivityTest {

	/**
	 * Indexed by tile number, as btn is; entry 0 is unused.
	 */
	private static final String[] TABLES = { "", "table_infos", "table_faqs", "table_news", "table_contacts" };
	private SoapBackend backend;
	/**
	 * Built while logged out in setUp; its tile buttons start the screens under test.
	 */
	private IndexActivity index;
	/** Downloads started while a screen opens wait here. */
	private final ArrayList<Runnable> held = new ArrayList<>();

	@Before
	public void setUp() {
		UserSession.loggedIn = false;
		App.currentTask = null;
		backend = TestBackend.start();
		index = Robolectric.buildActivity(IndexActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Tests that stop the backend themselves set it to null, so it is not stopped twice.
		if (backend != null) backend.stop();
	}

	/** Stores one row with a long text in the table of tile i, clicks the tile and opens its screen. */
	private <T extends android.app.Activity> T openTile(int i, Class<T> screen) {
		ContentValues row = new ContentValues();
		row.put("title", "Stored " + i);
		// 200 characters (200 NUL chars replaced by x) are long enough that the preview is cut and
		// ends with "... more".
		row.put("content", new String(new char[200]).replace('\0', 'x'));
		DatabaseManager db = DatabaseManager.getInstance(index);
		// Purged first, so the stored row is the only one the screen can show.
		db.purgeTable(TABLES[i]);
		db.insertData(TABLES[i], new ArrayList<>(List.of(row)));
		IndexActivityCommon.btn[i].performClick();
		held.clear();
		// The click has only recorded the intent; the download that the screen starts while
		// opening is captured here, and reset afterwards lets later tasks run at once.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		T a = Robolectric.buildActivity(screen, shadowOf(index).getNextStartedActivity()).setup().get();
		ShadowPausedAsyncTask.reset();
		return a;
	}

	/** A response page of the method whose result holds the given b: fields. */
	private static Document page(String method, String ext, String fields) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing lets the parsers match elements by namespace; the b prefix is
		// ext plus /DataHolders, and fields go inside the Result element, so page("GetInfos", api,
		// "") gives an empty GetInfosResult.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<s:Body><" + method + "Response xmlns=\"" + ext + "\"><" + method + "Result xmlns:b=\"" + ext + "/DataHolders\" "
				+ "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" + fields + "</" + method + "Result></" + method
				+ "Response></s:Body></s:Envelope>")));
	}

	private static String text(ListView lv, int row, int id) {
		// The adapter is asked for a fresh view for the row each time, independent of what the
		// ListView has laid out.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void tilesShowStoredRowsThenDownloadedOnesAndOpenText() {
		String[] heads = { "", "Info", "FAQ", "News" };
		String[] lastTitles = { "", "Terms of use", "What if a station is full?", "Days of the Sea" };
		for (int i = 1; i <= 3; i++) {
			TileActivity tile = openTile(i, TileActivity.class);
			ListView lv = (ListView) tile.findViewById(R.id.listView5);
			assertEquals(heads[i], ((TextView) tile.findViewById(R.id.textView5)).getText().toString());
			assertEquals("Stored " + i, text(lv, 0, R.id.textView1));
			assertTrue(text(lv, 0, R.id.webView).endsWith("... more"));

			// then the download (news has two pages) replaces the rows
			held.forEach(r -> new Thread(r).start());
			// After the download, tile i has i + 1 rows: 2 infos, 3 FAQs and 4 news items over two
			// pages.
			int n = i + 1;
			assertTrue(TestBackend.waitFor(() -> lv.getAdapter().getCount() == n));
			assertEquals(lastTitles[i], text(lv, n - 1, R.id.textView1));
			View row = lv.getAdapter().getView(n - 1, null, lv);
			// FAQ rows carry no published date, so that view is hidden; the other tiles show the
			// date text.
			if (i == 2) assertEquals(View.GONE, row.findViewById(R.id.textViewPublished).getVisibility());
			else assertEquals(i == 1 ? "2026-01-01T00:00:00" : "2026-06-10T12:00:00", text(lv, n - 1, R.id.textViewPublished));

			tile.click(tile.loader);
			// The refresh disables the loader and sets the current task until the download ends,
			// and the loader is then enabled again.
			assertTrue(!tile.loader.isEnabled() && App.currentTask != null);
			assertTrue(TestBackend.waitFor(() -> tile.loader.isEnabled()));

			// Clicking the last row opens a text screen with that row's title and HTML text.
			lv.performItemClick(row, n - 1, n - 1);
			ShowTextActivity st = Robolectric.buildActivity(ShowTextActivity.class,
					shadowOf(tile).getNextStartedActivity()).setup().get();
			assertEquals(lastTitles[i], ((TextView) st.findViewById(R.id.textView1)).getText().toString());
			assertTrue(st.getIntent().getStringExtra("text").startsWith("<p>"));
		}
	}

	@Test
	public void rowReusedWhileItsImageDownloadsKeepsItsNewText() {
		String img = new File("src/main/res/drawable/bike_map.png").toURI().toString();
		// Only row A has an image, given as a file URI to a drawable in the source tree, so only
		// its view starts an image download.
		TileAdapter ad = new TileAdapter(index, new String[] { "A", "B" },
				new String[] { "<img src=\"" + img + "\">a", "b" }, null);
		held.clear();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		View row = ad.getView(0, null, null);
		// The same view is reused for row B while row A's image task is still held.
		ad.getView(1, row, null);
		ShadowPausedAsyncTask.reset();
		// Exactly one task is held, the image download for row A.
		assertEquals(1, held.size());
		// Running that download late and idling the looper must leave the reused view showing b.
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("b", ((TextView) row.findViewById(R.id.webView)).getText().toString());
	}

	@Test
	public void offlineOrUnreachableKeepsStoredRows() {
		ConnectivityManager cm = (ConnectivityManager) index.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both network types cleared, refreshes end in the offline dialog and start no task.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		String offline = index.getString(R.string.unable_connect_localdata);

		HelpDeskActivity hd = openTile(4, HelpDeskActivity.class);
		TableLayout card = (TableLayout) ((TableLayout) hd.findViewById(R.id.tl_contacts)).getChildAt(0);
		// The help desk builds a card per contact, and the stored title is in the first cell.
		assertEquals("Stored 4", ((TextView) ((TableRow) card.getChildAt(0)).getChildAt(0)).getText().toString());
		hd.click(hd.loader);
		assertEquals(offline, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		TileActivity tile = openTile(3, TileActivity.class);
		ListView lv = (ListView) tile.findViewById(R.id.listView5);
		tile.click(tile.loader);
		assertEquals(offline, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Nothing was queued and the loader stayed enabled, so the offline refresh started no
		// download.
		assertTrue(held.isEmpty() && tile.loader.isEnabled());
		assertEquals("Stored 3", text(lv, 0, R.id.textView1));

		// online again, but the server does not answer: the stored row stays
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, cm.getActiveNetworkInfo());
		backend.stop();
		backend = null;
		tile.click(tile.loader);
		assertTrue(TestBackend.waitFor(() -> tile.loader.isEnabled()));
		// The failed refresh leaves the one stored row in place.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Stored 3", text(lv, 0, R.id.textView1));
	}

	@Test
	public void downloadReattachedAfterRotationOpensItsRowsThoughFaqDatesAreFewer() {
		String[] one = { "Stored" };
		Intent intent = new Intent(index, TileActivity.class).putExtra("title", "FAQ").putExtra("type", 3)
				.putExtra("titles", one).putExtra("previews", one).putExtra("texts", one)
				.putExtra("published", new String[] { "2026-01-01" });
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// Recreating before any task runs makes the first instance's held download finish on the
		// recreated screen.
		TileActivity tile = Robolectric.buildActivity(TileActivity.class, intent).setup().recreate().get();
		ShadowPausedAsyncTask.reset();
		held.forEach(r -> new Thread(r).start());
		ListView lv = (ListView) tile.findViewById(R.id.listView5);
		// The intent carried one stored row with one date; the downloaded FAQ list has three rows
		// and no dates.
		assertTrue(TestBackend.waitFor(() -> lv.getAdapter().getCount() == 3));
		// Clicking the third row still opens it, with its title in the intent.
		lv.performItemClick(null, 2, 2);
		assertEquals("What if a station is full?", shadowOf(tile).getNextStartedActivity().getStringExtra("title"));
	}

	@Test
	public void pagesWithoutNewsOrWithAnEmptyResultParse() throws Exception {
		String api = "http://api.example/ExternalServices_1_2_2";
		// News responses use a different namespace from the other methods, which page passes
		// through as ext.
		String news = "http://services.backend.example/ExternalServices_1_2_2";
		// an empty list: PageTotal but no News element
		String noNews = "<b:PageTotal>1</b:PageTotal>";
		// With PageTotal but no items, each parser returns the page total, 1.
		assertEquals(1, ContactList.getInstance().parseFromXml(page("GetContacts", api, noNews)));
		assertEquals(1, FaqList.getInstance().parseFromXml(page("GetFaqs", api, noNews)));
		assertEquals(1, InfoList.getInstance().parseFromXml(page("GetInfos", api, noNews)));
		assertEquals(1, NewsList.getInstance().parseFromXml(page("GetNewsEx", news, noNews)));
		// an empty result: no PageTotal either
		assertEquals(-1, InfoList.getInstance().parseFromXml(page("GetInfos", api, "")));
		assertEquals(-1, NewsList.getInstance().parseFromXml(page("GetNewsEx", news, "")));
	}
}
