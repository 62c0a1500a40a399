/*
 * Abstract view for one sports game whose subclasses draw it through refreshGameDetails, while
 * this class sets up the share and save button bar. It downloads full game content on a background
 * MppContent thread when none is present yet, and re-requests data for live events when it is
 * stale. Download completions arrive in onFinishedProgress, which posts mFinishedProgressTask.
 * That task hides progress, saves the bookmark item, swaps in the reloaded story and redraws,
 * clearing mViewInitialized during the redraw and setting it again afterwards.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

public abstract class SportsView extends ItemView
{
	protected static final String TAG = "mpp:SportsView";

	public SportsView(Context context)
	{
		this(context, null);
	}

	public SportsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public int getButtonBarContentId()
	{
		return R.layout.sports_game_buttons;
	}

	@Override
	public void updateButtonBarButtons(View actionBar)
	{
		Button shareBtn = (Button) actionBar.findViewById(R.id.story_share);
		shareBtn.setOnClickListener(mOnClickShare);
		Button saveBtn = (Button)actionBar.findViewById(R.id.story_save);
		saveBtn.setOnClickListener(mOnClickSave);
		// The save button label follows the story's saved state.
		if(mStory.isSaved())
		{
			saveBtn.setText(R.string.save_story_remove);
		}
		else
		{
			saveBtn.setText(R.string.save_story);
		}
		if(!mStory.isShareable())
		{
			shareBtn.setVisibility(View.GONE);
		}
		else
		{
			shareBtn.setVisibility(View.VISIBLE);
		}
		// With share hidden, the save button drops its layout weight so it does not stretch into
		// the freed space, and it gets 50 units of side padding converted by Utils.getPixels.
		if (shareBtn.getVisibility() == View.GONE)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 0;
			int pixels = Utils.getPixels(getContext(), 50);
			saveBtn.setPadding(pixels, 0, pixels, 0);
			saveBtn.setLayoutParams(params);
		}
	}

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount)
	{
		super.initialize(bookmarkId, storyID, selNdx, totalcount);
		if(storyScroll != null)
		{
			// A newly initialized story starts scrolled to the top.
			storyScroll.fullScroll(ScrollView.FOCUS_UP);
		}
		if(mStory != null)
		{
			// true is passed on the first draw here, while the finished-download task passes
			// false.
			refreshGameDetails(true);
			mViewInitialized = true;	
		}
		
	}

	protected abstract void refreshGameDetails(boolean flag);

	@Override
	public void onCheckRealtimeData()
	{
		// Assumes mStory is set; events that are not live, or content that did not parse, trigger
		// no request.
		SportsEvent event = (SportsEvent)mStory.getParsedContent();
		if(event != null)
		{
			if (event.isLive())
			{
				Diagnostics.d(TAG, "onCheckRealtimeData() = FootballEvent.STATUS_MID_EVENT");
				// Stories with a full-content link are re-fetched alone once older than mTTL;
				// others refresh their whole bookmark feed through MppRSS instead.
				if (mStory.getFullStoryLink() != null)
				{
					if (mStory.isStale(mTTL))
					{
						// The timestamp is updated before the thread starts, so another check
						// within mTTL does not launch a second request.
						mStory.setLastUpdatedNow();
						MppContent ps = new MppContent(this, mStory);
						if (ps != null)
						{
							Thread thread = new Thread(ps);
							thread.start();
						}
					}
				}
				else
				{
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark);
					if ((bItem != null) && bItem.isStale())
					{
						bItem.setLastUpdatedPending();
						// Items of the "GSAVED" bookmark are marked pending but never re-fetched.
						if (mStory.getBookmarkId().equals("GSAVED") == false)
						{
							MppRSS ps = new MppRSS(this, bItem.Id, false);
							Thread thread = new Thread(ps);
							thread.start();
						}
					}
				}
			}
			else
			{
				Diagnostics.d(TAG, "onCheckRealtimeData() event not LIVE");
			}
		}
	}

	@Override
	public boolean requestItemDetails()
	{
		super.requestItemDetails();

		if (mStory != null)
		{
			if (mStory.getFullStoryLink() != null)
			{
				Object object = mStory.getParsedContent(); 
				if (object instanceof SportsEvent)
				{
					SportsEvent event = (SportsEvent)object;
					// Assumes a participant at position 0 exists and is a Team.
					Team hTeam = (Team) event.getParticipantByPosition(0);
					// actions and players counts together tell whether the content was already downloaded
					int actionsCount = event.getEventActionsCount();
					int playerCount = hTeam.getPlayersCount();
                    
					// false means no download was started; true, below, means a download and the
					// progress indicator are under way.
					if ((actionsCount > 0) || (playerCount > 0))
						return false;
					
					MppContent ps = new MppContent(this, mStory);

					if (ps != null)
					{
                        BaseActivity activity = (BaseActivity) getContext();
                        if (activity != null)
                        	activity.showProgress();
                        
						Thread thread = new Thread(ps);
						thread.start();
						return true;
					}
				}
			}
		}
		return false;		
	}
	
	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		super.onFinishedProgress(ps, completionCode);
		
		int id = ps.getCallId();
		// Only call ids 300 and 316 cause a redraw; post runs it on the view's UI thread rather
		// than the thread that finished.
		switch( id ) 
		{
	    	case 300:
	    	case 316:
	    		post(mFinishedProgressTask);
	    		break;
		}
	}

	protected Runnable mFinishedProgressTask = new Runnable()
	{
		// This method is called when the thread execution component is finished
		public void run()
		{
			Diagnostics.d(TAG, "Finished Progress:" + mStory.getId());
			BaseActivity activity = (BaseActivity) getContext();
			mViewInitialized = false;
			if (activity != null)
				activity.hideProgress();
			
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark);
			if (bItem != null)
			{
				// The item is marked dirty and saved before the story is looked up in it again.
				bItem.SetDirty();
				bItem.SaveBookmarkItem();
	    		// The story is fetched again from the saved bookmark item, which replaces the old
	    		// instance. When the item no longer holds the story, the old instance stays.
	    		if (bItem.getItem(mStory.getId()) != null)
	    		{
	    			mStory = bItem.getItem(mStory.getId());
	    			mStory.setLastUpdatedNow();
	    		}
			}
			// Redraws with false, the value used for refreshes rather than the first draw.
			refreshGameDetails(false);
		
			mViewInitialized = true;
		}
    };
}
