/*
 * Provides a home-screen widget that shows one item at a time from a chosen bookmark, either as a
 * news headline or as a soccer or football score card. The lifecycle callbacks keep per-widget
 * state in WidgetDataCache and leave periodic work to UpdateService. When the first widget is
 * enabled and no user is stored, a chain of background server requests starts and reports back
 * through MyHandler. buildUpdate renders a widget's views. It asks getNextItem to step the stored
 * position and fetch the item. It then picks a score layout, the news layout, a loading layout or
 * the initial setup layout.
 */
package com.handmark.mpp.goal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;

import java.util.ArrayList;
import java.util.Date;

public class NewsWidget extends AppWidgetProvider
{
    private static final String SEPARATOR = " - ";
    private static final String TAG = "mpp:NewsWidget";
    /**
     * Receives progress callbacks from the server requests started in this class. Only
     * onFinishedProgress acts. The other callbacks are empty, so start, account errors and command
     * results are ignored.
     */
    private class MyHandler extends Handler implements ISupportProgress
    {
    	public void onStartProgress(MppServerBase server)
    	{
    	}
    	
    	public void onAccountError(MppServerBase server)
    	{
    	}

        @Override
        public void onFinishedProgress(MppServerBase server, int completionCode)
        {
        	// The branch depends on the call id alone; completionCode is not read. The ids form a
        	// chain, as the log lines name them: the new-user request (305) starts the RSS request
        	// (300), which may post the catalog request (304), which only logs.
        	int id = server.getCallId();
			switch (id)
			{
			case 304:
				Diagnostics.i(TAG, "MppBrowser complete");
				break;
			case 300:
				Diagnostics.i(TAG, "MppRSS complete");
					if (AppSettings.getInstance().isCatalogExpired())
					{
						// Posting runs mUpdateCatalog on the thread this handler was created on,
						// and that runnable moves the request to its own thread.
						mHandler.post(mUpdateCatalog);
					}
				break;
			case 305:
				Diagnostics.i(TAG, "MppNewUser complete");
				// An empty stored user after the new-user request means no account was created, so
				// the chain stops here with only an error log.
				if (!AppSettings.getInstance().getUser().equals(""))
				{
					// mHandler is the progress target, so this request's completion comes back
					// through case 300 above.
					MppRSS rss = new MppRSS(mHandler, true);
					rss.setRetryCount(3);
					rss.setConnectTimeout(5000);
					new Thread(rss).start();
				} else
				{
					Diagnostics.e(TAG, "No user defined");
				}
				break;
			default:
			}
        }

        @Override
        public void onCommandCompleted(ISupportSupercall command)
        {
        }

        @Override
        public void onCommandError(ISupportSupercall command)
        {
        }

    }
    /**
     * Only onEnabled creates it, just before createAccount, so each request in the chain has a
     * handler to report to.
     */
    private MyHandler mHandler = null;

    /**
     * Starts a browser request on a new thread with 3 retries and a 5000 connect timeout. It
     * reports to mHandler, where case 304 only logs.
     */
    private final Runnable mUpdateCatalog = new Runnable()
    {
        public void run()
        {
            Diagnostics.i(TAG, "mUpdateCatalog.run()");
            MppBrowser browser = new MppBrowser(mHandler, true);
            browser.setRetryCount(3);
            browser.setConnectTimeout(5000);
            new Thread(browser).start();
        }
    };
    
    /**
     * Resets local data before asking the server for a new user. It clears the SD card cache and
     * replaces all bookmarks with a single root bookmark "All Bookmarks" with id G000. It also
     * blanks the root token. Only after that does it start the new-user request on a background
     * thread, whose completion arrives at case 305.
     */
    private void createAccount()
    {
		Diagnostics.i(TAG, "createAccount");
		CacheFileTool.clearSDcard();
		// Called only for its side effect of obtaining the singleton; the returned instance is
		// discarded.
		ItemsDataCache.getInstance();
		GroupDataCache.getInstance().clearBookmarks();
		Bookmark root_node_bmark = new Bookmark();
		root_node_bmark.Label = "All Bookmarks";
		root_node_bmark.Id = "G000";
		GroupDataCache.getInstance().addBookmark(root_node_bmark);
		AppSettings.getInstance().setRootToken("");

		MppNewUser newUser = new MppNewUser(mHandler, false, false);
		newUser.setConnectTimeout(5000);
		newUser.setRetryCount(3);
		new Thread(newUser).start();
    }


    @Override
    public void onEnabled(Context context)
    {
        Diagnostics.d(TAG, "OnEnabled()");
        super.onEnabled(context);
        // Configuration must have the context and its properties before AppSettings is read on the
        // next line.
        Configuration.setApplicationContext(context);
        Configuration.InitializeProperties();
        if (AppSettings.getInstance().getUser().equals(""))
        {
        	// The null check keeps an existing handler, and with it any callbacks already pointed
        	// at it.
        	if(mHandler == null) mHandler = new MyHandler();
        	createAccount();
        }
        
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Each configured or migrated id is logged, and ids that are neither are still passed on.
        // No views are built here; every id in appWidgetIds goes to UpdateService afterwards.
        Configuration.setApplicationContext(context);
        for (int appWidgetId : appWidgetIds)
        {
        	WidgetDataCache dCache = WidgetDataCache.getInstance();
            if (dCache.isConfigured(appWidgetId))
            {
                Diagnostics.d(TAG, "onUpdate appWidgetId: " + appWidgetId);
            } else
            {
            	// Try to read from old format widgets
            	if(readPreviousVersionPrefs(context, appWidgetId))
                {
                    Diagnostics.w(TAG, "onUpdate previousversion widget, appWidgetId: " + appWidgetId);
                } else {
                    Diagnostics.w(TAG, "onUpdate Unconfigured widget, appWidgetId: " + appWidgetId);
                }
            }
        }

        // Ids are queued before the service is started, so the service finds them when it runs.
        UpdateService.requestUpdate(appWidgetIds);
        context.startService(new Intent(context, UpdateService.class));
    }

	/**
	 * Migrates one widget's settings from the "widgets" preferences file (mode 0, private) into
	 * WidgetDataCache. Keys are built from the id; for id 17 they are "17_widget_configured" and
	 * "17_widget_catid". When the configured flag is true, it copies the category id and starts at
	 * position 0 in play mode under this class name. It then deletes the old keys and returns
	 * true. Otherwise it changes nothing and returns false.
	 */
	private boolean readPreviousVersionPrefs(Context context, int appWidgetId) {
		boolean exist = false;
		String PREFS_NAME = "widgets";	    	
    	SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
		String namekey = String.valueOf(appWidgetId)+"_widget_configured";
		boolean config = mPrefs.getBoolean(namekey, false);
		// Might be from old version
		if(config){
			Diagnostics.d(TAG, "Found old format widget: " + appWidgetId);
			WidgetDataCache cache = WidgetDataCache.getInstance();
			WidgetDataCache.WidgetData widgetData = cache.getWidgetData(appWidgetId);
			namekey = String.valueOf(appWidgetId)+"_widget_catid";
			// A missing category key yields an empty catId, which getNextItem later treats as no
			// item.
			widgetData.catId = mPrefs.getString(namekey, "");
			widgetData.position = 0;
			widgetData.isConfigured = true;
			widgetData.isPlayMode = true;
			widgetData.className = NewsWidget.class.getName();

			// Removing the keys makes the migration happen at most once per id. A second call
			// reads the configured flag as false and returns false.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.remove(String.valueOf(appWidgetId)+"_widget_configured");
			editor.remove(String.valueOf(appWidgetId)+"_widget_catid");
			// The old position key is deleted without being read, so a migrated widget starts
			// again at its first item.
			editor.remove(String.valueOf(appWidgetId)+"_widget_position");
			editor.commit();

			// The record is written back only after the old keys are committed.
			cache.setWidgetData(appWidgetId, widgetData);
			Diagnostics.i(TAG, "Successfully converted old vesion to new: " + appWidgetId + " catId: " + widgetData.catId);
			exist = true;
		}
		return exist;
	}


    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Updates are removed from UpdateService before the stored configs are dropped. Each id in
        // the array is handled the same way, and an empty array only logs.
        Configuration.setApplicationContext(context);
        Diagnostics.w(TAG, "OnDeleted()");
        UpdateService.removeUpdate(appWidgetIds);
        for (int appWidgetId : appWidgetIds)
        {
            Diagnostics.d(TAG, "Deleting appWidgetId=" + appWidgetId);
            WidgetDataCache.getInstance().removeConfig(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }
    
    @Override
    public void onDisabled(Context context)
    {
        Diagnostics.w(TAG, "OnDisabled()");
        // Runs when the last widget of this class is removed. It stops the service and clears
        // every update (shared with the large widgets, so only when none of those remains) and
        // the stored widgets registered under this class name.
        if (!hasOtherWidgets(context, NewsWidget.class))
        {
            context.stopService(new Intent(context, UpdateService.class));
            UpdateService.removeUpdate(NewsWidget.class.getName());
        }
        WidgetDataCache.getInstance().removeAllWidgets(NewsWidget.class.getName());
        super.onDisabled(context);
    }

    /** Whether a widget of another provider class of this package is on the home screen. */
    protected static boolean hasOtherWidgets(Context context, Class<? extends NewsWidget> own)
    {
        // Checks every installed provider. It counts one only when it belongs to this app's
        // package, has a class name other than own, and has at least one placed widget. For
        // example, when own is NewsWidget and a second provider class of this package has two
        // widgets placed, the result is true. A provider with a null component is skipped.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (AppWidgetProviderInfo info : mgr.getInstalledProviders())
        {
            if (info.provider != null && context.getPackageName().equals(info.provider.getPackageName())
                    && !own.getName().equals(info.provider.getClassName())
                    && mgr.getAppWidgetIds(info.provider).length > 0)
            {
                return true;
            }
        }
        return false;
    }

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		Diagnostics.d(TAG, "OnReceive()-" + action);
		// A delete broadcast is unpacked here from its single-id extra and passed to onDeleted as
		// a one-element array. A missing extra reads as INVALID_APPWIDGET_ID and is ignored. Every
		// other action goes to the base class, which dispatches it to the other callbacks.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
		{
			final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
			{
				final int[] appWidgetIds = new int[1];
				appWidgetIds[0] = appWidgetId;
				this.onDeleted(context, appWidgetIds);
			}
		}
		else
		{
			super.onReceive(context, intent);
		}
	}
    

	/**
	 * Builds the views for one widget. direction is added to the stored position (for example +1,
	 * -1 or 0), and refresh forces a server refresh. It gives three outcomes: an item gives a
	 * score or news layout; no item but a known bookmark gives the loading layout with a status
	 * message; an unknown bookmark gives the initial layout, whose button opens configuration.
	 */
	public static RemoteViews buildUpdate(Context context, int appWidgetId, int direction, boolean refresh)
	{
		RemoteViews views = null;
		Diagnostics.d(TAG, "Building update: " + appWidgetId);
		Configuration.setApplicationContext(context);
		// As a static entry point this does not rely on onEnabled having run, so it initializes
		// Configuration itself before any cache is read.
		Configuration.InitializeProperties();
		WidgetDataCache dCache = WidgetDataCache.getInstance();
		String groupId = dCache.getCategoryId(appWidgetId);
		Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(groupId);
		Resources res = context.getResources();
		
	    Intent configIntent = new Intent(context, WidgetConfigureActivity.class);
	    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    configIntent.putExtra("widgetId", appWidgetId);
	    // appWidgetId is the request code, so each widget keeps its own pending intent.
	    // FLAG_UPDATE_CURRENT replaces the extras of an existing one. The id is sent under both
	    // the platform extra and "widgetId".
	    PendingIntent pendingConfigIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    

        int position = dCache.getPosition(appWidgetId);
		Diagnostics.d(TAG, "Bookmark is at position: " + position + " direction:" + direction);
		BaseItem nItem = getNextItem(context, appWidgetId, groupId, position, direction, refresh);
		if (nItem != null)
		{
			// Taken before any duplicate is resolved, so STORY_ID in the click intent is the id as
			// listed in the bookmark, while the resolved item supplies what is shown.
			String originalItemId = nItem.getId();
			
	        if(nItem.isDupItem())
	        {
	        	nItem = nItem.resolveDupItem();
	        }

	        if (nItem.isSoccerContent())
			{
				SoccerEvent soccerEvent = (SoccerEvent) nItem.getParsedContent();
				if (soccerEvent != null)
				{
					// Only two-participant events get a score layout. Otherwise, or when parsing
					// gave null, views stays null and the news layout below is used.
					if(soccerEvent.getParticipantCount() == 2)
					{
						views = new RemoteViews(context.getPackageName(), R.layout.widget_soccer);
						views = getSoccerViews(context, views, nItem , appWidgetId);
					}
				}
			} else if (nItem.isFootballContent())
			{
				FootballEvent event = (FootballEvent) nItem.getParsedContent();
				if (event != null)
				{
					if(event.getParticipantCount() == 2)
					{
						views = new RemoteViews(context.getPackageName(), R.layout.widget_football);
						views = getFootballViews(context, views, nItem , appWidgetId);
					}
				}
			}

	        // Reached for any item that is not a two-participant soccer or football event.
	        if(views == null)
	        {
	        	views = new RemoteViews(context.getPackageName(), R.layout.widget_news);
				Enclosure thumb = null;
	            // With image downloads off, thumb stays null and the item gets a stock drawable:
	            // rss_thumb for feeds and thumb for anything else.
	            if (AppSettings.getInstance().getDownloadImages())
	            {
	    			thumb = nItem.getThumbnail();
	    		}
	    		if (thumb != null)
	    		{
	    			Bitmap bitmap = thumb.getBitmap();
	    			if(bitmap != null)
	    			{
	    				views.setImageViewBitmap(R.id.headline_image, bitmap);
	    			} else
	    			{
	    				int imageId = Utils.getDrawableResource(context, groupId, true);
	    				views.setImageViewResource(R.id.headline_image, imageId);
	    				thumb.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
	    			}
	    		} else
	    		{
	    			if(nItem.isFeed())
	    			{
	    				views.setImageViewResource(R.id.headline_image, R.drawable.rss_thumb);
	    			} else
	    			{
	    				views.setImageViewResource(R.id.headline_image, R.drawable.thumb);
	    			}
	    		}
		    	// Undated items get a blank timestamp. Others show the time elapsed from now to
		    	// the item's timestamp, as formatted by Utils.formatTimeSince.
		    	if(!nItem.isUndated())
		    	{
	    			long now = new Date().getTime();
	            	String formated_time = Utils.formatTimeSince(context, now, nItem.getTimestampLong());    	
		        	views.setTextViewText(R.id.timestamp, formated_time);
		    	}
		    	else
		    	{
		        	views.setTextViewText(R.id.timestamp, "");			    	
		    	}
				
	            // The span covers the whole title: bold while the story is unread, normal once
	            // read.
	            SpannableString s = new SpannableString(nItem.getTitle());    	
	            if(nItem.isStoryRead())
	            {
	            	s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nItem.getTitle().length(),0);
	            }
	            else
	            {
	            	s.setSpan(new StyleSpan(Typeface.BOLD), 0, nItem.getTitle().length(),0);
	            }
				views.setTextViewText(R.id.headline_title,s);
	        }

	        Intent itemIntent = null;
	        // Photos open ImageViewerActivity and all other items open ItemViewerActivity. This
	        // pending intent shares the appWidgetId request code with the config intent but
	        // targets a different activity, so the two stay distinct.
	        if(nItem.isPhoto())
	        {
	        	itemIntent = new Intent(context, ImageViewerActivity.class);
	        }
	        else
	        {
	        	itemIntent = new Intent(context, ItemViewerActivity.class);
	        }
	        itemIntent.putExtra("restoreState", false);
	        itemIntent.putExtra("BOOKMARKID", groupId);
	        itemIntent.putExtra("STORY_ID", originalItemId);
	        itemIntent.putExtra("widgetId", appWidgetId);
			Diagnostics.d(TAG, "UpdateIntent:" + originalItemId);
			PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, itemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.story_layout, pending);
			
			// An unknown bookmark leaves the category text empty instead of failing.
			String groupName = (bmark != null) ? bmark.Label : "";
			views.setTextViewText(R.id.category, groupName);
			views.setOnClickPendingIntent(R.id.title_layout, pendingConfigIntent);
		}
		else if(bmark !=null)
		{
			// getNextItem writes these values when it gets as far as reading the items. If it
			// returned early, the values stored by an earlier call are used.
			int count = dCache.getCount(appWidgetId);
			boolean serverUpdating = dCache.getServerUpdating(appWidgetId);
			views = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
			views.setTextViewText(R.id.category, bmark.Label);
			// Shows "no scores" or "no stories" only when the list is empty and no server refresh
			// was started. Otherwise it shows the loading text, because a refresh may still fill
			// the list.
			if(count == 0 && !serverUpdating)
			{
		    	if( bmark.isSportsScore())
		    	{
		    		views.setTextViewText(R.id.loading, res.getString(R.string.no_scores));
				}
		    	else
		    	{
					views.setTextViewText(R.id.loading, res.getString(R.string.no_stories));
		    	}
			}
			else
			{
				views.setTextViewText(R.id.loading, res.getString(R.string.loading_headlines));
			}
			Diagnostics.w(TAG,"buildUpdate couldn't find data"+ " - count: " + count + " server updating? " + serverUpdating);
			views.setOnClickPendingIntent(R.id.title_layout, pendingConfigIntent);
		}
		else
			{
				Diagnostics.w(TAG,"buildUpdate bookmark is null - category not found");
				views = new RemoteViews(context.getPackageName(), R.layout.widget_initial);
				views.setOnClickPendingIntent(R.id.widget_config, pendingConfigIntent);
			}
		return views;
	}

	
	/**
	 * Expects parsed content that is a SoccerEvent with two participants, as buildUpdate checks
	 * before calling. Position 0 is the home team and position 1 the away team. A loaded logo is
	 * shown. A missing bitmap gets a hidden placeholder and a listener for this widget. The time
	 * field gets a score or a status text from the status switch, at size 14, or 12 for the longer
	 * status texts.
	 */
	public static RemoteViews getSoccerViews(Context context,RemoteViews views, BaseItem nItem , int appWidgetId)
	{
		SoccerEvent soccerEvent = (SoccerEvent) nItem.getParsedContent();
		SoccerTeam hTeam = (SoccerTeam) soccerEvent.getParticipantByPosition(0);
		SoccerTeam aTeam = (SoccerTeam) soccerEvent.getParticipantByPosition(1);
		Resources resources = context.getResources();
		float textSize = 14;
		
		if (hTeam.hasParticipantLogo())
		{
			Enclosure imageEnclosure = hTeam.getParticipantLogoEnclosure();
			if (imageEnclosure != null)
			{
				// The logo is requested at a square size that Utils.getPixels derives from 30,
				// before getBitmap is called.
				int pixels = Utils.getPixels(context, 30);
				imageEnclosure.setImageSize(pixels, pixels);
				Bitmap bitmap = imageEnclosure.getBitmap();
				if(bitmap!= null)
				{
					views.setImageViewBitmap(R.id.home_logo, bitmap);
					views.setViewVisibility(R.id.home_logo, View.VISIBLE);
				} else 
				{
					views.setImageViewResource(R.id.home_logo, R.drawable.onebyone);
					// INVISIBLE rather than GONE keeps the logo's space, so the layout does not
					// shift when the image arrives later.
					views.setViewVisibility(R.id.home_logo, View.INVISIBLE);
					imageEnclosure.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
				}
			}
		} else {
			views.setImageViewResource(R.id.home_logo, R.drawable.onebyone);
			views.setViewVisibility(R.id.home_logo, View.INVISIBLE);
		}
		if (aTeam.hasParticipantLogo())
		{
			Enclosure imageEnclosure = aTeam.getParticipantLogoEnclosure();
			if (imageEnclosure != null)
			{
				int pixels = Utils.getPixels(context, 30);
				imageEnclosure.setImageSize(pixels, pixels);
				Bitmap bitmap = imageEnclosure.getBitmap();
				if(bitmap!= null)
				{
					views.setImageViewBitmap(R.id.away_logo, bitmap);
					views.setViewVisibility(R.id.away_logo, View.VISIBLE);
				}
				else
				{
					views.setImageViewResource(R.id.away_logo, R.drawable.onebyone);
					views.setViewVisibility(R.id.away_logo, View.INVISIBLE);
					imageEnclosure.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
				}
			}
		} else {
			views.setImageViewResource(R.id.away_logo, R.drawable.onebyone);
			views.setViewVisibility(R.id.away_logo, View.INVISIBLE);
		}

		views.setTextViewText(R.id.home_team, hTeam.getFullName());
		views.setTextViewText(R.id.away_team, aTeam.getFullName());
        String group = soccerEvent.getGroup();
        // When the event has no group text, the round name is shown instead.
        if(group.length() == 0)
        {
        	group = soccerEvent.getRound();
        }
		views.setTextViewText(R.id.group, group);

		views.setTextViewText(R.id.date, soccerEvent.getFormatedEventDateShort());
		views.setTextViewText(R.id.site, soccerEvent.getSiteName());

		String time_status = null;
		String match_info = null;
		int hShootoutScored = hTeam.getShotsShootoutScoredInt();
		int aShootoutScored = aTeam.getShotsShootoutScoredInt();
		String shootout_score = "";
		// Kicks taken in a shootout go on a second line. For example, home 4 and away 3 give "\n(4
		// - 3)". It is appended only in the finished and shootout states, for example "1 - 1\n(4 -
		// 3)".
		if(hShootoutScored > 0 || aShootoutScored > 0)
		{
			shootout_score = "\n("+ hShootoutScored + " - " + aShootoutScored + ")";
		}
		// Event status codes: 1 prematch, 2 in play, 3 finished, 4 postponed,
		// 6 canceled, 7 delayed, 8 halftime, 9 penalty shootout, 10 abandoned
		switch (soccerEvent.getEventStatus())
		{
		case 1:
			// Before the match the start time replaces the score, at the smaller size.
			time_status = soccerEvent.getStartTime();
			match_info = resources.getString(R.string.soccer_prematch);
			textSize = 12;
			break;
			
		case 3:
			time_status = hTeam.getScore() + " - " + aTeam.getScore();
			if(shootout_score.length() >0)
			{
				time_status += shootout_score;
			}
			match_info = resources.getString(R.string.soccer_played);
			break;
			
		case 2:
			time_status = hTeam.getScore() + " - " + aTeam.getScore();
			// While in play, the match info line shows the elapsed minutes from the event instead
			// of a fixed string.
			match_info = soccerEvent.getMinutesElapsed();
			break;

		case 8:
			time_status = hTeam.getScore() + " - " + aTeam.getScore();
			match_info = resources.getString(R.string.halftime);
			break;
			
		case 4:
			time_status = resources.getString(R.string.soccer_posponed);
			match_info = resources.getString(R.string.soccer_posponed);
			textSize = 12;
			break;

		case 9:
			time_status = hTeam.getScore() + " - " + aTeam.getScore();
			if(shootout_score.length() >0)
			{
				time_status += shootout_score;
			}
			match_info = resources.getString(R.string.penalty_shootout);
			break;
			
		case 7:
			time_status = resources.getString(R.string.soccer_delayed);
			match_info = resources.getString(R.string.soccer_delayed);
			textSize = 12;
			break;
			
		case 6:
			time_status = resources.getString(R.string.soccer_canceled);
			match_info = resources.getString(R.string.soccer_canceled);
			textSize = 12;
			break;
			
		case 10:
			time_status = resources.getString(R.string.soccer_canceled);
			match_info = resources.getString(R.string.soccer_canceled);
			textSize = 12;
			break;
			
		default:
			// An unknown status sets null text on both fields, which leaves them showing nothing
			// at the default size 14.
			time_status = null;
			match_info = null;
			break;
		}
		views.setTextViewText(R.id.match_info, match_info);
		views.setTextViewText(R.id.time, time_status);
		// Calls setTextSize(float) on the TextView remotely, so the size is in the TextView's
		// default unit.
		views.setFloat(R.id.time, "setTextSize", textSize);
		return views;
	}


	/**
	 * Fills the football card for a two-participant event, with the home team at position 0.
	 * Unlike the soccer version, a team without a logo only has the view hidden, and the TV
	 * channel is shown. Scores are set only while in play, at halftime or at the final. The final
	 * adds an overtime marker and a winner marker.
	 */
	public static RemoteViews getFootballViews(Context context,RemoteViews views, BaseItem nItem, int appWidgetId)
	{
		FootballEvent event = (FootballEvent) nItem.getParsedContent();
		FootballTeam hTeam = (FootballTeam) event.getParticipantByPosition(0);
		FootballTeam aTeam = (FootballTeam) event.getParticipantByPosition(1);
		Resources resources = context.getResources();
		
		if (hTeam.hasParticipantLogo())
		{
			Enclosure imageEnclosure = hTeam.getParticipantLogoEnclosure();
			if (imageEnclosure != null)
			{
				int pixels = Utils.getPixels(context, 30);
				imageEnclosure.setImageSize(pixels, pixels);
				Bitmap bitmap = imageEnclosure.getBitmap();
				if(bitmap!= null)
				{
					views.setImageViewBitmap(R.id.home_logo, bitmap);
					views.setViewVisibility(R.id.home_logo, View.VISIBLE);
				}
				else
				{
					views.setImageViewResource(R.id.home_logo, R.drawable.onebyone);
					views.setViewVisibility(R.id.home_logo, View.INVISIBLE);
					imageEnclosure.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
				}
			}
		}
    	else
    	{
			views.setViewVisibility(R.id.home_logo, View.INVISIBLE);
    	}
		if (aTeam.hasParticipantLogo())
		{
			Enclosure imageEnclosure = aTeam.getParticipantLogoEnclosure();
			if (imageEnclosure != null)
			{
				int pixels = Utils.getPixels(context, 30);
				imageEnclosure.setImageSize(pixels, pixels);
				Bitmap bitmap = imageEnclosure.getBitmap();
				if(bitmap!= null)
				{
					views.setImageViewBitmap(R.id.away_logo, bitmap);
					views.setViewVisibility(R.id.away_logo, View.VISIBLE);
				} else {
					views.setImageViewResource(R.id.away_logo, R.drawable.onebyone);
					views.setViewVisibility(R.id.away_logo, View.INVISIBLE);
					imageEnclosure.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
				}
			}
		} else {
			views.setViewVisibility(R.id.away_logo, View.INVISIBLE);
		}
		
		views.setTextViewText(R.id.tv_channel, event.getTVChannel());
		
		views.setTextViewText(R.id.home_team,hTeam.getFullName());
		views.setTextViewText(R.id.away_team,aTeam.getFullName());

        String score_string = "";
        boolean show_score = false;
        // Event status codes: 1 pregame, 2 in play, 3 final, 4 postponed,
        // 5 rescheduled, 6 canceled, 7 delayed, 8 halftime
        switch(event.getEventStatus())
        {
        	case 1:
        		score_string = event.getStartTime();
        		break;
				
        	case 2:
        		// In play, this shows the short period name from Utils followed by the time
        		// remaining, for example a period label then "5:32".
        		score_string = Utils.formatPeriodShort(context, event.getPeriod(), event.getEventStyle()) + " " + event.getTimeRemaining();
        		show_score = true;
        		break;

        	case 3:
        		show_score = true;
        		score_string = resources.getString(R.string.sports_final);
				// There are 4 regulation periods, or 2 for event style 1. More sub-scores than
				// that on either team adds "/" plus the overtime string. For example, style 1 with
				// 3 sub-scores, or another style with 5.
				int regulation_periods = 4;
				// Event style 1 plays two regulation periods
				if(event.getEventStyle() == 1)
				{
					regulation_periods = 2;
				}
				if(hTeam.getSubScoreCount() > regulation_periods || aTeam.getSubScoreCount() > regulation_periods)
				{
					score_string += "/" + context.getString(R.string.sports_ot);
				}
				// Both winner markers are hidden first, so at most one is visible. The home team
				// is checked first, so if both teams have outcome 1 only the home marker shows.
				views.setViewVisibility(R.id.home_winner,View.INVISIBLE);
				views.setViewVisibility(R.id.away_winner,View.INVISIBLE);
				if(hTeam.getEventOutcome() == 1)
				{
					views.setViewVisibility(R.id.home_winner,View.VISIBLE);
				} else if(aTeam.getEventOutcome() == 1)
				{
					views.setViewVisibility(R.id.away_winner,View.VISIBLE);
				}
        		break;

        	case 8:
        		score_string = resources.getString(R.string.halftime);
        		show_score = true;
        		break;

        	case 4:
        		score_string = resources.getString(R.string.sports_posponed);
        		break;
        		
        	case 5:
        		score_string = resources.getString(R.string.sports_rescheduled);
        		break;
        		
        	case 7:
        		score_string = resources.getString(R.string.sports_delayed);
        		break;
        		
        	case 6:
        		score_string = resources.getString(R.string.sports_canceled);
        		break;

        	default:
        		break;
        }

        // Without show_score, the score views keep whatever text the football layout holds.
        if(show_score)
        {
        	views.setTextViewText(R.id.home_score, hTeam.getScore());	
        	views.setTextViewText(R.id.away_score, aTeam.getScore());
        }
		views.setTextViewText(R.id.time, score_string);
		
		return views;
	}


	
	/**
	 * Collects the items of the bookmark, moves the widget's position by
	 * direction (wrapping around at both ends) and returns the item there.
	 * Starts a content refresh when forced or when the cached items are stale.
	 */
	public static BaseItem getNextItem(Context context, int appWidgetId, String bookmarkId, int position, int direction, boolean forceRefresh)
	{
		// Returns null before touching any cache when there is no bookmark id, no adapter can be
		// created or the adapter has no items cache. In those cases count, serverUpdating and
		// position stay as previously stored.
		if (bookmarkId == null || bookmarkId.length() <= 0)
		{
			return null;
		}

		BaseItemsAdapter adapter = BaseItemsAdapter.createItemsAdapter(context, null, bookmarkId);
		if (adapter == null)
		{
			return null;
		}
        // This is called before the items cache and the buckets are read below.
        adapter.updateAvailableItems(false, false);
        boolean serverRefresh = false;

		BookmarkItem bItem = adapter.getItemsCache();
		if(bItem == null) return null;
		boolean stale = bItem.isStale();
		Diagnostics.w(TAG, "bItem is stale: " + stale + " refresh: " + forceRefresh);
		// The refresh runs on its own thread, and this call still returns the items held now.
		// serverRefresh is stored below, so buildUpdate shows the loading text instead of "no
		// stories" while the list is empty.
		if (forceRefresh || stale)
		{
			Thread thread = new Thread(new WidgetUpdateContent(context, appWidgetId, bookmarkId));
			thread.start();
			serverRefresh = true;
		}
		ArrayList<BaseItem> mItems = new ArrayList<BaseItem>();
		int size = 0;
		// Bucketed adapters are flattened in bucket order, and other adapters are read as a flat
		// list. In both cases entries that are not BaseItem are skipped and do not count toward
		// size.
		int num_groups = adapter.getBucketCount();
		if(num_groups > 0)
		{
	        for (int i = 0; i < num_groups; i++)
	        {
	            int num_items = adapter.getBucketItemsCount(i);
	            for (int j = 0; j < num_items; j++)
	            {
	                Object item_object = adapter.getBucketItem(i, j);
	                if (item_object instanceof BaseItem)
	                {
	                	mItems.add((BaseItem) item_object);
		                ++size;
	                }
	            }
	        }
		} else
		{
			int num_items = adapter.getCount();
			for (int i = 0; i < num_items; i++)
			{
				Object item_object = adapter.getItem(i);
				if (item_object instanceof BaseItem)
				{
					mItems.add((BaseItem) item_object);
					++size;
				}
			}
		}
		WidgetDataCache dCache = WidgetDataCache.getInstance();
		// Stored even when size is 0, so buildUpdate can choose between the empty and loading
		// messages.
		dCache.setCount(appWidgetId, size);
		dCache.setServerUpdating(appWidgetId,  serverRefresh);

		if (size > 0)
		{
	        // Wrapping is not modulo: any overshoot goes to 0 and any undershoot to size - 1. With
	        // size 5, position 4 and +1 gives 0, position 0 and -1 gives 4, and position 3 and +3
	        // gives 0. A stored position of 7 after the list shrank to 3 gives 0 with direction 0.
	        position += direction;
            if (position >= size)
            {
                position = 0;
            } else if (position < 0)
            {
                position = size - 1;
            }
            Diagnostics.d(TAG, "getNextItem:position{ " + position + " } size { "+ size + " }");
            // The new position is saved so the next call steps from the item now shown.
            WidgetDataCache.getInstance().setPosition(appWidgetId, position);
	        return mItems.get(position);
		}
		return null;
	}
}
