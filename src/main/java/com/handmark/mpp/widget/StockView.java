/*
 * Shows one stock or index quote. The constructor inflates the stock layout and wires the share
 * and remove buttons, and initialize fills the price, change, ranges, volumes and a dividend row
 * shown for stocks only. It also rebuilds a list of related-news rows from the story's full-story
 * enclosures. One onClick serves every clickable part: share sends the story, remove starts an
 * MppRSSStocks thread that drops the symbol from the bookmark, and a related-news row opens its
 * URL in a web activity. Quotes get no realtime refresh here.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.RssItem;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppRSSStocks;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class StockView extends ItemView implements View.OnClickListener
{

	public StockView(Context context)
	{
		this(context, null);
	}

	public StockView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		final LayoutInflater layoutInflater 
			= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaching to this view lets the findViewById calls below find the inflated buttons.
		layoutInflater.inflate(R.layout.stock_content, this, true);
				
		View button = findViewById(R.id.stock_share);
		if (button != null)
			button.setOnClickListener(this);
		
		button = findViewById(R.id.stock_remove);
		if (button != null)
			button.setOnClickListener(this);
		
		adLayout = (AdView) findViewById(R.id.ad_layout);	
		setClickable(true);

	}
	
	@Override
	public int getButtonBarContentId()
	{
		return R.layout.stock_buttons;
	}

	@Override
	public void updateButtonBarButtons(View actionBar)
	{
		// Items that are not stocks, or are read-only, lose the remove button instead of getting a
		// listener.
		if (mStory.isStock() && (mStory.isReadonly() == false))
		{
			View button = actionBar.findViewById(R.id.stock_remove);
			if (button != null)
				button.setOnClickListener(this);
		}
		else
		{
			View linearLayout = actionBar.findViewById(R.id.stock_remove);
			if (linearLayout != null)
				linearLayout.setVisibility(View.GONE);
		}
			
		Button shareBtn = (Button) actionBar.findViewById(R.id.stock_share);
		if (shareBtn != null)
		{
			// Unshareable items hide the share button; indices relabel it with the index-sharing
			// text.
			if (!mStory.isShareable())
			{
				shareBtn.setVisibility(View.GONE);
			}
			else
			{
				if (mStory.isIndice())
					shareBtn.setText(R.string.shareindex);
					
				shareBtn.setOnClickListener(this);
			}
		}
	}

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount)
	{
		super.initialize(bookmarkId, storyID, selNdx, totalcount);
		if(mStory != null) 
		{
			String temp;

			// StockImage
			ImageView iView = (ImageView) findViewById(R.id.stock_image);
			// Assumes every story shown here is an RssItem.
			RssItem item = (RssItem) mStory;
			// A direction of -1, 0 or 1 picks the down, unchanged or up arrow; any other value
			// leaves the image as it was.
			switch (item.getChangeDir())
			{
			case -1: // Down
				iView.setImageResource(R.drawable.down);
				break;
			case 0: // No change
				iView.setImageResource(R.drawable.nochange);
				break;
			case 1: // Up
				iView.setImageResource(R.drawable.up);
				break;
			default:
				break;
			}

			// Stock Title
			TextView titleView = (TextView) findViewById(R.id.stock_title);
			titleView.setText(item.getCompanyName());

			// Price
			TextView priceView = (TextView) findViewById(R.id.stock_price);
			priceView.setText(item.getPrice());

			// Change
			temp = String.format("%s (%s)", item.getChange(), item.getPercentChange());
			TextView changeView = (TextView) findViewById(R.id.stock_change);
			changeView.setText(temp);

			// Date
			Date dt = new Date(mStory.getTimestampLong());
			TextView dateView = (TextView) findViewById(R.id.stock_date);
			dateView.setText(dt.toLocaleString());

			// Open
			TextView openView = (TextView) findViewById(R.id.stock_open);
			openView.setText(item.getMarketOpen());

			// Day's Range
			temp = String.format("%s - %s", item.getMarketLow(), item.getMarketHigh());
			TextView daysrangeView = (TextView) findViewById(R.id.stock_daysrange);
			daysrangeView.setText(temp);

			// 52-week Range
			TextView weekRangeView = (TextView) findViewById(R.id.stock_52weekrange);
			weekRangeView.setText(item.getMarketWeekRange());

			temp = item.getMarketVolume();
			// An empty volume shows "--"; average volume and dividend follow the same rule below.
			if (temp.equals(""))
				temp = "--";
			TextView volView = (TextView) findViewById(R.id.stock_volume);
			volView.setText(temp);
			
			temp = item.getMarketAvgVolume();
			if (temp.equals(""))
				temp = "--";
			volView = (TextView) findViewById(R.id.stock_avgvolume);
			volView.setText(temp);
			
			// If indice, then remove dividend information
			if (mStory.isIndice())
			{
				TextView dVideoAvgView = (TextView)findViewById(R.id.stock_dividend);
				dVideoAvgView.setVisibility(View.GONE);
				
				TextView dVideoAvgLabelView = (TextView)findViewById(R.id.stock_dividend_label);
				dVideoAvgLabelView.setVisibility(View.GONE);
			}
			else
			{
				temp = item.getMarketDividend();
				if (temp.equals(""))
					temp = "--";
				TextView dVideoAvgView = (TextView)findViewById(R.id.stock_dividend);
				dVideoAvgView.setText(temp);
				dVideoAvgView.setVisibility(View.VISIBLE);
				findViewById(R.id.stock_dividend_label).setVisibility(View.VISIBLE);
			}
			
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout relatedLayout = (LinearLayout)findViewById(R.id.relatednews_layout);
			int count = item.getEnclosureCount();
			int relatedcount = 0;
			
			// Rows from any earlier call are removed before the list is rebuilt.
			relatedLayout.removeAllViews();
			for (int i = 0, n = 0; i < count; i++)
			{
				Enclosure enc = item.getEnclosureAt(i);
				// Only full-story enclosures with a non-empty URL become rows; others are skipped
				// without using a row slot.
				if (!enc.isFullstory() || enc.getUrl().length() == 0)
					continue;

				LinearLayout lLayout = (LinearLayout)mInflater.inflate(R.layout.relatednews_item, null);
				TextView relatedTitleView = (TextView)lLayout.findViewById(R.id.related_title);
				lLayout.setBackgroundResource(R.drawable.selector_background);
				lLayout.setOnClickListener(this);
		    	lLayout.setClickable(true);
		    	lLayout.setFocusableInTouchMode(false);
		    	
				// The id is the enclosure index i, not the row position n, so onClick can read the
				// enclosure back. With enclosures 0 and 2 qualifying, rows at positions 0 and 1
				// get ids 0 and 2.
				lLayout.setId(i);
				
				relatedTitleView.setText(enc.getContent());
				relatedTitleView.setTextColor(getResources().getColor(R.color.color_window_text));
				// Padding values here are raw pixels.
				relatedTitleView.setPadding(10, 5, 10, 0);
				relatedLayout.addView(lLayout, n++);
				relatedcount++; 
			}
			// With no rows the label becomes INVISIBLE and still takes space, while the empty list
			// is GONE.
			if(relatedcount == 0)
			{
				TextView relatedLabelView = (TextView) findViewById(R.id.relatednews_label);
				if (relatedLabelView != null)
					relatedLabelView.setVisibility(View.INVISIBLE);
				
				relatedLayout.setVisibility(View.GONE);
			}
			else
			{
				TextView relatedLabelView = (TextView) findViewById(R.id.relatednews_label);
				if (relatedLabelView != null)
					relatedLabelView.setVisibility(View.VISIBLE);
				
				relatedLayout.setVisibility(View.VISIBLE);
			}

			// Set only when a story was found for the given id.
			mViewInitialized = true;
		}		
	}

	@Override
	public void onCheckRealtimeData()
	{
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.stock_share)
		{
			Utils.ShareStory(getContext(), mStory);
		}
		else if (v.getId() == R.id.stock_remove)
		{
			RssItem item = (RssItem) mStory;
			// The removal request runs on its own thread, with this view passed to it.
			MppRSSStocks ps = new MppRSSStocks(this, mStory.getBookmarkId());
			ps.removeStocksItem(item.getSymbol());
			Thread thread = new Thread(ps);
			thread.start();
		}
		else if(v instanceof LinearLayout)
		{
			int index = v.getId();
			Enclosure relate = mStory.getEnclosureAt(index);
			if (relate != null)
			{
				// Assumes the view's context is a BaseActivity.
				BaseActivity baseActivity = (BaseActivity) getContext();
				Intent intent = new Intent(baseActivity, GenericActivity.class);
				// The extras name the controller, layout, URL and label that GenericActivity is
				// started with.
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.Web"); 
				intent.putExtra("LAYOUT_ID", R.layout.webview_activity);  	
				intent.putExtra("ContentUrl", relate.getUrl());
				intent.putExtra("Label", relate.getContent());
				baseActivity.startActivity(intent);
			}
		}		
	} 

}
