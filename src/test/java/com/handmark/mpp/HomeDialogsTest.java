/*
 * Robolectric tests of dialogs the home screen opens on launch: a rate-the-app prompt after a
 * count of launches, and optional or required upgrade dialogs driven by a catalog bookmark with
 * the [upgrade] behaviour. press finds a dialog by id, checks it is showing, clicks one of its
 * buttons and returns whatever activity that started.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dialogs the home screen opens by itself when it starts: rate the app, server-driven upgrade. */
@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest
{
	/**
	 * Returns the intent of the activity the button started, or null when it started none.
	 */
	private static Intent press(Activity home, int id, int button)
	{
		StandIn.drain(home);
		AlertDialog dialog = (AlertDialog) shadowOf(home).getDialogById(id);
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void rateTheAppOnceAfterTheLaunchCount() throws Exception
	{
		// the first launch creates the account; the ones after it are counted
		for (int launch = 0; launch < 10; launch++)
		{
			// Ten launches show no prompt, so it first appears on the eleventh launch below.
			assertNull(shadowOf(StandIn.launch()).getDialogById(BaseActivity.DIALOG_RATEAPP));
		}
		Activity home = StandIn.launch();
		Intent rate = press(home, BaseActivity.DIALOG_RATEAPP, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + home.getPackageName(), rate.getDataString());
		// After it has been accepted, the next launch shows no prompt, so it is asked only once.
		assertNull(shadowOf(StandIn.launch()).getDialogById(BaseActivity.DIALOG_RATEAPP));
	}

	@Test
	public void serverDrivenUpgradeDialogs() throws Exception
	{
		StandIn.server();
		File catalog = new File(StandIn.data(), "catalog.xml");
		String original = Files.readString(catalog.toPath());
		// The upgrade flag fills %s; the bookmark is inserted before the catalog's closing tag.
		String upgrade = "<bookmark id=\"99\" default=\"1\"><title>Update</title><behavior attrs=\"[upgrade]\" upgrade_flag=\"%s\"/>"
				+ "<feed id=\"990\"><title>Update</title></feed></bookmark></catalog>";
		// The bookmark's feed 990 holds one item, and the optional upgrade's accept button opens
		// that item's link.
		Files.writeString(new File(StandIn.data(), "feeds/990.xml").toPath(), "<channel ttl=\"900\"><item id=\"9901\" t=\"1304430000\">"
				+ "<title>Update</title><description>A new version is available.</description>"
				+ "<link>http://127.0.0.1:8380/story/upgrade</link></item></channel>");
		try
		{
			Files.writeString(catalog.toPath(), original.replace("</catalog>", String.format(upgrade, "OPTIONAL")));
			Activity home = StandIn.launch();
			Intent update = press(home, BaseActivity.DIALOG_OPTIONALUPGRADE, DialogInterface.BUTTON_POSITIVE);
			assertTrue(update.getStringExtra("WebViewUrl").endsWith("/story/upgrade"));
			assertTrue(home.isFinishing());

			Files.writeString(catalog.toPath(), original.replace("</catalog>", String.format(upgrade, "REQUIRED")));
			StandIn.restart();
			home = StandIn.launch();
			// Declining a required upgrade starts nothing and still finishes the home screen.
			assertNull(press(home, BaseActivity.DIALOG_REQUIREDUPGRADE, DialogInterface.BUTTON_NEGATIVE));
			assertTrue(home.isFinishing());
		}
		finally
		{
			// Restores the catalog even when an assertion fails.
			Files.writeString(catalog.toPath(), original);
		}
	}
}
