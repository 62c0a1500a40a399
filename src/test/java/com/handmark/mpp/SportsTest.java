/*
 * Drives the home screen under Robolectric against the content server that StandIn runs, opening
 * sports bookmarks and checking the rows and item-viewer texts they render. The helpers share
 * three fields that open() sets: the home activity, its list view and the list's adapter. Because
 * of that, rows(), tap() and tab() work only after an open() call. JUnit makes a new instance for
 * each test, so home starts null and the first open() in each test resets the process state and
 * launches the app. Later open() calls reuse that home screen. Everything is compared as text,
 * with each view's text joined by " | " and each row on its own line.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.mpp.goal.R;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentLayoutAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sports lists of the stand-in's Soccer (G4) and Football (G5) groups on the home screen, and their details. */
@RunWith(RobolectricTestRunner.class)
public class SportsTest
{
	/**
	 * Null until the first open() of a test; after that it is the launched home screen, used by
	 * every later open() and tap().
	 */
	private ContentListActivity home;
	/**
	 * Re-read on each open() because switching the group replaces the content view.
	 */
	private ListView list;
	/**
	 * The list's adapter; its current item position is the expanded bookmark row, after which the
	 * item rows follow.
	 */
	private ContentLayoutAdapter group;

	/** Switches the home screen to the group and expands the bookmark's row, as a tap does; returns its items adapter. */
	private BaseItemsAdapter open(String groupId, String id) throws Exception
	{
		if (home == null)
		{
			// each test starts as a new process on a fresh device
			StandIn.restart();
			home = (ContentListActivity) StandIn.launch();
		}
		// The group switch comes before reading the content view, so list always refers to the
		// view for this group.
		home.onGroupChanged(groupId);
		list = (ListView) home.getContentView();
		// expand() clicks only when the row is not already expanded, so opening the same bookmark
		// twice does not collapse it.
		group = StandIn.expand(list, id);
		// The bookmark id check waits past the adapter of the previously expanded bookmark, and a
		// count above one waits until more than a single row is present.
		StandIn.until(() -> group.getItemsAdapter() != null && group.getItemsAdapter().getBookmarkId().equals(id)
				&& group.getItemsAdapter().getCount() > 1);
		return group.getItemsAdapter();
	}

	/** The rows of the expanded list, one line each. */
	private String rows(BaseItemsAdapter items)
	{
		// Each row view is built fresh with the list as parent, so the text reflects the adapter's
		// data rather than what is scrolled into view.
		return StandIn.rows(items, list);
	}

	/** Taps the row of the expanded list and opens the item viewer it starts; waits until its text holds the string. */
	private Activity tap(int row, String shows)
	{
		// Item rows sit right after the expanded bookmark row; for example, a bookmark at position
		// 3 and row 1 give list position 5.
		int pos = group.getCurrentItemPos() + 1 + row;
		// Earlier started intents are cleared first, so the next call returns the one this click
		// starts.
		StandIn.drain(home);
		list.performItemClick(null, pos, pos);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ItemViewerActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the viewer is built from it here.
		Activity viewer = Robolectric.buildActivity(ItemViewerActivity.class, intent).setup().get();
		StandIn.until(() -> StandIn.texts(viewer.getWindow().getDecorView()).contains(shows));
		return viewer;
	}

	/** Checks the tab of a tabbed header row, as a tap does. */
	private static void tab(BaseItemsAdapter items, int tab)
	{
		// Row 0 is the tabbed header; clicking a tab in a freshly built header changes the
		// adapter's state, so later rows() calls show the other tab.
		items.getView(0, null, null).findViewById(tab).performClick();
	}

	@Test
	public void soccerScoresTableAndAMatchWithItsEvents() throws Exception
	{
		String scores = rows(open("G4", "G40"));
		assertTrue(scores, scores.contains("Riverside FC | 2 - 1 | Hill United | Full time"));
		assertTrue(scores, scores.contains("Portside Athletic | 0 - 0 | Valley Rovers | 55' +0"));

		Activity match = tap(1, "Goal (Riverside FC)");
		String detail = StandIn.texts(match.getWindow().getDecorView());
		assertTrue(detail, detail.contains("90' +2 | Sam Quinn - Goal (Riverside FC) | 86' | Omar Tate - Red card (Hill United)"));
		assertTrue(detail, detail.contains("38' | Omar Tate - Yellow card (Hill United) | 23' | Ben Ortega - Goal (Riverside FC)"));
		assertTrue(detail, detail.contains("66' | Eli Park - Substitution (Riverside FC)"));
		assertTrue(detail, detail.contains("Bench | #12 Sam Quinn | Coach | Dana Roth"));
		// The match detail must have been fetched from a content request whose URL ends in the
		// match's story path.
		assertTrue(StandIn.server().recorded("content").stream().anyMatch(r -> r.get("url").endsWith("/story/4001")));

		String table = rows(open("G4", "G41"));
		// startsWith makes sure the header row comes first and the leading team follows it
		// directly.
		assertTrue(table, table.startsWith("Team | P | W | D | L | Pts | \nRiverside FC | 34 | 22 | 6 | 6 | 72 | \nPortside Athletic"));
	}

	@Test
	public void footballListsAndAGameAndAPlayer() throws Exception
	{
		String scores = rows(open("G5", "G50"));
		assertTrue(scores, scores.contains("Mountain Bears | 17 | Harbor Hawks | ◀ | 24 | Final | Channel 4"));
		tap(1, "Harbor Hawks: Touchdown - S. Carter 12 yd pass to J. Miles");

		assertTrue(rows(open("G5", "G51")).contains("vs Mountain Bears | W 24-17 | Channel 4"));
		assertTrue(rows(open("G5", "G52")).contains("Harbor Hawks | 9 | 3 | 0"));
		String roster = rows(open("G5", "G53"));
		assertTrue(roster, roster.startsWith("#3 Dan Ortiz | K | \n#12 Sam Carter | QB | "));
		tap(1, "#12 | Sam | Carter | QB | Status | Starter | Experience | 4 | College | Coastal State | Height | 6-4 | Weight | 225");

		BaseItemsAdapter depth = open("G5", "G54");
		assertTrue(rows(depth).contains("QB | \nStarter | Sam Carter | \n2nd | Ned Hale"));
		// The same adapter is read again after the click; no list refresh is needed because rows()
		// rebuilds every row view.
		tab(depth, R.id.tab1);
		assertTrue(rows(depth), rows(depth).contains("Al Voss"));
		assertTrue(rows(open("G5", "G55")).contains("TOTAL 1ST DOWNS | 312 | 281"));

		BaseItemsAdapter stats = open("G5", "G56");
		assertTrue(rows(stats).contains("Player | Cmp | Att | Yds | TD | Int | \nSam Carter | 332 | 540 | 3920 | 26 | 11"));
		tab(stats, R.id.tab1);
		assertTrue(rows(stats), rows(stats).contains("Player | PD | Int | Yds | TD | Long | \nAl Voss | 18 | 6 | 92 | 1 | 41"));
	}

	@Test
	public void aPlayersStatsScreenStartedWithItsExtras() throws Exception
	{
		// The match is opened first, so story 4001 has already been fetched when the stats screen
		// is built with that bookmark, story and player id.
		open("G4", "G40");
		tap(1, "Goal (Riverside FC)");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerStatsActivity.class);
		intent.putExtra("BOOKMARK_ID", "G40");
		intent.putExtra("STORY_ID", "4001");
		intent.putExtra("PLAYER_ID", 112);
		ActivityController<PlayerStatsActivity> controller = Robolectric.buildActivity(PlayerStatsActivity.class, intent).setup();
		Activity stats = controller.get();
		String text = StandIn.texts(stats.getWindow().getDecorView());
		assertTrue(text, text.contains("Riverside FC | #12 Sam Quinn | Forward"));
		assertTrue(text, text.contains("90' +2 | Goal"));
		assertTrue(text, text.contains("66' | Substitution"));
		// The team logo arrives after the texts; the wait ends once the image view has a drawable.
		StandIn.until(() -> ((ImageView) stats.findViewById(R.id.team_logo)).getDrawable() != null);

		// Home, then back to the app (restart() also starts it): each action row is still shown once
		controller.pause().stop().restart().resume();
		text = StandIn.texts(stats.getWindow().getDecorView());
		// A split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences even at the end of the text; for example, "a X b X" gives 3
		// pieces, so 2 occurrences. The + and | are escaped because split takes a regex.
		assertEquals(text, 1, text.split("90' \\+2 \\| Goal", -1).length - 1);
		assertEquals(text, 1, text.split("66' \\| Substitution", -1).length - 1);
	}
}
