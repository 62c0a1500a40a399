/*
 * A LinearLayout that supplies the shared plumbing for navigator views: a listener list, hooks
 * that do nothing by default, and thumbnail delivery. Objects registered through addNotifyListener
 * are told about tab and group changes by the notify methods. When an enclosure reports its image
 * ready, onImageReady posts a setThumbnail runnable to mHandler, so all view changes happen on the
 * handler's thread. initializeTopGroup reads mAdapter and calls setTopGroup, which this class
 * leaves to its subclasses.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.handmark.mpp.GroupChanged;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.drawable.VersionedBitmapDrawable;

import java.util.ArrayList;

public class NavigatorLayoutBase extends LinearLayout implements NavigatorLayout, Enclosure.ImageReadyListener  {

    private static final String TAG = "mpp:NavigatorLayoutBase";

	/**
	 * Created lazily by the first addNotifyListener call. The notify and remove methods treat null
	 * as "no listeners".
	 */
	protected ArrayList<GroupChanged> mListeners = null;
    protected NavigatorAdapter mAdapter = null;
    /**
     * A no-argument Handler binds to the looper of the thread that builds this layout, so posted
     * runnables run on that thread.
     */
    protected Handler mHandler = new Handler();// used to post to the main thread

    protected String mCurTopBookmarkId = "";
    protected ArrayList<Bookmark> mTopBookmarks = null;
    protected boolean mIgnoreDefaults = false;
    protected boolean mInitialized = false;

    public NavigatorLayoutBase(Context context) {
    	this(context, null);
    }

    public NavigatorLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
   	}

    public Activity getActivity() {
    	// Throws ClassCastException if the layout was inflated with a Context that is not an
    	// Activity.
    	return (Activity)getContext();
	}

    /**
     * Below six top bookmarks the first "GMORE" entry is dropped from the list, so the rest fit on
     * the buttons. From six on it is kept.
     */
    protected void dropMoreBelowSix() {
        // mTopBookmarks must be non-null here. The loop stops after the first removal, so a later
        // "GMORE" entry stays. For example, five bookmarks with "GMORE" at index 2 leave four.
        if (mTopBookmarks.size() < 6) {
            for (int i = 0; i < mTopBookmarks.size(); i++) {
                if (mTopBookmarks.get(i).Id.equals("GMORE")) {
                    mTopBookmarks.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Listeners are called in the order they were added. A callback must not add or remove
     * listeners, because the for-each iterator over the ArrayList would then throw
     * ConcurrentModificationException.
     */
    protected void notifyOnTabChanged(String bookmarkid) {
    	if (mListeners != null) {
    		for (GroupChanged l : mListeners) {
    			l.onTabChanged(bookmarkid);
    		}
    	}
    }

    protected void notifyOnGroupChanged(String bookmarkid) {
    	if (mListeners != null) {
    		for (GroupChanged l : mListeners) {
    			l.onGroupChanged(bookmarkid);
    		}
    	}
    }

    // when using a subnavigator inside a GroupView, subnavigator has to be notified of user clicks within the attached GroupView
	public boolean onItemClicked(Object item) {
		// Returning false means the click was not consumed. NewsItems5Adapter's story click
		// handler only handles the item itself when this returns false.
		return false;
	}


    public void addNotifyListener(GroupChanged listener) {
    	if (mListeners == null)
    		mListeners = new ArrayList<GroupChanged>();

    	// contains uses equals, so a listener that is already registered is not added a second
    	// time.
    	if (!mListeners.contains(listener)) {
    		mListeners.add(listener);
    	}
    }

    public void removeNotifyListener(GroupChanged listener) {
    	if (mListeners != null) {
    		// Removes the first equal entry. The list stays allocated even when it becomes empty.
    		if (mListeners.contains(listener)) {
    			mListeners.remove(listener);
    		}
    	}
    }


	public Dialog onCreateDialog(int id) {
		// The default creates no dialog, and onPrepareDialog below reports that it prepared
		// nothing.
		return null;
	}

	public boolean onPrepareDialog(int id, Dialog dialog) {
		return false;
	}


	public NavigatorAdapter getAdapter() {
		return mAdapter;
	}


	/**
	 * False tells the caller that the back key was not handled here.
	 */
	public boolean onBackKeyPressed() {
		return false;
	}

	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		// The base version only logs a warning and builds nothing.
		Diagnostics.w(TAG, "onCreate E_NOTIMPL");
	}


	public void onResume() {
	}

	public void onPause() {
	}
    
	public void onSaveInstanceState(Bundle outState) {
    }    

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}   
	
	public void onHandleCheckStaleData() {
	}


	public void ignoreDefaultAttributes() {
		mIgnoreDefaults = true;
	}


	public void initializeTopGroup(String bookmarkId) {
		// There are two paths. First, if defaults are ignored or the adapter reports -1 as its
		// default index, this delegates to setTopGroup. Second, if no top bookmark is stored yet,
		// it stores the Id of the adapter's default item and does not call setTopGroup. When
		// defaults are honoured, the second path dereferences mAdapter, so the adapter must be set
		// first. If a top bookmark is already stored and a default exists, nothing happens.
		if (mIgnoreDefaults || (mAdapter != null && mAdapter.getDefaultItemIndex() == -1)) {
			setTopGroup(bookmarkId);
		} else if (AppSettings.getInstance().getTopBookmark().length() == 0) {
				Bookmark bItem = (Bookmark) mAdapter.getItem(mAdapter.getDefaultItemIndex());
				if (bItem != null) {
					AppSettings.getInstance().setTopBookmark(bItem.Id);
				}
		}
	}


	public void setTopGroup(String bookmarkId) {
		// The base version only logs. Subclasses that rely on initializeTopGroup need to override
		// this.
		Diagnostics.w(TAG, "setTopGroup E_NOTIMPL");
	}


	/**
	 * A runnable that applies an enclosure's bitmap to the view held in its imageView field. It is
	 * posted to mHandler by onImageReady.
	 */
	private class setThumbnail implements Runnable {
		Enclosure mEnclosure;
		
		setThumbnail(Enclosure item) {
			mEnclosure = item;
		}
		
		public void run() {
			if (mEnclosure == null)
				return;

			View view = mEnclosure.imageView;
			// Clears the enclosure's image-ready listener (both arguments null) before the view is
			// touched.
			mEnclosure.setImageReadyListener(null, null);
			if (view instanceof ImageView) {
				ImageView imageView = (ImageView)view;
				// The view's tag must be a String item id. A recycled view now bound to another
				// item fails the comparison and keeps its current image.
				if (((String)imageView.getTag()).equals(mEnclosure.getItemId())) {
					Bitmap bitmap = mEnclosure.getBitmap();
					// If the bitmap is null, the view is left unchanged.
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
					}
				}
			} else if (view instanceof RadioButton) {
				RadioButton rButton = (RadioButton)view;
				if (((String)rButton.getTag()).equals(mEnclosure.getItemId())) {
					Bitmap bitmap = mEnclosure.getBitmap();
					if (bitmap != null) {
						// The second argument of setCompoundDrawablesWithIntrinsicBounds is the
						// top drawable, so the image is drawn above the button text.
						rButton.setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), bitmap), null, null);
						rButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}


	public void onImageReady(Enclosure item) {
		// Only the posting happens here; the bitmap is applied later, on the handler's thread.
		if (mHandler != null)
			mHandler.post(new setThumbnail(item));
	}


	/**
	 * Image failures are ignored, so the view keeps whatever it showed before.
	 */
	public void onImageError(Enclosure item, int errorcode) {
		
	}
    

}
