/*
 * Follows one push alert from the settings switch to the opened story. Switching push_alerts on
 * runs its change listener, runService() runs the C2DMReceiver service that the C2DM receiver
 * starts, and the ContentServer's pushreg record must carry the device's registration id. A
 * RECEIVE broadcast with a push document then passes through the same service to become
 * notification 1. Its content intent starts ItemViewerActivity for the alerts bookmark, and
 * shows() then finds the story's headline.
 */
package com.handmark.mpp.goal;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.c2dm.C2DMBroadcastReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.SettingsActivity;
import com.handmark.mpp.StandIn;
import com.handmark.mpp.data.GroupDataCache;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push alerts: registration with the content server, then a message that becomes a notification */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aPushMessageBecomesANotificationThatOpensTheItem() throws Exception
	{
		ContentServer server = StandIn.server();
		StandIn.launch();

		// the user switches push alerts on in the settings: alerts folders are added and the device registers
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		CheckBoxPreference push = null;
		// Matches by title against the push_alerts string; the last matching checkbox is kept, and
		// no match leaves push null.
		for (int i = 0; i < screen.getPreferenceCount(); i++)
		{
			Preference p = screen.getPreference(i);
			if (p instanceof CheckBoxPreference && app.getString(R.string.push_alerts).contentEquals(p.getTitle()))
			{
				push = (CheckBoxPreference) p;
			}
		}
		// The listener is called directly with TRUE, the path a user's tap on the checkbox takes.
		push.getOnPreferenceChangeListener().onPreferenceChange(push, Boolean.TRUE);
		runService();
		StandIn.until(() -> server.recorded("pushreg").size() > 0);
		Map<String, String> reg = server.recorded("pushreg").get(0);
		assertEquals("add", reg.get("action"));
		assertEquals(C2DMessaging.getRegistrationId(app), reg.get("pin"));
		// Waits for the alerts folder to exist, since the message below is for an item in it.
		StandIn.until(() -> GroupDataCache.getInstance().getAlertsBookmark() != null);

		// the push service delivers a message for an item of the alerts folder
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The category names this app's package, and the explicit class delivers the broadcast
		// straight to the library's receiver.
		receive.addCategory(app.getPackageName());
		receive.setClass(app, C2DMBroadcastReceiver.class);
		receive.putExtra("message", "<push fn=\"Alerts\" fid=\"1100\"><item aid=\"110001\"><title>Breaking</title>"
				+ "<description>Power is back</description></item></push>");
		app.sendBroadcast(receive);
		runService();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StandIn.until(() -> shadowOf(nm).getNotification(1) != null);
		Notification n = shadowOf(nm).getNotification(1);
		// The ticker is the message description; the viewer later shows the served item's
		// headline, not the message title.
		assertEquals("Power is back", n.tickerText.toString());

		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ItemViewerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(GroupDataCache.getInstance().getAlertsBookmark().Id, open.getStringExtra("BOOKMARKID"));
		assertEquals("110001", open.getStringExtra("STORY_ID"));
		assertTrue(open.getBooleanExtra("FROMPUSHMESSAGE", false));
		Activity viewer = Robolectric.buildActivity(ItemViewerActivity.class, open).setup().get();
		StandIn.until(() -> shows(viewer.getWindow().getDecorView(), "Breaking: power restored across the city"));
	}

	/**
	 * True if any TextView whose text contains the string is shown; a hidden match returns false
	 * and the search goes on through its siblings.
	 */
	private static boolean shows(View v, String text)
	{
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
		{
			return v.isShown();
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				if (shows(((ViewGroup) v).getChildAt(i), text))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** The C2DM library's receiver starts the app's C2DMReceiver service; run it as the system would. */
	private void runService()
	{
		// peek waits without taking the Intent; get then removes it, so a later runService sees
		// only later starts. startCommand uses flags 0 and start id 1.
		StandIn.until(() -> shadowOf(app).peekNextStartedService() != null);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(C2DMReceiver.class, service).create().startCommand(0, 1);
	}
}
