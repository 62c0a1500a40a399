/*
 * Backs a ListView of channel-guide rows held in mItems, a mixed list of Bookmark rows and
 * ListActionItem placeholder rows. The context-only constructor seeds three category-only header
 * bookmarks. The cache constructor loads the filtered children of one bookmark from a
 * GroupDataCache and remembers both for addReturnItem. The update and add methods only append or
 * insert, so callers clear first when replacing the list. getView inflates a bookmark row with its
 * label, color and an optional back or add icon wired to the shared click listener, or builds a
 * centred no-channels message sized to the list's leftover height.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ListActionItem;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelGuideAdapter extends BaseAdapter
{
	// ====================
	// Constants
	// ====================
	public static final String RETURN = "RETURN";
	/**
	 * Ids of the synthetic bookmark rows; getView compares against RETURN and CREATECHANNEL to
	 * decide which icon a row gets.
	 */
	public static final String CREATECHANNEL = "CREATECHANNEL";
	public static final String MYLINEUP = "MYLINEUP";
	public static final String CREATEDBYME = "CREATEDBYME";
	public static final String FEATURED = "FEATURED";

	// ====================
	// Private members
	// ====================
	private static final String gateway_ic_back = "gateway_ic_back";
	/**
	 * Drawable names resolved through Utils.getDrawable for the back and add icons.
	 */
	private static final String gateway_ic_add = "gateway_ic_add";
	/**
	 * Layout size and orientation are read once when the adapter is built and feed getTextSize, so
	 * a later rotation does not update them.
	 */
	private boolean mIsLargeDevice = Configuration.isLargeLayout();
	private boolean mIsXLargeDevice = Configuration.isXLargeLayout();
	private boolean mIsPortrait = Configuration.isPortrait();
	private static final String ATTR_CATONLY = "[cat_only]";
	protected View.OnClickListener mOnClickListener = null;
	protected ArrayList<Object> mItems = new ArrayList<Object>();
	protected LayoutInflater mLayoutInflater = null;
	protected Context mContext = null;
	/**
	 * When true, updateAvailableItems also keeps cat-leaf bookmarks; cat-only ones are kept either
	 * way.
	 */
	protected boolean mAllowCatleaf = false;
	protected GroupDataCache mCache = null;
	/**
	 * Id of the bookmark whose children were last loaded; together with mCache, addReturnItem uses
	 * it to label the return row.
	 */
	protected String mBookmarkId = "";

	// ====================
	// Constructors
	// ====================
	public ChannelGuideAdapter(Context context)
	{
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
		// Seeds the three header rows and leaves mCache null, so addReturnItem needs
		// updateAvailableItems to run first.
		Bookmark top = new Bookmark(MYLINEUP, context.getString(R.string.app_name), "");
		top.setAttribute(ATTR_CATONLY); 
		mItems.add(top);
		top = new Bookmark(CREATEDBYME, context.getString(R.string.loading_headlines), "");
		top.setAttribute(ATTR_CATONLY); 
		mItems.add(top);
		top = new Bookmark(FEATURED, context.getString(R.string.headlines_available), "");
		top.setAttribute(ATTR_CATONLY); 
		mItems.add(top);
		mAllowCatleaf = false;
	}

	public ChannelGuideAdapter(Context context, GroupDataCache cache, String bookmarkid)
	{
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
		// Set before loading so that cat-leaf children are included in the first fill.
		mAllowCatleaf = true;
		updateAvailableItems(cache, bookmarkid);
	}

	// ====================
	// Public interface
	// ====================
	public void setAllowCatleaf(boolean bAllow)
	{
		mAllowCatleaf = bAllow;
	}

	public void setOnClickListener(View.OnClickListener listener)
	{
		mOnClickListener = listener;
	}

	public void updateAvailableItems(GroupDataCache cache, String bookmarkId)
	{
		// Appends to the current items without clearing or notifying; call clear first to replace
		// the list and notifyDataSetChanged afterwards.
		ArrayList<Bookmark> bookmarks = cache.getChildBookmarks(bookmarkId);
		for (Iterator<Bookmark> iterator = bookmarks.iterator(); iterator.hasNext();)
		{
			Bookmark bItem = iterator.next();
			// Keeps cat-leaf bookmarks when allowed and cat-only ones always; any other bookmark
			// needs non-empty content and must not be saved.
			if ((bItem.isCatLeaf() && mAllowCatleaf) || bItem.isCatOnly())
				mItems.add(bItem);
			else if ((bItem.getContent().length() > 0) && !bItem.isSaved())
				mItems.add(bItem);
		}
		// Checked over the whole list, so the no-channels row is added only when the list held
		// nothing before and no child passed, for example three children that are all saved.
		if (mItems.size() == 0)
			addNoChannelsItem();
		mBookmarkId = bookmarkId;
		mCache = cache;
	}

	public void updateMyChannelsItems()
	{
		// Adds the create-channel row, which getView gives the add icon, then the no-channels
		// message below it.
		Bookmark top = new Bookmark(CREATECHANNEL, mContext.getString(R.string.network_lacking_support), "");
		mItems.add(top);
		addNoChannelsItem();
	}

	public void updateFeaturedItems()
	{
		// Featured has no rows of its own here, only the no-channels message.
		addNoChannelsItem();
	}

	public void addNoChannelsItem()
	{
		// getView matches the ActionNoData id to render this as a centred message filling the
		// leftover height.
		ListActionItem blank = new ListActionItem(null, "ActionNoData", mContext.getString(R.string.app_desc), -1);
		mItems.add(blank);
	}

	public void addReturnItem()
	{
		// Needs mCache and mBookmarkId from updateAvailableItems; the parent bookmark's label
		// becomes the return row's text.
		Bookmark parent = mCache.getBookmarkById(mBookmarkId);
		Bookmark top = new Bookmark(RETURN, parent.Label, "");
		top.setAttribute(ATTR_CATONLY); 
		// Inserted at index 0 so that removeReturnItem can take it off the front.
		mItems.add(0, top);
		this.notifyDataSetChanged();

	}

	public void removeReturnItem()
	{
		// Removes whatever is first, so call it only after addReturnItem; on an empty list
		// ArrayList throws IndexOutOfBoundsException.
		mItems.remove(0);
		this.notifyDataSetChanged();
	}

	public void clear()
	{
		// Does not notify; the caller refills the list and calls notifyDataSetChanged.
		mItems.clear();
	}

	public String getBookmarkId()
	{
		return mBookmarkId;
	}

	// ====================
	// Overrides
	// ====================

	@Override
	public boolean isEnabled(int position)
	{
		// Every row is disabled, so the ListView does not treat rows as clickable; taps reach
		// mOnClickListener through each row's overlay.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions give null rather than throwing.
		if (position >= 0 && position < mItems.size())
			return mItems.get(position);
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object item = getItem(position);
		// The parent must be a ListView, because its checked state picks the default color below.
		ListView lv = (ListView) parent;
		View newView = null;
		if (item instanceof Bookmark)
		{
			Bookmark bItem = (Bookmark) item;
			if (bItem != null)
			{
				// A recycled view is reused only when its id is image_position_container;
				// otherwise a fresh group_list_item is inflated.
				if (convertView != null && convertView.getId() == R.id.image_position_container)
				{
					newView = convertView;
				}
				else
				{
					newView = mLayoutInflater.inflate(R.layout.group_list_item, null);
				}

				TextView tv = (TextView) newView.findViewById(R.id.channel_name);
				Typeface font = GatewayNavigator.getFont();
				if (null != font)
					tv.setTypeface(font);
				tv.setTextSize(getTextSize());
				tv.setText(bItem.Label);
				GatewayChannelOverlay btn = (GatewayChannelOverlay) newView.findViewById(R.id.caption);
				// use a default color when the bookmark has none
				int color = bItem.getColor();
				// Checked rows get the black color resource, and unchecked ones dark grey rgb(68,
				// 68, 68).
				if (color == -1)
				{
					if (lv.isItemChecked(position))
					{
						color = mContext.getResources().getColor(R.color.black);
					}
					else
					{
						color = Color.rgb(68, 68, 68);
					}
				}
				btn.setChannelColor(color);

				btn.setOnClickListener(mOnClickListener);
				// The listener reads the Bookmark back from this tag, so a recycled row must be
				// re-tagged for its new item.
				btn.setTag(bItem); // always set tag

				String count = "";
				TextView tv2 = (TextView) newView.findViewById(R.id.title_count);
				if (count.length() > 0)
				{
					tv2.setText(count);
					tv2.setVisibility(View.VISIBLE);
				}
				else
				{
					tv2.setVisibility(View.GONE);
				}
				
				LinearLayout lLayout = (LinearLayout) newView.findViewById(R.id.imageviewer_layout);
				// A recycled row may still hold an icon in slot 0 from an earlier return or
				// create-channel row.
				View imgView = lLayout.getChildAt(0);
				
				// Clear Image container
				if (imgView instanceof ImageView)
				{
					// Other bookmarks drop the leftover icon, while RETURN and CREATECHANNEL keep
					// the one already there.
					if ((!bItem.Id.equals(RETURN)) && (!bItem.Id.equals(CREATECHANNEL)))
						lLayout.removeView(imgView);
				}
				else 
				{
					// Add image to the image container
					if (bItem.Id.equals(RETURN))
					{
						// Back icon for the return row, placed at index 0 so it sits before the
						// label.
						final ImageView rtnView = new ImageView(mContext);
						rtnView.setImageDrawable(Utils.getDrawable(mContext, gateway_ic_back));
						lLayout.addView(rtnView, 0);
					}
					else if (bItem.Id.equals(CREATECHANNEL))
					{
						// Add icon for the create-channel row, also placed at index 0.
						final ImageView rtnView = new ImageView(mContext);
						rtnView.setImageDrawable(Utils.getDrawable(mContext, gateway_ic_add));
						lLayout.addView(rtnView, 0);
					}
				}
				
				newView.setPadding(0, 0, 0, 0);
				newView.setVisibility(View.VISIBLE);
			}
		}
		else if (item instanceof ListActionItem)
		{
			ListActionItem aItem = (ListActionItem) item;
			// Only the ActionNoData placeholder gets a view built here.
			if (aItem.Id.equals("ActionNoData"))
			{
				TextView m = new TextView(mContext);
				m.setText(aItem.Label);
				m.setGravity(Gravity.CENTER);
				m.setTextColor(mContext.getResources().getColor(R.color.white));
				// Grab the height for the List
				int height = parent.getHeight();
				// Subtracts every row currently laid out: a 600 px list showing three 80 px rows
				// leaves 360 px, so the message fills the rest.
				for (int i = 0; i < parent.getChildCount(); i++)
					height -= parent.getChildAt(i).getHeight();
				AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, height);
				m.setLayoutParams(p);
				newView = m;
			}
		}
		return newView;
	}

	// ====================
	// Private helpers
	// ====================
	private float getTextSize()
	{
		// Returns 22 only when mIsLargeDevice is false and mIsXLargeDevice is true; every other
		// combination returns 18.
		float listFontSize = 18;
		if (mIsLargeDevice)
			listFontSize = 18;
		else if (mIsXLargeDevice)
			listFontSize = 22;
		else if (mIsPortrait)
			listFontSize = 18;
		else
			listFontSize = 18;

		return listFontSize;
	}
}
