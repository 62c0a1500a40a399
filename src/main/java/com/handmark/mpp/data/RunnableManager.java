package com.handmark.mpp.data;

import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Runs background requests (image and URL fetches) on a few worker threads, in the order they were
 * queued. A request equal to one already queued or running is not queued again. Requests may carry
 * a tag (the bookmark they belong to), so the ones for a screen the user left can be dropped.
 */
public class RunnableManager
{
	private static final String TAG = "mpp:RunnableManager";
	private static final int WORKERS = 2;

	private static RunnableManager _SingleInstance = null;

	private final LinkedList<Request> mQueue = new LinkedList<Request>();
	private final ArrayList<Runnable> mRunning = new ArrayList<Runnable>();

	private static class Request
	{
		final Runnable runnable;
		final String tag;

		Request(Runnable runnable, String tag)
		{
			this.runnable = runnable;
			this.tag = tag;
		}
	}

	public static synchronized RunnableManager getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new RunnableManager();
		}
		return _SingleInstance;
	}

	private RunnableManager()
	{
		for (int i = 0; i < WORKERS; i++)
		{
			Thread worker = new Thread(mWorker, "RunnableManager-" + i);
			worker.setDaemon(true);
			worker.start();
		}
	}

	public void pushRequest(Runnable r)
	{
		pushRequest(r, null);
	}

	public void pushRequest(Runnable r, String tag)
	{
		synchronized (mQueue)
		{
			if (find(r) == null && !mRunning.contains(r))
			{
				mQueue.addLast(new Request(r, tag));
				mQueue.notify();
			}
		}
	}

	/**
	 * Runs next. A request already queued is moved to the front, keeping its tag.
	 */
	public void pushRequestAtFront(Runnable r)
	{
		synchronized (mQueue)
		{
			if (!mRunning.contains(r))
			{
				Request req = find(r);
				if (req != null)
					mQueue.remove(req);
				else
					req = new Request(r, null);
				mQueue.addFirst(req);
				mQueue.notify();
			}
		}
	}

	/**
	 * Drops the queued requests with this tag; running ones finish.
	 */
	public void removeRequestsWithTag(String tag)
	{
		synchronized (mQueue)
		{
			Iterator<Request> it = mQueue.iterator();
			while (it.hasNext())
			{
				String t = it.next().tag;
				if (t != null && t.equals(tag)) it.remove();
			}
		}
	}

	private Request find(Runnable r)
	{
		for (Request req : mQueue)
		{
			if (req.runnable.equals(r)) return req;
		}
		return null;
	}

	private final Runnable mWorker = new Runnable()
	{
		public void run()
		{
			while (true)
			{
				Runnable r;
				synchronized (mQueue)
				{
					while (mQueue.isEmpty())
					{
						try
						{
							mQueue.wait();
						}
						catch (InterruptedException e)
						{
							return;
						}
					}
					r = mQueue.removeFirst().runnable;
					mRunning.add(r);
				}
				try
				{
					r.run();
				}
				catch (RuntimeException e)
				{
					Diagnostics.e(TAG, e);
				}
				finally
				{
					synchronized (mQueue)
					{
						mRunning.remove(r);
					}
				}
			}
		}
	};
}
