/*
 * Builds a navigation bar with a header row and a Gallery of groups below it. The header is either
 * a row of radio tabs for the top bookmarks or, as a sub-navigator, one bookmark's label and icon.
 * onCreate picks the current top bookmark, fills the tabs, then builds the adapter and gallery.
 * Checking a tab swaps the adapter's items and reports the tab; selecting a gallery item restyles
 * the items and reports the group. mCurTopBookmarkId, mTopBookmarks, mAdapter and mIgnoreDefaults
 * are inherited state that all these paths share. onCreate must run first, because setTopGroup
 * uses the gallery and adapter it creates.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

/**
 * Implements OnItemSelectedListener so the gallery built in addGalleryView can report selections
 * to onItemSelected.
 */
public class NavigatorLayout1 extends NavigatorLayoutBase
implements AdapterView.OnItemSelectedListener
{
    private static final String TAG = "mpp:NavigatorLayout1";

    /**
     * Gallery of the current tab's groups; addGalleryView removes any earlier one before creating
     * a new one.
     */
    protected Gallery mGroupsGallery = null;
    
    /**
     * Tab row inflated in onCreate; radio buttons sit at even child indexes, and index 6 is the
     * More tab.
     */
    protected RadioGroup mRadioGroup = null;

    /**
     * Header used in sub-navigator mode; each sub-navigator onCreate replaces it.
     */
    protected View mSubNavigator = null;
    
	public NavigatorLayout1(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Passes null attributes to the two-argument constructor.
	 */
	public NavigatorLayout1(Context context)
	{
	    this(context, null);
	}

    @Override
    public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId)
    {   
        // An empty id, unlike null, means the top tab saved in AppSettings; null is passed on
        // unchanged to the cache lookup.
        if (isSubNavigator)
        {
            // create a subnavigator
            if (bookmarkId != null && bookmarkId.length() == 0)
            {
                // using current top tab
                bookmarkId = AppSettings.getInstance().getTopTab();
            }
            
            mCurTopBookmarkId = bookmarkId;
            
            if (mSubNavigator != null)
            {
                // a sub navigator already exists, remove it and create one
                removeView(mSubNavigator);
            }
            
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
            
            // create a sub navigator
            mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_1, null);

            // sanity check
            if (bookmark != null)
            {
                // Label and icon are filled only when the cache knows the bookmark; otherwise the
                // inflated layout is added blank.
                TextView tvLabel = (TextView)mSubNavigator.findViewById(R.id.label);
                tvLabel.setText(bookmark.Label);
    
                Enclosure imageEnclosure = bookmark.getDefaultIcon();
    
                if (imageEnclosure != null)
                {                       
                    ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image);
    
                    // The icon size is the pixel count Utils.getPixels derives from 30 for this
                    // context, and it is set before the bitmap is requested.
                    int pixels = Utils.getPixels(getContext(), 30);
                    imageEnclosure.setImageSize(pixels, pixels);
    
                    Bitmap bitmap = imageEnclosure.getBitmap();
                    if (bitmap != null)
                    {
                        ivIcon.setImageBitmap(bitmap);
                    }
                    else
                    {
                        // With no bitmap ready yet, a Handler is created once, the view is tagged
                        // with the bookmark id and this layout registers with the enclosure to be
                        // told when the image is ready.
                        if (mHandler == null)
                        {
                            mHandler = new Handler();
                        }
                        
                        ivIcon.setTag(bookmark.Id);
                        imageEnclosure.setImageReadyListener(this, ivIcon);
                    }                    
                }
            }
            
            addView(mSubNavigator);
        }
        else
        {       
            // create a top navigator
            
            String s = (bookmarkId != null && bookmarkId.length() == 0) ? "G000" : bookmarkId;
            // An empty id falls back to the bookmark "G000"; the children of the chosen bookmark
            // become the top tabs.
            mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks(s);
            dropMoreBelowSix();

            // default to selecting the first top bookmark when no top tab is set
            if (mCurTopBookmarkId.length() == 0 && mTopBookmarks.size() > 0)
            {
                mCurTopBookmarkId = mTopBookmarks.get(0).Id;
            }
            else
            {
                int idx = 0;
                // Walks the tabs until one matches the current id. A default bookmark, unless
                // mIgnoreDefaults is set, becomes the current id and so matches at once. Example:
                // tabs A to E with current D and no defaults stop at idx 3, and since there are
                // five tabs the id becomes GMORE.
                for (Bookmark bmark : mTopBookmarks)
                {
                    if (!mIgnoreDefaults && bmark.isDefault())
                    {
                        // default bookmark takes precedence
                        mCurTopBookmarkId = bmark.Id;
                    }

                    if (bmark.Id.equals(mCurTopBookmarkId))
                    {
                        if (idx >=3 && mTopBookmarks.size() > 4)
                        {
                            // this is stored as one of the "more" bookmarks
                            mCurTopBookmarkId = "GMORE";
                        }
    
                        break;
                    }
                    
                    idx++;
                }

                // if selected top bookmark was not found, default to the first top bookmark
                if (idx == mTopBookmarks.size() && mTopBookmarks.size() > 0)
                {
                    // idx equals the list size only when the loop ran to the end without a match.
                    mCurTopBookmarkId = mTopBookmarks.get(0).Id;
                }
            }

            // The top tab is saved only when none is stored yet, so an existing choice is not
            // overwritten here.
            String bookmarkid = AppSettings.getInstance().getTopTab();
            if (bookmarkid.length() == 0)
            {
                AppSettings.getInstance().setTopTab(mCurTopBookmarkId);
            }

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        
            if (mRadioGroup != null)
            {
                removeView(mRadioGroup);
            }
    
            mRadioGroup = (RadioGroup)inflater.inflate(R.layout.navigator_layout_1, null);
            // The listener is attached before the buttons are checked below, so each setChecked
            // here also runs onCheckedChanged. The checked tab already matches mCurTopBookmarkId,
            // so nothing is reloaded there. Checking More when there are other than four tabs does
            // rebuild the GMORE children through updateMoreBookmark.
            mRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
            
            addView(mRadioGroup);
            
            int count = 0;
            
            // The button count follows the bookmark count. With 4 bookmarks, count is 4, so the
            // loop writes the fourth label onto the More button at child 6. With 5 or more, count
            // is 3 and the More button lists the rest. With 0–3 bookmarks, each one gets a button
            // and More is hidden.
            if (mTopBookmarks.size() == 4)
            {
                // the fourth bookmark takes the place of the "More" tab
                count = 4;
            }
            else if (mTopBookmarks.size() > 4)
            {
                count = 3;
            }
            else
            {
                count = Math.min(3, mTopBookmarks.size());
            }

            // note: buttons are at even child positions, with separator views in between
            for (int i = 0; i < count; i++)
            {
                Bookmark bItem = mTopBookmarks.get(i);
                
                // Index i * 2 skips the separator views, so the first three passes read children
                // 0, 2 and 4.
                RadioButton button = (RadioButton)mRadioGroup.getChildAt(i * 2);
                
                if (bItem.Id.equals(mCurTopBookmarkId))
                {
                    button.setChecked(true);
                }
    
                button.setText(bItem.Label);
            }
            
            // Child 6 is the More tab. It is checked when the current id is GMORE, which the loop
            // above produces for a match at index 3 or later with more than four tabs.
            RadioButton button = (RadioButton)mRadioGroup.getChildAt(6);
            
            if (mCurTopBookmarkId.equals("GMORE"))
            {
                button.setChecked(true);
            }
            
            if (mTopBookmarks.size() <= 3)
            {
                // 3 or fewer top tabs, hide the more tab
                button.setVisibility(View.GONE);
            }
            else
            {
                button.setVisibility(View.VISIBLE);
    
                // Only in the three-tab layout does this button read "More >". With four bookmarks
                // it keeps the fourth bookmark's label.
                if (count == 3)
                {
                    String text = getContext().getString(R.string.more) + " >";
                    button.setText(text);
                }
            }
        }
        
        // Both paths build the adapter from the final current id, and the gallery is then
        // recreated around it.
        mAdapter = new NavigatorAdapter(getContext(), mCurTopBookmarkId);
        addGalleryView();

        // Set only after the gallery exists, so onItemSelected ignores any selection reported
        // while the setup above runs.
        mInitialized = true;
    }

    protected void addGalleryView()
    {
        // Removing the old gallery keeps repeated onCreate calls from stacking galleries.
        if (mGroupsGallery != null)
        {
            removeView(mGroupsGallery);
        }
        
        mGroupsGallery = new Gallery(getContext());
                
        mGroupsGallery.setUnselectedAlpha(255.0f);
        // Selection callbacks wait until a fling stops, so a fling reports one group rather than
        // each item it passes.
        mGroupsGallery.setCallbackDuringFling(false);
        
        mGroupsGallery.setAdapter(mAdapter);
        mGroupsGallery.setOnItemSelectedListener(this);
        mGroupsGallery.setGravity(Gravity.CENTER_VERTICAL);
        mGroupsGallery.setSpacing(0);

        mGroupsGallery.setBackgroundResource(R.drawable.nav1_bottom_background);   

        addView(mGroupsGallery);
    }
    
    RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() 
    {
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            String bookmarkId = "";
            
            // Maps the checked button to a tab index. A button whose index lies beyond the tab
            // list leaves the id empty, which the check below treats as no change.
            switch (checkedId)
            {
            case R.id.tab0:
                if (mTopBookmarks.size() > 0)
                {
                    bookmarkId = mTopBookmarks.get(0).Id;
                }
                break;
            case R.id.tab1:
                if (mTopBookmarks.size() > 1)
                {
                    bookmarkId = mTopBookmarks.get(1).Id;
                }
                break;
            case R.id.tab2:
                if (mTopBookmarks.size() > 2)
                {
                    bookmarkId = mTopBookmarks.get(2).Id;
                }
                break;
            case R.id.more_tab:
                // With exactly four bookmarks the More tab holds the fourth bookmark itself.
                // Otherwise it selects "GMORE" and rebuilds that bookmark's children first.
                if (mTopBookmarks.size() == 4)
                {
                    bookmarkId = mTopBookmarks.get(3).Id;
                }
                else
                {
                    bookmarkId = "GMORE";

                    // The GMORE bookmark's children are refreshed from the current tabs before the
                    // adapter is pointed at it.
                    updateMoreBookmark();
                }
                break;
            }
            
            if (mAdapter != null)
            {
                // avoid reselecting the current top tab
                if (bookmarkId.length() > 0 && !mCurTopBookmarkId.equals(bookmarkId))
                {
                    mCurTopBookmarkId = bookmarkId;
                    mAdapter.updateAvailableItems(bookmarkId);
                    // The adapter is set on the gallery again after its items change, so the
                    // gallery reloads them.
                    mGroupsGallery.setAdapter(mAdapter);

                    notifyOnTabChanged(bookmarkId);

                    // no sub groups, report the tab itself as the selected group
                    if (mAdapter.isEmpty())
                    {
                        notifyOnGroupChanged(bookmarkId);
                    }
                }
                
                // The default item is selected even when the tab did not change, so reselecting a
                // tab moves the gallery back to its default group; -1 means there is none.
                int defaultIndex = mAdapter.getDefaultItemIndex();
                if (defaultIndex != -1)
                {
                    mGroupsGallery.setSelection(defaultIndex);
                }
            }
        }
    };
    
    protected void updateSelectedView(View v, int position)
    {
        Diagnostics.d(TAG, "updateSelectedView position=" + position);

        // Every child the gallery holds is first reset to the plain style, then only the chosen
        // view is bolded, so at most one item looks selected.
        int count = mGroupsGallery.getChildCount();
    
        int color = getResources().getColor(R.color.color_subtab_text_not_focus);
        
        for (int i = 0; i < count; i++)
        {
            TextView tView = (TextView)mGroupsGallery.getChildAt(i);
    
            tView.setTypeface(Typeface.DEFAULT);
            tView.setTextColor(color);
        }
    
        // When the gallery passes no view, the child at position is used; if that is also null,
        // all items stay plain.
        if (v == null)
        {
            v = mGroupsGallery.getChildAt(position);
        }
    
        if (v != null)
        {
            color = getResources().getColor(R.color.color_subtab_text_focus);
    
            ((TextView)v).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView)v).setTextColor(color);
        }
    }

    /**
     * Clears GMORE's children and, only when there are more than four tabs, refills them with the
     * tabs from index 3 onward, skipping GMORE itself. Example: tabs A to F give D, E and F. It
     * does nothing when the cache has no GMORE bookmark.
     */
    protected void updateMoreBookmark()
    {
        Bookmark moreBookmark = GroupDataCache.getInstance().getBookmarkById("GMORE");

        if (moreBookmark != null)
        {
            moreBookmark.clearElements();

            int count = mTopBookmarks.size();
            
            if (count > 4)
            {
                for (int i = 3; i < count; i++)
                {
                    Bookmark bItem = mTopBookmarks.get(i);

                    if (!bItem.Id.equals("GMORE"))
                    {
                        moreBookmark.addElement(bItem.Id);
                    }
                }
            }
        }
    }
    
    @Override
    public void setTopGroup(String bookmarkId)
    {
        Diagnostics.d(TAG, "setTopGroup bookmarkId=" + bookmarkId);

        int currentPos = mGroupsGallery.getSelectedItemPosition();

        // An empty id keeps the current position, so the call only restyles the selected item;
        // otherwise the adapter maps the id to its position.
        int idx = (bookmarkId.length() == 0) ? currentPos : mAdapter.getGroupIndex(bookmarkId);

        if (idx == currentPos)
        {
            // need to call this manually because the onItemSelected is not called when we're passing in the same position
            View v = mGroupsGallery.getSelectedView();
            if (v != null)
            {
                updateSelectedView(v, idx);
            }
        }
        else
        {
            // Moving to a different position makes the gallery call onItemSelected, which restyles
            // the items and reports the group.
            mGroupsGallery.setSelection(idx);
        }        
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
    {
        if (!mInitialized)
        {
            // called during initialization - ignore
            return;
        }
        
        Diagnostics.d(TAG, "onItemSelected position=" + position);

        updateSelectedView(v, position);
        
        // The adapter turns the position into a group id for notifyOnGroupChanged. Clearing
        // mIgnoreDefaults afterwards lets a later top-navigator onCreate again let a default
        // bookmark override the current tab.
        if (mAdapter != null)
        {
            notifyOnGroupChanged(mAdapter.getGroupId(position));
        }
        
        // clear flag
        mIgnoreDefaults = false;
    }

    /**
     * Required by the listener interface; losing the selection needs no action here.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
