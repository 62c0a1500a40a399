/*
 * Shows one content item at a time as a vertical, clickable layout, taking the view for each index
 * from a ContentLayoutAdapter built for a top bookmark. The hosting context must be a
 * BaseItemListActivity, because the current index is read from it in initialize and written back
 * to it on every updateView. That shared index lets a recreated layout reopen the same item. A
 * long press builds a context menu whose resource, header and visible entries depend on the kind
 * of the item at that index.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.RssItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.ContentUtils;

public class ContentLinearLayout extends LinearLayout implements View.OnCreateContextMenuListener, IContentLayout{
	private static final String TAG = "mpp:ContentLinearLayout";
	protected ContentLayoutAdapter mAdapter = null;
	/**
	 * Child view from the last updateView, handed back to the adapter as the view to reuse.
	 */
	private View mStoryView;
	/**
	 * Index of the item on screen, or -1 when none is chosen yet or the saved index no longer fits
	 * the adapter.
	 */
	private int mPosition = -1;
	
	public ContentLinearLayout(Context context) {
		this(context, null);
	}

	public ContentLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);


		LinearLayout.LayoutParams params
            = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(5,5,5,0);
        setOnCreateContextMenuListener(this);
        setClickable(true);
	}
	
	public ContentLayoutAdapter getAdapter(){
		return mAdapter;
	}

	/**
	 * Must run before any other call here, since every other method uses mAdapter.
	 */
	public void initialize(String topBookmark, boolean bInitialAd)
	{
		mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
		BaseItemListActivity activity = (BaseItemListActivity)getContext();
		mPosition = activity.getListPosition();
		// Drops a stale saved index, e.g. 7 saved while the adapter now holds 5 items gives -1, so
		// invalidateViews falls back to item 0.
		if(mPosition >= mAdapter.getItemsCount())
			mPosition = -1;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu);
		// The menu is built for the item on screen (mPosition), not for the view that was pressed;
		// items that are not BaseItem get no menu entries from this method.
		Object item = mAdapter.getItem(mPosition);
		if(item instanceof BaseItem)
		{
			BaseItem nItem = (BaseItem) item;
			Context ctx = getContext();
			Activity activity = (Activity) ctx;
			MenuInflater inflater = activity.getMenuInflater();
			
			// These four financial kinds are read as RssItem to get their descriptions; currency
			// is tested first, then commodity, then stock, and any remaining market item gets the
			// index menu.
			if(nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency()){ 
				RssItem rssitem = (RssItem) nItem;			

				if(nItem.isCurrency()){
					inflater.inflate(R.menu.currency_context_menu, menu);
					menu.setHeaderTitle(rssitem.getCurrencyDesc());
				}else if(nItem.isCommodity()){
					inflater.inflate(R.menu.commodity_context_menu, menu);
					menu.setHeaderTitle(rssitem.getCommodityDesc());
				}else if(nItem.isStock()){
					inflater.inflate(R.menu.stock_context_menu, menu);
					menu.setHeaderTitle(rssitem.getCompanyName());
				}else{
					inflater.inflate(R.menu.indicie_context_menu, menu);
					menu.setHeaderTitle(rssitem.getCompanyName());
				}

				// With an empty item link there is nothing to share, so the share entry is
				// dropped.
				if(((BaseItem) item).getItemLink().equals("")){
					menu.removeItem(R.id.share_stock);  
				}
			}
			else if(nItem.isPhoto()){ //Show Save, Share Photos
				inflater.inflate(R.menu.photos_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
				// Each menu holds both save and remove entries; only the one matching the item's
				// saved state is kept.
				if(nItem.isSaved()){
					menu.removeItem(R.id.save_story);
				}else{
					menu.removeItem(R.id.remove_story);
				}
				if(!((BaseItem) item).isShareable()){
					menu.removeItem(R.id.share_story);  
				}
			}else if(nItem.isAudio()){ //Show Save, Share, Audio Control
				inflater.inflate(R.menu.audio_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
				// Only one of play and pause is kept, chosen by whether this item's audio URL is
				// the one currently playing.
				if(ContentUtils.isPlayingAudio(nItem.getAudioUrl())){
					menu.removeItem(R.id.playaudio);
				}else{
					menu.removeItem(R.id.pauseaudio);
				}
				if(nItem.isSaved()){
					menu.removeItem(R.id.save_story);
				}else{
					menu.removeItem(R.id.remove_story);
				}
				if(!((BaseItem) item).isShareable()){
					menu.removeItem(R.id.share_story);  
				}
			}  else if(nItem.isStore()){ //Show Share
				inflater.inflate(R.menu.store_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
				if(!((BaseItem) item).isShareable()){
					menu.removeItem(R.id.share_story);  
				}
			}else if(nItem.isSoccerContent()||nItem.isFootballContent()){ //Show Save, Share
				inflater.inflate(R.menu.match_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
				if(nItem.isSaved()){
					menu.removeItem(R.id.save_story);
				}else{
					menu.removeItem(R.id.remove_story);
				}
				if(!((BaseItem) item).isShareable()){
					menu.removeItem(R.id.share_story);  
				}
			} else if(nItem.isLocation())
			{
				inflater.inflate(R.menu.weather_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
			}
			else //Headline content
			{ 		
				inflater.inflate(R.menu.headlines_context_menu, menu);
				menu.setHeaderTitle(nItem.getTitle());
				// The error-report entry is always removed from the headline menu; the play-video
				// and read/unread entries are then trimmed by the item's state.
				menu.removeItem(R.id.report_error); 
				if(!nItem.isVideo()){
					menu.removeItem(R.id.playvideo);
				}
				if(nItem.isStoryRead()){
					menu.removeItem(R.id.mark_item_read);
				}else{
					menu.removeItem(R.id.mark_item_unread);
				}
				if(nItem.isSaved()){
					menu.removeItem(R.id.save_story);
				}else{
					menu.removeItem(R.id.remove_story);
				}
				if(!((BaseItem) item).isShareable()){
					menu.removeItem(R.id.share_story);  
				}
			}				
	
		}
	}
	
	/**
	 * Has no effect in this layout; the shown item changes only through updateView.
	 */
	public void setSelectionFromTop(int position, int y) {
	}

	@Override
	public void invalidateViews() {
		// Redraws the current item, or the first one when no index is set.
		updateView(mPosition < 0 ? 0 : mPosition);
	}
	
	public void updateView(int position)
	{	
		Diagnostics.i(TAG, "Set selection: " + position);
		// Only one item is ever a child, so the old view is removed before the adapter's view for
		// the new index is added.
		this.removeAllViews();
		mStoryView = mAdapter.getView(position, mStoryView, this);
		if(mStoryView != null)
		{
			this.addView(mStoryView);
		}
		// Stored both here and in the activity, so a later initialize restores this index.
		mPosition = position;
		BaseItemListActivity activity = (BaseItemListActivity)getContext();
		activity.setListPosition(position);
	}

	public int getItemPosition() {
		return mPosition;
	}	
	

}
