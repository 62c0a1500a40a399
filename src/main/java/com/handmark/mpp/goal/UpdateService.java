/*
 * Serialises widget refreshes through one background thread. Button taps and alarms arrive at
 * onStart as intents, which turns each action into a WidgetRequestHolder on a static FIFO queue
 * shared with the requestUpdate helpers, then starts a worker thread if none is running. run
 * drains the queue, calls the provider's buildUpdate chosen by class name, pushes the result
 * through AppWidgetManager and, for widgets in play mode, sets an ACTION_NEXT alarm ten seconds
 * ahead, so play mode loops back through onStart. Queue and thread-flag access goes through sLock,
 * and the service stops itself once the queue is empty.
 */
package com.handmark.mpp.goal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.VersionedScreenState;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/** Service that processes queued widget update requests on a background thread
  * and schedules the next update while a widget is in play mode.
  */
public class UpdateService extends Service implements Runnable {
	private static final String TAG = "mpp:UpdateService";

	public static final String INTENT_WIDGETID = "widgetId";
	public static final String ACTION_PREV = "com.handmark.mpp.goal.ACTION_PREV";
    public static final String ACTION_NEXT = "com.handmark.mpp.goal.ACTION_NEXT";
    public static final String ACTION_REFRESH = "com.handmark.mpp.goal.ACTION_REFRESH";
    public static final String ACTION_PLAY = "com.handmark.mpp.goal.ACTION_PLAY";
    public static final String ACTION_DISABLED = "com.handmark.mpp.goal.ACTION_DISABLED";
    
    /**
     * Delay between auto-advance steps in play mode: each run sets the next ACTION_NEXT alarm at
     * now + 10000 ms.
     */
    private static final long REFRESH_UPDATE_INTERVAL = 10 * 1000; // 10 seconds

	/**
	 * Guards both the request queue and sThreadRunning, which change together so a queued request
	 * always has a worker to take it.
	 */
	private static Object sLock = new Object();

	/**
	 * True while a worker thread drains the queue; it is set and cleared only under sLock, so at
	 * most one worker runs at a time.
	 */
	private static boolean sThreadRunning = false;
	/**
	 * Requests are processed in arrival order; duplicates for the same widget are kept and each
	 * one is handled.
	 */
	private static Queue<WidgetRequestHolder>  sAppWidgetIds = new LinkedList<WidgetRequestHolder>();
	
	/**
	 * These helpers only enqueue; nothing is processed until onStart starts a worker.
	 */
	public static void requestUpdate(WidgetRequestHolder[] appWidgets) {
		synchronized (sLock) {            
            for (WidgetRequestHolder holder : appWidgets) {
				sAppWidgetIds.add(holder);
            }
        }
    }
	
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {            
            for (int id : appWidgetIds) {
            	Diagnostics.d(TAG, "Added widgetId: " + id);
				sAppWidgetIds.add(new WidgetRequestHolder(id));
            }
        }
    }
    
    public static void requestUpdate(int appWidgetId) {
        synchronized (sLock) {
        	Diagnostics.d(TAG, "Added Id" + appWidgetId);
        	sAppWidgetIds.add(new WidgetRequestHolder(appWidgetId));
        }
    }
    
    /**
     * Matches each given holder object itself, not other queued requests for the same widget id.
     */
    public static void removeUpdate(WidgetRequestHolder[] appWidgets) {
        synchronized (sLock) {
        	for (WidgetRequestHolder holder : appWidgets) {
				sAppWidgetIds.remove(holder);
            }
        }
    }
	
    public static void removeUpdate(int[] appWidgets) {
		synchronized (sLock) {
        	for (int id : appWidgets) {
        		// holders have no equals(), so match queued requests by widget id
        		Iterator<WidgetRequestHolder> it = sAppWidgetIds.iterator();
        		while (it.hasNext()) {
        			if (it.next().mWidgetID == id) {
        				it.remove();
        			}
        		}
            }
        }
    }
    
    public static void removeUpdate(String type) {
		synchronized (sLock) {
			sAppWidgetIds.clear();
        }
	}
    
    private static WidgetRequestHolder getNextUpdate() {
        synchronized (sLock) {
            // Returns null when the queue is empty; taken under sLock so it cannot interleave with
            // enqueues or removals.
            return (sAppWidgetIds.peek() == null) ? null : sAppWidgetIds.poll();
        }
    }    
    
    /**
     * Returns false when AppWidgetManager does not know the id, the provider is neither NewsWidget
     * nor NewsWidgetLarge, or no views were built; run then purges that id from the queue.
     */
    public static boolean updateAppWidget(Context context, int appWidgetId , int direction, boolean refresh) { 
    	boolean ret = true;
    	AppWidgetManager wm = AppWidgetManager.getInstance(context);
		AppWidgetProviderInfo pi = wm.getAppWidgetInfo(appWidgetId);
		if (pi == null) {
			return false;
		}

        RemoteViews view = null;
        String clazzName = pi.provider.getClassName();
        
		if (clazzName.equals(NewsWidget.class.getName())) {
            view = NewsWidget.buildUpdate(context, appWidgetId, direction, refresh);
        } else if (clazzName.equals(NewsWidgetLarge.class.getName())) {
            view = NewsWidgetLarge.buildUpdate(context, appWidgetId, direction, refresh);
        } else {
        	ret = false;
        }

        if (view != null) {
        	wm.updateAppWidget(appWidgetId, view);
        }
        else {
        	ret = false;
        }
		
		return ret;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // widgetID is 0 for a null intent and -1 when the extra is missing; both fail the > 0
        // checks, so no request is queued, though the worker check still runs.
        int widgetID = 0;
        String action = "";
        if (intent != null) {
        	widgetID = intent.getIntExtra(INTENT_WIDGETID, -1);
        	action = intent.getAction();
        }
        
        Diagnostics.i(TAG, "onStart - widgetId: " + widgetID + " action: " + action );

        if (ACTION_PREV.equals(action)) {
        	Diagnostics.d(TAG, "Requested ACTION_PREV action - widgetId=" + widgetID);
        	if (widgetID > 0) {
        		// step back one item
        		requestUpdate(new WidgetRequestHolder[] { new WidgetRequestHolder(widgetID, -1) } );
        	}
        }
        else if (ACTION_NEXT.equals(action)) {
            Diagnostics.d(TAG, "Requested ACTION_NEXT action - widgetId=" + widgetID);
            if (widgetID > 0) {
            	// step forward one item
            	requestUpdate(new WidgetRequestHolder[] {new WidgetRequestHolder(widgetID, 1) } );
            }
        }
        else if (ACTION_REFRESH.equals(action)) {
            if (widgetID > 0) {
	            Diagnostics.d(TAG, "ACTION_REFRESH - widgetId=" + widgetID);
	            requestUpdate(new WidgetRequestHolder[] {new WidgetRequestHolder(widgetID, true) } );
            }

        }
        else if (ACTION_PLAY.equals(action)) {
            if (widgetID > 0) {
	            WidgetDataCache dCache = WidgetDataCache.getInstance();
	            // Flips play mode and queues a direction-0 update so the play/pause icon changes
	            // at once.
	            dCache.setIsPlayMode(widgetID, !dCache.isPlayMode(widgetID));
	            Diagnostics.d(TAG, "ACTION_PLAY - widgetId=" + widgetID + " - on: " + dCache.isPlayMode(widgetID));
	            
	            //issue an immediate update
	            requestUpdate(new WidgetRequestHolder[] {new WidgetRequestHolder(widgetID, 0) });
	            
	            //cancel the next one if it is paused
	            if (!dCache.isPlayMode(widgetID)) {
	                Intent updateIntent = new Intent(ACTION_NEXT);
	                updateIntent.setClass(this, UpdateService.class);
	                updateIntent.putExtra(INTENT_WIDGETID, widgetID);
	                
	                Diagnostics.i(TAG, "Removing next update for: " + widgetID);
	                // Uses the same action, class and request code as the alarm set in run, so
	                // cancel matches and removes the pending auto-advance.
	                PendingIntent pendingIntent = PendingIntent.getService(this, widgetID, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	                am.cancel(pendingIntent);
	            }
            }
        }
        else if (ACTION_DISABLED.equals(action)) {
        	Diagnostics.d(TAG, "ACTION_DISABLED - disabled button pressed, do nothing");
        	// Returns before the worker check, so disabled buttons never start a thread.
        	return;
        }

        synchronized (sLock) {
            if (!sThreadRunning) {
                sThreadRunning = true;
                new Thread(this).start();
            }
        }
    }
    
    /**
     * Clears sThreadRunning in the same locked step that finds the queue empty, so a request added
     * afterwards makes onStart start a new worker instead of being stranded.
     */
    private static boolean hasMoreUpdates() {
        boolean more = false;
        synchronized (sLock) {
            more = !sAppWidgetIds.isEmpty();
            if (!more) {
                sThreadRunning = false;
            }
        }
        return more;
    }    
    
    public void run() {
        Configuration.setApplicationContext(this);
    	Looper.prepare();
        while (hasMoreUpdates()) {
            WidgetRequestHolder neededRequest = getNextUpdate();
            // Another caller such as removeUpdate can empty the queue between hasMoreUpdates and
            // getNextUpdate; the loop then checks again.
            if (neededRequest == null) {
                continue;
            }
            int neededId = neededRequest.mWidgetID;
            Diagnostics.v(TAG, "run - Widget ID:" + neededId);

            // With the screen off no views are rebuilt, but the play-mode alarm below is still set
            // again, so auto-advance keeps running.
            if (VersionedScreenState.isScreenOn(this)) {
                if(!updateAppWidget(UpdateService.this, neededId, neededRequest.mDirection, neededRequest.mForceRefresh)) {
                	Diagnostics.d(TAG, "Remove from update Widget ID:" + neededId);
                	// Drops every queued request for the widget that could not be updated.
                	removeUpdate(new int[] {neededId});
                }
            } 

            WidgetDataCache dCache = WidgetDataCache.getInstance();
            // Each processed request for a playing widget moves its alarm forward: a request
            // handled at time t schedules the next step at t + 10 s, and cancel then set leaves
            // one pending ACTION_NEXT per widget.
            if (dCache.isPlayMode(neededId)) {
                Intent updateIntent = new Intent(ACTION_NEXT);
                updateIntent.setClass(this, UpdateService.class);
                updateIntent.putExtra(INTENT_WIDGETID, neededId);
                long nextTime = System.currentTimeMillis() + REFRESH_UPDATE_INTERVAL;

                Diagnostics.i(TAG, "Scheduling next update for: " + neededId + " time: " + nextTime);

                PendingIntent pendingIntent = PendingIntent.getService(this, neededId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);                
                am.cancel(pendingIntent);
                // RTC alarms do not wake the device; one that comes due while asleep is delivered
                // when the device next wakes.
                am.set(AlarmManager.RTC, nextTime, pendingIntent);
            }
        }
        // Reached only after hasMoreUpdates has found the queue empty and cleared sThreadRunning.
        stopSelf();        
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	/**
	 * One queued update: the widget id, the step direction (-1 previous, 0 current, 1 next, as
	 * onStart builds them) and whether a refresh is forced; unset fields stay 0 and false.
	 */
	public static class WidgetRequestHolder {
		protected int mWidgetID;
		protected int mDirection;
		protected boolean mForceRefresh;
		
		public WidgetRequestHolder(int widgetID, int direction) {
			mWidgetID = widgetID;
			mDirection = direction;
		}
		
		public WidgetRequestHolder(int widgetID, boolean forceRefresh) {
			mWidgetID = widgetID;
			mDirection = 0;
			mForceRefresh = forceRefresh;
		}
		
		public WidgetRequestHolder(int widgetID) {
			mWidgetID = widgetID;
			mDirection = 0;
		}
	};

}
