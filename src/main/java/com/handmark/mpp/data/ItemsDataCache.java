/*
 * Keeps one shared cache of bookmark items as an ordered list plus an id map, and persists it
 * through CacheFileTool: Serialize writes only the bookmark ids, and Deserialize rebuilds each
 * item from GroupDataCache through getBookmarkItemById. Per-bookmark usage counters live in
 * reportMap; they are saved to SharedPreferences as parallel comma-separated lists and formatted
 * by getReports as URL query parameters. Two background jobs report to Android Handlers through
 * Message codes. The boarding call runs a prepare thread that queues stories needing a full
 * download, then a second thread that fetches them with MppContent. The search thread scans loaded
 * stories and adds matches to the GSEARCH bookmark. The Items list is the lock for both Items and
 * ItemsMap, and boardingCallItems is the lock for the download queue; listeners and stop flags are
 * plain fields re-read by the threads.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ItemsDataCache implements ISerializable{
	private static final String	TAG					= "mpp:ItemsDataCache";
	private static final String	FILENAME			= "itemsdatacache.dat";
	private static final String	PREFS_NAME			= "reports";
	/**
	 * Created on the first getInstance call; while it is null, the static SaveToCache saves only
	 * the enclosure image cache and returns false.
	 */
	protected static ItemsDataCache _SingleInstance = null;
	
	/**
	 * The first call builds the instance and immediately loads the cache file, so every caller
	 * gets an instance whose Items have already been rebuilt from the saved ids.
	 */
	public static ItemsDataCache getInstance() {
		if (_SingleInstance == null) {
			_SingleInstance = new ItemsDataCache();
			_SingleInstance.LoadFromCache();
		}
		
		return _SingleInstance;
	}

	/**
	 * Set by AddBookmarkItem and removeBookmarkItem; it only decides whether notifyPossibleChanges
	 * calls onChanged.
	 */
	private boolean iDirty = false;
	public void setDirty() {
		iDirty = true;
	}
	
	
	/**
	 * Lets callers batch several adds or removes and notify observers once at the end; nothing is
	 * sent while the flag is unset.
	 */
	public void notifyPossibleChanges() {
		if (iDirty) {
			onChanged();
		}
	}
	
	
	/**
	 * Created lazily by registerDataSetObserver; while null, onChanged does nothing.
	 */
	private List<DataSetObserver>	observers		= null;
	/**
	 * Items and ItemsMap hold the same BookmarkItem objects: Items keeps display order, and
	 * ItemsMap gives lookup by Id. Both change together, inside synchronized (Items).
	 */
	protected ArrayList<BookmarkItem>	Items			= new ArrayList<BookmarkItem>();
	protected HashMap<String, BookmarkItem> ItemsMap = new HashMap<String, BookmarkItem>();
	/**
	 * Usage counters keyed by bookmark id; these are filled by the addT* methods and by
	 * loadReports, and are not guarded by the Items lock.
	 */
	protected HashMap<String, ReportItem> reportMap = new HashMap<String, ReportItem>();
	/**
	 * Bookmark last handled by MarkAllRead, so repeated calls for the same id skip the map lookup.
	 */
	protected BookmarkItem mCurrentBookmark = null;

	/**
	 * Hands this object to CacheFileTool as the ISerializable target and returns whatever its Load
	 * reports.
	 */
	protected boolean LoadFromCache() {
		CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
		return tool.Load(this);
	}

	/**
	 * The enclosure image cache is saved first, whether or not this cache exists.
	 */
	public static boolean SaveToCache() {
		EnclosureImageCache.SaveToCache();
		return (_SingleInstance != null ? _SingleInstance.InternalSaveToCache() : false);
	}

	protected boolean InternalSaveToCache() {
		boolean bRet = false;

		Diagnostics.i(TAG,"InternalSaveToCache:" + FILENAME);
		// The file is written only when more than one bookmark item is held; with zero or one
		// item, nothing is written and false is returned.
		if (Items.size() > 1) {
			CacheFileTool tool = new CacheFileTool(FILENAME,
					Configuration.getApplicationContext(), false);
			bRet = tool.Save(this);
		} else {
			Diagnostics.w(TAG,"Cache is gone, recovering...");
		}
		
		return bRet;
	}

	/**
	 * Resets the last-updated mark of every bookmark item under the Items lock, so each one is
	 * treated as needing a refresh.
	 */
	public void markAllStale() {
		synchronized (Items) {
			int count = Items.size();
			for (int i = 0; i < count; i++) {
				BookmarkItem bItem = (BookmarkItem) Items.get(i);
				bItem.resetLastUpdated();
			}			
		}
	}
	
	/**
	 * Returns the first item of the first bookmark whose isUpgrade is true, loading that bookmark
	 * first; returns null when no bookmark qualifies.
	 */
	public BaseItem getUpgradeItem() {
		BaseItem item = null;
		synchronized (Items) {
			Iterator<BookmarkItem> itItem = Items.iterator();
			while(itItem.hasNext()) {
				BookmarkItem bItem = (BookmarkItem) itItem.next();
				if (bItem.isUpgrade()) {
					bItem.LoadBookmarkItem(false);
					item = bItem.getItem(0);
					break;
				}
			}
		}
		return item;
	}

	/**
	 * Returns the live list itself; the lock is held only for the return, so callers that iterate
	 * it are outside the lock.
	 */
	public ArrayList<BookmarkItem> getAllBookmarkItems() {
		synchronized (Items) {
			return Items;
		}
	}
	/**
	 * Each id is followed by a comma, including the last: ids A and B give "A,B,". An empty list
	 * gives "".
	 */
	public String getAllBookmarkItemsIds() {
		synchronized (Items) {
			StringBuilder bmarkIds = new StringBuilder();
			Iterator<BookmarkItem> itItem = Items.iterator();
			while(itItem.hasNext()) {
				BookmarkItem fItem = (BookmarkItem)itItem.next();
				bmarkIds.append(fItem.Id);
				bmarkIds.append(",");
			}
			return bmarkIds.toString();
		}
	}
	
	/**
	 * Duplicates are detected by Id only; a second item with a known Id is not added and false is
	 * returned. Success marks the cache dirty but does not notify observers.
	 */
	public boolean AddBookmarkItem(BookmarkItem bItem) {
		boolean bRet = false;
		synchronized (Items) {
			if (!ItemsMap.containsKey(bItem.Id)) {
				ItemsMap.put(bItem.Id, bItem);
				Items.add(bItem);
				setDirty();
				bRet = true;
			}
		}
		
		return bRet;
	}

	/**
	 * Does nothing for an unknown Id. Otherwise the item is dropped from both collections, and its
	 * device cache and contents are cleared, so the caller's reference is left empty.
	 */
	public void removeBookmarkItem(BookmarkItem bItem) {
		synchronized (Items) {
			if (ItemsMap.containsKey(bItem.Id)) {
				ItemsMap.remove(bItem.Id);
				Items.remove(bItem);
				bItem.clearDeviceCache();
				bItem.clear();
				setDirty();
			}
		}
	}

	/**
	 * Writes through to AppSettings; observers hear of it only when notifyObservers is true.
	 */
	public void setTopTab(String value, boolean notifyObservers) {
		AppSettings.getInstance().setTopTab(value);
		if (notifyObservers)
			onChanged();
	}
	
	public void setTopBookmark(String value, boolean notifyObservers) {
		AppSettings.getInstance().setTopBookmark(value);
		if (notifyObservers)
			onChanged();
	}

	public int getBookmarksItemsCount() {
		synchronized(Items) {
			return Items.size();
		}
	}
	
	/**
	 * An index outside 0..size-1 yields null instead of an exception.
	 */
	public BookmarkItem getBookmarkItem(int ndx) {
		BookmarkItem bItem = null;

		synchronized (Items) {
			if (ndx >= 0 && ndx < Items.size()) {
				bItem = Items.get(ndx);
			}
		}

		return bItem;
	}
	public String getBookmarkItemId(int ndx) {
		String id = null;

		synchronized (Items) {
			if (ndx >= 0 && ndx < Items.size()) {
				BookmarkItem bItem = Items.get(ndx);
				id = bItem.Id;
			}
		}

		return id;
	}
	/**
	 * The lookup can already build the item from GroupDataCache; only when that fails is a new
	 * GSAVED item made with the localized label. The item is loaded on every call.
	 */
	public BookmarkItem getBookmarkForSaved() {
		BookmarkItem bItem = getBookmarkItemById("GSAVED");
		if (bItem == null) {
			bItem = new BookmarkItem("GSAVED");
			bItem.Label = Configuration.getApplicationContext().getString(R.string.saved);
			AddBookmarkItem(bItem);
		}
		bItem.LoadBookmarkItem(false);
		return bItem;
	}
	
	/**
	 * Same pattern for the GSEARCH bookmark, which requestSearch clears and findMatch fills.
	 */
	public BookmarkItem getBookmarkForSearch() {
		BookmarkItem bItem = getBookmarkItemById("GSEARCH");
		if (bItem == null) {
			bItem = new BookmarkItem("GSEARCH");
			bItem.Label = Configuration.getApplicationContext().getString(R.string.search);
			AddBookmarkItem(bItem);
		}
		bItem.LoadBookmarkItem(false);
		return bItem;
	}
	
	/**
	 * Resolves an id in three ways: null gives null, a known id gives the cached item, and an id
	 * known to GroupDataCache gives a new item that copies its label and attribute and is added
	 * here. Any other id gives null.
	 */
	public BookmarkItem getBookmarkItemById(String id) {
		BookmarkItem bItem = null;
		synchronized (Items) {
			if (id == null) {
				bItem = null;
			} else if (ItemsMap.containsKey(id)) {
				bItem = (BookmarkItem) ItemsMap.get(id);
			} else {
				// AddBookmarkItem locks Items again; Java monitors are re-entrant, so this nested
				// call does not block.
				Bookmark bMark = GroupDataCache.getInstance().getBookmarkById(
						id);
				if (bMark != null) {
					bItem = new BookmarkItem(id);
					bItem.Label = bMark.Label;

					bItem.setAttribute(bMark.getAttribute());

					AddBookmarkItem(bItem);
					// Marks the new item itself dirty, separately from this cache's iDirty flag.
					bItem.SetDirty();
				}
			}
		}

		return bItem;
	}

	/**
	 * For the current bookmark, it loads the bookmark if needed and marks it read. Otherwise it
	 * resolves the id, makes that bookmark current and marks it read. An unresolvable id changes
	 * nothing.
	 */
	public void MarkAllRead(String ID) {
		if ((mCurrentBookmark != null) && (mCurrentBookmark.Id.equals(ID))) {
			if (!mCurrentBookmark.IsLoaded())
				mCurrentBookmark.LoadBookmarkItem(false);
			
			mCurrentBookmark.MarkAllRead();
		} else {
			BookmarkItem bItem = getBookmarkItemById(ID);
			if (bItem != null) {
				if (!bItem.IsLoaded())
					bItem.LoadBookmarkItem(false);
			
				mCurrentBookmark = bItem;
				bItem.MarkAllRead();
			}
		}
	}

	/**
	 * Empties the counters, zeroes the totals t0, t1 and t2, and writes the empty state straight
	 * to preferences.
	 */
	public void resetReports() {
		reportMap.clear();
		t2 = t1 = t0 = 0;
		saveReports();
	}
	
	/**
	 * Position i in each list belongs to the same report. For example, reports_id "A,B",
	 * reports_t1 "3,5" and reports_size 2 give A with t1=3 and B with t1=5. A counter list shorter
	 * than size leaves the missing counters at 0.
	 */
	private void loadReports() {
		SharedPreferences settings = null;
		try {
			settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// split on an empty stored string yields one empty element, so a missing key still
			// gives an array of length 1.
			String[] t0 = settings.getString("reports_t0", "").split(",");
			String[] t1 = settings.getString("reports_t1", "").split(",");
			String[] t2 = settings.getString("reports_t2", "").split(",");
			String[] t3 = settings.getString("reports_t3", "").split(",");
			String[] t4 = settings.getString("reports_t4", "").split(",");
			String[] id = settings.getString("reports_id", "").split(",");
			// The stored size, not the array lengths, sets how many reports are rebuilt.
			int size = settings.getInt("reports_size", 0);
			for (int i=0;i<size;i++) {
				int ct0 = 0;
				int ct1 = 0;
				int ct2 = 0;
				int ct3 = 0;
				int ct4 = 0;
				if (i < t0.length)
					ct0 = Utils.ParseInteger(t0[i]);
				if (i < t1.length)
					ct1 = Utils.ParseInteger(t1[i]);
				if (i < t2.length)
					ct2 = Utils.ParseInteger(t2[i]);
				if (i < t3.length)
					ct3 = Utils.ParseInteger(t3[i]);
				if (i < t4.length)
					ct4 = Utils.ParseInteger(t4[i]);
				// Reports are keyed by their id, so a repeated id keeps only the last row read.
				ReportItem group = new ReportItem(id[i], ct0, ct1, ct2, ct3, ct4);
				reportMap.put(group.getId(), group);
			}
		}
		catch (NumberFormatException e) {
			// A number that fails to parse ends loading; reports already put into the map stay
			// there.
			Diagnostics.w(TAG, e);
		}
	}

	/**
	 * Every list is appended in the same reportMap.values() order, which keeps position i aligned
	 * across all six keys for loadReports. commit writes synchronously.
	 */
	public void saveReports() {
		SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		StringBuilder t0 = new StringBuilder();
		StringBuilder t1 = new StringBuilder();
		StringBuilder t2 = new StringBuilder();
		StringBuilder t3 = new StringBuilder();
		StringBuilder t4 = new StringBuilder();
		StringBuilder id = new StringBuilder();
		boolean comma = false;
		// The comma goes before every entry but the first, so three reports give "a,b,c" with no
		// trailing comma.
		for (ReportItem group: reportMap.values()) {
			if (comma) {
				t0.append(",");
				t1.append(",");
				t2.append(",");
				t3.append(",");
				t4.append(",");
				id.append(",");
			}
			t0.append(group.getT0());
			t1.append(group.getT1());
			t2.append(group.getT2());
			t3.append(group.getT3());
			t4.append(group.getT4());
			id.append(group.getId());
			comma = true;
		}
		editor.putString("reports_t0", t0.toString());
		editor.putString("reports_t1", t1.toString());
		editor.putString("reports_t2", t2.toString());
		editor.putString("reports_t3", t3.toString());
		editor.putString("reports_t4", t4.toString());
		editor.putString("reports_id", id.toString());
		editor.putInt("reports_size", reportMap.size());
		editor.commit();
	}

	/**
	 * Builds the query-string suffix that is sent with usage data and recomputes the t0..t4 totals
	 * from scratch. For one report with T0=2 and T1=1, the result is
	 * "&tb0=0&tb1=1&tb2=0&tb3=0&tb4=0&tb5=2&tbn=" followed by the encoded folder path.
	 */
	public String getReports() {
		StringBuilder t0 = new StringBuilder();
		StringBuilder t1 = new StringBuilder();
		StringBuilder t2 = new StringBuilder();
		StringBuilder t3 = new StringBuilder();
		StringBuilder t4 = new StringBuilder();
		StringBuilder t5 = new StringBuilder();
		StringBuilder tn = new StringBuilder();
		boolean comma = false;
		// The totals are zeroed first, so repeated calls do not add up counts from earlier calls.
		this.t4 = this.t3 = this.t2 = this.t1 = this.t0 = 0;
		for (ReportItem group: reportMap.values()) {
			if (comma) {
				tn.append(",");
				t0.append(",");
				t1.append(",");
				t2.append(",");
				t3.append(",");
				t4.append(",");
				t5.append(",");
			}
			// the tb0 column is always reported as 0; the T0 counter goes out as tb5
			t0.append(0);
			t1.append(group.getT1());
			t2.append(group.getT2());
			t3.append(group.getT3());
			t4.append(group.getT4());
			t5.append(group.getT0());
			// getTab gives "/" plus the bookmark's folder path, or "" when GroupDataCache no
			// longer knows the id; the tbn list stays aligned either way.
			String tmp = group.getTab();
			tn.append(tmp);
			comma = true;
			this.t0 += group.getT0();
			this.t1 += group.getT1();
			this.t2 += group.getT2();
			this.t3 += group.getT3();
			this.t4 += group.getT4();
		}
		StringBuilder reports = new StringBuilder();
		// When every counter is zero, the result is an empty string and no parameter is added.
		if (this.t0+this.t1+this.t2+this.t3+this.t4 > 0) {
			// URLEncoder encodes the list commas as %2C and the path slashes as %2F, so each value
			// stays one parameter.
			reports.append(TB0).append(URLEncoder.encode(t0.toString()));
			Diagnostics.i(TAG, "TB0="+t0.toString());
			reports.append(TB1).append(URLEncoder.encode(t1.toString()));
			Diagnostics.i(TAG, "TB1="+t1.toString());
			reports.append(TB2).append(URLEncoder.encode(t2.toString()));
			Diagnostics.i(TAG, "TB2="+t2.toString());
			reports.append(TB3).append(URLEncoder.encode(t3.toString()));
			Diagnostics.i(TAG, "TB3="+t3.toString());
			reports.append(TB4).append(URLEncoder.encode(t4.toString()));
			Diagnostics.i(TAG, "TB4="+t4.toString());
			reports.append(TB5).append(URLEncoder.encode(t5.toString()));
			Diagnostics.i(TAG, "TB5="+t5.toString());
			reports.append(TBN).append(URLEncoder.encode(tn.toString()));
			Diagnostics.i(TAG, "TBN="+tn.toString());
		}
		return reports.toString();
	}

	/**
	 * Counts into T0, which getReports sends as tb5, hence the TB5 log text. An id seen for the
	 * first time gets a new ReportItem. Counts stay in memory until saveReports.
	 */
	public void addT0(String id) {
		Diagnostics.i(TAG, "Reporting TB5-"+id);
		ReportItem group = reportMap.get(id);
		if (group == null)
			group = new ReportItem(id);
		if (group != null) {
			group.addT0();
			reportMap.put(id, group);
		}
	}

	/**
	 * Same pattern as addT0, counting into T1, which is reported as tb1.
	 */
	public void addT1(String id) {
		Diagnostics.i(TAG, "Reporting TB1-"+id);
		ReportItem group = reportMap.get(id);
		if (group == null)
			group = new ReportItem(id);
		if (group != null) {
			group.addT1();
			reportMap.put(id, group);
		}
	}

	/**
	 * Same pattern, counting into T2, reported as tb2.
	 */
	public void addT2(String id) {
		Diagnostics.i(TAG, "Reporting TB2-"+id);
		ReportItem group = reportMap.get(id);
		if (group == null)
			group = new ReportItem(id);
		if (group != null) {
			group.addT2();
			reportMap.put(id, group);
		}
	}

	/**
	 * Same pattern, counting into T3, reported as tb3.
	 */
	public void addT3(String id) {
		Diagnostics.i(TAG, "Reporting TB3-"+id);
		ReportItem group = reportMap.get(id);
		if (group == null)
			group = new ReportItem(id);
		if (group != null) {
			group.addT3();
			reportMap.put(id, group);
		}
	}

	/**
	 * Same pattern, counting into T4, reported as tb4.
	 */
	public void addT4(String id) {
		Diagnostics.i(TAG, "Reporting TB4-"+id);
		ReportItem group = reportMap.get(id);
		if (group == null)
			group = new ReportItem(id);
		if (group != null) {
			group.addT4();
			reportMap.put(id, group);
		}
	}
	/**
	 * Parameter prefixes that getReports joins in order tb0..tb5 and then tbn; each starts with
	 * "&".
	 */
	static final String TB0 = "&tb0=";
	static final String TB1 = "&tb1=";
	static final String TB2 = "&tb2=";
	static final String TB3 = "&tb3=";
	static final String TB4 = "&tb4=";
	static final String TB5 = "&tb5=";
	static final String TBN = "&tbn=";
	/**
	 * Totals over all reports, changed only by getReports and resetReports, so the getters return
	 * the values from the last of those calls.
	 */
	private int t0=0;
	private int t1=0;
	private int t2=0;
	private int t3=0;
	private int t4=0;
	public int getT0() { return t0; }
	public int getT1() { return t1; }
	public int getT2() { return t2; }
	public int getT3() { return t3; }
	public int getT4() { return t4; }

	/**
	 * Reads the layout that Serialize writes: two ignored strings, a count, then that many ids.
	 * Each id is resolved by getBookmarkItemById, so an id no longer known to GroupDataCache and
	 * not already held is dropped. The version argument is not used.
	 */
	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		// 1st we'll read all bookmarks
		reader.readUTF(); // title
		reader.readUTF(); // category
		// An IOException on one id is logged and the loop goes on to the next, up to the stored
		// count.
		int size = reader.readInt();
		for (int i = 0; i < size; i++) {
			try {
				String bmarkId = reader.readUTF();
				getBookmarkItemById(bmarkId);
			}
			catch(IOException ex) {
				Diagnostics.w(TAG, ex);
			}
		}
		// Report counters come from preferences, not from this file, but they are loaded at the
		// same time.
		loadReports();
		return true;
	}

	/**
	 * Writes empty title and category strings, the count and the ids in list order, and also saves
	 * each bookmark's own content. An empty list writes nothing but still returns true.
	 */
	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		synchronized (Items) {
			int size = Items.size();
			
			if (size > 0) {
				writer.writeUTF(""); // Title 
				writer.writeUTF(""); // Category
				writer.writeInt(size);
				
				for (int i = 0; i < size; i++) {
					BookmarkItem bItem = (BookmarkItem) Items.get(i);
					writer.writeUTF(bItem.Id);
					// Each bookmark's stories are saved here too, so one cache save also flushes
					// every loaded bookmark.
					bItem.SaveBookmarkItem();
				}
			} else {
				Diagnostics.e(TAG,"ATEMPT TO SAVE INVALID ITEMS CACHE!");
			}

			return true;
		}
	}
	
	/**
	 * Stop words that findMatch filled lazily and drops from multi-word queries.
	 */
	static ArrayList<String> excludeTokens = null;
	
	/**
	 * Pairs a Runnable with an optional tag; toString joins the two strings and adds the tag only
	 * when it is set.
	 */
	class ImageRequest {
		public Runnable mReq = null;
		public Object mTag = null;
		
		public ImageRequest( Runnable req ) {
			mReq = req;
		}
		
		public ImageRequest( Runnable req, Object tag ) {
			mReq = req;
			mTag = tag;
		}
		
		public String toString() {
			String str = mReq.toString();
			if (mTag!=null) {
				str += mTag.toString();
			}
			return str;
		}
	}
	
	/**
	 * One queued full-story download, naming the story and its bookmark.
	 */
	class BoardingCallItem {
		public String Id = "";
		public String BookmarkId = "";
		/**
		 * Lets a story that timed out be queued once more; a second timeout counts it as done.
		 */
		public boolean FailedOnceAlready = false;
		public BoardingCallItem( String bookmarkid, String storyid ) {
			BookmarkId = bookmarkid;
			Id = storyid;
		}
	}
	
	/**
	 * Five usage counters for one bookmark id; the count methods add 1 each.
	 */
	class ReportItem {
		public String id = "";
		private int t0=0;
		private int t1=0;
		private int t2=0;
		private int t3=0;
		private int t4=0;
		
		public ReportItem( String astr ) {
			id = astr;
		}

		public ReportItem( String astr, int in_t0, int in_t1, int in_t2, int in_t3, int in_t4 ) {
			id = astr;
			t0=in_t0;
			t1=in_t1;
			t2=in_t2;
			t3=in_t3;
			t4=in_t4;
		}

		public String getId() {
			return id;
		}
		/**
		 * Returns "" when the bookmark is unknown, so a report for a removed bookmark still fills
		 * its tbn slot.
		 */
		public String getTab() {
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(id);
			return (bookmark!=null ? "/" + bookmark.getFullFolderPath() : "" );
		}
		public int getT0() { return t0; }
		public int getT1() { return t1; }
		public int getT2() { return t2; }
		public int getT3() { return t3; }
		public int getT4() { return t4; }
		public void addT0() { t0 += 1; }
		public void addT1() { t1 += 1; }
		public void addT2() { t2 += 1; }
		public void addT3() { t3 += 1; }
		public void addT4() { t4 += 1; }
	}
	
	/**
	 * Message.what codes sent to the boarding call listener; bc_ready, bc_initialize and
	 * bc_noitems come from the prepare step, and the others from the download run or
	 * requestBoardingCall.
	 */
	public static final int bc_initialize = 0;
	public static final int bc_nextcategory = 1;
	public static final int bc_nextstory = 2;
	public static final int bc_complete = 3;
	public static final int bc_noitems = 4;
	public static final int bc_alreadyrunning = 5;
	public static final int bc_ready = 6;
	public static final int bc_unavailable = 7;
	
	/**
	 * Message.what codes for the search handler. They overlap the bc_ codes, so the two kinds must
	 * go to separate handlers.
	 */
	public static final int srch_initialize = 0;
	public static final int srch_newresult = 1;
	public static final int srch_complete = 3;

	/**
	 * Sent as msg.obj with progress counts; the download run reuses one instance for all its
	 * messages and updates it between sends.
	 */
	public class BoardingCallState {
		public BookmarkItem bItem = null;
		public int max_progress = 0;
		public int cur_progress = 0;
	}
	
	/**
	 * Shared between requestSearch and the search thread; clearing mHandler tells the thread to
	 * stop.
	 */
	public class SearchContext {
		public String mQuery = "";
		public Handler mHandler = null;
		public ArrayList<SearchResult> mResults = new ArrayList<SearchResult>();
	}
	
	/**
	 * mResultType is 0 for a title hit and 1 for a hit in the HTML or abstract text; mPartial
	 * marks a match found token by token.
	 */
	public class SearchResult {
		public int mResultType = 0;
		public boolean mPartial = false;
		public String mBookmarkId = "";
		public String mStoryId = "";
		public BaseItem mStory = null;
		public ArrayList<SearchOffset> mOffsets = new ArrayList<SearchOffset>();
	}
	/**
	 * Where a query word was found in the lowercased source text.
	 */
	public class SearchOffset {
		public int offset = 0;
		public String word = "";
		
		public SearchOffset( int o, String w ) {
			offset = o;
			word = w;
		}
	}
	
	/**
	 * FIFO queue of pending downloads; every access goes through synchronized (boardingCallItems).
	 */
	protected List<BoardingCallItem> boardingCallItems = new ArrayList<BoardingCallItem>();
	
	/**
	 * May be swapped or set to null from the UI side at any time, so the threads re-read it before
	 * each send.
	 */
	protected Handler boardingCallListener = null;
	protected BookmarkItem bcNewsCategory = null;
	protected Thread activeBoardingCall = null;
	protected Thread activePrepare = null;
	/**
	 * bc_totalstories goes up on every enqueue, retries included; bc_currentstory counts stories
	 * finished.
	 */
	protected int bc_totalstories = 0;
	protected int bc_currentstory = 0;
	/**
	 * Stop flag that the download loop checks before taking each story.
	 */
	protected boolean bc_interrupt = false;
	
	protected Thread activeSearch = null;
	protected SearchContext searchContext = null;
	protected BookmarkItem srchBookmark = null;
	
	/**
	 * Takes stories off the queue until it is empty or interrupted. A 200 response counts
	 * progress. A 408 retries the story once. A 503 puts the story back and stops the run. Any
	 * other code drops the story without a progress message.
	 */
	Runnable boardingCallProcMpp = new Runnable() {
		public void run() {
			Message msg;
			Handler listener;
			
			BoardingCallState state = new BoardingCallState();
			state.cur_progress = bc_currentstory;
			state.max_progress = bc_totalstories;

			listener = boardingCallListener;
			if (listener!=null) {
				msg = listener.obtainMessage(bc_initialize, state);
			    listener.sendMessage(msg);
			}
			
			// Starts empty so that the first story always triggers the category switch.
			String lastBookmarkId = "";
			
			while( getBoardingCallItemsCount() > 0 && !bc_interrupt ) {
				BoardingCallItem bcItem = getBoardingCallItem();
				// On a bookmark change, the previous bookmark's fetched stories are saved before
				// the next one is loaded.
				if (!bcItem.BookmarkId.equals(lastBookmarkId)) {
					if (bcNewsCategory!=null) {
                        bcNewsCategory.SaveBookmarkItem();
                    }
					bcNewsCategory = ItemsDataCache.getInstance().getBookmarkItemById( bcItem.BookmarkId );
					state.bItem = bcNewsCategory;
					
					lastBookmarkId = bcItem.BookmarkId;
					
					listener = boardingCallListener;
					if (listener!=null) {
						msg = listener.obtainMessage(bc_nextcategory, state);
					    listener.sendMessage(msg);
					}
				}
				
				MppContent ps = null;
				// When the bookmark can no longer be resolved, no download is made and the story
				// is dropped.
				if ( bcNewsCategory != null ) {
					bcNewsCategory.LoadBookmarkItem(false);
					BaseItem aItem = bcNewsCategory.getItem(bcItem.Id);
					ps = new MppContent( null, aItem );
				}
				
				if ( ps != null ) {
					// Read timeout of 5000 ms for the story request.
					ps.setReadTimeout(5000);
					ps.run();
					// On success, the message carries the count from before the increment, so the
					// first story reports cur_progress 0.
					if (ps.getResponseCode() == HttpURLConnection.HTTP_OK) {
						state.cur_progress = bc_currentstory;
						state.max_progress = bc_totalstories;
						bc_currentstory++;
						listener = boardingCallListener;
						if ( listener != null ) {
							msg = listener.obtainMessage(bc_nextstory, state);
						    listener.sendMessage(msg);
						}
					}
					else {
						// On a second timeout, the story counts as done only while a listener is
						// attached; with no listener, bc_currentstory does not move.
						if (ps.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
							// a timed out story is queued once more before it is skipped
							if (bcItem.FailedOnceAlready==false) {
								bcItem.FailedOnceAlready = true;
								putBoardingCallItem(bcItem);
							}
							else {
								listener = boardingCallListener;
								if (listener!=null) {
									state.cur_progress = bc_currentstory;
									state.max_progress = bc_totalstories;
									bc_currentstory++;
									msg = listener.obtainMessage(bc_nextstory, state);
								    listener.sendMessage(msg);
								}
							}
						}	
						else 
						if (ps.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
							// Putting the story back lets a later startBoardingCall resume with
							// it. Enqueueing also raises bc_totalstories once more.
							putBoardingCallItem(bcItem);
							bc_interrupt = true;
							listener = boardingCallListener;
							if (listener!=null) {
								msg = listener.obtainMessage(bc_unavailable, null);
							    listener.sendMessage(msg);
							}
						}	
					}
				}
			}
			
			if (bcNewsCategory!=null) {
                bcNewsCategory.SaveBookmarkItem();
            }
			
			// Completion is announced only when the queue is empty, so an interrupted run ends
			// with no bc_complete.
			if (boardingCallItems.size()==0) {
				listener = boardingCallListener;
				if (listener!=null) {
					msg = listener.obtainMessage(bc_complete, null);
				    listener.sendMessage(msg);
				}
			}
		} 
	};	
	
	/**
	 * Walks the bookmarks still known to GroupDataCache and queues every story that is not a
	 * duplicate, needs a full story and has a full-story link. bc_ready is sent once, after the
	 * first bookmark with stories. A bc_initialize with the running totals follows each such
	 * bookmark.
	 */
	Runnable boardingCallPrepare = new Runnable() {
		public void run() {
			Message msg = null;
			Handler listener;
			
			// The count is read once; getBookmarkItem checks bounds, so indices past a list that
			// has since shrunk return null and are skipped.
			int count_items = (Items.size());
			for (int z_items = 0; z_items<count_items; z_items++) {
				BookmarkItem nCat = getBookmarkItem( z_items );
				if ( nCat != null && GroupDataCache.getInstance().getBookmarkById( nCat.Id ) != null ) {
					nCat.LoadBookmarkItem(false);

					List<BaseItem> items = nCat.getItems();
					if (items.size() > 0) {
						Iterator<BaseItem> itItem = items.iterator();
						while( itItem.hasNext() ) {
							BaseItem blogItem = itItem.next();
							if ( !blogItem.isDupItem() && blogItem.needsFullStory() && blogItem.getFullStoryLink() != null ) {
								BoardingCallItem bcItem = new BoardingCallItem( blogItem.getBookmarkId(),blogItem.getId() );
								putBoardingCallItem(bcItem);
							}
						}
						synchronized (boardingCallItems) {
							listener = boardingCallListener;
							// msg stays non-null after the first send, so bc_ready goes out only
							// once per prepare.
							if (listener!=null && msg == null) {
								msg = listener.obtainMessage(bc_ready, null);
							    listener.sendMessage(msg);
							}
							BoardingCallState state = new BoardingCallState();
							state.bItem = null;
							state.cur_progress = bc_currentstory;
							state.max_progress = bc_totalstories;
							listener = boardingCallListener;
							if (listener!=null) {
								msg = listener.obtainMessage(bc_initialize, state);
							    listener.sendMessage(msg);
							}
						}
					}
				}
			}
			// bc_noitems is sent only when nothing at all was queued.
			if (bc_totalstories==0) {
				listener = boardingCallListener;
				if (listener!=null) {
					msg = listener.obtainMessage(bc_noitems, null);
				    listener.sendMessage(msg);
				}
			}
		} 
	};
	
	/**
	 * Lowercases the query and text, then checks each story of every non-sports bookmark. It
	 * checks the title first (type 0), then the HTML text, then the abstract (type 1). When
	 * findMatch returns true, the remaining fields of that story are skipped. srch_complete
	 * carries the whole context at the end.
	 */
	Runnable searchProc = new Runnable() {
		public void run() {
			
			SearchContext context = searchContext;
			
			String fullquery = context.mQuery.toLowerCase();
			boolean bAbortSearch = false;
			
			// bAbortSearch also ends the outer loop, so a removed handler stops the scan across
			// all bookmarks.
			for (int z_items = 0; z_items < Items.size() && bAbortSearch==false; z_items++ ) {
				BookmarkItem nCat = getBookmarkItem( z_items );
				if ( nCat != null && !nCat.isSportsContent() ) {
					nCat.LoadBookmarkItem(false);
					int story_count = nCat.Items.size();
					if (nCat.Items.size() > 0) {
						for( int i_story = 0; i_story<story_count; i_story++ ) {
							BaseItem blogItem = nCat.Items.get(i_story);
							
							// removeSearchListener nulls the handler, and the scan stops before
							// the next story.
							if ( searchContext.mHandler == null ) {
							    bAbortSearch = true;
							    break;
							}
							
							if ( findMatch(context, fullquery, blogItem.getTitleRaw().toLowerCase(), blogItem, 0 ) ) {
								continue;
							}
							
							if ( findMatch(context, fullquery, blogItem.getHtmlText().toLowerCase(), blogItem, 1 ) ) {
								continue;
							}
							
							if ( findMatch(context, fullquery, blogItem.getAbstractText().toLowerCase(), blogItem, 1 ) ) {
								continue;
							}
						}
					}
				}
			}
			
			// The handler is read again here, so a search whose listener was removed ends without
			// srch_complete.
			Handler handler = searchContext.mHandler;
			if ( handler != null ) {
				Message msg = handler.obtainMessage(srch_complete, context);
			    handler.sendMessage(msg);
			}
		}
	};		
	
	/**
	 * getBoardingCallItemsCount - returns current number of items left to call in the BC queue
	 * 
	 * @return		- number of prepared items
	 */
	private int getBoardingCallItemsCount() {
		synchronized (boardingCallItems) {
			int count = 0;
			count = boardingCallItems.size();
			return count;
		}
	}
	/**
	 * getBoardingCallItem - returns current topmost BoardingCallItem from queue (no check done at this level)
	 * 
	 * @return		- BoardingCallItem instance
	 */
	private BoardingCallItem getBoardingCallItem() {
		BoardingCallItem bcItem = null;
		synchronized (boardingCallItems) {
			// Returns null when the queue is empty rather than throwing.
			if (boardingCallItems.size() > 0) {
				bcItem = boardingCallItems.remove(0);
			}
			return bcItem;
		}
	}
	/**
	 * Every enqueue raises the total. For example, three stories with one timeout give a total of
	 * 4.
	 */
	private void putBoardingCallItem( BoardingCallItem bcItem ) {
		synchronized (boardingCallItems) {
			boardingCallItems.add( bcItem );
			bc_totalstories++;
		}
	}
	
	/**
	 * requestBoardingCall - public call to setup for boarding call
	 * 
	 * @param listener	- handler that will receive various events
	 */
	public void requestBoardingCall( Handler listener ) {
		// References to threads that have finished are cleared first, so only live threads count
		// below.
		if ( activeBoardingCall != null && !activeBoardingCall.isAlive() ) {
            activeBoardingCall = null;
        }
		
		if ( activePrepare != null && !activePrepare.isAlive() ) {
		    activePrepare = null;
		}
		
		// While a download runs, the new listener takes over and gets bc_alreadyrunning and then
		// the current progress. No new prepare is started.
		if ( activeBoardingCall != null ) {
			Message msg = listener.obtainMessage(bc_alreadyrunning, null);
		    listener.sendMessage(msg);
		    
		    boardingCallListener = listener;
		    
		    BoardingCallState state = new BoardingCallState();
		    state.bItem = bcNewsCategory;
		    state.cur_progress = bc_currentstory;
		    state.max_progress = bc_totalstories;
			
			msg = listener.obtainMessage(bc_initialize, state);
		    listener.sendMessage(msg);
		}
		else
		if ( activePrepare == null ) {
			// Only when no prepare is running are the queue and counters reset and a new prepare
			// started; during a prepare, the call does nothing and the listener is not changed.
			boardingCallListener = listener;
			
			boardingCallItems.clear();
			bc_totalstories = 0;
			bc_currentstory = 0;
			bc_interrupt = false;
			
			activePrepare = new Thread(boardingCallPrepare);
			activePrepare.start();
		}
	}
	/**
	 * The listener is updated in every case, but a run starts only after a prepare has queued
	 * something.
	 */
	public void startBoardingCall( Handler listener ) {
		boardingCallListener = listener;
		
		if ( bc_totalstories > 0 ) {
			bc_interrupt = false;
			// An existing live run is reused, so repeated calls do not start a second download
			// thread.
			if ( activeBoardingCall == null || !activeBoardingCall.isAlive()) {
                activeBoardingCall = new Thread(boardingCallProcMpp);
                activeBoardingCall.start();
            }
		}
	}
	
	/**
	 * The argument is not checked; whatever listener is set is cleared.
	 */
	public void removeBoardingCallListener( Handler listener ) {
		boardingCallListener = null;
	}
	
	/**
	 * The story in progress finishes first, because bc_interrupt is checked only at the top of the
	 * loop.
	 */
	public void stopBoardingCall( Handler listener ) {
		boardingCallListener = null;
		if ( activeBoardingCall!=null ) {
			bc_interrupt = true;
		}
	}
	
	/**
	 * The same observer is not added twice.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observers == null) {
			observers = new ArrayList<DataSetObserver>();
		}
		synchronized (observers) {
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers != null) {
			synchronized (observers) {
				observers.remove(observer);
			}
		}
	}

	/**
	 * An exception from one observer is logged and skips the observers after it in this round.
	 */
	protected void onChanged() {
		if (observers != null) {
			synchronized (observers) {
				try {
					int count = observers.size();
					for (int i = 0; i < count; i++) {
						observers.get(i).onChanged();
					}
				}
				catch (Exception ex) {
					Diagnostics.e(TAG, ex);
				}
			}
		}
	}
	
	/**
	 * While a search runs, only the handler is swapped and it gets srch_initialize with the
	 * running context; the new query is ignored. Otherwise GSEARCH is cleared and a new search
	 * starts. The result is true in both cases.
	 */
	public boolean requestSearch( Handler listener, String query ) {
		
		if ( activeSearch != null && !activeSearch.isAlive() ) {
            activeSearch = null;
        }
		
		if ( activeSearch != null && searchContext != null ) {
			searchContext.mHandler = listener;
			
			Message msg = listener.obtainMessage(srch_initialize, searchContext);
		    listener.sendMessage(msg);
		}
		else {
			searchContext = new SearchContext();
		    searchContext.mQuery = query;
		    searchContext.mHandler = listener;

		    Message msg = listener.obtainMessage(srch_initialize, searchContext);
		    listener.sendMessage(msg);

		    // Clearing GSEARCH before the thread starts keeps results of an earlier query out of
		    // the new one.
		    srchBookmark = getBookmarkForSearch();
		    srchBookmark.clear();		    
		    
		    activeSearch = new Thread(searchProc);
		    activeSearch.start();
		}
		
		return true;
	}
	
	/**
	 * Nulling the handler makes searchProc stop at its next check and suppresses srch_complete.
	 */
	public void removeSearchListener( Handler listener ) {
		if (searchContext!=null) {
			searchContext.mHandler = null;
		}
	}
	
	/**
	 * Tries an exact substring match of the whole query first. Failing that, it requires every
	 * non-stop-word token to appear somewhere in the source. For example, "red and blue" against
	 * "blue sky red" is not exact; tokens red and blue are found at offsets 9 and 0, which gives a
	 * partial result.
	 */
	private boolean findMatch( SearchContext context, String keywords, String source, BaseItem story, int rsltType ) {
		int idx = source.indexOf(keywords);
		if (idx!=-1) {
			SearchResult rslt = new SearchResult();
			rslt.mBookmarkId = story.getBookmarkId();
			rslt.mStoryId = story.getId();
			rslt.mResultType = rsltType;
			rslt.mStory = story;
			rslt.mPartial = false;
			rslt.mOffsets.add( 
					new SearchOffset( 
							idx, 
							keywords 
					));
			
			context.mResults.add(rslt);
			srchBookmark.AddItem(story);

			Handler handler = context.mHandler;
			if ( handler != null ) {
				Message msg = handler.obtainMessage(srch_newresult, rslt);
			    handler.sendMessage(msg);
			    return true;
			}
		}
		else {
			// The stop-word list is built once and then shared by all later calls.
			if (excludeTokens==null) {
				excludeTokens = new ArrayList<String>();
				excludeTokens.add("and");
				excludeTokens.add("the");
				excludeTokens.add("or");
			}
			
			ArrayList<String> srchTokens = new ArrayList<String>();
			
			// Splitting on single spaces turns a double space into an empty token, and indexOf("")
			// is 0, so such a token matches any source.
			String[] segments = keywords.split(" ");
			for (int i = 0; i<segments.length; i++) {
				String query = segments[i];
				if ( !excludeTokens.contains(query) ) {
					srchTokens.add(query);
				}
			}
			
			// partial match: every remaining token has to occur in the source
			if ( srchTokens.size()!=0 ) {
				// A query made only of stop words, such as "the and", leaves no tokens and returns
				// false.
				SearchResult rslt = new SearchResult();
				rslt.mBookmarkId = story.getBookmarkId();
				rslt.mStoryId = story.getId();
				rslt.mResultType = rsltType;
				rslt.mStory = story;
				rslt.mPartial = true;
				
				for (int i = 0; i< srchTokens.size(); i++) {
					String token = srchTokens.get(i);
					idx = source.indexOf(token);
					if (idx!=-1) {
						rslt.mOffsets.add(
								new SearchOffset(
										idx,
										token
										));
					}
					else {
						// The first token that is missing rejects the story; offsets already
						// collected are discarded with the result.
						return false;
					}
				}

				// The story joins GSEARCH before the handler check, but the partial result is
				// recorded in mResults only when a handler is attached.
				srchBookmark.AddItem(story);
				
				Handler handler = context.mHandler;
				if ( handler != null ) {
					Message msg = handler.obtainMessage(srch_newresult, rslt);
				    handler.sendMessage(msg);
				    
				    context.mResults.add(rslt);
				    return true;
				}
				
				return false;
			}
		}
		return false;
	}
}
