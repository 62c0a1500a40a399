/*
 * Robolectric tests that drive the home screen through its navigator layouts (drawer, tabs,
 * galleries and dashboard), list rows, refresh button, audio playback and context menus. Each test
 * chooses the layout by setting navigator_layout before launching. Rows are found by their
 * rendered text, and StandIn.until polls, because content arrives asynchronously from the content
 * server. Tests that edit a feed or catalog file on disk write the original back at the end.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.widget.AudioListAdapter;
import com.handmark.mpp.widget.ContentLayoutAdapter;
import com.handmark.mpp.widget.NewsItems1Adapter;
import com.handmark.mpp.widget.NewsItems7Adapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the home screen does, reached through its navigators, lists, menus and context menus. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
	/**
	 * The layout property is set before launch, so the launched home screen uses that navigator.
	 */
	private static Activity home(int navigator) throws Exception
	{
		StandIn.server();
		Configuration.SetProperty("navigator_layout", String.valueOf(navigator));
		return StandIn.launch();
	}

	private static ListView list(BaseItemListActivity screen)
	{
		return (ListView) screen.getContentView();
	}

	private static ContentLayoutAdapter adapter(BaseItemListActivity screen)
	{
		// Null while the list or its ContentLayoutAdapter is not there yet, so until conditions
		// can poll without a null dereference.
		return list(screen) != null && list(screen).getAdapter() instanceof ContentLayoutAdapter ? (ContentLayoutAdapter) list(screen).getAdapter() : null;
	}

	/** List position of the first row whose item has this title or label. */
	private static int row(ListView list, String title)
	{
		// A row matches only when its text starts with the whole title followed by " | ", so
		// "World" does not match a row reading "World News | ...".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (StandIn.texts(list.getAdapter().getView(i, null, list)).startsWith(title + " | "))
				return i;
		return -1;
	}

	/** Picks a category in the drawer of the home screen. */
	private static void drawer(Activity home, String label)
	{
		ListView drawer = (ListView) home.findViewById(R.id.category_list);
		int i = row(drawer, label);
		drawer.performItemClick(null, i, i);
	}

	/** Long-presses the list row and picks the context menu entry, as a user does. */
	private static void context(ListView list, int position, int title)
	{
		// Scrolls the row into sight and lays it out, then checks that the chosen child maps back
		// to the same position before opening its menu.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		assertEquals(position, list.getPositionForView(child));
		// Entries are matched by their shown title, taken from the string resource, rather than by
		// item id.
		assertTrue(list.showContextMenuForChild(child));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		String label = list.getContext().getString(title);
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
		{
			MenuItem item = (MenuItem) entries.getAdapter().getItem(i);
			if (label.equals(item.getTitle().toString()))
			{
				entries.performItemClick(null, i, i);
				return;
			}
		}
		// The failure lists the texts of all entries that were offered.
		throw new AssertionError("no context entry " + label + " in " + StandIn.texts(entries));
	}

	@Test
	public void browseHeadlinesByCategory() throws Exception
	{
		ContentListActivity home = (ContentListActivity) home(4);
		StandIn.until(() -> adapter(home) != null && adapter(home).getItemsAdapter() instanceof NewsItems1Adapter);
		assertTrue(row(list(home), "City council approves new riverside park") > 0);

		drawer(home, "World");
		// Once the World adapter is a NewsItems7Adapter, the category switch has finished.
		StandIn.until(() -> adapter(home).getItemsAdapter() instanceof NewsItems7Adapter);
		assertEquals("G2", adapter(home).getContentId());
		assertTrue(row(list(home), "Leaders meet for climate talks") >= 0);

		// a category with groups: in navigator 4 a group row expands in place
		drawer(home, "Markets");
		StandIn.until(() -> "G6".equals(adapter(home).getContentId()));
		// In navigator 4, clicking the group row makes it the current position and expands its
		// items in place; the wait ends when more than one item is listed and one row reads INDU.
		int group = row(list(home), "Indices");
		list(home).performItemClick(null, group, group);
		assertEquals(group, adapter(home).getCurrentItemPos());
		StandIn.until(() -> adapter(home).getItemsCount() > 1 && StandIn.texts(list(home)).contains("INDU"));

		home.findViewById(R.id.more_categories).performClick();
		assertEquals(BrowseActivity.class.getName(), StandIn.next(home).getComponent().getClassName());
	}

	@Test
	public void aCategoryWhoseFetchTimedOutIsFetchedOnTheNextVisit() throws Exception
	{
		ContentServer server = StandIn.server();
		// Business expires at once, so each visit asks for it
		File feed = new File(StandIn.data(), "feeds/30.xml");
		String xml = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
		Files.write(feed.toPath(), xml.replace("ttl=\"900\"", "ttl=\"1\"").getBytes("UTF-8"));
		// a server that answers every request with a timeout
		List<String> asked = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port; every request is recorded and answered with
		// status 408 and no body.
		HttpServer timingOut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		timingOut.createContext("/", ex -> {
			asked.add(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(HttpURLConnection.HTTP_CLIENT_TIMEOUT, -1);
			ex.close();
		});
		timingOut.start();
		try
		{
			ContentListActivity home = (ContentListActivity) home(4);
			StandIn.until(() -> adapter(home) != null && adapter(home).getItemsAdapter() instanceof NewsItems1Adapter);
			String url = Configuration.getProperty("mpp-baseurl");
			// The base URL is swapped only after the first category has loaded, so only the
			// Business fetch goes to the timing-out server.
			Configuration.SetProperty("mpp-baseurl", "http://127.0.0.1:" + timingOut.getAddress().getPort());
			drawer(home, "Business");
			StandIn.until(() -> asked.contains("/goal/rss"));

			// With the real server back, the loop switches away and back until a new rss request
			// is recorded; sent indexes that first new request.
			Configuration.SetProperty("mpp-baseurl", url);
			int sent = server.recorded("rss").size();
			StandIn.until(() -> {
				drawer(home, "World");
				drawer(home, "Business");
				return server.recorded("rss").size() > sent;
			});
			// The new request asks for feed 30 again, the feed whose earlier fetch timed out.
			assertEquals("30", server.recorded("rss").get(sent).get("remain"));
		}
		finally
		{
			timingOut.stop(0);
			Files.write(feed.toPath(), xml.getBytes("UTF-8"));
		}
	}

	@Test
	public void tabNavigatorsSwitchTheCategoryByItsTab() throws Exception
	{
		// Both tab layouts put World on tab1, and clicking it shows G2.
		for (int navigator : new int[] { 1, 2 })
		{
			ContentListActivity home = (ContentListActivity) home(navigator);
			RadioButton world = (RadioButton) home.findViewById(R.id.tab1);
			assertEquals("World", world.getText().toString());
			assertTrue(world.isShown());
			world.performClick();
			StandIn.until(() -> adapter(home) != null && "G2".equals(adapter(home).getContentId()));
		}
	}

	@Test
	public void galleryNavigatorsKeepOneTitleRowWhenSavingRebuildsThem() throws Exception
	{
		// saving into the empty Saved list, and emptying it again, each rebuild the navigator
		for (int navigator : new int[] { 5, 6 })
		{
			ContentListActivity home = (ContentListActivity) home(navigator);
			StandIn.until(() -> adapter(home) != null && row(list(home), "City council approves new riverside park") >= 0);
			// The navigator bar's child count is taken before the save and the removal, each of
			// which rebuilds the navigator, and must be the same afterwards, so no title row is
			// added twice.
			ViewGroup bar = (ViewGroup) home.findViewById(R.id.navigator);
			int views = bar.getChildCount();
			context(list(home), row(list(home), "City council approves new riverside park"), R.string.save_story);
			shadowOf(Looper.getMainLooper()).idle();
			context(list(home), row(list(home), "City council approves new riverside park"), R.string.save_story_remove);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(views, bar.getChildCount());
		}
	}

	/** Navigator 7, a dashboard: the category's tile opens the category's own screen. */
	private static ContentSubActivity fromDashboard(String category) throws Exception
	{
		Activity home = home(7);
		AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.grid);
		int tile = -1;
		// The first tile whose text starts with the category is picked; the started intent is then
		// opened as a ContentSubActivity.
		for (int i = 0; i < grid.getAdapter().getCount() && tile < 0; i++)
			if (StandIn.texts(grid.getAdapter().getView(i, null, grid)).startsWith(category))
				tile = i;
		grid.performItemClick(null, tile, tile);
		return (ContentSubActivity) StandIn.open(StandIn.next(home));
	}

	/** The News tile opens the category's own list. */
	private static ContentSubActivity newsFromDashboard() throws Exception
	{
		ContentSubActivity news = fromDashboard("News");
		// Waits until a known News story is listed, which shows the category's items have loaded.
		StandIn.until(() -> adapter(news) != null && row(list(news), "Train line reopens after repairs") >= 0);
		return news;
	}

	@Test
	public void dashboardTileOfACategoryWithItsOwnNavigatorListsItsGroups() throws Exception
	{
		// Media's own navigator is 3
		ContentSubActivity media = fromDashboard("Media");
		StandIn.until(() -> adapter(media) != null);
		ListView drawer = (ListView) media.findViewById(R.id.category_list);
		// Removing each " |  | " leaves only the labels, one per line, e.g. "Video |  | " becomes
		// "Video".
		assertEquals("Video\nAudio\nPhotos\n", StandIn.rows(drawer.getAdapter(), drawer).replace(" |  | ", ""));
		assertEquals("G70", adapter(media).getContentId());
	}

	@Test
	public void refreshByTheNavButtonFetchesTheCategoryAgain() throws Exception
	{
		ContentServer server = StandIn.server();
		ContentSubActivity news = newsFromDashboard();
		File feed = new File(StandIn.data(), "feeds/10.xml");
		String xml = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
		// Adds item 1099 to feed 10 so that the refresh has something new to show.
		Files.write(feed.toPath(), xml.replace("</channel>", "<item id=\"1099\" t=\"1304440000\"><title>Ferry service resumes</title></item></channel>").getBytes("UTF-8"));
		int sent = server.recorded("rss").size();

		View refresh = news.findViewById(R.id.nav_refresh);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		refresh.performClick();
		StandIn.until(() -> row(list(news), "Ferry service resumes") >= 0);
		List<Map<String, String>> rss = server.recorded("rss");
		// The refresh request names both News feeds, 10 and 11, in its remain parameter.
		assertEquals("10,11", rss.get(sent).get("remain"));
		Files.write(feed.toPath(), xml.getBytes("UTF-8"));
	}

	@Test
	public void playAndPauseAnAudioItemFromItsList() throws Exception
	{
		ContentListActivity home = (ContentListActivity) home(4);
		drawer(home, "Media");
		StandIn.until(() -> adapter(home) != null && "G7".equals(adapter(home).getContentId()));
		int group = row(list(home), "Audio");
		list(home).performItemClick(null, group, group);
		StandIn.until(() -> adapter(home).getItemsAdapter() instanceof AudioListAdapter && adapter(home).getItemsCount() > 0);
		int podcast = row(list(home), "Morning briefing podcast");
		String url = ((BaseItem) adapter(home).getItem(podcast)).getAudioUrl();
		// Registers a 60000 ms duration with no preparation delay for this URL, which the
		// Robolectric MediaPlayer shadow needs before it can play that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

		// A tap on the audio row starts playback; the context menu then pauses it and plays it
		// again.
		list(home).performItemClick(null, podcast, podcast);
		assertTrue(ContentUtils.isPlayingAudio(url));
		context(list(home), podcast, R.string.menu_pause_audio);
		assertFalse(ContentUtils.isPlayingAudio(url));
		context(list(home), podcast, R.string.menu_play_audio);
		assertTrue(ContentUtils.isPlayingAudio(url));
	}

	@Test
	public void saveAndUnsaveFromTheContextMenuAndOpenTheSavedList() throws Exception
	{
		ContentSubActivity news = newsFromDashboard();
		int story = row(list(news), "Train line reopens after repairs");
		context(list(news), story, R.string.save_story);
		assertTrue(((BaseItem) adapter(news).getItem(story)).isSaved());

		// Opens the activity that the saved_items menu entry starts from the News screen.
		ContentSubActivity saved = (ContentSubActivity) StandIn.open(MenuTest.pick(news, R.id.saved_items));
		StandIn.until(() -> adapter(saved) != null && row(list(saved), "Train line reopens after repairs") >= 0);
		context(list(saved), row(list(saved), "Train line reopens after repairs"), R.string.save_story_remove);
		assertEquals(0, ItemsDataCache.getInstance().getBookmarkItemById("GSAVED").getItemsCount());
		// Removing the story from the Saved list also clears the saved flag on the same item in
		// the News list.
		assertFalse(((BaseItem) adapter(news).getItem(story)).isSaved());
	}
}
