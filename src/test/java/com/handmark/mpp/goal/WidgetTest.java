/*
 * Exercises the home-screen widget providers against Robolectric's ShadowAppWidgetManager. add()
 * binds a new id and hands the provider its first update, configureScreen() and pick() drive
 * WidgetConfigureActivity, and runServices() runs every service start that the providers, clicks
 * and send() record, which is how UpdateService redraws a widget. headline() and text() read the
 * drawn widget back through getViewFor and give "" until it is drawn, so waits poll them and run
 * services on each pass. lastId only grows, so each add() in a run gets a new id, and one test
 * predicts the next one.
 */
package com.handmark.mpp.goal;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.StandIn;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.widget.WidgetConfigureAdapter;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home-screen widgets: configure, headlines and buttons, opening a story. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	static
	{
		// The widget code re-reads the configuration (server 127.0.0.1:8380); the JVM's proxy, set by
		// StandIn, then takes those requests to the stand-in.
		System.setProperty("http.nonProxyHosts", "");
	}

	/**
	 * add() pre-increments, so ids start at 1 and 0 stays free as the getIntExtra default the
	 * tests compare against.
	 */
	private static int lastId = 0;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	@Test
	public void configureListsTheCategoriesAndStoresThePick() throws Exception
	{
		StandIn.server();
		// the app has never run here (a start left over from another test may have stored a user)
		AppSettings.getInstance().setUser("");
		// With no user stored, configuring shows the widget_init_app toast and starts
		// AccountSetup.
		Activity early = configureScreen(add(NewsWidget.class));
		assertEquals(app.getString(R.string.widget_init_app), ShadowToast.getTextOfLatestToast());
		assertEquals(AccountSetup.class.getName(), shadowOf(early).getNextStartedActivity().getComponent().getClassName());

		StandIn.launch();
		int id = add(NewsWidgetLarge.class);
		Activity screen = configureScreen(id);
		ListView list = (ListView) screen.findViewById(R.id.category_list);
		String rows = StandIn.rows(list.getAdapter(), list);
		// the soccer table is not offered: the widget's soccer layout draws matches only
		assertTrue(rows, rows.contains("Scores | ") && !rows.contains("Table | "));
		// Picking World stores category G2, the widget class and play mode off, and returns
		// RESULT_OK with the widget id, as the host requires of a configure activity.
		pick(screen, "World");

		WidgetDataCache.WidgetData data = WidgetDataCache.getInstance().getWidgetData(id);
		assertEquals("G2", data.catId);
		assertEquals(NewsWidgetLarge.class.getName(), data.className);
		assertFalse(data.isPlayMode);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void bothSizesShowTheHeadlinesAndStepThroughThem() throws Exception
	{
		StandIn.launch();
		// The feed is read as UTF-8 so each headline can be matched as a title element of it.
		String feed = new String(Files.readAllBytes(new File(StandIn.data(), "feeds/20.xml").toPath()), "UTF-8");
		int small = widget(NewsWidget.class, "World");
		int large = widget(NewsWidgetLarge.class, "World");
		// For each size, next must change the headline to another title from the feed and previous
		// must bring back the first one.
		for (int id : new int[] { small, large })
		{
			String first = headline(id);
			assertTrue(first, feed.contains("<title>" + first + "</title>"));
			send(UpdateService.ACTION_NEXT, id);
			StandIn.until(() -> !first.equals(headline(id)));
			assertTrue(feed.contains("<title>" + headline(id) + "</title>"));
			send(UpdateService.ACTION_PREV, id);
			StandIn.until(() -> first.equals(headline(id)));
		}
		int scores = widget(NewsWidgetLarge.class, "Scores");
		// The scores widget shows a match: the home team, with the score in the time field.
		assertEquals("Riverside FC", text(scores, R.id.home_team));
		assertEquals("2 - 1", text(scores, R.id.time));
		// the large widget's own buttons: next, play, refresh (a new fetch from the stand-in)
		String first = headline(large);
		click(large, R.id.right);
		StandIn.until(() -> !first.equals(headline(large)));
		click(large, R.id.play);
		StandIn.until(() -> WidgetDataCache.getInstance().isPlayMode(large));
		ContentServer server = StandIn.server();
		// The rss request count before the refresh marks where the new fetch lands in the record;
		// its remain parameter must be 20.
		int fetches = server.recorded("rss").size();
		click(large, R.id.refresh);
		StandIn.until(() -> server.recorded("rss").size() > fetches);
		assertEquals("20", server.recorded("rss").get(fetches).get("remain"));
	}

	@Test
	public void aWidgetOfTheOlderVersionKeepsItsCategory() throws Exception
	{
		StandIn.launch();
		// Predicts the id the next add() will hand out, so the older-version preferences can be
		// written for it first; commit writes them before the provider reads them.
		int id = lastId + 1;
		SharedPreferences old = app.getSharedPreferences(WidgetPreferences.PREFS_NAME, 0);
		old.edit().putBoolean(id + "_widget_configured", true).putString(id + "_widget_catid", "G2").commit();
		add(NewsWidget.class);
		StandIn.until(() -> { runServices(); return headline(id).length() > 0; });
		assertEquals("G2", WidgetDataCache.getInstance().getCategoryId(id));
		// The old key is gone once the category has been carried into WidgetDataCache.
		assertFalse(old.contains(id + "_widget_configured"));
	}

	@Test
	public void aRefreshThatFailsOffersARetry() throws Exception
	{
		StandIn.launch();
		int id = add(NewsWidget.class);
		pick(configureScreen(id), "Standings");
		// The Standings widget settles on no_stories before the connection is cut.
		StandIn.until(() -> { runServices(); return text(id, R.id.loading).equals(app.getString(R.string.no_stories)); });
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 gets a free port, which is closed at once, so the proxy now points at a
		// port that refuses connections; finally restores the real port even if the wait fails.
		try (ServerSocket closed = new ServerSocket(0))
		{
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try
		{
			send(UpdateService.ACTION_REFRESH, id);
			StandIn.until(() -> text(id, R.id.loading).equals(app.getString(R.string.widget_no_connection_retry)));
		}
		finally
		{
			System.setProperty("http.proxyPort", port);
		}
		// In the retry state a tap on the story asks UpdateService to play that widget again; peek
		// leaves the start recorded.
		widgets.getViewFor(id).findViewById(R.id.story_layout).performClick();
		Intent retry = shadowOf(app).peekNextStartedService();
		assertEquals(UpdateService.ACTION_PLAY, retry.getAction());
		assertEquals(id, retry.getIntExtra(UpdateService.INTENT_WIDGETID, 0));
	}

	@Test
	public void aStoryOpensInItsViewer() throws Exception
	{
		StandIn.launch();
		int news = widget(NewsWidget.class, "World");
		widgets.getViewFor(news).findViewById(R.id.story_layout).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ItemViewerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("G2", open.getStringExtra("BOOKMARKID"));
		assertEquals(news, open.getIntExtra("widgetId", 0));
		// restoreState defaults to true here, so only an explicit false passes.
		assertFalse(open.getBooleanExtra("restoreState", true));
		assertTrue(open.getStringExtra("STORY_ID").length() > 0);

		// A Photos widget opens ImageViewerActivity instead.
		int photos = widget(NewsWidgetLarge.class, "Photos");
		widgets.getViewFor(photos).findViewById(R.id.story_layout).performClick();
		assertEquals(ImageViewerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The host binds a new widget id to the provider and asks the provider for its first update. */
	private int add(Class<? extends AppWidgetProvider> provider) throws Exception
	{
		int id = ++lastId;
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		widgets.putWidgetInfo(id, info);
		// The update names just this id, and onReceive is called on a new provider instance, as
		// broadcast delivery would.
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
		provider.getDeclaredConstructor().newInstance().onReceive(app, update);
		return id;
	}

	private Activity configureScreen(int id)
	{
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		configure.setClass(app, WidgetConfigureActivity.class);
		configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(WidgetConfigureActivity.class, configure).setup().get();
	}

	private void pick(Activity screen, String label)
	{
		ListView list = (ListView) screen.findViewById(R.id.category_list);
		WidgetConfigureAdapter adapter = (WidgetConfigureAdapter) list.getAdapter();
		// getView builds each row fresh, and the row whose group_title equals the label is
		// clicked; rows without a title are skipped, and no match fails the test.
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.group_title);
			if (title != null && label.contentEquals(title.getText()))
			{
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError(label + " not listed");
	}

	/** Adds a widget as the host does and configures it; waits for its first headline. */
	private int widget(Class<? extends AppWidgetProvider> provider, String label) throws Exception
	{
		int id = add(provider);
		pick(configureScreen(id), label);
		runServices();
		// runServices runs on every poll, since a pass can record new service starts; a scores
		// widget has no headline, so its home_team counts as drawn.
		StandIn.until(() -> { runServices(); return headline(id).length() > 0 || text(id, R.id.home_team).length() > 0; });
		return id;
	}

	private String headline(int id)
	{
		return text(id, R.id.headline_title);
	}

	private String text(int id, int viewId)
	{
		View view = widgets.getViewFor(id);
		// A widget not yet drawn has no view and yields "".
		TextView t = view == null ? null : (TextView) view.findViewById(viewId);
		return t == null ? "" : t.getText().toString();
	}

	private void send(String action, int id)
	{
		Intent intent = new Intent(action);
		intent.setClass(app, UpdateService.class);
		intent.putExtra(UpdateService.INTENT_WIDGETID, id);
		// startService only records the Intent; runServices then runs it.
		app.startService(intent);
		runServices();
	}

	private void click(int id, int button)
	{
		widgets.getViewFor(id).findViewById(button).performClick();
		runServices();
	}

	/** Robolectric only records started services; run them as the system would. */
	@SuppressWarnings("unchecked")
	private void runServices()
	{
		Intent service;
		// Loops until no start is left, so services started while others run are run too; a class
		// that cannot be found fails the test.
		while ((service = shadowOf(app).getNextStartedService()) != null)
		{
			try
			{
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildService(cls, service).create().startCommand(0, 1);
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
