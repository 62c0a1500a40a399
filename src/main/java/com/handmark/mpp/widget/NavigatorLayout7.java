/*
 * Shows the top-level bookmarks as a grid of icon buttons and opens the chosen one when tapped.
 * onCreate keeps the children of group "G000" that are neither saved nor feeds in mTopBookmarks,
 * and the inner TopAdapter reads that list for every count, item and cell. A cell shows the
 * bookmark's enclosure bitmap if it is already loaded. Otherwise it shows a default drawable
 * picked by label from an XML hint table and registers for the enclosure's image-ready callback.
 * That callback posts a setThumbnail runnable on mHandler, which the adapter creates on first use,
 * and the runnable rebinds the visible cell.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.ContentSubActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NavigatorLayout7 extends NavigatorLayoutBase implements AdapterView.OnItemClickListener {
	
	private final static String TAG = "mpp:NavigatorLayout7";
	private final static String WEBSTORE = "webstore";
	private final static String PHONE_PARAM = "phn=";
	private final static String VER_PARAM = "&ver=pextile";
	protected TopAdapter mTopAdapter = null;
	
	public NavigatorLayout7(Context context) {
		this(context, null);
	}
	
	public NavigatorLayout7(Context context, AttributeSet attrs) {
	
		super(context, attrs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		
		// A fresh list is built on each onCreate, so a second call replaces the entries instead of
		// appending to them.
		mTopBookmarks = new ArrayList<Bookmark>();

		ArrayList<Bookmark> temp = (ArrayList<Bookmark>)GroupDataCache.getInstance().getChildBookmarks("G000");
		for (Bookmark item : temp ) {
			// Null entries, saved items and feeds are skipped, and the adapter counts only what
			// passes this filter.
			if ( item !=null && (item.isSaved() == false && item.isFeed() == false) ) {
				mTopBookmarks.add(item);
			}
			
		}
		
		GridView mGrid = (GridView)findViewById(R.id.grid);
		mTopAdapter = new TopAdapter();
		mGrid.setOnItemClickListener(this);
		mGrid.setSelector(R.drawable.tab7_background);		
		mGrid.setAdapter(mTopAdapter);
		
		mInitialized = true;
	}

	@Override
	public void initializeTopGroup(String bookmarkId) {
		
	}

	@Override
	public void setTopGroup(String bookmarkId) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	
		// getItem returns null for a position outside the list, so the null check below also
		// covers stale positions.
		Bookmark bItem = (Bookmark)mTopAdapter.getItem(position);
		if (bItem != null) {
  			// A bookmark whose attribute text contains "webstore" opens the store URL through an
  			// ACTION_VIEW intent, and any other bookmark opens ContentSubActivity for its id.
  			if ( bItem.getAttribute().contains(WEBSTORE) ) {   				
  				String store_url = AppSettings.getInstance().getStoreURL();
  				// If the store URL is empty, the tap does nothing.
  				if ( store_url.length() > 0 ) {
  					StringBuilder url = new StringBuilder(store_url); 				
	            	if ( url.indexOf("?") == -1 ) {
	            		url.append("?");
	            	} 
					url.append(PHONE_PARAM).append(URLEncoder.encode(Configuration.getPhoneNumber())).append(VER_PARAM);
					
					// The bookmark id is passed to ItemsDataCache before the view intent is
					// started.
					ItemsDataCache.getInstance().addT0(bItem.Id);
					
  					Intent intent = new Intent(Intent.ACTION_VIEW);
	  				intent.setData(Uri.parse(url.toString()));
					getContext().startActivity(intent);							
  				}
  			}
  			else {
		       	// The extras carry the bookmark id, mark the new screen as not a sub-navigator and
		       	// name the navigator layout that the bookmark reports.
		       	Intent intent = new Intent(getContext(), ContentSubActivity.class);
				intent.putExtra("BOOKMARKID", bItem.Id);
				intent.putExtra("SUBNAVIGATOR", false);
				intent.putExtra("NAVIGATOR", bItem.navigator_layout());
				
				getContext().startActivity(intent);
  			}

		}
	}
	
	class TopAdapter extends BaseAdapter {
		
	    static final String drawable_type = "drawable";
	    static final String item_element = "item";
	    LayoutInflater mInflater = null;
	    /**
	     * Maps a folder label to a drawable resource id, and getView falls back to it when a
	     * bookmark has no loaded icon.
	     */
	    HashMap<String,Integer>	mDefaultIcons = new HashMap<String, Integer>();

		public TopAdapter() {

		    mInflater = (LayoutInflater)NavigatorLayout7.this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );		
		    XmlResourceParser xpp = null;
	 		try {
				// The view's context must be an Activity, because its package name is needed to
				// resolve drawable names.
				Activity activity = (Activity)NavigatorLayout7.this.getContext();				
				String packagename = activity.getPackageName();			
				xpp = NavigatorLayout7.this.getContext().getResources().getXml(R.xml.drawable_hints);
				
				if ( xpp != null ) {
					// Walks every parse event. Each "item" start tag maps its first attribute, a
					// label, to the drawable named by its second attribute, so attribute order in
					// the XML matters.
					while ( xpp.getEventType() != XmlPullParser.END_DOCUMENT ) {		   		 	
						if ( (xpp.getEventType() == XmlPullParser.START_TAG) ) {
							if( xpp.getName().equals(item_element) ) {
								String folder = xpp.getAttributeValue(0);							
								String drawable = xpp.getAttributeValue(1);
								// getIdentifier yields 0 when no drawable has that name, and that
								// 0 is stored as it is.
								int id = getResources().getIdentifier(drawable, drawable_type, packagename);
								mDefaultIcons.put(folder, id);
							}
						}
						xpp.next();
					}           
					
				}				
	 		}	 		
			catch (XmlPullParserException e) {
				// A parse or read failure is logged and keeps whatever entries were read before
				// it.
				Diagnostics.e(TAG, e);
			}
        	catch (IOException e) {
        		Diagnostics.e(TAG, e);
        	}	 		
			finally {
				if ( xpp != null ) {
					// The resource parser is closed in every case, including after an error.
					xpp.close();
				}
			}
			
		}
		
		/**
		 * Scans mTopBookmarks in order and returns the index of the first bookmark with that id,
		 * or -1 when none matches.
		 */
		public int getPositionFromId(String itemId) {
			
			int position = -1;
			ArrayList<Bookmark> bookmarks = mTopBookmarks;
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
			
			return mTopBookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			
			Bookmark item = null;
			if ( position>=0 && position < mTopBookmarks.size() ) {
				item = mTopBookmarks.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Bookmark bItem = (Bookmark)getItem(position);
			View button = null;
			
			// A recycled view is reused only if it is a button layout; anything else is replaced
			// by a fresh inflation.
			if ( convertView != null && convertView.getId() == R.id.nav7_button_layout) {
				button = convertView;
			}
			else {
				button = mInflater.inflate(R.layout.nav7_button, null);
			}
					
			Bitmap bmpIcon = null;
			Enclosure imageEnclosure = bItem.getDefaultIcon();
			ImageView icon = (ImageView) button.findViewById(R.id.icon);
			
        	if ( imageEnclosure != null ) {
        		// The enclosure image is sized to 30 in both dimensions, converted through
        		// Utils.getPixels, before its bitmap is requested.
        		int pixels = Utils.getPixels(NavigatorLayout7.this.getContext(), 30);
        		imageEnclosure.setImageSize(pixels,pixels);
        		bmpIcon =imageEnclosure.getBitmap();  
        		icon.setTag(bItem.Id);
        	}
        	
        	// When no bitmap is loaded yet, the label's default drawable is shown if the hint
        	// table has one, and the enclosure gets a listener so the real image can replace it
        	// later.
        	if ( bmpIcon == null ) {
        		// try default bitmap icon
        		if ( mHandler == null ) {
        			// Created on first need on the thread running getView, so that onImageReady
        			// can post back to that thread.
        			mHandler = new Handler();
        		}
        		if( mDefaultIcons.containsKey(bItem.Label) ) {
        			Drawable d = getContext().getResources().getDrawable(mDefaultIcons.get(bItem.Label).intValue());
        			// The hinted resource must be a bitmap drawable, since it is cast to
        			// BitmapDrawable.
        			bmpIcon = ((BitmapDrawable)d).getBitmap();
        		}
        		if ( imageEnclosure != null ) {
        			imageEnclosure.setImageReadyListener(NavigatorLayout7.this, icon);
        		}
        	}	
        	
			TextView label = (TextView) button.findViewById(R.id.label);
			label.setText(bItem.Label);

			// The bitmap is set even when null, which clears any icon left over from a recycled
			// view.
			icon.setImageBitmap(bmpIcon);
			
			return button;
		}
		
	}//TopAdapter
	
	/**
	 * Posted on mHandler after an enclosure image arrives; it finds the matching visible cell and
	 * rebinds it in place.
	 */
	class setThumbnail implements Runnable {

		Enclosure mEnclosure;
		
		setThumbnail(Enclosure item) {
			
			mEnclosure = item;
			
		}

		@Override
		public void run() {
			
			if ( mEnclosure != null ) {
				// Detaching the listener first stops further callbacks for this enclosure.
				mEnclosure.setImageReadyListener(null, null);
	       		GridView mGrid = (GridView)findViewById(R.id.grid);
	       		int position = mTopAdapter.getPositionFromId(mEnclosure.getItemId());
	    	   	int indexOfFirst = mGrid.getFirstVisiblePosition();
	    	   	// Converts the adapter position to a child index, so position 7 with first visible
	    	   	// position 4 gives child 3. An unknown id (-1) or an off-screen cell gives null,
	    	   	// and then nothing is redrawn.
	    	   	View view = mGrid.getChildAt(position-indexOfFirst);
	    	   	if ( view != null ) {
	    	   		// Passing the existing child as convertView makes getView refill that same
	    	   		// view with the loaded bitmap.
	    	   		mTopAdapter.getView(position, view, mGrid);	    	   		
	    	   	} 
			} 
	
		}
		
	} //setThumbnail 
	
	@Override
	public void onImageReady(Enclosure item) {
		
		// This only posts; the grid changes when setThumbnail runs on mHandler's thread.
		mHandler.post(new setThumbnail(item));
		
	} //onImageReady

	}
