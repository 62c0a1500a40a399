/*
 * Runs the app as a walkthrough, with an optional content server on a fixed port and a loop that
 * plays the system's part. Each pass of the loop idles the main looper, runs at most one started
 * service, and then either opens at most one newly started activity or closes the top activity if
 * it is finishing. It also reports a dialog the first time it is seen. A stack of activity
 * controllers mirrors the back stack: open() pauses and stops the top before pushing the new one,
 * and close() destroys the top, hands its result down and resumes the one below. The loop ends at
 * the time limit, after eight seconds with no screen change, or when the stack is empty. show()
 * numbers every reported screen through the shots counter.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a host for the app under Robolectric. It launches the app's launcher activity as a
 * phone's launcher does, lets the main looper and the app's threads run, and follows each activity
 * the app starts. For each screen it prints the activity's class and visible texts and saves a PNG
 * under target/screens. Not matched by surefire; run with JUnitCore (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	/**
	 * portFree() probes this port; when something already holds it, run() starts no server of its
	 * own and stops none at the end.
	 */
	private static final int PORT = 8380;
	/**
	 * The head of the deque is the foreground activity; push, peek and pop all work at the head.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Incremented before printing, so the first screen is number 1; it also prefixes the PNG name
	 * as two digits.
	 */
	private int shots = 0;
	/**
	 * Lets a dialog that stays open across many loop passes be reported only once.
	 */
	private Dialog lastDialog;

	@Test
	public void run() throws Exception
	{
		ContentServer server = portFree() ? ContentServer.start(new File("stubs/server/data"), PORT) : null;
		try
		{
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			open(launch);
			long quietSince = System.currentTimeMillis();
			// The limit comes from the system property start.seconds, default 40; for example,
			// -Dstart.seconds=90 allows 90000 ms.
			long end = System.currentTimeMillis() + Long.getLong("start.seconds", 40) * 1000;
			while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 8000 && !stack.isEmpty())
			{
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// Only one service and one activity are taken per pass; any others stay queued for
				// later passes.
				Intent service = shadowOf(app).getNextStartedService();
				if (service != null)
				{
					runService(service);
				}
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null)
				{
					open(next);
					// Only activity changes reset the quiet timer; dialogs and services do not.
					quietSince = System.currentTimeMillis();
				}
				else if (stack.peek().get().isFinishing())
				{
					close();
					quietSince = System.currentTimeMillis();
				}
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog != lastDialog && dialog.isShowing())
				{
					lastDialog = dialog;
					show("Dialog on " + stack.peek().get().getClass().getSimpleName(), dialog.getWindow().getDecorView());
				}
			}
			if (!stack.isEmpty())
			{
				// The final screen is reported again after the loop, so the last state is always
				// printed when anything is still open.
				show(stack.peek().get().getClass().getName() + " (last screen)", stack.peek().get().getWindow().getDecorView());
			}
		}
		finally
		{
			if (server != null)
			{
				server.stop();
			}
		}
	}

	/** Starts the activity the intent names, as the system would, and shows its screen. */
	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception
	{
		ComponentName component = intent.getComponent();
		// An intent without a component is resolved through the package manager, as an implicit
		// start would be.
		if (component == null)
		{
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info == null)
			{
				// Intents no app component handles are only printed, and no screen is pushed for
				// them.
				System.out.println("Started outside the app: " + intent);
				return;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		if (!stack.isEmpty())
		{
			// The current top goes through pause and stop before the new activity is created,
			// matching the system's order.
			stack.peek().pause().stop();
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		stack.push(controller);
		// Idling lets work posted during creation and resume run before the screen is captured.
		shadowOf(Looper.getMainLooper()).idle();
		show(cls.getName(), controller.get().getWindow().getDecorView());
	}

	/** Runs a service the app started, as the system would. */
	@SuppressWarnings("unchecked")
	private void runService(Intent intent) throws Exception
	{
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		// An explicit component is used first, then the resolved service; if neither exists, the
		// intent is skipped.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info == null ? null : info.serviceInfo.name;
		if (name != null)
		{
			System.out.println("--- Service " + name);
			// Started with flags 0 and start id 1.
			Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
		}
	}

	/** A finished activity goes away; its result goes back to the one below, which comes forward. */
	private void close()
	{
		ActivityController<? extends Activity> done = stack.pop();
		Activity finished = done.get();
		done.pause().stop().destroy();
		if (!stack.isEmpty())
		{
			Activity below = stack.peek().get();
			// The result is delivered with the finished activity's own intent, plus the result
			// code and data it set.
			shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
			// If the activity below is also finishing, it is not resumed; a later pass closes it.
			if (!below.isFinishing())
			{
				stack.peek().restart().resume();
				show(below.getClass().getName() + " (back)", below.getWindow().getDecorView());
			}
		}
	}

	private void show(String title, View root)
	{
		System.out.println("=== Screen " + (++shots) + ": " + title);
		texts(root);
		try
		{
			// A root that has not been laid out has no size, so only its texts are printed.
			if (root.getWidth() > 0 && root.getHeight() > 0)
			{
				Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bmp));
				File dir = new File("target/screens");
				dir.mkdirs();
				// Characters outside letters, digits and dots collapse to "_"; for example, screen
				// 3 titled "a.B (back)" becomes "03-a.B_back_.png".
				File file = new File(dir, String.format("%02d-%s.png", shots, title.replaceAll("[^A-Za-z0-9.]+", "_")));
				try (FileOutputStream out = new FileOutputStream(file))
				{
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("    picture: " + file);
			}
		}
		catch (Exception e)
		{
			System.out.println("    no picture: " + e);
		}
	}

	private static void texts(View v)
	{
		// isShown() also checks the ancestors, so texts inside hidden containers are skipped.
		if (!v.isShown())
		{
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
		{
			System.out.println("    " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
			{
				texts(g.getChildAt(i));
			}
		}
	}

	private static boolean portFree()
	{
		// Binding succeeds only on a free port, and try-with-resources closes the socket at once
		// so the server can bind it.
		try (ServerSocket s = new ServerSocket(PORT))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
