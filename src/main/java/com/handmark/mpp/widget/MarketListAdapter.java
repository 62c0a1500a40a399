/*
 * List adapter for a market bookmark, adding action rows and inline price rendering on top of the
 * shared item adapter. updateAvailableItems fills the base list without ads, appends an "add
 * stocks" action row for stock bookmarks, then inserts ads so they land in the final list.
 * Clicking that row opens the add-symbols screen for a result; the static getView draws currency,
 * commodity and stock rows, whose change cell flips between percent and absolute change. A
 * context-menu remove starts a background stock-removal request.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.RssItem;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppRSSStocks;

public class MarketListAdapter extends BaseItemsAdapter {

	public MarketListAdapter(Context ctx, String bookmarkId,
			BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is clickable, action rows included.
		return true;
	}

	@Override
	public boolean onItemClicked(Object item) {
		if (item instanceof ListActionItem) {
			ListActionItem lItem = (ListActionItem)item;
			// Only the "ActionAddItem" row is handled here; any other item falls through to the
			// base click handling.
			if (lItem.Id.equals("ActionAddItem")) {

				Intent intent = new Intent(mContext, com.handmark.mpp.AddSymbolsActivity.class);
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.AddSymbols");
				// The controller class name and layout id tell the add-symbols activity how to
				// build itself.
				intent.putExtra("LAYOUT_ID", R.layout.add_symbols);
				if (!(mContext instanceof BaseActivity))
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("StocksGrp", mBookmarkId);

				((Activity)mContext).startActivityForResult(intent, 101);

				return true;
			}
		}
		return super.onItemClicked(item);
	}

	View.OnClickListener mOnClickChange = new View.OnClickListener() {
		public void onClick(View v) {
			// The handler is created lazily before onChange, which is triggered after the change
			// mode is updated so rows redraw with it.
			if (mHandler == null) {
				mHandler = new Handler();
			}
			AppSettings.getInstance().setMarketChangeMode();
			onChange();
		}
	};

	public void updateAvailableItems (boolean bRefreshData, boolean bInsertAds) {
		// Ads are suppressed in the base fill because the action rows must be placed first.
		super.updateAvailableItems(bRefreshData, false);

		Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		if ( bmark.isStock() ) {
			// put action items;
			ListActionItem actionAdd = new ListActionItem(mBookmarkId, "ActionAddItem", mContext.getResources().getString(R.string.addstocks), R.drawable.add_action_item);
			// Long lists get the action row at both ends, e.g. 8 stocks become 10 rows with the
			// action at index 0 and index 9; 7 or fewer get it only at the end.
			if (mItems.size() > 7)
				mItems.add(0, actionAdd);
			mItems.add(actionAdd);
		}
		// Ads are re-inserted when some were already present or when the caller asks for them.
		if (mAds.size()>0 || bInsertAds)
			insertAds();
	}

	/**
	 * Static so other adapters can reuse the market row rendering; anything but a currency,
	 * commodity, stock or market RssItem yields null.
	 */
	public static View getView (Object item, final BaseItemsAdapter adapter, View convertView, int position) {
		View newView = null;

		if(item instanceof RssItem){
			RssItem nItem = (RssItem) item;
			if (nItem.isCurrency()){
				// A recycled view is reused only if its root id matches the layout needed, so a
				// currency row is never bound into a stock layout.
				if(convertView != null && convertView.getId() == R.id.currency_layout) {
					newView = convertView;
				}
				else {
					newView = adapter.mLayoutInflater.inflate(R.layout.currency, null);
				}

				TextView tView = (TextView) newView.findViewById(R.id.item_rate);
				tView.setText(nItem.getPrice());
				tView = (TextView) newView.findViewById(R.id.item_descr);
				tView.setText(nItem.getCurrencyDesc());
				tView = (TextView) newView.findViewById(R.id.item_currency);
				tView.setText(nItem.getToCurrency());
			}
			else if (nItem.isCommodity()){
				if(convertView != null && convertView.getId() == R.id.commodity_layout) {
					newView = convertView;
				}
				else {
					newView = LayoutInflater.from(adapter.mContext).inflate(R.layout.commodity, null);
				}

				TextView tView = (TextView) newView.findViewById(R.id.item_name);
				tView.setText(nItem.getCommodityName());
				tView = (TextView) newView.findViewById(R.id.item_desc);
				tView.setText(nItem.getCommodityDesc());
				tView = (TextView) newView.findViewById(R.id.item_price);
				tView.setText(nItem.getCommodityPrice());
			}
			else if (nItem.isStock() || nItem.isMarket()){
				if(convertView != null && convertView.getId() == R.id.market_layout) {
					newView = convertView;
				}
				else {
					newView = LayoutInflater.from(adapter.mContext).inflate(R.layout.market, null);
				}

				TextView tView = (TextView) newView.findViewById(R.id.item_symbol);
				tView.setText(nItem.getSymbol());
				tView = (TextView) newView.findViewById(R.id.item_company);
				tView.setText(nItem.getCompanyName());
				tView = (TextView) newView.findViewById(R.id.item_price);
				tView.setText(nItem.getPrice());
				tView = (TextView) newView.findViewById(R.id.item_change);
				// A fresh listener is set on every bind so tapping the change cell of any row
				// updates the mode and refreshes this adapter.
				tView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AppSettings.getInstance().setMarketChangeMode();
						adapter.onChange();
					}
				});

				// change mode 0 shows the percent change
				if (AppSettings.getInstance().getMarketChangeMode() == 0){
					tView.setText(nItem.getPercentChange());
				}
				else {
					tView.setText(nItem.getChange());
				}
				// Direction -1 is down, 1 is up, 0 is unknown; any other value leaves the
				// background the recycled view already had.
				switch(nItem.getChangeDir()){
				case -1:
					tView.setBackgroundResource(R.drawable.change_down);
					break;
				case 1:
					tView.setBackgroundResource(R.drawable.change_up);
					break;
				case 0:
					tView.setBackgroundResource(R.drawable.change_unk);
					break;
				}
			}

		}
		return newView;
	}

	public boolean onMenuItemSelected (MenuItem item, Object argItem){
		boolean retval = false;
		if (item.getItemId() == R.id.remove_stock && argItem instanceof BaseItem) {
			retval = true;
			RssItem stock = (RssItem)argItem;
			// The removal request is built with the stock's own bookmark and symbol and run on a
			// new thread so the UI thread does not block.
			MppRSSStocks ps = new MppRSSStocks(null, stock.getBookmarkId());
			ps.removeStocksItem(stock.getSymbol());
			Thread thr = new Thread(ps);
			thr.start();
		} else {
			retval = super.onMenuItemSelected (item, argItem);
		}
		return retval;
	}
}
