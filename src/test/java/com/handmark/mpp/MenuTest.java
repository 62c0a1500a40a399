/*
 * Exercises the home screen's options menu from end to end. Each test launches the home through
 * StandIn, picks a menu item, opens the started screen with StandIn.open and drives it. It then
 * checks the app's caches, its settings, a started intent, or the requests the content server
 * recorded. visible builds a fresh menu through the activity's own create and prepare callbacks,
 * and pick asserts that visibility before clicking. lists searches a view tree for a bookmark, so
 * a test can wait for the home's navigator to show a subscription change.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's options menu: each item opens its screen, which does its work on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	/** The menu item as the home screen shows it. */
	static boolean visible(Activity home, int id)
	{
		// A new RoboMenu on each call, so the result reflects the current Configuration. Both
		// callbacks run because the prepare step can hide or disable items. findItem returns null
		// for an id the menu lacks, which makes this throw.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isVisible() && menu.findItem(id).isEnabled();
	}

	/** Picks a visible menu item; returns the intent it starts. */
	static Intent pick(Activity home, int id)
	{
		// Asserting first makes a hidden or disabled item fail here, before any click.
		assertTrue(visible(home, id));
		shadowOf(home).clickMenuItem(id);
		return StandIn.next(home);
	}

	/** True when a list on the screen (the home's navigator) offers the bookmark. */
	static boolean lists(View v, String id)
	{
		// Checks this view's own adapter first, matching Bookmark items by Id. It then recurses
		// depth-first into the children.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
			for (int i = 0; i < ((AdapterView<?>) v).getAdapter().getCount(); i++)
				if (((AdapterView<?>) v).getAdapter().getItem(i) instanceof Bookmark && id.equals(((Bookmark) ((AdapterView<?>) v).getAdapter().getItem(i)).Id))
					return true;
		// The instanceof test in the loop condition ends the recursion at views that are not
		// ViewGroups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (lists(((ViewGroup) v).getChildAt(i), id))
				return true;
		return false;
	}

	/**
	 * Returns the position of the first bookmark whose Label equals label, or -1 if there is none.
	 * Every item is cast to Bookmark, so the list must hold only bookmarks.
	 */
	private static int row(ListView list, String label)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (label.equals(((Bookmark) list.getAdapter().getItem(i)).Label))
				return i;
		return -1;
	}

	@Test
	public void addOwnFeed() throws Exception
	{
		ContentServer server = StandIn.server();
		Activity home = StandIn.launch();
		// No personal feed bookmark exists beforehand, so finding one later shows that the add
		// created it.
		assertNull(GroupDataCache.getInstance().getMyFeedsBookmark());
		// Requests sent before the add are counted, so the three new ones can be indexed from
		// sent.
		int sent = server.recorded("rss").size();
		Activity add = StandIn.open(pick(home, R.id.add_feed));
		// The feed address is built on the configured mpp-baseurl property, so the content server
		// serves it.
		String url = Configuration.getProperty("mpp-baseurl") + "/feeds/20";
		((EditText) add.findViewById(R.id.feed_title)).setText("Mine");
		((EditText) add.findViewById(R.id.feed_url)).setText(url);
		add.findViewById(R.id.add_btn).performClick();
		StandIn.until(add::isFinishing);

		List<Map<String, String>> rss = server.recorded("rss");
		// Exactly three rss requests follow, in this order: a bookmarkadd with an empty value, a
		// feedadd with the URL for bookmark 10, then one carrying a remain parameter.
		assertEquals(sent + 3, rss.size());
		assertEquals("", rss.get(sent).get("bookmarkadd"));
		assertEquals(url, rss.get(sent + 1).get("feedadd"));
		assertEquals("10", rss.get(sent + 1).get("bookmark"));
		assertNotNull(rss.get(sent + 2).get("remain"));
		Bookmark mine = GroupDataCache.getInstance().getMyFeedsBookmark();
		// Once the add screen has finished, the cache already holds items for the new bookmark.
		assertTrue(ItemsDataCache.getInstance().getBookmarkItemById(mine.Id).getItemsCount() > 0);
		// The navigator picks up the bookmark later, so the test waits on the home's view tree.
		StandIn.until(() -> lists(home.getWindow().getDecorView(), mine.Id));
	}

	@Test
	public void aRefusedFeedKeepsTheScreenWithTheServersMessage() throws Exception
	{
		Activity home = StandIn.launch();
		Activity add = StandIn.open(pick(home, R.id.add_feed));
		((EditText) add.findViewById(R.id.feed_url)).setText("feeds/20");
		add.findViewById(R.id.add_btn).performClick();
		TextView message = (TextView) add.findViewById(R.id.verify_text);
		StandIn.until(() -> message.getText().toString().equals("Please enter a valid feed address"));
		assertFalse(add.isFinishing());
	}

	@Test
	public void browseTheCatalogAndEditFavourites() throws Exception
	{
		ContentServer server = StandIn.server();
		Activity home = StandIn.launch();
		Activity browse = StandIn.open(pick(home, R.id.browse_feeds));
		ListView list = ((android.app.ListActivity) browse).getListView();
		// The catalog list fills in after the screen opens, so the row is looked up only once it
		// exists.
		StandIn.until(() -> row(list, "Entertainment") >= 0);
		int i = row(list, "Entertainment");
		// The first click subscribes: a bookmarkadd for 12 is sent, G12 enters the group cache,
		// the row turns Subscribed, and the navigator lists it.
		list.performItemClick(null, i, i);
		StandIn.until(() -> GroupDataCache.getInstance().getBookmarkById("G12") != null);
		// Only the newest rss request is checked, once G12 is in the cache.
		assertEquals("12", server.recorded("rss").get(server.recorded("rss").size() - 1).get("bookmarkadd"));
		StandIn.until(() -> ((Bookmark) list.getAdapter().getItem(i)).Subscribed);
		StandIn.until(() -> lists(home.getWindow().getDecorView(), "G12"));

		// Clicking the same row again unsubscribes: G12 leaves the cache and a bookmarkdelete for
		// 12 is sent.
		list.performItemClick(null, i, i);
		StandIn.until(() -> GroupDataCache.getInstance().getBookmarkById("G12") == null);
		assertEquals("12", server.recorded("rss").get(server.recorded("rss").size() - 1).get("bookmarkdelete"));
	}

	@Test
	public void textSizeFromSettingsShowsInTheStory() throws Exception
	{
		Activity home = StandIn.launch();
		PreferenceActivity settings = (PreferenceActivity) StandIn.open(pick(home, R.id.settings));
		ListView prefs = settings.getListView();
		// Clicks the first preference, passing its row view, and the screen it starts is opened
		// next.
		prefs.performItemClick(prefs.getAdapter().getView(0, null, prefs), 0, 0);
		Activity size = StandIn.open(StandIn.next(settings));
		ListView sizes = (ListView) size.findViewById(R.id.content);
		// Selecting size row 2 and confirming with OK stores 16 as the text size.
		sizes.performItemClick(null, 2, 2);
		size.findViewById(R.id.ok_btn).performClick();
		assertEquals(16f, AppSettings.getInstance().getTextSize(), 0f);

		Intent view = new Intent(home, ItemViewerActivity.class);
		view.putExtra("BOOKMARKID", "G2");
		view.putExtra("STORY_ID", ItemsDataCache.getInstance().getBookmarkItemById("G2").getItems().get(0).getId());
		Activity viewer = StandIn.open(view);
		StandIn.until(() -> viewer.findViewById(R.id.story_title) != null);
		// the title is drawn six points above the chosen body size
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, viewer.getResources().getDisplayMetrics());
		assertEquals(px, ((TextView) viewer.findViewById(R.id.story_title)).getTextSize(), 0.01f);
	}

	@Test
	public void downloadEverythingForOfflineReading() throws Exception
	{
		ContentServer server = StandIn.server();
		Activity home = StandIn.launch();
		// Content requests are counted beforehand, so the check needs only an increase, not an
		// exact number.
		int before = server.recorded("content").size();
		Activity bc = StandIn.open(pick(home, R.id.get_all_stories));
		View action = bc.findViewById(R.id.action_btn);
		// The action button is awaited until it is enabled before the click.
		StandIn.until(action::isEnabled);
		action.performClick();
		StandIn.until(bc::isFinishing);
		assertEquals(bc.getString(R.string.ready_offline_complete), ShadowToast.getTextOfLatestToast());
		assertTrue(server.recorded("content").size() > before);
	}

	@Test
	public void helpAndFaq() throws Exception
	{
		Activity home = StandIn.launch();
		Activity help = StandIn.open(pick(home, R.id.help));
		// The help screen loads help_url in its web view; the FAQ button sends help_faq_url out
		// through a view intent.
		assertEquals(Configuration.getProperty("help_url"), shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
		help.findViewById(R.id.faqs_btn).performClick();
		Intent faq = StandIn.next(help);
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals(Configuration.getProperty("help_faq_url"), faq.getDataString());
	}

	@Test
	public void aboutTogglesDiagnostics() throws Exception
	{
		Activity home = StandIn.launch();
		Activity about = StandIn.open(pick(home, R.id.about));
		TextView info = (TextView) about.findViewById(R.id.account_info);
		// The account text shows the user name but not the password.
		assertTrue(info.getText().toString().contains(AppSettings.getInstance().getUser()));
		assertFalse(info.getText().toString().contains(AppSettings.getInstance().getPassword()));
		boolean was = Diagnostics.getInstance().isEnabled();
		// Two rounds: the first long-press and confirm flips diagnostics away from its starting
		// state, and the second flips it back. For example, starting from false, round 0 expects
		// true and round 1 expects false.
		for (int i = 0; i < 2; i++)
		{
			about.findViewById(R.id.splash).performLongClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the queued work from the confirm click before the state
			// and text are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(was == (i == 1), Diagnostics.getInstance().isEnabled());
			// The account text names properties.xml only while diagnostics are on.
			assertEquals(Diagnostics.getInstance().isEnabled(), info.getText().toString().contains("properties.xml"));
		}
		about.findViewById(R.id.terms_btn).performClick();
		Activity terms = StandIn.open(StandIn.next(about));
		assertEquals(Configuration.getTermsConditionsLink(), shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void feedbackSupportAndUserContentMails() throws Exception
	{
		Activity home = StandIn.launch();
		// The user content item stays hidden until both properties are set below. visible rebuilds
		// the menu on each call, so the new values take effect.
		assertFalse(visible(home, R.id.user_generated_content));
		Configuration.SetProperty("userGeneratedContent.brandEnabled", "1");
		Configuration.SetProperty("userGeneratedContent.email", "news@desk.example");
		// Each row holds the menu id, the recipient string resource (0 means the configured email
		// property), and the subject string resource.
		int[][] menus = { { R.id.feedback, R.string.feedback_email, R.string.feedback_subj },
				{ R.id.support, R.string.support_email, R.string.support_subj },
				{ R.id.user_generated_content, 0, R.string.app_name } };
		for (int[] m : menus)
		{
			Intent chooser = pick(home, m[0]);
			// pick returns a chooser, and the mail intent sits inside it as EXTRA_INTENT.
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals("message/rfc822", mail.getType());
			assertArrayEquals(new String[] { m[1] == 0 ? "news@desk.example" : home.getString(m[1]) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
			assertEquals(home.getString(m[2]), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		}
		// Sets the brand flag back to 0 after the loop.
		Configuration.SetProperty("userGeneratedContent.brandEnabled", "0");
	}
}
