/*
 * Refreshes a stock-quote bookmark through the MppRSS request flow under call id 311, with tokens,
 * no-items and notifications turned off. The constructor snapshots the valid symbols from the
 * cached bookmark item into an uppercase comma-separated list, which addStocksItem and
 * removeStocksItem then edit. ConstructPOST sends that list together with the bookmark's feed id.
 * ProcessResponse empties the item, lets the base class parse the reply, and then removes the
 * invalid stocks and records their symbols.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.RssItem;
import com.handmark.mpp.debug.Diagnostics;

import java.io.EOFException;
import java.util.List;

public class MppRSSStocks extends MppRSS {
	private static final String TAG = "mpp:MppRSSStocks";
	private String mSymbols = "";
	private String mInvalidStocks = "";

	public MppRSSStocks(ISupportProgress progress, String groupID) {
		super(progress, true);
		mBookmarkId = groupID;			
		mSymbols = getCurrentStocks();
		mSendTokens = false;
		mSendNoItems = false;
		mSendNotifications = false;
	}		
	
	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId() {
		return 311;		
	}

	@Override
	protected void initialze_proxy() {		
	}

	/**
	 * Requires the bookmark item to be cached, since it is used without a null check; e.g. valid
	 * items aapl and MSFT give "AAPL,MSFT".
	 */
	private String getCurrentStocks() {
		StringBuilder sb = new StringBuilder();
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);	
		List<BaseItem> items = bItem.getItems();
		for (BaseItem story: items) {
			RssItem item = (RssItem)story;
			if (item.isStock() && item.isValidStock()) {
				sb.append(item.getSymbol()).append(",");
			}
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		
		return sb.toString().toUpperCase();
	}
	
	public void addStocksItem(String symbol) {
		String s = symbol.toUpperCase();
		// Wrapping both sides in commas makes the match whole-symbol, e.g. "G" is added to
		// "IBM,GE" because ",IBM,GE," does not contain ",G,".
		if  (!s.equals("") && !("," + mSymbols + ",").contains("," + s + ",")) {
			if (!mSymbols.equals("")) {
				mSymbols += ",";
			}
			mSymbols += s;
		}
	}
	
	/**
	 * Matching is exact and case-sensitive, while addStocksItem uppercases, so the symbol must be
	 * passed in uppercase to match.
	 */
	public void removeStocksItem(String symbol) {
		String value = mSymbols;
		
		if (!value.equals("")) {
			String[] stocks = value.split(",");
			value = "";
			for (int i=0; i<stocks.length; i++) {
				if (!stocks[i].equals(symbol)) {
					if (!value.equals("")) {
						value += ",";
					}
					value += stocks[i];
				}
			}
			mSymbols = value;
		}
	}
		
	/**
	 * Rebuilds mInvalidStocks from scratch as a comma-separated list of the symbols it removes
	 * from the bookmark item.
	 */
	private void searchForInvalidStockItems() {
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
		StringBuilder sb = new StringBuilder();
		
		List<BaseItem> items = bItem.getItems();
		for (BaseItem story: items) {
			RssItem item = (RssItem)story;			
			if (item.isStock() && !item.isValidStock()) {
				sb.append(item.getSymbol()).append(",");
				bItem.RemoveItem(story);
				Diagnostics.i(TAG, "Remove invalid stock symbol " + item.getSymbol());
			}
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		mInvalidStocks = sb.toString();
	}
	
	public String getInvalidStocks() {
		return mInvalidStocks;
	}
	
	@Override
	protected String ConstructPOST() {
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		if (bookmark != null) {
			String[] content = bookmark.getContent().split(",");
			// Takes the last content entry and strips "F", e.g. content "F12,F34" gives "34".
			String myStocksFeed = content[content.length-1].replace("F", "");
			mRemain = myStocksFeed;
		}
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append(super.ConstructPOST());
		// The value is the feed id, two carriage returns, "stock", a carriage return and the
		// symbols, e.g. "34\r\rstock\rIBM,GE".
		addParam(strBuilder, "feedtypeupdate", mRemain + "\r\rstock\r" + mSymbols);
		
		return strBuilder.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {    	  
		mInvalidStocks = "";
		// Clearing first means the item holds only what this response returns.
		BookmarkItem nCat = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
		if (nCat != null) {
			nCat.clear();
		}
		super.ProcessResponse();
		searchForInvalidStockItems();
		ItemsDataCache.getInstance().notifyPossibleChanges();
		GroupDataCache.getInstance().resetNotifications();

		return true;
	}
}
