/*
 * Reaches a share list from the item viewer (first story of G2), the home menu, or the saved items
 * screen. It checks each share target's outgoing intent or the request the content server
 * recorded. openViewer stores the shown story in the story field, so later assertions compare
 * titles and links against it. pick taps a target by its label and returns the intent it starts.
 * For targets that post to the server, server() first records each servlet's request count. last
 * then waits for a request counted from that baseline, so requests from earlier steps are not
 * mistaken for new ones.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.facebook.FacebookSDK;
import com.handmark.mpp.common.ISupportShare;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.goal.R;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing, reached from the item viewer's share button and the lists' menus. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
	/**
	 * Regular expression for a shortened link: loopback host, any port, then /s/ and digits.
	 */
	private static final String SHORT = "http://127\\.0\\.0\\.1:\\d+/s/\\d+";
	/**
	 * Set by openViewer; tests that call it compare their intents against this story's title and
	 * Link.
	 */
	private BaseItem story;

	/** Opens the first story of G2 in the viewer. */
	private Activity openViewer() throws Exception
	{
		StandIn.launch();
		// The story is read from the cache after launch, so G2 must already hold items by then.
		story = ItemsDataCache.getInstance().getBookmarkItemById("G2").getItems().get(0);
		Intent view = new Intent(RuntimeEnvironment.getApplication(), ItemViewerActivity.class);
		view.putExtra("BOOKMARKID", "G2");
		view.putExtra("STORY_ID", story.getId());
		Activity viewer = Robolectric.buildActivity(ItemViewerActivity.class, view).setup().get();
		// The viewer's share button appears only after setup, so it is awaited before the viewer
		// is returned.
		StandIn.until(() -> viewer.findViewById(R.id.story_share) != null);
		StandIn.drain(viewer);
		return viewer;
	}

	/** Presses the button and opens the screen it starts. */
	private static Activity press(Activity from, View button)
	{
		button.performClick();
		// Robolectric records the started intent instead of running it; StandIn.open returns the
		// screen for that intent.
		return StandIn.open(shadowOf(from).getNextStartedActivity());
	}

	/** Picks the menu item and opens the screen it starts. */
	private static Activity menu(Activity from, int id)
	{
		shadowOf(from).clickMenuItem(id);
		return StandIn.open(shadowOf(from).getNextStartedActivity());
	}

	private Activity openShare() throws Exception
	{
		Activity viewer = openViewer();
		return press(viewer, viewer.findViewById(R.id.story_share));
	}

	/** Taps the share target with this label; returns the intent it starts (after any shortening). */
	private static Intent pick(Activity share, int label)
	{
		ListView list = (ListView) share.findViewById(R.id.content);
		String text = share.getString(label);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Targets are matched by label text, so the resource must resolve to the same string
			// the target reports.
			if (((ISupportShare) list.getAdapter().getItem(i)).getLabel().equals(text))
			{
				list.performItemClick(null, i, i);
				return StandIn.next(share);
			}
		}
		// Reached when no target in the list has that label.
		throw new AssertionError("no share target " + text);
	}

	/** Waits for the servlet's next request after the ones recorded when the test began. */
	private Map<String, String> last(ContentServer server, String servlet, int count)
	{
		// count is relative to the baseline. For example, with 3 twitter requests recorded
		// beforehand, count 1 waits for a total of 4 and returns index 3.
		int n = count + before.getOrDefault(servlet, 0);
		StandIn.until(() -> server.recorded(servlet).size() == n);
		return server.recorded(servlet).get(n - 1);
	}

	/**
	 * Per-servlet request counts from before the test's actions, filled by server(). A servlet
	 * missing here counts from 0.
	 */
	private Map<String, Integer> before = new HashMap<String, Integer>();

	private ContentServer server() throws Exception
	{
		ContentServer server = StandIn.server();
		// Only these three servlets get a baseline.
		for (String servlet : new String[] { "twitter", "delicious", "facebook" })
			before.put(servlet, server.recorded(servlet).size());
		return server;
	}

	private static void toast(int text)
	{
		// Waits until the most recent toast shows the given string resource.
		StandIn.until(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareAStoryByEmailMmsAndOtherApps() throws Exception
	{
		// Declares telephony on the device before the share screen is built; the MMS target is
		// picked below.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.telephony", true);
		Activity share = openShare();
		Intent mail = pick(share, R.string.share_email);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(story.getTitle(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body holds the title, a blank line, then the full link, whereas the MMS body
		// below carries a shortened link.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(story.getTitle() + "\n\n" + story.Link));

		Intent other = pick(share, R.string.share_other);
		assertEquals(Intent.ACTION_CHOOSER, other.getAction());
		Intent o = other.getParcelableExtra(Intent.EXTRA_INTENT);
		// The text for other apps is the title, a space, then the link.
		assertEquals(story.getTitle() + " " + story.Link, o.getStringExtra(Intent.EXTRA_TEXT));

		// the text message carries the link shortened by the shortener
		Intent mms = pick(share, R.string.share_mms);
		assertEquals("vnd.android-dir/mms-sms", mms.getType());
		// The message ends with a dash followed by a link that matches SHORT.
		assertTrue(mms.getStringExtra("sms_body").matches(".* - " + SHORT));
	}

	@Test
	public void shareTheAppFromTheMenu() throws Exception
	{
		Activity home = StandIn.launch();
		StandIn.drain(home);
		Activity share = menu(home, R.id.share_app);
		assertEquals(share.getString(R.string.share_app), ((TextView) share.findViewById(R.id.dialog_title)).getText().toString());
		Intent mail = pick(share, R.string.share_email);
		assertEquals(share.getString(R.string.share_this_app_email_subj), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(share.getString(R.string.share_this_app_email_tagline), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void emailAllSavedItems() throws Exception
	{
		Activity viewer = openViewer();
		// Saving the story before launching the home gives the saved items screen something to
		// share.
		viewer.findViewById(R.id.story_save).performClick();
		Activity home = StandIn.launch();
		StandIn.drain(home);
		Activity saved = menu(home, R.id.saved_items);
		Activity share = menu(saved, R.id.share_all);
		Intent chooser = StandIn.next(share);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(share.getString(R.string.share_all_email_subj), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// In the all-items mail, the title and link are separated by a single line break, not the
		// two used in the single-story mail.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(story.getTitle() + "\n" + story.Link));
	}

	@Test
	public void tweetAStory() throws Exception
	{
		ContentServer server = server();
		Activity share = openShare();
		// With a stored user, the target opens the tweet screen directly. The later test with an
		// empty user gets a login screen with action 2 instead.
		AppSettings.getInstance().setTwitterUser("fan");
		Intent intent = pick(share, R.string.share_twitter);
		Activity twitter = StandIn.open(intent);
		EditText message = (EditText) twitter.findViewById(R.id.message);
		assertEquals(story.getTitle(), message.getText().toString());
		twitter.findViewById(R.id.send_btn).performClick();
		// The first twitter request after the baseline: duser is the stored user and message is
		// the prefilled title.
		Map<String, String> post = last(server, "twitter", 1);
		assertEquals("fan", post.get("duser"));
		assertEquals(story.getTitle(), post.get("message"));
		assertEquals(story.Link, post.get("url"));
		toast(R.string.share_twitter_sent);
		assertTrue(twitter.isFinishing());

		// an empty message goes to the server, whose error is shown; the screen stays open
		Activity again = StandIn.open(intent);
		((EditText) again.findViewById(R.id.message)).setText("");
		// Reopening the same intent gives a new screen, and its send still reaches the server, as
		// request 2.
		again.findViewById(R.id.send_btn).performClick();
		last(server, "twitter", 2);
		StandIn.until(() -> "The message is empty".equals(ShadowToast.getTextOfLatestToast()));
		// After the failed send the screen stays open, unlike after the successful send above.
		assertFalse(again.isFinishing());
	}

	@Test
	public void postAStoryToFacebookThroughTheServer() throws Exception
	{
		ContentServer server = server();
		Activity share = openShare();
		// An empty session makes the target open the login screen first.
		AppSettings.getInstance().setFBSession("");
		Intent login = pick(share, R.string.share_facebook);
		Activity fb = StandIn.open(login);
		// Opening the login screen sends the first facebook request.
		last(server, "facebook", 1);
		WebView web = (WebView) fb.findViewById(R.id.web_view);
		StandIn.until(() -> shadowOf(web).getLastLoadedUrl() != null);
		// the user allows the app on the connect page
		String perms = shadowOf(web).getLastLoadedUrl().replace("/connect", "/perms?ok=1");
		// The page is fetched directly without a proxy, because the shadow web view does not load
		// it. The body is read fully so the request completes.
		try (InputStream in = new URL(perms).openConnection(Proxy.NO_PROXY).getInputStream())
		{
			in.readAllBytes();
		}
		// Telling the web client that the permissions page started leads to request 2 with key 1
		// and a stored session that starts with fb.
		shadowOf(web).getWebViewClient().onPageStarted(web, perms, null);
		assertEquals("1", last(server, "facebook", 2).get("key"));
		StandIn.until(() -> AppSettings.getInstance().getFBSession().startsWith("fb"));
		fb.findViewById(R.id.action_btn).performClick();
		// The login result is handed back to the share screen by hand, which then starts the post
		// screen.
		shadowOf(share).receiveResult(login, Activity.RESULT_OK, shadowOf(fb).getResultIntent());

		Activity post = StandIn.open(StandIn.next(share));
		assertEquals(FacebookActivity.class, post.getClass());
		post.findViewById(R.id.send_btn).performClick();
		Map<String, String> sent = last(server, "facebook", 3);
		// The post carries the session obtained above, along with the story's title and link.
		assertEquals(AppSettings.getInstance().getFBSession(), sent.get("sess"));
		assertEquals(story.getTitle(), sent.get("title"));
		assertEquals(story.Link, sent.get("url"));
		toast(R.string.share_facebook_sent);
	}

	@Test
	public void postAStoryToFacebookThroughTheSdk() throws Exception
	{
		StandIn.server();
		// With an app id set, no server request is awaited; the post is read back from the SDK's
		// feed.
		Configuration.SetProperty("facebook_app_id", "4242");
		Activity fb = StandIn.open(pick(openShare(), R.string.share_facebook));
		toast(R.string.share_facebook_sent);
		assertTrue(fb.isFinishing());
		String feed = FacebookSDK.getInstance().facebook.request("me/feed");
		// The feed text escapes slashes, so the link is compared with each / written as a
		// backslash followed by /.
		assertTrue(feed, feed.contains(story.Link.replace("/", "\\/")));
	}

	@Test
	public void bookmarkAStoryOnDelicious() throws Exception
	{
		ContentServer server = server();
		Activity share = openShare();
		AppSettings.getInstance().setDUser("reader");
		AppSettings.getInstance().setDPassword("pw");
		Activity d = StandIn.open(pick(share, R.string.share_delicious));
		((EditText) d.findViewById(R.id.tag)).setText("news");
		d.findViewById(R.id.send_btn).performClick();
		Map<String, String> post = last(server, "delicious", 1);
		assertEquals("reader", post.get("duser"));
		assertEquals(story.getTitle(), post.get("title"));
		assertEquals(story.Link, post.get("url"));
		assertEquals("news", post.get("tag"));
		// the box, left as it opens, does not keep the bookmark private
		assertNull(post.get("noshare"));
		toast(R.string.share_d_sent);
	}

	@Test
	public void connectATwitterAccountThenDisconnectFacebook() throws Exception
	{
		ContentServer server = server();
		Activity share = openShare();
		AppSettings.getInstance().setTwitterUser("");
		Intent intent = pick(share, R.string.share_twitter);
		// Action 2 follows from the empty user, unlike the direct tweet screen in tweetAStory.
		assertEquals(2, intent.getIntExtra("action", -1));
		Activity login = StandIn.open(intent);
		((EditText) login.findViewById(R.id.username)).setText("fan");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.btn_done).performClick();
		Map<String, String> verify = last(server, "twitter", 1);
		// The login is checked through the twitter servlet, with test=1 and the password sent in
		// dpw.
		assertEquals("1", verify.get("test"));
		assertEquals("secret", verify.get("dpw"));
		StandIn.until(login::isFinishing);
		assertEquals("fan", AppSettings.getInstance().getTwitterUser());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Passing the login result back makes the share screen start a screen whose
		// ACTIVITYCONTROLLER extra names the Twitter controller.
		shadowOf(share).receiveResult(intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals("com.handmark.mpp.controller.activity.Twitter", StandIn.next(share).getStringExtra("ACTIVITYCONTROLLER"));

		// A stored session makes the login screen offer disconnect on its action button. Clicking
		// it empties the session and finishes the screen.
		AppSettings.getInstance().setFBSession("fbold");
		Activity fb = Robolectric.buildActivity(FBLoginActivity.class).setup().get();
		Button disconnect = (Button) fb.findViewById(R.id.action_btn);
		assertEquals(fb.getString(R.string.fb_diconnect), disconnect.getText().toString());
		disconnect.performClick();
		assertEquals("", AppSettings.getInstance().getFBSession());
		assertTrue(fb.isFinishing());
	}
}
