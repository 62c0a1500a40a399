/*
 * Walks the screens that AccountSetup opens on a first start before the home list: terms, sign-in,
 * edition choice, push opt-in and the connection error. Each test starts AccountSetup through the
 * package's launch intent with chosen Configuration flags. It takes the next intent that
 * AccountSetup started, builds that screen with Robolectric and acts on it. It then hands any
 * result back and moves AccountSetup through pause, stop, restart and resume as the system would.
 * The field setup holds that AccountSetup controller, so launch() has to run before open(), back()
 * and home().
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Edition;
import com.handmark.mpp.goal.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start's screens before the home screen: terms, sign-in, edition, push opt-in. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest
{
	/**
	 * Controller of the AccountSetup under test, set by launch() or rebuilt by a test; the helpers
	 * pause, stop, restart and resume it around each screen.
	 */
	private ActivityController<AccountSetup> setup;

	@Test
	public void acceptingTheTermsGoesOnToTheHomeScreen() throws Exception
	{
		// With the terms prompt flag on, AccountSetup's first screen carries the TermsConditions
		// controller.
		launch("termsConditions.launchPromptEnabled");
		ActivityController<Activity> terms = open("com.handmark.mpp.controller.activity.TermsConditions");

		// The terms link opens GenericDialog, whose WebView loads the local server's terms page.
		terms.get().findViewById(R.id.tc_link).performClick();
		Intent link = shadowOf(terms.get()).getNextStartedActivity();
		assertEquals(GenericDialog.class.getName(), link.getComponent().getClassName());
		Activity web = Robolectric.buildActivity(GenericDialog.class, link).setup().get();
		assertEquals("http://127.0.0.1:8380/terms.html", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

		// Accepting stores the flag and starts AccountSetup again; that new instance is built from
		// the intent and leads on to home.
		terms.get().findViewById(R.id.accept_btn).performClick();
		assertTrue(AppSettings.getInstance().getTermsConditionsAccepted());
		Intent again = next(terms.get());
		assertEquals(AccountSetup.class.getName(), again.getComponent().getClassName());
		setup = Robolectric.buildActivity(AccountSetup.class, again).setup();
		home();
	}

	@Test
	public void exitOnTheTermsLeavesTheApp() throws Exception
	{
		launch("termsConditions.launchPromptEnabled");
		ActivityController<Activity> terms = open("com.handmark.mpp.controller.activity.TermsConditions");

		// Exit finishes the terms screen; once it is handed back, AccountSetup finishes too and
		// starts nothing next.
		terms.get().findViewById(R.id.exit_btn).performClick();
		back(terms.get());

		assertTrue(setup.get().isFinishing());
		assertNull(shadowOf(terms.get()).getNextStartedActivity());
		assertFalse(AppSettings.getInstance().getTermsConditionsAccepted());
	}

	@Test
	public void signInIsRefusedUntilTheServerHoldsTheUserThenAccepted() throws Exception
	{
		ContentServer server = StandIn.server();
		launch("userRegistration.enabled");
		// With registration on, the first screen is AuthActivity with no controller extra.
		ActivityController<Activity> auth = open(null);
		assertEquals(AuthActivity.class, auth.get().getClass());

		// The server holds no such user yet, so the answer is the refusal dialog and getAuthWL
		// stays "0".
		AlertDialog refused = signIn(auth.get(), null);
		assertEquals("Invalid user name or password", shadowOf(refused).getMessage().toString());
		assertEquals("0", AppSettings.getInstance().getAuthWL());
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Appending reader and secret to users.txt lets the same credentials pass on the second
		// try; the refusal dialog is passed so the wait skips it.
		Files.writeString(new File(StandIn.data(), "users.txt").toPath(), "reader secret\n", StandardOpenOption.APPEND);
		signIn(auth.get(), refused).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("reader", AppSettings.getInstance().getAuthUser());
		assertEquals("1", AppSettings.getInstance().getAuthWL());
		List<Map<String, String>> calls = server.recorded("auth");
		// The last auth call sent the password in its pw parameter.
		assertEquals("secret", calls.get(calls.size() - 1).get("pw"));

		back(auth.get());
		home();
	}

	@Test
	public void forgotPasswordOpensTheBrowserAndTryFirstGoesOnAsTheTrialUser() throws Exception
	{
		launch("userRegistration.enabled", "userRegistration.enableTrials", "userRegistration.enableLostPassword");
		ActivityController<Activity> auth = open(null);
		// The password row fires a VIEW intent on the lost-password URL; the try row signs in as
		// the trial user.
		auth.get().findViewById(R.id.password_layout).performClick();
		Intent browser = shadowOf(auth.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Configuration.userRegistrationLostPasswordURL(), browser.getDataString());

		auth.get().findViewById(R.id.try_layout).performClick();
		assertEquals("trial", AppSettings.getInstance().getAuthUser());
		back(auth.get());
		home();
		// A trial sign-in leaves getAuthWL at "0".
		assertEquals("0", AppSettings.getInstance().getAuthWL());
	}

	@Test
	public void theChosenEditionIsStoredAndSentAsL() throws Exception
	{
		// Restarts here because launch() below has no flags and so does not restart, which keeps
		// the editions and the cleared choice set next.
		StandIn.restart();
		ContentServer server = StandIn.server();
		// what R.xml.editions gives with two entries (the shipped file holds none)
		editions("en-US", "United States", "en-GB", "United Kingdom");
		// With no edition chosen, AccountSetup opens SelectEditionActivity with InitialSetup true.
		Configuration.clearEdition();
		launch();
		ActivityController<Activity> select = open(null);
		assertEquals(SelectEditionActivity.class, select.get().getClass());
		assertTrue(select.get().getIntent().getBooleanExtra("InitialSetup", false));

		ListView list = (ListView) select.get().findViewById(R.id.content);
		assertEquals(2, list.getCount());
		// Row 1 is the second entry, en-GB.
		shadowOf(list).performItemClick(1);
		select.get().findViewById(R.id.ok_btn).performClick();
		assertEquals("en-GB", Configuration.getEdition());

		back(select.get());
		home();
		// The last call to each of these servlets carries the chosen locale in l.
		for (String servlet : new String[] { "newUser", "browser", "rss" })
		{
			List<Map<String, String>> calls = server.recorded(servlet);
			assertEquals(servlet, "en-GB", calls.get(calls.size() - 1).get("l"));
		}
	}

	@Test
	public void acceptingPushAddsTheAlertsAndTurnsPushOn() throws Exception
	{
		ContentServer server = StandIn.server();
		ActivityController<Activity> optin = pushPrompt();
		optin.get().findViewById(R.id.accept_btn).performClick();

		assertTrue(AppSettings.getInstance().getPushAlertsEnabled());
		// Accepting turns push on, and a feed request with alerts=all follows.
		StandIn.until(() -> server.recorded("rss").stream().anyMatch(r -> "all".equals(r.get("alerts"))));
		back(optin.get());
		home();
		// the registration that follows is OutsideLibrariesTest's and PushTest's path
	}

	@Test
	public void decliningPushTurnsItOff() throws Exception
	{
		ActivityController<Activity> optin = pushPrompt();
		optin.get().findViewById(R.id.exit_btn).performClick();

		assertFalse(AppSettings.getInstance().getPushAlertsEnabled());
		assertTrue(AppSettings.getInstance().getPushOptinShown());
		back(optin.get());
		home();
		// Declining records that the prompt was shown and starts no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void withoutTheServerTheStartShowsTheConnectionErrorAndExitLeaves() throws Exception
	{
		StandIn.restart();
		// Both base URLs point at port 9 on the loopback instead of the content server's port.
		Configuration.SetProperty("mpp-baseurl", "http://127.0.0.1:9");
		Configuration.SetProperty("mpp-baseurlSecure", "http://127.0.0.1:9");
		launch();
		AlertDialog[] error = new AlertDialog[1];
		StandIn.until(() -> (error[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && error[0].isShowing());
		assertEquals(setup.get().getString(R.string.no_connection), shadowOf(error[0]).getTitle().toString());

		// Its positive button ends AccountSetup once the posted work runs.
		error[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(setup.get().isFinishing());
	}

	@Test
	public void aFailedFeedRequestAfterTheNewAccountShowsTheConnectionError() throws Exception
	{
		StandIn.restart();
		// the catalog is gone: the rss servlet answers its <error>
		File catalog = new File(StandIn.data(), "catalog.xml"), aside = new File(StandIn.data(), "catalog.xml.aside");
		assertTrue(catalog.renameTo(aside));
		try
		{
			launch();
			AlertDialog[] error = new AlertDialog[1];
			StandIn.until(() -> (error[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && error[0].isShowing());
			assertEquals(setup.get().getString(R.string.no_connection), shadowOf(error[0]).getTitle().toString());
		}
		finally
		{
			assertTrue(aside.renameTo(catalog));
		}
	}

	/** A new process with the named properties on; AccountSetup is created as the launcher does. */
	private void launch(String... on) throws Exception
	{
		// Only a call with flags restarts the process, so a bare launch() keeps whatever the test
		// set up before it.
		if (on.length > 0)
		{
			StandIn.restart();
		}
		for (String property : on)
		{
			Configuration.SetProperty(property, "1");
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() takes the activity through create, start and resume.
		setup = Robolectric.buildActivity(AccountSetup.class, launch).setup();
	}

	/** The screen AccountSetup opens next, with the controller it names; AccountSetup goes to the back. */
	@SuppressWarnings("unchecked")
	private ActivityController<Activity> open(String controller) throws Exception
	{
		// Waits for AccountSetup's next started intent and checks its ACTIVITYCONTROLLER extra;
		// null means the intent has none.
		Intent intent = next(setup.get());
		assertEquals(controller, intent.getStringExtra("ACTIVITYCONTROLLER"));
		// AccountSetup pauses as the new screen comes up, and stops only when that screen does not
		// float.
		setup.pause();
		Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Activity> top = Robolectric.buildActivity(cls, intent).setup();
		// the system stops the screen below only when the one on top fills the screen (its manifest theme)
		if (!top.get().getWindow().isFloating())
		{
			setup.stop();
		}
		return top;
	}

	/** The finished screen's result (if AccountSetup asked for one) goes back; AccountSetup comes forward again. */
	private void back(Activity finished)
	{
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(finished.isFinishing());
		// AccountSetup receives the finished screen's code and data only when it started that
		// screen for a result.
		if (shadowOf(setup.get()).getNextStartedActivityForResult() != null)
		{
			shadowOf(setup.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
		// If AccountSetup finished in response, it is neither restarted nor resumed; a
		// non-floating screen had stopped it, so it restarts before it resumes.
		if (!setup.get().isFinishing())
		{
			if (!finished.getWindow().isFloating())
			{
				setup.restart();
			}
			setup.resume();
		}
	}

	/** The home screen comes next; further starts of a singleTask screen went to its one instance. */
	private void home()
	{
		Intent next = next(setup.get());
		// Skips SingleTaskActivity starts until the home list's intent comes.
		while (SingleTaskActivity.class.getName().equals(next.getComponent().getClassName()))
		{
			next = next(setup.get());
		}
		assertEquals(ContentListActivity.class.getName(), next.getComponent().getClassName());
	}

	private static Intent next(Activity activity)
	{
		Intent[] next = new Intent[1];
		// Polls until the activity has recorded a started intent; the one-slot array carries the
		// value out of the lambda.
		StandIn.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Signs in as reader/secret and waits for the answer's dialog (a new one, not the one given). */
	private static AlertDialog signIn(Activity auth, AlertDialog old)
	{
		((EditText) auth.findViewById(R.id.username)).setText("reader");
		((EditText) auth.findViewById(R.id.password)).setText("secret");
		// After the Done tap, waits for a showing dialog that is neither the old one nor a
		// progress dialog.
		auth.findViewById(R.id.btn_done).performClick();
		AlertDialog[] dialog = new AlertDialog[1];
		StandIn.until(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0] != old
				&& !(dialog[0] instanceof ProgressDialog) && dialog[0].isShowing());
		return dialog[0];
	}

	/** A first start with the push prompt on, up to its screen. */
	private ActivityController<Activity> pushPrompt() throws Exception
	{
		launch("push.promptEnabled");
		// With the push prompt flag on, a first start leads to the PushOptin screen.
		return open("com.handmark.mpp.controller.activity.PushOptin");
	}

	private static void editions(String... pairs) throws Exception
	{
		List<Edition> list = new ArrayList<>();
		// Reads pairs as locale then label, so "en-GB", "United Kingdom" becomes one Edition.
		for (int i = 0; i < pairs.length; i += 2)
		{
			Edition e = new Edition();
			e.locale = pairs[i];
			e.Label = pairs[i + 1];
			list.add(e);
		}
		// Replaces Configuration's private static editions list and sets bContainsRegions to
		// false, so the chooser lists exactly these entries.
		Field f = Configuration.class.getDeclaredField("config_editions");
		f.setAccessible(true);
		f.set(null, list);
		f = Configuration.class.getDeclaredField("bContainsRegions");
		f.setAccessible(true);
		f.setBoolean(null, false);
	}
}
