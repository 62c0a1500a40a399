/*
 * Shows the top-level bookmarks as swipeable pages of icon grids, six icons to a page, and opens a
 * bookmark's content when its icon is tapped. onCreate filters the children of group "G000" into
 * mTopBookmarks. It then gives the paging container a GridAdapter whose entries are begin/end
 * index ranges. Each page becomes a GridView backed by its own IconAdapter, which holds only that
 * slice. The label-to-drawable hint table is static: the first instance's constructor loads it and
 * later instances share it. Each IconAdapter listens for enclosure images and posts a setThumbnail
 * runnable that rebinds the right cell in its own grid; several lifecycle and dialog callbacks are
 * empty.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.ContentSubActivity;
import com.handmark.mpp.GroupChanged;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NavigatorLayout8 extends ContentViewGroup implements NavigatorLayout, AdapterView.OnItemClickListener {
	
	private final static String TAG = "mpp:NavigatorLayout8";
	static final String drawable_type = "drawable";
    static final String item_element = "item";
	/**
	 * Shared by all instances and filled only while null, so the XML hint table is parsed once
	 * while the class stays loaded.
	 */
	static HashMap<String,Integer>	mDefaultIcons = null;

	protected LayoutInflater mInflater = null;
	protected ArrayList<Bookmark> mTopBookmarks = null;
	/**
	 * Set by addNotifyListener.
	 */
	protected GroupChanged mListener = null;
	protected NavigatorAdapter mAdapter = null;
	/**
	 * IconAdapter.getView creates this on first need, and IconAdapter.onImageReady posts thumbnail
	 * refreshes on it.
	 */
	protected Handler mHandler = null;
	protected boolean mInitialized = false;

	public NavigatorLayout8(Context context) {
		this(context, null);
	}
	
	public NavigatorLayout8(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Runs from the constructor, so the inflater and the icon table are ready before onCreate
		// builds any page.
		LoadDefaultImages(); 
	}
	
	private void LoadDefaultImages() { 
	    
        // The inflater is fetched for every instance, even when the static table is already
        // loaded.
        mInflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		if ( mDefaultIcons == null ) {
			mDefaultIcons = new HashMap<String, Integer>();
			XmlResourceParser xpp = null;
			try {
				// The context must be an Activity, because its package name resolves the drawable
				// names.
				Activity activity = (Activity)getContext();				
				String packagename = activity.getPackageName();			
				xpp = getContext().getResources().getXml(R.xml.drawable_hints);
				
				if ( xpp != null ) {
					// Walks every parse event. Each "item" tag maps its first attribute, a label,
					// to the drawable named by its second attribute, so attribute order in the XML
					// matters.
					while ( xpp.getEventType() != XmlPullParser.END_DOCUMENT ) {		   		 	
						if ( (xpp.getEventType() == XmlPullParser.START_TAG) ) {
							if( xpp.getName().equals(item_element) ) {
								String folder = xpp.getAttributeValue(0);							
								String drawable = xpp.getAttributeValue(1);
								// getIdentifier yields 0 for an unknown name, and that value is
								// stored unchanged.
								int id = getResources().getIdentifier(drawable, drawable_type, packagename);
								mDefaultIcons.put(folder, id);
							}
						}
						xpp.next();
					}           					
				}				
			}	 		
			catch (XmlPullParserException e) {
				// The map already exists when parsing starts, so after a failure the partial table
				// stays and no later instance parses again.
				Diagnostics.e(TAG, e);
			}
        	catch (IOException e) {
        		Diagnostics.e(TAG, e);
        	}
        	finally {
        		if ( xpp != null ) {
        			// The resource parser is closed whether parsing succeeded or failed.
        			xpp.close();
        		}
        	}	 		
		}
		
	}

	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onPause() {

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}
	
	@Override
	public void onHandleCheckStaleData() {
		
	}
	
	@Override
	public NavigatorAdapter getAdapter() {
		
		return mAdapter;
	}
	
	@Override
	public boolean onItemClicked(Object item) {
		
		return false;
	}
	
	@Override
	public boolean onBackKeyPressed() {
		
		return false;
	}
	
	@Override
	public void addNotifyListener(GroupChanged changed) {
		
		// Only one listener is held, so a later call replaces the earlier one.
		mListener = changed;		
	}

	@Override
	public void removeNotifyListener(GroupChanged changed) {
		
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
	
		return null;
	}
	
	@Override
	public boolean onPrepareDialog(int id, Dialog dialog) {
	
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		
		// Rebuilt on every onCreate, so the pages always reflect the current children of "G000".
		mTopBookmarks = new ArrayList<Bookmark>();

		ArrayList<Bookmark> temp = (ArrayList<Bookmark>)GroupDataCache.getInstance().getChildBookmarks("G000");
		for (Bookmark item : temp ) {
			// Null entries, saved items and feeds are left out before the list is split into
			// pages.
			if ( item !=null && (item.isSaved() == false && item.isFeed() == false) ) {
				mTopBookmarks.add(item);
			}
			
		}
		
		// Drops page views from an earlier onCreate before the new adapter supplies pages.
		removeAllViews();

		// GridAdapter reads mTopBookmarks in its constructor, so the list must be filled before
		// this line.
		setAdapter(new GridAdapter());
		// Make sure the first screen is displayed first
		setCurrentScreen(0);				

		mInitialized = true;
	}
	
	@Override
	public void ignoreDefaultAttributes() {
		
	}
	
	@Override
	public void initializeTopGroup(String bookmarkId) {
		
	}
	
	@Override
	public void setTopGroup(String bookmarkId) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	
		// Each page has its own IconAdapter, so the adapter comes from the tapped grid and the
		// position is relative to that page. For example, the second icon on page two is position
		// 1 there and bookmark 7 overall.
		IconAdapter adapter = (IconAdapter)parent.getAdapter();
		Bookmark bItem = (Bookmark)adapter.getItem(position);
		// getItem gives null for an out-of-range position, and such a tap is ignored.
		if (bItem != null) {
	       	Intent intent = new Intent(getContext(), ContentSubActivity.class);
			intent.putExtra("BOOKMARKID", bItem.Id);
			intent.putExtra("SUBNAVIGATOR", false);
			intent.putExtra("NAVIGATOR", bItem.navigator_layout());
			
			getContext().startActivity(intent);
		}

	}
	
	/**
	 * Serves one page's bookmarks and receives the image-ready callbacks for the icons it draws.
	 */
	class IconAdapter extends BaseAdapter implements Enclosure.ImageReadyListener {
		
		ArrayList<Bookmark> mItems = null;
		GridView mGrid;

		/**
		 * Copies mTopBookmarks from begin to end with end included, so begin 6 and end 11 gives
		 * six items. The range must lie inside the list.
		 */
		public IconAdapter(GridView grid, int begin, int end) {
		
			mItems = new ArrayList<Bookmark>();
			for (int i=begin; i <= end; i++ ) {
				mItems.add(mTopBookmarks.get(i));
			}
			mGrid = grid;
		}
		

		@Override
		public void onImageError(Enclosure item, int errorcode) {

		}
		
		@Override
		public void onImageReady(Enclosure item) {

			// The page's grid travels with the runnable, so the lookup searches the page that drew
			// the icon.
			mHandler.post(new setThumbnail(item, mGrid));
			
		}


		/**
		 * Returns the index within this page of the first bookmark with that id, or -1 if none
		 * matches.
		 */
		public int getPositionFromId(String itemId) {
		
			int position = -1;
			ArrayList<Bookmark> bookmarks = mItems;
			int count = bookmarks.size();
			for( int i= 0; i < count; i++ ) {
				Bookmark bookmark = bookmarks.get(i);
				String bookmarkId = bookmark.Id;
				if ( bookmarkId.equals(itemId) ) {
					position = i;
					break;
				}
			}
			return position;
		}

		@Override
		public int getCount() {
			
			// Every adapter call is logged, including this count.
			Diagnostics.d("IconAdapter", "mItems.size()= "+ mItems.size());
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
		
			Diagnostics.d("IconAdapter", "getItem() for " + position);
			Bookmark item = null;
			if ( position >=0 && position < mItems.size() ) {
				item = mItems.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {

			Diagnostics.d("IconAdapter", "getItemId() for " + position);
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Bookmark bItem = (Bookmark)getItem(position);
			View button = null;
			
			// A recycled view is reused only if it is a button layout; otherwise a new one is
			// inflated.
			if ( convertView != null && convertView.getId() == R.id.nav7_button_layout) {
				button = convertView;
			}
			else {
				button = mInflater.inflate(R.layout.nav7_button, null);
		  		// A freshly inflated button gets fixed 140 by 120 cell parameters, converted
		  		// through Utils.getPixels, while a recycled one keeps its existing parameters.
		  		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				Utils.getPixels(NavigatorLayout8.this.getContext(),140),
				Utils.getPixels(NavigatorLayout8.this.getContext(),120));
		 	  	button.setLayoutParams(params);
			}
					
			Bitmap bmpIcon = null;
			Enclosure imageEnclosure = bItem.getDefaultIcon();
			ImageView icon = (ImageView) button.findViewById(R.id.icon);
			
        	if ( imageEnclosure != null ) {
        		// The enclosure image is sized to 30 in both dimensions, converted through
        		// Utils.getPixels, before its bitmap is requested.
        		int pixels = Utils.getPixels(NavigatorLayout8.this.getContext(), 30);
        		imageEnclosure.setImageSize(pixels,pixels);
        		bmpIcon =imageEnclosure.getBitmap();  
        		icon.setTag(bItem.Id);
        	}
        	
        	// With no loaded bitmap, the label's default drawable is used if one is hinted, and
        	// the enclosure is told to call back when its image is ready.
        	if ( bmpIcon == null ) {
        		// try default bitmap icon
        		if ( mHandler == null ) {
        			// Created on the thread running getView, so that posted refreshes run on that
        			// same thread.
        			mHandler = new Handler();
        		}
        		if( mDefaultIcons.containsKey(bItem.Label) ) {
        			Drawable d = getContext().getResources().getDrawable(mDefaultIcons.get(bItem.Label).intValue());
        			// The hinted resource must be a bitmap drawable, since it is cast to
        			// BitmapDrawable.
        			bmpIcon = ((BitmapDrawable)d).getBitmap();
        		}
        		if ( imageEnclosure != null ) {
        			// This adapter, not the layout, is registered as the listener, so the callback
        			// can name its own page grid.
        			imageEnclosure.setImageReadyListener(this, icon);
        		}
        	}	
   	
			TextView label = (TextView) button.findViewById(R.id.label);
			label.setText(bItem.Label);

			// The bitmap is set even when null, which clears any icon left over from a recycled
			// view.
			icon.setImageBitmap(bmpIcon);
			
			return button;
		}
		
	}
	
	/**
	 * Splits mTopBookmarks into pages of at most six consecutive bookmarks, with one
	 * AdapterOffsets entry for each page.
	 */
	class GridAdapter extends BaseAdapter {

		ArrayList<Object> mItems = new ArrayList<Object>();
		
		public GridAdapter() {
			
			int begin = 0;
			int remaining = mTopBookmarks.size();
			int itemsperpage = 6;
			
			// Fourteen bookmarks give the ranges 0..5, 6..11 and 12..13. The else branch drives
			// remaining to zero or below, which ends the loop, and an empty list gives no pages.
			while (remaining > 0) {
				if (remaining > itemsperpage ) {
					AdapterOffsets offset = new AdapterOffsets();
					offset.begin = begin;
					offset.end = begin + itemsperpage - 1;
					mItems.add(offset);
					remaining = remaining - itemsperpage;
					begin = begin + itemsperpage;
				}
				else {
					AdapterOffsets offset = new AdapterOffsets();
					offset.begin = begin;
					offset.end = begin + remaining - 1;
					mItems.add(offset);
					remaining = remaining - itemsperpage;
				}
				
			}
			
		}

		@Override
		public int getCount() {
			
			Diagnostics.d("GridAdapter", "getCount()="+ mItems.size());
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			
			Diagnostics.d("GridAdapter", "getItem() for " + position);
			Object item = null;
			if ( position >=0 && position < mItems.size() ) {
				item = mItems.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			
			Diagnostics.d("GridAdapter", "getItemId() for " + position);
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Every entry in this adapter is an AdapterOffsets range.
			AdapterOffsets item = (AdapterOffsets)getItem(position);
			GridView view = null;
			
			// Any recycled GridView is reused, but it always gets a new IconAdapter for this page
			// below.
			if ( convertView != null && convertView instanceof GridView ) {
				view = (GridView)convertView;
			}
			else {
				view = new GridView(NavigatorLayout8.this.getContext());
			}

	  		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	  		view.setLayoutParams(params);
	  		// Every page grid sends taps to the layout's onItemClick, which resolves the bookmark
	  		// through that grid's adapter.
	  		view.setOnItemClickListener(NavigatorLayout8.this);		
			view.setSelector(R.drawable.tab7_background);		
			view.setAdapter(new IconAdapter(view,item.begin, item.end));
	
			return view;
		}
		
	} //GridAdapter
	
	/**
	 * Holds an inclusive index range into mTopBookmarks for one page.
	 */
	class AdapterOffsets {
		
		public int begin = 0;
		public int end = 0;
		
	} //AdapterOffsets
	
	/**
	 * Posted on mHandler when an icon's enclosure bitmap is ready; it redraws that icon in the
	 * grid it was created for.
	 */
	class setThumbnail implements Runnable {

		Enclosure mEnclosure;
		GridView mGrid;
		
		setThumbnail(Enclosure item, GridView grid) {
			
			mEnclosure = item;
			mGrid = grid;
			
		}

		@Override
		public void run() {
			
			if ( mEnclosure != null ) {
				// Detaching the listener first stops further callbacks for this enclosure.
				mEnclosure.setImageReadyListener(null, null);
				// The adapter is read from the grid at run time, because GridAdapter may have
				// given the grid a newer IconAdapter.
				IconAdapter adapter = (IconAdapter)mGrid.getAdapter();
	       		int position = adapter.getPositionFromId(mEnclosure.getItemId());
	    	   	int indexOfFirst = mGrid.getFirstVisiblePosition();
	    	   	// Converts the page position to a child index by subtracting the first visible
	    	   	// position. An id that is not found (-1) or an off-screen cell gives null, and
	    	   	// then nothing is redrawn.
	    	   	View view = mGrid.getChildAt(position-indexOfFirst);
	    	   	if ( view != null ) {
	    	   		// Passing the existing child as convertView refills that same view with the
	    	   		// loaded bitmap.
	    	   		adapter.getView(position, view, mGrid);	    	   		
	    	   	} 
			} 
	
		}
		
	} //setThumbnail

}
