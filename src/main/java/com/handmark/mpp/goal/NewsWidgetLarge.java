/*
 * Builds the RemoteViews for the large news widget. buildUpdate looks up the widget's category in
 * WidgetDataCache and GroupDataCache, asks NewsWidget.getNextItem for the item in the requested
 * direction, and lays it out either as a two-team soccer or football score or as a news story with
 * thumbnail, timestamp, headline and summary. It then wires the story area, arrows, refresh, play
 * and title bar to PendingIntents that open a viewer or the configuration activity, or send an
 * action to UpdateService, which calls buildUpdate again. With no item it falls back to a loading,
 * empty or initial-setup layout, and onDisabled clears this class's cached widget state.
 */
package com.handmark.mpp.goal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.util.Date;

/**
 * Reuses NewsWidget's item selection; UpdateService reaches buildUpdate here by comparing the
 * widget provider's class name with this class.
 */
public class NewsWidgetLarge extends NewsWidget {

    private static final String TAG = "mpp:NewsWidgetLarge";

    @Override
    public void onDisabled(Context context) {

        Diagnostics.w(TAG, "OnDisabled()");
        // Stops the worker service and drops queued updates once no widget of any size remains.
        // removeUpdate ignores its argument and clears every queued request, including requests
        // for other widget classes.
        if (!hasOtherWidgets(context, NewsWidgetLarge.class)) {
            context.stopService(new Intent(context, UpdateService.class));
            UpdateService.removeUpdate(NewsWidgetLarge.class.getName());
        }

        // Called whether or not other widgets remain, unlike the service shutdown above.
        WidgetDataCache.getInstance().removeAllWidgets(NewsWidgetLarge.class.getName());
    }

    /**
     * direction is handed to getNextItem (UpdateService passes -1, 0 or 1), and refresh marks a
     * refresh in progress, which also swaps the refresh button to a stop icon; this also runs on
     * the UpdateService worker thread.
     */
    public static RemoteViews buildUpdate(Context context, int appWidgetId, int direction, boolean refresh) {

        Diagnostics.d(TAG, "Building update: " + appWidgetId);
        
        Configuration.setApplicationContext(context);
        Configuration.InitializeProperties();

        WidgetDataCache dCache = WidgetDataCache.getInstance();
        // The category id may match no bookmark; bmark is then null, the category label is blank,
        // and if no item is found the initial-setup layout is shown.
        String groupId = dCache.getCategoryId(appWidgetId);
        Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(groupId);

        Resources res = context.getResources();
        RemoteViews views = null;
        
        Intent configure = new Intent(context, WidgetConfigureActivity.class);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configure.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);

        // Using the widget id as request code keeps one configuration PendingIntent per widget,
        // and FLAG_UPDATE_CURRENT replaces its extras instead of keeping stale ones.
        PendingIntent pendingConfig = PendingIntent.getActivity(context, appWidgetId, configure,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int position = dCache.getPosition(appWidgetId);
        Diagnostics.d(TAG, "Bookmark is at position: " + position + " direction:" + direction);

        // A null result leads to the loading, empty or initial layouts in the else branch below.
        BaseItem nItem = NewsWidget.getNextItem(context, appWidgetId, groupId ,position, direction, refresh);

        if (nItem != null) {

            //store off the id of the one we want
            String originalItemId = nItem.getId();

            //get the resolved item - are we using a dup or original one?
            nItem = nItem.isDupItem() ? nItem.resolveDupItem() : nItem;

            // Score layouts are used only for soccer or football events with exactly two
            // participants; any other count or a null parsed event leaves views null and falls
            // through to the news layout.
            if (nItem.isSoccerContent()) {
                SoccerEvent event = (SoccerEvent) nItem.getParsedContent();
                if (event != null) {
                    if (event.getParticipantCount() == 2) {
                        views = new RemoteViews(context.getPackageName(), R.layout.widget_soccer_large);
                        views = getSoccerViews(context, views, nItem, appWidgetId);
                    }
                }
            } else if (nItem.isFootballContent()) {
                FootballEvent event = (FootballEvent) nItem.getParsedContent();
                if (event != null) {
                    if (event.getParticipantCount() == 2) {
                        views = new RemoteViews(context.getPackageName(), R.layout.widget_football_large);
                        views = getFootballViews(context, views, nItem, appWidgetId);
                    }
                }
            } 
            
            // Also reached when getSoccerViews or getFootballViews returns null, so the news
            // layout is the fallback for every item.
            if (views == null) {

                views = new RemoteViews(context.getPackageName(), R.layout.widget_news_large);

                // Story Image
                Enclosure thumb = null;
                // With image downloading turned off no thumbnail is looked up, so the default
                // artwork below is shown.
                if (AppSettings.getInstance().getDownloadImages()) {
                    thumb = nItem.getThumbnail();
                }
                if (thumb != null) {
                    Bitmap bitmap = thumb.getBitmap();
                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.headline_image, bitmap);
                        views.setViewVisibility(R.id.headline_image, View.VISIBLE);
                    } else {
                        // The bitmap is not loaded yet: the category's placeholder drawable is
                        // shown now and a listener bound to this widget id is registered on the
                        // enclosure.
                        int drawableId = Utils.getDrawableResource(context, groupId, true);
                        views.setImageViewResource(R.id.headline_image, drawableId);
                        views.setViewVisibility(R.id.headline_image, View.VISIBLE);
                        thumb.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
                    }
                } else {
                    // show default image
                    if (nItem.isFeed()) {
                        // RSS feed items get their own default thumbnail; other items get the
                        // generic one.
                        views.setImageViewResource(R.id.headline_image, R.drawable.rss_thumb);
                    } else {
                        views.setImageViewResource(R.id.headline_image, R.drawable.thumb);
                    }
                    views.setViewVisibility(R.id.headline_image, View.VISIBLE);
                }

                // Timestamp
                if (!nItem.isUndated()) {
                    // The time is rendered relative to now as static text, so it only advances
                    // when the widget is rebuilt.
                    long now = new Date().getTime();
                    String formated_time = Utils.formatTimeSince(context, now, nItem.getTimestampLong());
                    views.setTextViewText(R.id.timestamp, formated_time);
                } else {
                    // Undated items show an empty timestamp.
                    views.setTextViewText(R.id.timestamp, "");
                }

                // Set Headline
                SpannableString headline = new SpannableString(nItem.getTitle());
                // Unread stories are bold and read ones normal; the span covers the whole title.
                if (nItem.isStoryRead())
                    headline.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, nItem.getTitle().length(), 0);
                else
                    headline.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, nItem.getTitle().length(), 0);
                views.setTextViewText(R.id.headline_title, headline);

                // News Summary
                String storyTxt = nItem.getAbstractText();
                if (storyTxt != null && storyTxt.length() > 0) {
                    // <br/> becomes a newline before the general tag strip, which would otherwise
                    // delete it; the non-greedy pattern removes each tag on its own, so
                    // "a<br/><b>b</b>" becomes "a\nb" instead of losing the text between tags.
                    storyTxt = storyTxt.replaceAll("\\<br/>", "\n"); 
                    storyTxt = storyTxt.replaceAll("\\<.*?>",""); 
                }
                // A null or empty abstract is passed to the view unchanged.
                views.setTextViewText(R.id.story_summary, storyTxt);
            }

            // Story Viewer Click
            Intent intent = null;
            // Photo items open the image viewer; every other item opens the item viewer.
            if (nItem.isPhoto()) {
                intent = new Intent(context, ImageViewerActivity.class);
            } else {
                intent = new Intent(context, ItemViewerActivity.class);
            }
            
            intent.putExtra("restoreState", false);
            intent.putExtra("BOOKMARKID", groupId);
            // Carries the id captured before dup resolution, not the resolved item's id.
            intent.putExtra("STORY_ID", originalItemId);
            intent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);

            Diagnostics.d(TAG, "UpdateIntent:" + originalItemId );  

            // Shares the widget id request code with the configuration PendingIntent but targets a
            // different activity, so the two do not replace each other.
            PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.story_layout, pending);

            int pos = dCache.getPosition(appWidgetId);
            // The left arrow is live only after the first item, position 0 being the first.
            if (pos > 0) {
                Intent updatePrev = new Intent(UpdateService.ACTION_PREV);
                updatePrev.setClass(context, UpdateService.class);
                updatePrev.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);

                views.setOnClickPendingIntent(R.id.left, PendingIntent.getService(context, appWidgetId, updatePrev,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.left, R.drawable.widget_previous);
            } else {
                // ACTION_DISABLED carries no widget id and onStart returns on it without starting
                // the worker, so tapping a disabled arrow does nothing.
                Intent updatePrev = new Intent(UpdateService.ACTION_DISABLED);
                updatePrev.setClass(context, UpdateService.class);
                views.setOnClickPendingIntent(R.id.left, PendingIntent.getService(context, appWidgetId, updatePrev,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.left, R.drawable.widget_previous_disabled);
            }

            int count = dCache.getCount(appWidgetId);
            // The last valid index is count - 1: with 5 items the right arrow works at positions 0
            // to 3 and is disabled at 4, and with 0 items count becomes -1, so it is disabled.
            count = count - 1;
            if (pos < count) {
                Intent updateNext = new Intent(UpdateService.ACTION_NEXT);
                updateNext.setClass(context, UpdateService.class);
                updateNext.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);

                views.setOnClickPendingIntent(R.id.right, PendingIntent.getService(context, appWidgetId, updateNext,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.right, R.drawable.widget_next);
            } else {
                Intent updateNext = new Intent(UpdateService.ACTION_DISABLED);
                updateNext.setClass(context, UpdateService.class);
                views.setOnClickPendingIntent(R.id.right, PendingIntent.getService(context, appWidgetId, updateNext,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.right, R.drawable.widget_next_disabled);
            }

            // While a refresh is in progress the button shows a stop icon and sends
            // ACTION_DISABLED, so repeated taps queue no further refresh.
            if (refresh) {
                Intent pushRefresh = new Intent(UpdateService.ACTION_DISABLED);
                pushRefresh.setClass(context, UpdateService.class);
                views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(context, appWidgetId, pushRefresh,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.refresh, R.drawable.widget_stop_dark);
            } else {
                Intent pushRefresh = new Intent(UpdateService.ACTION_REFRESH);
                pushRefresh.setClass(context, UpdateService.class);
                pushRefresh.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
                views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(context, appWidgetId, pushRefresh,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.refresh, R.drawable.widget_refresh);
            }

            // Tapping play makes UpdateService toggle play mode; the icon shows pause while
            // auto-advance is on.
            Intent pushPlay = new Intent(UpdateService.ACTION_PLAY);
            pushPlay.setClass(context, UpdateService.class);
            pushPlay.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
            views.setImageViewResource(R.id.play, dCache.isPlayMode(appWidgetId) ? R.drawable.widget_pause
                    : R.drawable.widget_play);
            views.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, appWidgetId, pushPlay,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // Category label
            views.setTextViewText(R.id.category, bmark != null ? bmark.Label : "");
            // Tapping the title bar opens the configuration activity for this widget.
            views.setOnClickPendingIntent(R.id.title_layout, pendingConfig);

        } else {

            if (bmark != null) {
                int count = dCache.getCount(appWidgetId);
                boolean serverUpdating = dCache.getServerUpdating(appWidgetId);
                views = new RemoteViews(context.getPackageName(), R.layout.widget_loading_large);
                views.setTextViewText(R.id.category, bmark.Label);

                // "No stories" or "no scores" is shown only when the cache holds no items and no
                // server update is running; otherwise the loading text is shown.
                if (count == 0 && !serverUpdating) {
                    if (bmark.isSportsScore())
                        views.setTextViewText(R.id.loading, res.getString(R.string.no_scores));
                    else
                        views.setTextViewText(R.id.loading, res.getString(R.string.no_stories));                    
                } else {
                    views.setTextViewText(R.id.loading, res.getString(R.string.loading_headlines));                    
                }
                Diagnostics.w(TAG, "buildUpdate couldn't find data - count: " + count + " server updating? " + serverUpdating);
                views.setOnClickPendingIntent(R.id.title_layout, pendingConfig);
            } else {
                Diagnostics.w(TAG, "buildUpdate bookmark is null - category not found");
                // No bookmark for this widget's category: the initial layout is shown and its
                // button opens configuration.
                views = new RemoteViews(context.getPackageName(), R.layout.widget_initial);
                views.setOnClickPendingIntent(R.id.widget_config, pendingConfig);
            }
        }

        // Never null here: every branch above assigns a layout.
        return views;
    }
}
