/*
 * Drives the reading flows from the home screen to the screens a tap starts. home() gives one
 * served photo a caption and launches the app, tap() brings a bookmark's rows into view and clicks
 * an item, and read() waits until the viewer shows a text, which texts() finds by flattening the
 * shown TextViews of a tree. Tests then check what the opened screen shows, what the ContentServer
 * recorded, or which Intent was fired. Properties changed for one step go back to 1 right after
 * it, and widget and push launches follow StandIn.restart() and end in backGoesHome().
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.goal.NewsWidget;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.widget.ContentLayoutAdapter;
import com.handmark.mpp.widget.ContentViewGroup;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading: the item viewer, the full story in the web controller or browser, photos, video, widget and push launches. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest
{
	/**
	 * Walks the tree depth first, appending each shown TextView's text and " | " so a test can
	 * search one string. A hidden ancestor makes isShown false, so hidden subtrees add nothing;
	 * shown labels "A" and "B" give "A | B | ".
	 */
	static String texts(View v)
	{
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.isShown())
			sb.append(((TextView) v).getText()).append(" | ");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The home screen; the stand-in's first photo carries a caption. */
	static ContentListActivity home() throws Exception
	{
		StandIn.server();
		File feed = new File(StandIn.data(), "feeds/720.xml");
		String photo = "<enclosure t=\"image/png\" u=\"http://127.0.0.1:8380/img/photo1.png\"";
		// Turns the self-closing photo1 enclosure into one whose body is the caption. If that
		// exact attribute string is not in the file, replace changes nothing and the file is
		// written back as it was.
		Files.writeString(feed.toPath(), Files.readString(feed.toPath()).replace(photo + "/>", photo + ">Boats in the harbor</enclosure>"));
		return (ContentListActivity) StandIn.launch();
	}

	/** Shows the bookmark on the home screen (its tab, or its row expanded in its tab), taps the item's headline and opens the screen it starts. */
	static Activity tap(ContentListActivity home, String id, String itemId)
	{
		// A bookmark in container G000 is a top-level tab, so it is selected by its own id; any
		// other bookmark is selected through its container's tab.
		String tab = GroupDataCache.getInstance().getBookmarkById(id).containerId;
		home.onGroupChanged(tab.equals("G000") ? id : tab);
		ListView list = (ListView) home.getContentView();
		ContentLayoutAdapter group = StandIn.expand(list, id);
		int[] row = { -1 };
		StandIn.until(() -> {
			// Every poll scans all rows again, since the item may not be listed on the first pass;
			// rows that are not BaseItem are skipped and the last match wins.
			for (int i = 0; i < group.getCount(); i++)
				if (group.getItem(i) instanceof BaseItem && ((BaseItem) group.getItem(i)).getId().equals(itemId))
					row[0] = i;
			return row[0] >= 0;
		});
		StandIn.drain(home);
		// Position and id are both the row index; the view passed is null, so the list's click
		// handling must not need the row view.
		list.performItemClick(null, row[0], row[0]);
		// The click only records a start; the next started Intent from home is then built into the
		// activity that is returned.
		return StandIn.open(StandIn.next(home));
	}

	/** A finger swipe from right to left over the view. */
	static void swipeLeft(View v)
	{
		// Down at 90% of the width, then four moves each 20% further left every 10 ms, then up at
		// 10% after 50 ms, all at mid height; on a 1000 px wide view x runs about 900, 700, 500,
		// 300, 100, 100. An unlaid-out view has width 0, so every event lands at x 0 and makes no
		// swipe.
		long t = SystemClock.uptimeMillis();
		int w = v.getWidth(), y = v.getHeight() / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.2f * i), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
	}

	static ItemViewerActivity read(ContentListActivity home, String id, String itemId, String shows)
	{
		ItemViewerActivity viewer = (ItemViewerActivity) tap(home, id, itemId);
		StandIn.until(() -> texts(viewer.getCurrentView()).contains(shows));
		return viewer;
	}

	@Test
	public void headlineOpensTheViewerWithTheFullStoryAndSwipes() throws Exception
	{
		ContentServer server = StandIn.server();
		ItemViewerActivity viewer = read(home(), "G3", "3001", "Trading volumes were above average.");
		assertTrue(texts(viewer.getCurrentView()).contains("Markets close higher on tech gains"));
		// The server recorded a content request ending in /story/3001, tying the shown body to
		// that fetch.
		assertTrue(server.recorded("content").stream().anyMatch(r -> r.get("url").endsWith("/story/3001")));

		swipeLeft(viewer.findViewById(R.id.content_layout_details));
		StandIn.until(() -> texts(viewer.getCurrentView()).contains("Analysis: what the rate decision means for savers"));
	}

	@Test
	public void fullStoryOpensInTheWebControllerOrInTheBrowser() throws Exception
	{
		ItemViewerActivity viewer = read(home(), "G3", "3001", "Trading volumes were above average.");
		String link = Configuration.getProperty("mpp-baseurl") + "/story/3001";
		viewer.findViewById(R.id.story_full).performClick();
		// While NO_EXTERNAL_BROWSER has not yet been set to 0, the tap opens an in-app activity
		// whose WebView last loaded the link.
		Activity web = StandIn.open(StandIn.next(viewer));
		assertEquals(link, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

		// Set to 0, the same tap fires an ACTION_VIEW Intent for the link instead; the property
		// goes back to 1 before the assertions so a failed check cannot leave it at 0.
		Configuration.SetProperty("NO_EXTERNAL_BROWSER", "0");
		viewer.findViewById(R.id.story_full).performClick();
		Intent browser = StandIn.next(viewer);
		Configuration.SetProperty("NO_EXTERNAL_BROWSER", "1");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());
	}

	@Test
	public void photosFullScreenWithCaptionAndSlideShow() throws Exception
	{
		ImageViewerActivity photos = (ImageViewerActivity) tap(home(), "G72", "7201");
		ContentViewGroup pager = (ContentViewGroup) photos.findViewById(R.id.content_layout);
		StandIn.until(() -> texts(pager.getCurrentScreenView()).contains("Boats in the harbor"));
		TextView caption = (TextView) pager.getCurrentScreenView().findViewById(R.id.caption);
		assertTrue(caption.isShown());
		shadowOf(photos).clickMenuItem(R.id.caption);
		assertEquals(View.GONE, caption.getVisibility());

		shadowOf(photos).clickMenuItem(R.id.slide_show);
		StandIn.until(() -> pager.getCurrentScreen() == 1);
		// a floating window over the show pauses it; back on top, the photo keeps what is left of its 2.5 s
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(photos);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(photos);
		// One idle second after resume leaves screen 1 in place, and the later wait reaching
		// screen 2 shows the timer ran on after the pause.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentScreen());
		StandIn.until(() -> pager.getCurrentScreen() == 2);
	}

	@Test
	public void videoItemReachesPlayback() throws Exception
	{
		ItemViewerActivity viewer = read(home(), "G70", "7001", "Harbor festival highlights");
		viewer.findViewById(R.id.story_video).performClick();
		Intent play = StandIn.next(viewer);
		assertEquals("com.handmark.mpp.goal.VIEW_VIDEO", play.getAction());
		// The custom VIEW_VIDEO action is resolved through the package manager, as the system
		// would, to find the activity that handles it.
		play.setComponent(viewer.getPackageManager().resolveActivity(play, 0).getComponentInfo().getComponentName());
		Activity video = StandIn.open(play);
		ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.surface_view));
		StandIn.until(() -> player.getCurrentVideoState() == ShadowVideoView.START);
		// the player reads the media location
		try (InputStream in = new URL(player.getVideoPath()).openStream())
		{
			assertTrue(in.readAllBytes().length > 0);
		}
		// The listener is called by hand because nothing prepares media under Robolectric; once it
		// is called, the wait view must be gone.
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, video.findViewById(R.id.wait_view).getVisibility());
	}

	/** Opens the viewer as the external launch asks, checks the story and that Back goes to the home screen at its bookmark. */
	static void backGoesHome(Intent launch, String shows)
	{
		// Each caller opens a story of bookmark G70. Back must be consumed by the viewer, which
		// starts ContentListActivity and finishes, leaving AppSettings on tab G7 and bookmark G70.
		ItemViewerActivity viewer = (ItemViewerActivity) StandIn.open(launch);
		StandIn.until(() -> texts(viewer.getCurrentView()).contains(shows));
		assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(ContentListActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(viewer.isFinishing());
		assertEquals("G7", AppSettings.getInstance().getTopTab());
		assertEquals("G70", AppSettings.getInstance().getTopBookmark());
	}

	@Test
	public void storyFromTheWidgetAndFromAPushMessage() throws Exception
	{
		StandIn.launch();
		// the widget and the notification open the viewer in a new process
		StandIn.restart();
		Application app = RuntimeEnvironment.getApplication();
		// Widget 5's record is filled in and stored before buildUpdate builds the widget's
		// RemoteViews.
		WidgetDataCache.WidgetData widget = WidgetDataCache.getInstance().getWidgetData(5);
		widget.catId = "G70";
		widget.isConfigured = true;
		widget.isPlayMode = true;
		widget.className = NewsWidget.class.getName();
		WidgetDataCache.getInstance().setWidgetData(5, widget);
		RemoteViews views = NewsWidget.buildUpdate(app, 5, 0, false);
		// Applying the RemoteViews into a throwaway FrameLayout gives real views, and clicking
		// story_layout fires its intent; the started activity Intent carries widgetId 5.
		views.apply(app, new FrameLayout(app)).findViewById(R.id.story_layout).performClick();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(5, launch.getIntExtra("widgetId", 0));
		backGoesHome(launch, "Harbor festival highlights");

		StandIn.restart();
		// as the push receiver's notification opens it
		Intent push = new Intent(app, ItemViewerActivity.class);
		push.putExtra("BOOKMARKID", "G70");
		push.putExtra("STORY_ID", "7001");
		push.putExtra("FROMPUSHMESSAGE", true);
		backGoesHome(push, "Two days of music, boats and food in three minutes.");
	}

	@Test
	public void secondDetailLayoutShowsTheFullStoryTab() throws Exception
	{
		// Layout 2 is in force only while the tap opens the viewer; it is put back to 1 before any
		// wait or assertion.
		Configuration.SetProperty("story_detail_layout", "2");
		ItemViewerActivity viewer = (ItemViewerActivity) tap(home(), "G3", "3002");
		Configuration.SetProperty("story_detail_layout", "1");
		View tab = viewer.getCurrentView().findViewById(R.id.fullstory_tab);
		StandIn.until(() -> tab.isShown() && tab.isEnabled());
		tab.performClick();
		WebView story = (WebView) viewer.getCurrentView().findViewById(R.id.abstract_content);
		assertTrue(shadowOf(story).getLastLoadDataWithBaseURL().data.contains("Retail and travel firms did best."));
	}

	@Test
	public void unknownVideoShowsTheFailure() throws Exception
	{
		Activity home = home();
		// Video id v9 is not one the server serves; the resolved video activity must end up
		// showing the video_failed string.
		ContentUtils.playVideo(home, Configuration.getProperty("mpp-baseurl") + "/video?id=v9&");
		Intent play = StandIn.next(home);
		play.setComponent(home.getPackageManager().resolveActivity(play, 0).getComponentInfo().getComponentName());
		Activity video = StandIn.open(play);
		StandIn.until(() -> texts(video.getWindow().getDecorView()).contains(video.getString(R.string.video_failed)));
	}
}
