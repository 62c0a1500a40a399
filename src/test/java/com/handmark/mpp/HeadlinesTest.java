/*
 * Robolectric tests of the home screen's headline list on the Business category (G3): a refresh
 * from the options menu picks up an item added to the feed file on disk, and context menu entries
 * save, unsave, mark read and mark unread an item. Before each test, openBusiness launches the
 * home activity and turns it to G3. The helpers then always read the current list, not a cached
 * one. row finds an adapter position by id, view scrolls that position into sight and returns its
 * child view, and contextMenu long-presses that view and clicks the matching entry of the dialog
 * that appears.
 */
package com.handmark.mpp;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.goal.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the home screen does with headlines: refresh a category, save an item, mark it read. */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesTest
{
	/**
	 * The activity launched before each test; every helper reads its list through it.
	 */
	private ContentListActivity home;

	/**
	 * Runs before each test, so every test starts on the Business page with its headlines listed.
	 */
	@Before
	public void openBusiness() throws Exception
	{
		StandIn.restart();
		home = (ContentListActivity) StandIn.launch();
		// the navigator turns to the Business page, which lists its headlines
		home.onGroupChanged("G3");
		idle();
	}

	@Test
	public void refreshMenuBringsAnItemNewlyAddedToTheServer() throws Exception
	{
		// The Business feed is edited by inserting an item before the closing channel tag; the old
		// text is kept so it can be written back at the end.
		File feed = new File(StandIn.data(), "feeds/30.xml");
		String old = Files.readString(feed.toPath());
		Files.writeString(feed.toPath(), old.replace("</channel>", "<item id=\"3009\" t=\"1304440000\"><title>Harbour bank opens</title>"
				+ "<link>http://127.0.0.1:8380/story/3009</link></item></channel>"));
		// Number of rss requests recorded so far, so rss.get(before) is the first request the
		// refresh sends; with 4 already recorded, index 4 is the refresh.
		int before = StandIn.server().recorded("rss").size();
		assertEquals(-1, row("3009"));

		// An existing item shows its summary text, which contrasts with the new item checked below
		// that has none.
		assertTrue(StandIn.texts(view(row("3001"))).contains("Shares rose for a third day"));

		shadowOf(home).clickMenuItem(R.id.refresh);
		// row returns -1 until the refreshed adapter lists 3009, so this polls until the refresh
		// has been applied.
		StandIn.until(() -> row("3009") >= 0);
		// the new story, which has no summary, now leads in the first row's view and shows none
		assertEquals("", ((TextView) view(row("3009")).findViewById(R.id.story_summary)).getText().toString());

		List<Map<String, String>> rss = StandIn.server().recorded("rss");
		// The refresh request names feed 30 in its remain parameter, the feed whose file was
		// edited.
		assertEquals("30", rss.get(before).get("remain"));
		assertNotNull(ItemsDataCache.getInstance().getBookmarkItemById("G3").getItem("3009"));
		Files.writeString(feed.toPath(), old);
	}

	@Test
	public void contextMenuSavesAndUnsavesAnItem() throws Exception
	{
		// The same item object is read after each menu action, so the checks see the flags the app
		// sets on it.
		BaseItem item = (BaseItem) list().getAdapter().getItem(row("3001"));
		BookmarkItem saved = ItemsDataCache.getInstance().getBookmarkForSaved();

		contextMenu(row("3001"), R.id.save_story);
		assertTrue(item.isSaved());
		assertNotNull(saved.getItem("3001"));
		// The latest toast is read after each action, so the save toast and then the remove toast
		// are each checked in turn.
		assertEquals(home.getString(R.string.save_toast), ShadowToast.getTextOfLatestToast());

		contextMenu(row("3001"), R.id.remove_story);
		assertFalse(item.isSaved());
		assertNull(saved.getItem("3001"));
		assertEquals(home.getString(R.string.save_toast_remove), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuMarksAnItemReadAndUnread() throws Exception
	{
		BaseItem item = (BaseItem) list().getAdapter().getItem(row("3002"));
		// An unread item's title is bold; boldTitle fetches the row view anew after each change,
		// so it sees the rebound style.
		assertTrue(boldTitle("3002"));

		contextMenu(row("3002"), R.id.mark_item_read);
		assertTrue(item.isStoryRead());
		assertFalse(boldTitle("3002"));

		contextMenu(row("3002"), R.id.mark_item_unread);
		assertFalse(item.isStoryRead());
		assertTrue(boldTitle("3002"));
	}

	@Test
	public void removingAnItemFromTheSavedListUnsavesItInItsCategory() throws Exception
	{
		BaseItem item = (BaseItem) list().getAdapter().getItem(row("3001"));
		contextMenu(row("3001"), R.id.save_story);
		// After the switch, list() and row read the Saved list's screen, so row("3001") finds the
		// saved copy there.
		home.getNavigator().setTopGroup("GSAVED");	// the Saved entry of the category gallery
		idle();
		assertEquals("GSAVED", home.getContentView().getAdapter().getContentId());

		contextMenu(row("3001"), R.id.remove_story);
		assertFalse(item.isSaved());
		assertEquals(0, ItemsDataCache.getInstance().getBookmarkForSaved().getItemsCount());
	}

	/** The current screen's list (the app rebuilds the screen when its structure changes). */
	private ListView list()
	{
		return (ListView) home.getContentView();
	}

	/** List row of a group (G..) or an item id, or -1. */
	private int row(String id)
	{
		// Matches either an item or a group by id; -1 means the id is not listed yet, which the
		// refresh test relies on.
		ListAdapter a = list().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
		{
			Object o = a.getItem(i);
			if ((o instanceof BaseItem && ((BaseItem) o).getId().equals(id)) || (o instanceof GroupListItem && ((GroupListItem) o).getId().equals(id)))
				return i;
		}
		return -1;
	}

	/** Long-presses the row and picks the entry of the context menu the app shows; fails if it is not offered. */
	private void contextMenu(int position, int itemId)
	{
		// performLongClick must report the press as handled, or no context menu can follow.
		assertTrue(view(position).performLongClick());
		idle();
		// The context menu shows as the latest AlertDialog, whose list entries are MenuItems
		// compared by id.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
		{
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
			{
				menu.performItemClick(menu.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		// Fails with the resource entry name of the missing id.
		throw new AssertionError("not offered: " + home.getResources().getResourceEntryName(itemId));
	}

	/** The row's view, scrolled into sight. */
	private View view(int position)
	{
		ListView list = list();
		// setSelection scrolls the row into sight; after idling, the child index is the position
		// minus the first visible one, e.g. position 12 with 9 first gives child 3.
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private boolean boldTitle(String id)
	{
		// Compares the style exactly, so a title that is both bold and italic counts as not bold.
		return ((TextView) view(row(id)).findViewById(R.id.headline_title)).getTypeface().getStyle() == Typeface.BOLD;
	}

	private static void idle()
	{
		// Advances the main looper by 300 ms; work posted with a longer delay stays queued.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
	}
}
