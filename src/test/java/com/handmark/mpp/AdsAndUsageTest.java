/*
 * Tests ads and usage reports end to end under Robolectric. Each test starts a fresh process and
 * sets Configuration properties that turn on an ad slot or provider. It then launches the home
 * list through StandIn and reads back what the content server recorded or what the app logged. Ad
 * reports are told apart by the server's type parameter and counted only from requests made after
 * the test began, which is why setup takes adsBefore. The helpers scroll rows into view, run the
 * main looper for a bounded time, and open a story the way a tap does.
 */
package com.handmark.mpp;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.widget.AdView;
import com.handmark.mpp.widget.ContentViewGroup;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The content server's ads in lists, fixed slots and the viewer, their view/click reports, and usage reports. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndUsageTest
{
	private ContentServer server;
	/**
	 * Number of ads requests recorded before this test; reports() and the request checks skip this
	 * many, because the server's records outlive each test.
	 */
	private int adsBefore;

	@Before
	public void newProcess() throws Exception
	{
		// The process restarts first, so the ads count taken next is this test's baseline.
		StandIn.restart();
		server = StandIn.server();
		adsBefore = server.recorded("ads").size();	// the stand-in serves the whole class
	}

	@Test
	public void listShowsTheServersAdAtItsPlaceAndAClickOpensTheLinkAndIsReported() throws Exception
	{
		Configuration.SetProperty("ads_articles_show", "1");	// News names the content server (mpp) as its provider
		Configuration.SetProperty("ads_articles_show_offset", "2");
		Configuration.SetProperty("flurry_partnerid", "FLURRY-7");
		// Baseline of audit calls, so the wait below sees this test's own audit.
		int audits = server.recorded("ads/audit").size();
		ContentListActivity home = (ContentListActivity) StandIn.launch();
		ListView list = (ListView) home.getContentView();
		// Walks the adapter until the first ad row and counts the story rows before it; the loop
		// stops as soon as ad is not negative. With the offset at 2, the ad comes after two
		// stories.
		int ad = -1, stories = 0;
		for (int i = 0; ad < 0 && i < list.getAdapter().getCount(); i++)
		{
			Object o = list.getAdapter().getItem(i);
			ad = o instanceof AdvertisingCache.AdvertisingItem ? i : -1;
			stories += o instanceof BaseItem ? 1 : 0;
		}
		assertEquals(2, stories);	// ads_articles_show_offset

		// The ad row's view is an AdView whose first child is the image; the row is scrolled into
		// sight first because only visible rows have child views.
		ImageView image = (ImageView) ((AdView) view(list, ad)).getChildAt(0);
		StandIn.until(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
		// Waits for exactly one view report and at least one new audit call.
		StandIn.until(() -> reports("view").size() == 1 && server.recorded("ads/audit").size() > audits);
		// This test's first ads request asked for the News tab's ad.
		Map<String, String> asked = server.recorded("ads").get(adsBefore);
		assertEquals("News", asked.get("tab"));
		String report = reports("view").get(0).get("report");
		String n = report.replaceAll("^ad=(\\d+);.*", "$1");	// data/ads.xml: report ad=N goes with link and audit .../N

		// Clicking the ad row starts a VIEW intent on the ad's click path and files a click report
		// with the same report string as the view.
		list.performItemClick(view(list, ad), ad, ad);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("/ads/click/" + n, open.getData().getPath());
		assertEquals(report, reports("click").get(0).get("report"));
		// Exactly one of this test's ads requests lacks the noad parameter.
		assertEquals(1, server.recorded("ads").stream().skip(adsBefore).filter(p -> !p.containsKey("noad")).count());
		// the analytics get both, for the channel and the list placement
		for (String event : new String[] { "ad_impression", "ad_click" })
			assertTrue(logs("FlurryAgent").toString(), logs("FlurryAgent").stream().anyMatch(m -> m.startsWith("event " + event + " {")
					&& m.contains("channelid=1") && m.contains("placement=1")));
	}

	@Test
	public void fixedTopAdOpensItsLinkAndItsCloseButtonHidesIt() throws Exception
	{
		// Turns on the fixed slot above the home list.
		Configuration.SetProperty("ads_articles_show_top", "1");
		ContentListActivity home = (ContentListActivity) StandIn.launch();
		AdView top = home.findViewById(R.id.ad_layout_top);
		View close = home.findViewById(R.id.close_ad);
		// Waits until the top slot shows an image with a drawable and its close button is visible.
		StandIn.until(() -> shown(top) && close.getVisibility() == View.VISIBLE);

		// Tapping the slot itself opens the ad's click link and files one click report.
		top.performClick();
		assertTrue(shadowOf(home).getNextStartedActivity().getData().getPath().startsWith("/ads/click/"));
		assertEquals(1, reports("click").size());

		// Close hides both the button and the slot's image.
		close.performClick();
		assertEquals(View.GONE, close.getVisibility());
		assertEquals(View.GONE, top.getChildAt(0).getVisibility());
	}

	@Test
	public void adNetworkGetsTheLocationWhenAllowedAndAFailingSlotClosesAfterFourTries() throws Exception
	{
		Configuration.SetProperty("ads_articles_show_top", "1");
		// The item view's provider is set to this network, and with ads_send_location on, the last
		// GPS fix below is meant to reach its request.
		Configuration.SetProperty("ads_itemview_provider", "admarvel");
		Configuration.SetProperty("admarvel_partnerid", "AM-P");
		Configuration.SetProperty("admarvel_siteid", "AM-S");
		Configuration.SetProperty("ads_send_location", "1");
		// Grants fine location and gives the GPS provider a last known fix of 52.5, 13.25, so the
		// request can carry coordinates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.25);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		AppSettings.getInstance().setTopBookmark("G3");	// Business names no provider of its own: the setting's applies
		ContentListActivity home = (ContentListActivity) StandIn.launch();
		// Lets the slot's first request run.
		idle();

		// The network's view logs each request under this tag; the first one carries the partner
		// and site ids and GEOLOCATION as latitude,longitude.
		List<String> asked = logs("AdMarvelView");
		assertTrue(asked.toString(), asked.get(0).startsWith("ad request partner=AM-P site=AM-S"));
		assertTrue(asked.get(0), asked.get(0).contains("GEOLOCATION=52.5,13.25"));
		// each time the screen checks its data the slot asks again; after the fourth "no ad" it closes
		for (int i = 0; i < 6; i++)
		{
			home.adjustFixedAds("G3");
			idle();
		}
		// Four requests in total: the first at launch plus three retries. After that the slot
		// stops asking even though the loop ran six times.
		assertEquals(4, logs("AdMarvelView").size());
		assertEquals(View.GONE, ((AdView) home.findViewById(R.id.ad_layout_top)).getChildAt(0).getVisibility());
	}

	@Test
	public void viewerShowsItsTopAdAndTheInterstitialOnThePageCountOfTheSettings() throws Exception
	{
		// Turns on the viewer's top ad and the interstitial, with ads_interstitial_initial 2: the
		// first page leaves the interstitial INVISIBLE and moving on to the second shows it.
		Configuration.SetProperty("ads_show_top", "1");
		Configuration.SetProperty("ads_interstitial_enabled", "1");
		Configuration.SetProperty("ads_interstitial_initial", "2");
		ContentListActivity home = (ContentListActivity) StandIn.launch();
		ItemViewerActivity viewer = openStory(home, "1001");
		View interstitial = viewer.findViewById(R.id.ad_interstitial);
		// The top ad sits in the current page's view, not in the activity's root.
		AdView ad = viewer.getCurrentView().findViewById(R.id.ad_layout);
		StandIn.until(() -> shown(ad));
		assertEquals(View.INVISIBLE, interstitial.getVisibility());	// the first page only counts

		ContentViewGroup pages = viewer.findViewById(R.id.content_layout_details);
		// One screen on is the second page, which reaches the count of 2.
		pages.scrollToScreen(pages.getCurrentScreen() + 1);
		idle();
		assertEquals(View.VISIBLE, interstitial.getVisibility());
	}

	@Test
	public void aStoryViewIsReportedOnTheNextRefresh() throws Exception
	{
		ContentListActivity home = (ContentListActivity) StandIn.launch();
		openStory(home, "1001");
		// Count taken before the refresh, so the refresh's own request sits at this index.
		int before = server.recorded("rss").size();

		shadowOf(home).clickMenuItem(R.id.refresh);
		StandIn.until(() -> server.recorded("rss").size() > before);
		Map<String, String> sent = server.recorded("rss").get(before);
		// The pending view report names the tab in tbn.
		assertEquals("/News", sent.get("tbn"));
		assertEquals("1", sent.get("tb2"));	// the full story

		// sent once: once the answer is in, the next refresh carries no report
		View progress = home.findViewById(R.id.progress_bar);
		idle();	// the refresh's progress, posted before its request, is on
		StandIn.until(() -> progress.getVisibility() == View.GONE);
		// The second refresh starts after the first one finished; its request has no tbn, so the
		// report went out once.
		int next = server.recorded("rss").size();
		shadowOf(home).clickMenuItem(R.id.refresh);
		StandIn.until(() -> server.recorded("rss").size() > next);
		assertNull(server.recorded("rss").get(next).get("tbn"));
	}

	@Test
	public void aFavouriteTickedInBrowseLeavesThePendingReportToTheNextRefresh() throws Exception
	{
		ContentListActivity home = (ContentListActivity) StandIn.launch();
		openStory(home, "1001");
		// Opens the browse screen from the menu and waits for its rows.
		ListView list = ((ListActivity) StandIn.open(MenuTest.pick(home, R.id.browse_feeds))).getListView();
		StandIn.until(() -> list.getAdapter().getCount() > 0);
		int row = 0;
		// Finds the row labelled Entertainment.
		while (!"Entertainment".equals(((Bookmark) list.getAdapter().getItem(row)).Label))
			row++;
		Bookmark entertainment = (Bookmark) list.getAdapter().getItem(row);
		int added = server.recorded("rss").size();
		list.performItemClick(view(list, row), row, row);	// ticks it: a favourites call, which sends no report
		StandIn.until(() -> entertainment.Subscribed);
		// The favourites call names bookmark 12 in bookmarkadd and carries no tbn, so the report
		// the story raised stays pending.
		assertEquals("12", server.recorded("rss").get(added).get("bookmarkadd"));
		assertNull(server.recorded("rss").get(added).get("tbn"));

		int before = server.recorded("rss").size();
		shadowOf(home).clickMenuItem(R.id.refresh);
		StandIn.until(() -> server.recorded("rss").size() > before);
		// The next refresh then carries the pending report.
		assertEquals("/News", server.recorded("rss").get(before).get("tbn"));
		assertEquals("1", server.recorded("rss").get(before).get("tb2"));
	}

	/** Opens the item of the home list as a tap does and waits until its full story is counted. */
	private ItemViewerActivity openStory(ContentListActivity home, String id)
	{
		ListView list = (ListView) home.getContentView();
		ListAdapter a = list.getAdapter();
		int row = 0;
		// Finds the first row whose item is a BaseItem with this id; ad and other rows are passed
		// over.
		while (!(a.getItem(row) instanceof BaseItem && ((BaseItem) a.getItem(row)).getId().equals(id)))
			row++;
		list.performItemClick(view(list, row), row, row);
		// The intent the tap recorded is built into the viewer here, since Robolectric records
		// started activities rather than creating them.
		ItemViewerActivity viewer = Robolectric.buildActivity(ItemViewerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The viewer's count shows up as &tb2=1 in ItemsDataCache's pending reports.
		StandIn.until(() -> ItemsDataCache.getInstance().getReports().contains("&tb2=1"));
		idle();
		return viewer;
	}

	private List<Map<String, String>> reports(String type)
	{
		List<Map<String, String>> ads = server.recorded("ads");
		// Keeps this test's ads requests whose type starts with the given kind and a comma, so
		// "view" matches "view,..."; a request without type counts as "".
		return ads.subList(adsBefore, ads.size()).stream().filter(p -> p.getOrDefault("type", "").startsWith(type + ","))
				.collect(Collectors.toList());
	}

	private static boolean shown(AdView ad)
	{
		// An ad counts as shown when it has a first child that is visible and, as an ImageView,
		// holds a drawable.
		return ad.getChildCount() > 0 && ad.getChildAt(0).getVisibility() == View.VISIBLE
				&& ((ImageView) ad.getChildAt(0)).getDrawable() != null;
	}

	/** The row's view, scrolled into sight. */
	private static View view(ListView list, int position)
	{
		list.setSelection(position);
		idle();
		// The child index is the position minus the first visible position; for example, position
		// 5 with row 3 first on screen is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static List<String> logs(String tag)
	{
		// Messages logged under the tag, in order, from Robolectric's captured log.
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	private static void idle()
	{
		// Runs the main looper's tasks that are due within 300 ms, so posted work and short delays
		// run without real waiting.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
	}
}
