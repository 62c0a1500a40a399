package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.widget.ContentLayoutAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host helpers: the content server's stand-in runs once per test JVM on a copy of its data,
 * and the app (and the JVM's HTTP proxy, for the URL shortener) points at it.
 */
public final class StandIn
{
	private static ContentServer server;
	private static File data;
	private static String url;

	private StandIn()
	{
	}

	/** The running stand-in; the app's configuration points at it. */
	public static synchronized ContentServer server() throws IOException
	{
		if (server == null)
		{
			data = Files.createTempDirectory("standin").toFile();
			Path from = new File("stubs/server/data").toPath();
			try (Stream<Path> files = Files.walk(from))
			{
				for (Path p : (Iterable<Path>) files::iterator)
				{
					Path to = data.toPath().resolve(from.relativize(p).toString());
					if (Files.isDirectory(p))
					{
						Files.createDirectories(to);
					}
					else
					{
						Files.copy(p, to);
					}
				}
			}
			int port;
			try (ServerSocket s = new ServerSocket(0))
			{
				port = s.getLocalPort();
			}
			server = ContentServer.start(data, port);
			url = "http://127.0.0.1:" + port;
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
		}
		// each test method has an Application of its own: the app's settings follow it
		Configuration.getInstance(RuntimeEnvironment.getApplication());
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		Configuration.SetProperty("mpp-baseurl", url);
		Configuration.SetProperty("mpp-baseurlSecure", url);
		Configuration.SetProperty("upgrade_xml_url", url + "/upgrade.xml");
		return server;
	}

	/** The stand-in's data folder for this JVM; a test may change it. */
	public static File data()
	{
		return data;
	}

	/** Lets the main looper and the app's threads run until the condition holds, or fails after 60 s. */
	public static void until(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Launches the app as the launcher does and waits for the home screen's intent. */
	public static Activity launch() throws IOException
	{
		server();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity setup = Robolectric.buildActivity(AccountSetup.class, launch).setup().get();
		Intent[] home = new Intent[1];
		until(() -> (home[0] = shadowOf(setup).peekNextStartedActivity()) != null
				&& ContentListActivity.class.getName().equals(home[0].getComponent().getClassName()));
		return Robolectric.buildActivity(ContentListActivity.class, home[0]).setup().get();
	}

	/** The visible texts of a view tree, joined with " | ". */
	public static String texts(View v)
	{
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append(" | ");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The texts of each row of the adapter as the list shows them, one line each. */
	public static String rows(Adapter items, ViewGroup list)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++)
			sb.append(texts(items.getView(i, null, list))).append('\n');
		return sb.toString();
	}

	/** Taps the bookmark's row in the home screen's group list, as a user does, unless it is the expanded one; returns the list's adapter. */
	public static ContentLayoutAdapter expand(AbsListView list, String id)
	{
		ContentLayoutAdapter group = (ContentLayoutAdapter) list.getAdapter();
		for (int i = 0; i < group.getCount(); i++)
		{
			if (group.getItem(i) instanceof GroupListItem && ((GroupListItem) group.getItem(i)).getId().equals(id)
					&& group.getCurrentItemPos() != i)
				list.performItemClick(null, i, i);
		}
		return group;
	}

	/** Forgets the screens the activity has started so far. */
	public static void drain(Activity from)
	{
		while (shadowOf(from).getNextStartedActivity() != null)
		{
		}
	}

	/** Waits for the next screen the activity starts; returns its intent. */
	public static Intent next(Activity from)
	{
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Creates and shows the activity the intent names. */
	public static Activity open(Intent intent)
	{
		try
		{
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** A new process: the app's in-memory caches and settings objects are gone; its files stay. */
	public static void restart() throws Exception
	{
		// the old process's server calls end with it, and the screens and services they start are not this one's
		long end = System.currentTimeMillis() + 30000;
		while (serverCallsRunning() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null
				|| shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
		{
		}
		for (String name : new String[] { "data.GroupDataCache", "data.ItemsDataCache", "data.AppSettings",
				"data.ArticleContentCache", "data.CacheMonitor", "data.Configuration" })
		{
			Field f = Class.forName("com.handmark.mpp." + name).getDeclaredField("_SingleInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		server();
	}

	private static boolean serverCallsRunning()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement e : stack)
			{
				if (e.getClassName().equals("com.handmark.mpp.server.MppServerBase") && e.getMethodName().equals("run"))
					return true;
			}
		}
		return false;
	}
}
