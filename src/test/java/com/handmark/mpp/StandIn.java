package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.handmark.mpp.data.Configuration;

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

	/** A new process: the app's in-memory caches and settings objects are gone; its files stay. */
	public static void restart() throws Exception
	{
		for (String name : new String[] { "data.GroupDataCache", "data.ItemsDataCache", "data.AppSettings",
				"data.ArticleContentCache", "data.CacheMonitor", "data.Configuration" })
		{
			Field f = Class.forName("com.handmark.mpp." + name).getDeclaredField("_SingleInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		server();
	}
}
