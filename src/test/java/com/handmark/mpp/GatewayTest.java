package com.handmark.mpp;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.goal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The gateway screen (navigator 10): channels, guide, reading list, play mode and the item viewer */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest
{
	private ContentListActivity home;

	private void start() throws Exception
	{
		StandIn.server();
		Configuration.SetProperty("navigator_layout", "10");
		home = (ContentListActivity) StandIn.launch();
		idle();
	}

	@Test
	public void channelListFiltersAndSwitchesChannelAndInfoRemovesIt() throws Exception
	{
		start();
		assertEquals("News", text(R.id.channel_name));

		// the channel title opens the channel list; 3 letters filter it
		home.findViewById(R.id.channel_overlay).performClick();
		ListView list = home.findViewById(R.id.channel_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// a finger on the filter field, at its place on the screen, gives it the keys
		EditText filter = home.findViewById(R.id.filter_text);
		idle();
		int[] at = new int[2];
		filter.getLocationInWindow(at);
		View window = home.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + filter.getHeight() / 2f, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + filter.getHeight() / 2f, 0));
		assertTrue(filter.isFocused());
		((EditText) window.findFocus()).setText("wor");
		idle();
		// the search channel leads, then the channels whose name holds the text
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Search", ((TextView) row.findViewById(R.id.ad_interstitial).findViewById(R.id.channel_name)).getText().toString());
		View world = row.findViewById(R.id.story_position_container);
		assertEquals("World", ((TextView) world.findViewById(R.id.channel_name)).getText().toString());
		world.findViewById(R.id.caption).performClick();
		idle();
		assertEquals("World", text(R.id.channel_name));
		assertEquals("G2", home.getContentView().getAdapter().getContentId());

		// the remote's "info" (its lower quarter) shows the channel's info; "remove" drops it from the lineup
		tap(R.id.channel_pip, 0.5f, 0.5f);
		tap(R.id.channel_remote, 0.5f, 0.9f);
		assertEquals(View.VISIBLE, home.findViewById(R.id.channel_info_layout).getVisibility());
		home.findViewById(R.id.remove_from_lineup).performClick();
		StandIn.until(() -> GroupDataCache.getInstance().getBookmarkById("G2") == null);
		assertTrue(StandIn.server().recorded("rss").stream().anyMatch(m -> "2".equals(m.get("bookmarkdelete"))));
	}

	@Test
	public void guideListsTheCatalogAndAddsAChannelToTheLineup() throws Exception
	{
		start();
		// the remote's "guide" (its upper quarter)
		tap(R.id.channel_pip, 0.5f, 0.5f);
		tap(R.id.channel_remote, 0.5f, 0.1f);
		assertEquals(View.VISIBLE, home.findViewById(R.id.channel_guide_layout).getVisibility());
		assertTrue(StandIn.server().recorded("browser").size() > 0);

		// Entertainment is in the server's catalog but not in this account's lineup
		View[] entry = new View[1];
		StandIn.until(() -> (entry[0] = guideRow("Entertainment")) != null);
		entry[0].findViewById(R.id.caption).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.add_to_lineup).getVisibility());
		home.findViewById(R.id.add_to_lineup).performClick();
		StandIn.until(() -> GroupDataCache.getInstance().getBookmarkById("G12") != null);
		assertTrue(StandIn.server().recorded("rss").stream().anyMatch(m -> "12".equals(m.get("bookmarkadd"))));
	}

	@Test
	public void swipesOverTheChannelShowItsInfoAndTheGuideWhoseAddChannelCancels() throws Exception
	{
		start();
		View content = home.findViewById(R.id.content_layout);
		assertTrue(((com.handmark.mpp.widget.ContentViewGroup) content).getCurrentScreenView() instanceof android.widget.AbsListView);
		float x = content.getWidth() / 2f;
		float low = content.getHeight() * 0.8f;
		float high = content.getHeight() * 0.2f;

		// a finger moving up over the channel's list shows the channel's info, moving down the guide
		drag(content, x, low, x, high);
		assertEquals(View.VISIBLE, home.findViewById(R.id.channel_info_layout).getVisibility());
		drag(content, x, high, x, low);
		assertEquals(View.VISIBLE, home.findViewById(R.id.channel_guide_layout).getVisibility());

		// the guide's "Add channel" opens its dialog; Cancel closes it
		home.findViewById(R.id.news_items_4_layout).performClick();
		android.content.Intent add = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals("com.handmark.gateway.controller.GatewayAddChannel", add.getStringExtra("ACTIVITYCONTROLLER"));
		android.app.Activity dialog = StandIn.open(add);
		dialog.findViewById(R.id.gridview).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void remotePlayStartsPlayModeOnTheChannel() throws Exception
	{
		start();
		// the remote's centre is "play"
		tap(R.id.channel_pip, 0.5f, 0.5f);
		tap(R.id.channel_remote, 0.5f, 0.5f);
		android.content.Intent play = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals("com.handmark.gateway.controller.GatewayPlaymode", play.getComponent().getClassName());
		assertEquals("G1", play.getStringExtra("BOOKMARKID"));
		android.app.Activity mode = org.robolectric.Robolectric.buildActivity(com.handmark.gateway.controller.GatewayPlaymode.class, play).setup().get();
		com.handmark.mpp.widget.ContentViewGroup pages = mode.findViewById(R.id.content_layout);
		View page = pages.getCurrentScreenView();
		assertEquals("City council approves new riverside park", ((TextView) page.findViewById(R.id.bookmark_title)).getText().toString());
		// the slide show moves on after 5 s
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(1, pages.getCurrentScreen());
	}

	@Test
	public void swipeLeftShowsTheReadingListWhosePaneOpensTheGatewayViewer() throws Exception
	{
		start();
		com.handmark.mpp.data.BaseItem story = com.handmark.mpp.data.ItemsDataCache.getInstance().getBookmarkItemById("G1").getItems().get(0);
		// a story whose web page the viewer renders itself
		((com.handmark.mpp.data.Story) story).setAttribute("[fs_direct]");
		com.handmark.mpp.util.ContentUtils.SaveStory(home, story, "G1");
		idle();

		// a swipe to the left goes to the last channel, the reading list
		View content = home.findViewById(R.id.content_layout);
		drag(content, 250, 200, 50, 200);
		assertEquals(home.getString(R.string.more_categories), text(R.id.channel_name));

		View screen = ((com.handmark.mpp.widget.ContentViewGroup) content).getCurrentScreenView();
		ListAdapter list = ((com.handmark.mpp.widget.IContentLayout) screen).getAdapter();
		assertEquals("GREADINGLIST", ((com.handmark.mpp.widget.ContentLayoutAdapter) list).getContentId());
		View pane = null;
		for (int i = 0; i < list.getCount() && pane == null; i++)
		{
			View row = list.getView(i, null, (android.view.ViewGroup) screen);
			View p = row == null ? null : row.findViewById(R.id.ad_interstitial);
			if (p != null && p.getVisibility() == View.VISIBLE)
				pane = p;
		}
		assertEquals(story.getTitle(), ((TextView) pane.findViewById(R.id.bookmark_title)).getText().toString());

		// a tap on the pane opens the story in the gateway viewer, looked up among the saved items
		pane.findViewById(R.id.nav8_grid).performClick();
		android.content.Intent read = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals("com.handmark.gateway.controller.GatewayItemViewer", read.getStringExtra("ACTIVITYCONTROLLER"));
		assertEquals("GSAVED", read.getStringExtra("BOOKMARKID"));
		assertEquals(story.getId(), read.getStringExtra("STORY_ID"));

		// the viewer's pager shows that story on a gateway page; its button closes the viewer
		org.robolectric.android.controller.ActivityController<GenericActivity> viewer = org.robolectric.Robolectric.buildActivity(GenericActivity.class, read).setup();
		com.handmark.mpp.widget.ContentViewGroup pages = viewer.get().findViewById(R.id.exit_btn);
		View page = pages.getCurrentScreenView();
		assertEquals(story.getId(), ((com.handmark.gateway.widget.GatewayItemView) page).getNewsItem().getId());
		TextView title = page.findViewById(R.id.story_title);
		assertEquals(story.getTitle(), title.getText().toString());
		assertTrue(title.isShown());
		// the page fetches the story's web page; its picture slides the web panel in, and Back slides it out
		contentserver.ContentServer server = StandIn.server();
		StandIn.until(() -> server.recorded("story").size() > 0);
		View web = viewer.get().findViewById(R.id.accept_btn);
		page.findViewById(R.id.news_items_7_layout).performClick();
		assertEquals(View.VISIBLE, web.getVisibility());
		viewer.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(View.INVISIBLE, web.getVisibility());
		viewer.get().findViewById(R.id.player_name_number).performClick();
		assertTrue(viewer.get().isFinishing());
		viewer.pause().stop();
	}

	@Test
	public void longPressOnAReadingListPaneOpensTheStorysContextMenuWhoseRemoveTakesItOff() throws Exception
	{
		// a phone used by finger is in touch mode
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		start();
		com.handmark.mpp.data.BaseItem story = com.handmark.mpp.data.ItemsDataCache.getInstance().getBookmarkItemById("G1").getItems().get(0);
		com.handmark.mpp.util.ContentUtils.SaveStory(home, story, "G1");
		idle();
		// on the reading list (a swipe to the left), a finger held on the story's pane as shown
		com.handmark.mpp.widget.ContentViewGroup content = home.findViewById(R.id.content_layout);
		drag(content, 250, 200, 50, 200);
		View pane = ((android.view.ViewGroup) content.getCurrentScreenView()).getChildAt(0).findViewById(R.id.ad_interstitial);
		assertTrue(pane.isShown());
		assertTrue(pane.findViewById(R.id.nav8_grid).performLongClick());
		idle();
		// the story's context menu is shown; its "Remove" takes the story off the reading list
		android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue("no context menu", menu != null && menu.isShowing());
		ListView entries = menu.getListView();
		int remove = 0;
		while (((android.view.MenuItem) entries.getAdapter().getItem(remove)).getItemId() != R.id.remove_story)
			remove++;
		entries.performItemClick(null, remove, remove);
		idle();
		assertEquals(0, com.handmark.mpp.data.ItemsDataCache.getInstance().getBookmarkItemById("GSAVED").getItemsCount());
	}

	/** The row of the guide's columns that names the channel, or null. */
	private View guideRow(String label)
	{
		android.view.ViewGroup columns = home.findViewById(R.id.btn_left);
		for (int c = 0; c < columns.getChildCount(); c++)
		{
			ListView column = (ListView) columns.getChildAt(c);
			ListAdapter a = column.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++)
			{
				View row = a.getView(i, null, column);
				TextView name = row.findViewById(R.id.channel_name);
				if (name != null && label.equals(name.getText().toString()))
					return row;
			}
		}
		return null;
	}

	private String text(int id)
	{
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/** A finger put down at one point, moved in steps to another and lifted there. */
	private static void drag(View v, float x0, float y0, float x1, float y1)
	{
		long t = SystemClock.uptimeMillis();
		float[] at = { 0, 0.5f, 0.75f, 1 };
		for (int i = 0; i < at.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * at[i], y0 + (y1 - y0) * at[i], 0));
		idle();
	}

	/** A tap at a fraction of the view's size, as a finger gives it. */
	private void tap(int id, float fx, float fy)
	{
		View v = home.findViewById(id);
		idle();
		float x = v.getWidth() * fx;
		float y = v.getHeight() * fy;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static void idle()
	{
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
	}
}
