/*
 * Tests the app's upgrade check against the content server: whether an upgrade listed in
 * upgrade.xml is offered, and what OK on its dialog starts. Before each test, the process state is
 * reset through StandIn, the server's media request count is kept as a baseline, and upgrade.xml
 * in the shared data copy is restored from the stub. homeWithUpgradeList() runs account setup,
 * rewrites upgrade.xml for the new user and an APK name, and then cycles the home screen until the
 * upgrade dialog shows. apkTries() counts APK fetches as media requests since the baseline. ok()
 * presses the dialog's positive button and returns the intent it started.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.UpgradeManager;
import com.handmark.mpp.goal.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Upgrade: UpgradeManager's upgrade list at upgrade_xml_url and its nag, dialog 109. (The server's
 * upgrade item, dialogs 104/105, is HomeDialogsTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ContentServer server;
	/**
	 * The server runs once per JVM and keeps its request record across tests, so counts are taken
	 * relative to this baseline.
	 */
	private int apkRequests;

	@Before
	public void newProcess() throws Exception
	{
		StandIn.restart();
		server = StandIn.server();
		apkRequests = server.recorded("media").size();
		// Earlier tests rewrite upgrade.xml in the shared data folder, so each test starts from
		// the stub's own copy.
		put("upgrade.xml", data("upgrade.xml"));
	}

	@Test
	public void upgradeListedForTheAccountIsNaggedAndInstallsTheDownloadedApk() throws Exception
	{
		// Only the install test reports external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		put("media/upgrade.apk", "PK apk bytes");
		ActivityController<ContentListActivity> home = homeWithUpgradeList("upgrade.apk");

		AlertDialog dialog = upgradeDialog(home);
		assertEquals("A new version of the app is available.", ((TextView) dialog.findViewById(R.id.simple_text)).getText().toString());
		Intent install = ok(dialog);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data path names a file holding exactly the bytes the server
		// returned for the APK.
		assertEquals("PK apk bytes", Files.readString(Path.of(install.getData().getPath())));
		assertTrue(home.get().isFinishing());
	}

	@Test
	public void apkThatCannotBeDownloadedFallsBackToTheUpgradePageAfterThreeTries() throws Exception
	{
		ActivityController<ContentListActivity> home = homeWithUpgradeList("missing.apk");
		// Three failed fetches have been recorded by the time the dialog shows, and only then does
		// OK fall back to the upgrade page.
		assertEquals(3, apkTries());

		Intent browser = ok(upgradeDialog(home));
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url("/story/upgrade"), browser.getDataString());
	}

	@Test
	public void upgradeListedOnlyForOtherAccountsIsNotOffered() throws Exception
	{
		// The baseline count of list reads, so the wait below ends only on a read made by this
		// launch.
		int lists = server.recorded("upgrade.xml").size();
		StandIn.launch();
		StandIn.until(() -> server.recorded("upgrade.xml").size() > lists);
		Thread.sleep(1000);	// a matching item would be saved and its APK fetched right after the list is read
		assertFalse(UpgradeManager.upgradeExists());
		assertEquals(0, apkTries());
	}

	/**
	 * Starts the app; once the account exists the upgrade list names it (and the APK to fetch), then
	 * the home screen opens and is left and reopened (each start may try the APK again) until the
	 * nag dialog 109 shows.
	 */
	private ActivityController<ContentListActivity> homeWithUpgradeList(String apk) throws Exception
	{
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity setup = Robolectric.buildActivity(AccountSetup.class, launch).setup().get();
		// Waits until AccountSetup starts its next screen; at that point getUser() returns the new
		// account's user name.
		StandIn.until(() -> shadowOf(setup).peekNextStartedActivity() != null);
		// The stub's "tester" entry is renamed to this account so the item matches it, and the APK
		// name is swapped in.
		put("upgrade.xml", data("upgrade.xml").replace("tester", AppSettings.getInstance().getUser()).replace("upgrade.apk", apk));
		ActivityController<ContentListActivity> home = Robolectric.buildActivity(ContentListActivity.class,
				shadowOf(setup).getNextStartedActivity()).setup();
		// The first APK fetch must happen before the home screen is cycled.
		StandIn.until(() -> apkTries() == 1);
		// Up to five leave-and-return cycles; each waits for either the dialog or one more APK
		// fetch, so a cycle never waits on an event that cannot come.
		for (int i = 0; i < 5 && upgradeDialog(home) == null; i++)
		{
			int tries = apkTries();
			home.pause().stop().restart().resume();
			StandIn.until(() -> upgradeDialog(home) != null || apkTries() > tries);
		}
		return home;
	}

	/** Presses the dialog's OK and returns the activity the app started last. */
	private Intent ok(AlertDialog dialog)
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Returns null if pressing OK started no activity.
		return shadowOf(app).getNextStartedActivity();
	}

	private int apkTries()
	{
		return server.recorded("media").size() - apkRequests;
	}

	private static AlertDialog upgradeDialog(ActivityController<ContentListActivity> home)
	{
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only a showing dialog titled with the update string counts; any other dialog yields
		// null.
		return d != null && d.isShowing() && shadowOf(d).getTitle().toString().equals(home.get().getString(R.string.update_avail_title)) ? d : null;
	}

	private static String data(String name) throws Exception
	{
		return Files.readString(Path.of("stubs/server/data", name));
	}

	private static void put(String name, String text) throws Exception
	{
		Files.writeString(new File(StandIn.data(), name).toPath(), text);
	}

	private static String url(String path)
	{
		// StandIn.server() sets this base URL to the local server, so expected URLs match it.
		return Configuration.getProperty("mpp-baseurl") + path;
	}
}
