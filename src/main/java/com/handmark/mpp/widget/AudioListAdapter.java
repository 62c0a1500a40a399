/*
 * Adapter for a list of audio stories, built on NewsItems1Adapter: tapping a row toggles playback,
 * the context menu's play and pause items start or pause the story's audio, and the static getView
 * fills an audio_item row. Playback state is kept by ContentUtils per audio URL, and rows read it
 * back through isPlayingAudio to choose the play or pause icon. For that reason, each handler
 * refreshes the list after changing playback.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class AudioListAdapter extends NewsItems1Adapter {

    public AudioListAdapter(Context ctx, String sectionId, BaseAdapter impl, int noitems_stringid) {
        super(ctx, sectionId, impl, noitems_stringid);
    }

    /**
     * Returns true for any BaseItem, even one without an audio URL, and false without refreshing
     * for any other object.
     */
    @Override
    public boolean onItemClicked(Object item) {
        boolean handled = false;
        if (item instanceof BaseItem) {
            BaseItem story = (BaseItem) item;
            String audio_url = story.getAudioUrl();
            // Tapping the item that is playing pauses it. Any other tap on an item with audio
            // starts playback and counts a full-story view.
            if (ContentUtils.isPlayingAudio(audio_url)) {
                ContentUtils.pauseAudio(mContext, audio_url);
            } else if (audio_url != null) {
                ContentUtils.playAudio(mContext, audio_url, this);
                story.reportFullStoryView();
            }
            // The handler is created on the first click if none exists yet, before onChange runs.
            if (mHandler == null) {
                mHandler = new Handler();
            }
            onChange();
            handled = true;
        }
        return handled;
    }

    /**
     * The play and pause menu ids use the application context rather than mContext; every other id
     * is passed to the superclass. Both ids report handled even when the story has no audio URL,
     * and notifyDataSetInvalidated makes rows redraw their icons.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem mitem, Object ibase) {
        boolean handled = false;
        if (mitem.getItemId() == R.id.playaudio && (ibase instanceof BaseItem)) {
            BaseItem story = (BaseItem) ibase;
            String audio_url = story.getAudioUrl();
            if (audio_url != null) {
                ContentUtils
                        .playAudio(Configuration.getApplicationContext(), audio_url, this);
                notifyDataSetInvalidated();
                story.reportFullStoryView();
            }
            handled = true;
        } else if (mitem.getItemId() == R.id.pauseaudio && (ibase instanceof BaseItem)) {
            BaseItem story = (BaseItem) ibase;
            String audio_url = story.getAudioUrl();
            if (audio_url != null) {
                ContentUtils.pauseAudio(Configuration.getApplicationContext(), audio_url);
                notifyDataSetInvalidated();
            }
            handled = true;
        } else {
            handled = super.onMenuItemSelected(mitem, ibase);
        }
        return handled;
    }

    /**
     * Static, so it can fill rows for any BaseItemsAdapter; ibase must be a BaseItem or the cast
     * throws.
     */
    public static View getView(Object ibase, BaseItemsAdapter adapter, View itemview, int pos) {
        BaseItem itemstory = (BaseItem) ibase;
        // reuse the recycled view only when it is an audio row
        if (!(itemview != null && itemview.getId() == R.id.audio_layout)) {
            itemview = adapter.mLayoutInflater.inflate(
                    R.layout.audio_item,
                    null);
        }
        TextView title = (TextView) itemview.findViewById(R.id.headline_title);
        // Unread stories get a bold title.
        if (itemstory.isStoryRead()) {
            title.setTypeface(Typeface.DEFAULT);
        } else {
            title.setTypeface(Typeface.DEFAULT_BOLD);
        }
        title.setText(itemstory.getTitle());
        // Timestamp
        TextView timestamp = (TextView) itemview.findViewById(R.id.headline_timestamp);
        // Dated stories that are not schedules show their age, and schedules show a date
        // separator. The text is cleared when ages are switched off or the story is undated, so a
        // reused row keeps no old text.
        if (adapter.mShowHeadlineAge && !itemstory.isUndated()) {
            String formatted_timestamp = null;
            if (!itemstory.isSchedule()) {
                // This is the current time, which formatTimeSince compares with the story's
                // timestamp.
                long age = new Date().getTime();
                formatted_timestamp = Utils.formatTimeSince(adapter.mContext, age,
                        itemstory.getTimestampLong());
            } else {
                formatted_timestamp = Utils.formatDateSeparator(adapter.mContext, new Date(
                        itemstory.getTimestampLong()));
            }
            timestamp.setText(formatted_timestamp);
        } else {
            timestamp.setText("");
        }

        ThumbnailImageView iView = ((ThumbnailImageView) itemview
                .findViewById(R.id.headline_image));
        iView.setThumbnail(adapter, itemstory, 0);
        // Display the saved icon
        View saved = itemview.findViewById(R.id.story_saved);
        // The saved icon is optional in the layout and is skipped when absent.
        if (saved != null) {
            if (itemstory.isSaved()) {
                saved.setVisibility(View.VISIBLE);
            } else {
                saved.setVisibility(View.GONE);
            }
        }
        ImageView playpause = (ImageView) itemview.findViewById(R.id.play_pause);
        // The icon follows the shared playback state, so it only changes when the list is redrawn
        // after play or pause.
        if (ContentUtils.isPlayingAudio(itemstory.getAudioUrl())) {
            playpause.setImageResource(R.drawable.pause);
        } else {
            playpause.setImageResource(R.drawable.play);
        }
        if (itemstory.getAudioUrl() == null) {
        }
        return itemview;
    }
}
