/*
 * Starts the app from a fresh process for each test and checks its outside-library calls. The
 * evidence comes from Robolectric's captured logs and from the content server's recorded requests.
 * The tests cover analytics events at start-up, a network ad that is requested again each time its
 * row returns to view, and push registration. Each test sets Configuration properties or
 * AppSettings before StandIn.launch, because the behaviour it checks happens during start-up or
 * first display. logs reads the messages for one tag, row finds the list position of a group or an
 * ad, and idle advances the main looper by 300 ms.
 */
package com.handmark.mpp;

import android.app.Application;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.c2dm.C2DMessaging;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.goal.C2DMReceiver;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's analytics, ads and push through the library stand-ins, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class OutsideLibrariesTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ContentServer server;

	@Before
	public void newProcess() throws Exception
	{
		// Runs before every test. restart comes first so that the server field holds the server in
		// use after the restart.
		StandIn.restart();
		server = StandIn.server();
	}

	@Test
	public void analyticsSessionAndEventsReachFlurry() throws Exception
	{
		Configuration.SetProperty("flurry_partnerid", "FLURRY-7");
		StandIn.launch();

		List<String> flurry = logs("FlurryAgent");
		String user = "user=" + AppSettings.getInstance().getUser();
		// The first analytics log line is the session start, carrying the configured partner id,
		// before any event.
		assertEquals("session started (1 open) for FLURRY-7", flurry.get(0));
		assertTrue(flurry.toString(), flurry.stream().anyMatch(m -> m.startsWith("event newuser {") && m.contains(user)));
		assertTrue(flurry.toString(), flurry.stream().anyMatch(m -> m.startsWith("event launchapp {") && m.contains(user)));
	}

	@Test
	public void adNetworkWithNoAdIsAskedAgainWhenTheAdRowShowsAgain() throws Exception
	{
		Configuration.SetProperty("ads_articles_show", "1");
		Configuration.SetProperty("ads_itemview_provider", "xad");
		Configuration.SetProperty("xad_partnerid", "XAD-7");
		ContentListActivity home = (ContentListActivity) StandIn.launch();
		home.onGroupChanged("G3");
		idle();
		ListView list = (ListView) home.getContentView();
		// Finds the first ad item flagged for the xad network, or throws AssertionError if the
		// list has none.
		int ad = row(list.getAdapter(), "xad");

		list.setSelection(ad);
		idle();
		// Selecting the ad row and idling makes the ad view log one request, which ends with the
		// configured partner id.
		StandIn.until(() -> logs("XadView").size() == 1);
		assertTrue(logs("XadView").get(0), logs("XadView").get(0).endsWith("partner=XAD-7 {i=football}"));

		// Moving to row 0 and back to the ad row logs a second request, bringing the count to 2.
		list.setSelection(0);
		idle();
		list.setSelection(ad);
		idle();
		assertEquals(2, logs("XadView").size());
		// no impression of the missing ad is reported to the content server
		assertFalse(server.recorded("ads").stream().anyMatch(p -> p.getOrDefault("report", "").contains("xad")));
	}

	@Test
	public void withPushAlertsOnTheStartRegistersThroughC2dmWithTheContentServer() throws Exception
	{
		AppSettings.getInstance().setPushAlertsEnabled(true);	// as the opt-in prompt or Settings stored it earlier
		StandIn.launch();

		// Robolectric only records startService: the C2DM receiver service runs as the system would run it
		Robolectric.buildService(C2DMReceiver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Registration reaches the server only after the service has run, hence the wait.
		StandIn.until(() -> !server.recorded("pushreg").isEmpty());
		Map<String, String> reg = server.recorded("pushreg").get(0);
		// pin carries the registration id stored for the app, and the request carries action add.
		assertEquals(C2DMessaging.getRegistrationId(app), reg.get("pin"));
		assertEquals("add", reg.get("action"));
	}

	private static List<String> logs(String tag)
	{
		// Keeps only the message text, in the order the logs were written.
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** List row of a group id, or of the ad of the given network. */
	private static int row(ListAdapter a, String id)
	{
		for (int i = 0; i < a.getCount(); i++)
		{
			Object o = a.getItem(i);
			// For the xad case, id must equal xad, and the first ad item whose isXadAd is true
			// matches.
			if ((o instanceof GroupListItem && ((GroupListItem) o).getId().equals(id))
					|| (o instanceof AdvertisingCache.AdvertisingItem && id.equals("xad") && ((AdvertisingCache.AdvertisingItem) o).isXadAd()))
				return i;
		}
		throw new AssertionError("no row " + id);
	}

	private static void idle()
	{
		// Runs main looper tasks due within the next 300 ms, so work posted with a delay by a
		// selection can fire.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
	}
}
