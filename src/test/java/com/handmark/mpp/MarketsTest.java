/*
 * Drives the home screen under Robolectric through three groups: a stock list (G6/G60) whose rows
 * are opened, switched between percent and absolute change, extended and trimmed; a store group
 * (G8) whose buy link and tile link are checked; and a location-aware group (G9). The helpers
 * share one home activity, list and expanded group within a test. open launches the home only on
 * its first call, and tap, rows and until then rely on the list and group it stored. Effects on
 * the server are read from the requests StandIn.server() recorded, with lastUpdate returning the
 * newest feedtypeupdate value.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentLayoutAdapter;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stocks (G6/G60), the store (G8) and the custom bookmark Local (G9) of the stand-in, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MarketsTest
{
	/**
	 * Created by the first open call and reused by later calls on the same instance. JUnit 4
	 * builds a new instance per test, so each test starts with it null.
	 */
	private ContentListActivity home;
	private AbsListView list;
	/**
	 * Header of the group last expanded by open; tap counts item rows from its position.
	 */
	private ContentLayoutAdapter group;

	/**
	 * Must run before tap, rows or until, since they read the list and group set here. Switches
	 * the home to groupId, expands entry id in the content list and returns that entry's items
	 * adapter.
	 */
	private BaseItemsAdapter open(String groupId, String id) throws Exception
	{
		if (home == null)
		{
			// Restart and launch happen only when no home exists yet, so a second open in the same
			// test keeps the same home and its state.
			StandIn.restart();
			home = (ContentListActivity) StandIn.launch();
		}
		home.onGroupChanged(groupId);
		list = (AbsListView) home.getContentView();
		group = StandIn.expand(list, id);
		return group.getItemsAdapter();
	}

	/**
	 * Waits until the row text built by rows contains the given text, for items that arrive from
	 * the server after the list shows.
	 */
	private void until(BaseItemsAdapter items, String shows)
	{
		StandIn.until(() -> rows(items).contains(shows));
	}

	private String rows(BaseItemsAdapter items)
	{
		return StandIn.rows(items, list);
	}

	private Intent tap(BaseItemsAdapter items, int row)
	{
		// The group header sits at getCurrentItemPos, so item 0 is one row below it. For example,
		// with the header at 2, row 3 clicks list position 6.
		int pos = group.getCurrentItemPos() + 1 + row;
		StandIn.drain(home);
		list.performItemClick(null, pos, pos);
		// Robolectric records started intents instead of running them. Reading the next one here
		// ties each tap to the intent it produced, or null if it started nothing.
		return shadowOf(home).getNextStartedActivity();
	}

	/** The last rss request that updated the stock feed, as the stand-in received it. */
	private static String lastUpdate() throws Exception
	{
		// Each matching request overwrites the value, so the latest one wins; the result is null
		// when no rss request carried feedtypeupdate.
		String last = null;
		for (Map<String, String> r : StandIn.server().recorded("rss"))
			if (r.containsKey("feedtypeupdate"))
				last = r.get("feedtypeupdate");
		return last;
	}

	@Test
	public void trackStocksListAddRemoveAndChangeMode() throws Exception
	{
		BaseItemsAdapter items = open("G6", "G60");
		// Each row reads symbol | name | price | change, and the change starts out as a
		// percentage.
		until(items, "ACME | Acme Corp | 12.50 | 2.00%");
		assertTrue(rows(items), rows(items).contains("GLBX | Globex Industries | 48.10 | -1.66%"));

		// a quote's detail lists its related news; a tap opens the story in the web screen
		Activity quote = Robolectric.buildActivity(ItemViewerActivity.class, tap(items, 0)).setup().get();
		// The quote screen's related news shows only after setup, so the test waits for the
		// headline before clicking the first child of relatednews_layout.
		StandIn.until(() -> StandIn.texts(quote.getWindow().getDecorView()).contains("Markets close higher on tech gains"));
		((ViewGroup) quote.findViewById(R.id.relatednews_layout)).getChildAt(0).performClick();
		Intent news = shadowOf(quote).getNextStartedActivity();
		assertEquals(GenericActivity.class.getName(), news.getComponent().getClassName());
		assertTrue(news.getStringExtra("ContentUrl"), news.getStringExtra("ContentUrl").endsWith("/story/3001"));

		// a tap on a change cell shows the absolute changes
		items.getView(0, null, list).findViewById(R.id.item_change).performClick();
		// After the toggle, ACME's change reads +0.25 instead of 2.00%, and its price is
		// unchanged.
		assertTrue(rows(items), rows(items).contains("ACME | Acme Corp | 12.50 | +0.25"));

		// the "Add symbols" row opens the add screen; a new symbol goes to the server with the portfolio
		Intent add = tap(items, 3);
		assertEquals(AddSymbolsActivity.class.getName(), add.getComponent().getClassName());
		// The add screen receives the portfolio's group id, G60, in the StocksGrp extra.
		assertEquals("G60", add.getStringExtra("StocksGrp"));
		Activity screen = Robolectric.buildActivity(AddSymbolsActivity.class, add).setup().get();
		EditText symbols = (EditText) screen.findViewById(R.id.stock_symbols);
		// The input is lower case with a space after the comma. The request below shows both
		// symbols upper-cased and appended after the existing ones: ACME,GLBX,NOVA,INIT,ZZZ.
		symbols.setText("init, zzz");
		screen.findViewById(R.id.stock_add).performClick();
		// the unknown one is given back for editing
		StandIn.until(() -> ((TextView) screen.findViewById(R.id.stock_message)).getText().toString().equals(screen.getString(R.string.symbolnotfound)));
		assertEquals("ZZZ", symbols.getText().toString());
		// The whole portfolio, including the unknown ZZZ, goes out in one update. The value is
		// compared literally, with carriage returns between its fields.
		assertEquals("60\r\rstock\rACME,GLBX,NOVA,INIT,ZZZ", lastUpdate());
		// The home gets the add screen's result as cancelled. The following wait still expects
		// INIT to show and ZZZ not to.
		shadowOf(home).receiveResult(add, Activity.RESULT_CANCELED, null);
		until(items, "INIT | Initech Systems | 7.05");
		assertTrue(rows(items), !rows(items).contains("ZZZ"));

		// the context menu's remove sends the portfolio without the symbol
		Object globex = items.getItem(1);
		// Item 1 is the second row, GLBX. onMenuItemSelected must return true, meaning the
		// remove_stock item was handled.
		assertTrue(items.onMenuItemSelected(new RoboMenuItem(R.id.remove_stock), globex));
		StandIn.until(() -> !rows(items).contains("GLBX"));
		// The update lists the remaining symbols in their order, without GLBX and without the
		// rejected ZZZ.
		assertEquals("60\r\rstock\rACME,NOVA,INIT", lastUpdate());
	}

	@Test
	public void aStoreItemsBuyAndTheWebStoreTileOpenTheirLinks() throws Exception
	{
		// a web store entry among the account's top bookmarks
		StandIn.server();
		Path catalog = new File(StandIn.data(), "catalog.xml").toPath();
		String xml = new String(Files.readAllBytes(catalog), "UTF-8");
		// Inserts bookmark 13 as a default webstore entry just before the closing catalog tag. The
		// tile loop below finds it as G13.
		Files.write(catalog, xml.replace("</catalog>", "<bookmark id=\"13\" default=\"1\"><title>Web Store</title><behavior attrs=\"[webstore]\"/></bookmark></catalog>").getBytes("UTF-8"));
		BaseItemsAdapter items = open("G8", "G8");
		// Store items arrive from the server after the list shows, and tap(items, 0) needs at
		// least one.
		StandIn.until(() -> items.getCount() > 0);
		Intent intent = tap(items, 0);
		Activity viewer = Robolectric.buildActivity(ItemViewerActivity.class, intent).setup().get();
		StandIn.until(() -> viewer.findViewById(R.id.store_buy) != null);
		viewer.findViewById(R.id.store_buy).performClick();
		Intent buy = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		String url = buy.getDataString();
		// The buy link is the story URL with these query parameters: the item id, mpp_id equal to
		// the account user, a non-empty mppDN, locale en-US, and an r_id. The port may be any
		// digits.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/story/8001\\?item=8001&mpp_id=" + AppSettings.getInstance().getUser()
				+ "&mppDN=[^&]+&l=en-US&r_id=.*"));

		// navigator 7's tiles are the top bookmarks; the web store tile opens the store page
		Intent nav7 = new Intent(home, ContentSubActivity.class).putExtra("BOOKMARKID", "G8").putExtra("NAVIGATOR", 7);
		Activity tiles = Robolectric.buildActivity(ContentSubActivity.class, nav7).setup().get();
		GridView grid = (GridView) tiles.findViewById(R.id.grid);
		// Clicks each tile whose bookmark id is G13, which is the catalog entry added above.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((Bookmark) grid.getAdapter().getItem(i)).Id.equals("G13"))
				grid.performItemClick(null, i, i);
		Intent store = shadowOf(tiles).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// phn is the phone number from Configuration, URL-encoded, and ver is fixed to pextile.
		assertEquals("http://127.0.0.1:8380/store.html?phn=" + URLEncoder.encode(Configuration.getPhoneNumber()) + "&ver=pextile", store.getDataString());
	}

	@Test
	public void aCustomBookmarkAsksForTheLocationAndShowsItsItems() throws Exception
	{
		// Sets a GPS fix with the current time as the last known location before the group opens.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.5);
		here.setLongitude(-74.25);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		BaseItemsAdapter items = open("G9", "G9");
		// Opening G9 raises a dialog. The items are awaited only after its positive button is
		// clicked.
		StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(items, "Street fair closes Main Street on Sunday");
		assertTrue(rows(items), rows(items).contains("New playground opens in Riverside Park"));
		ContentServer server = StandIn.server();
		// The rss request carries the coordinates as latitude,longitude (40.5,-74.25 from the fix
		// above) together with remain 900.
		StandIn.until(() -> server.recorded("rss").stream().anyMatch(r -> "900".equals(r.get("remain")) && "40.5,-74.25".equals(r.get("loc"))));
	}
}
