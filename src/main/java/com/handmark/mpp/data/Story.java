/*
 * Holds one feed item: the raw fields the web service supplies, a bracketed attribute list that
 * sets its kind, its enclosures, and values parsed lazily from its title and text. setAttribute
 * splits a string such as "[x,foo]" into known Attributes, which drive the isX predicates, and
 * custom strings; those predicates then decide how setAbstract and setHtmlText strip markup,
 * whether a full story is needed, and which view gets reported. Market, commodity and currency
 * getters share one parsedValues map, filled on demand from the title and Story text. Serialize
 * and Deserialize must stay in the same field order, and a duplicate item stores only a reference
 * that resolveDupItem turns into its source story.
 */
package com.handmark.mpp.data;

import android.database.DataSetObserver;
import android.text.Html;
import android.text.Spanned;

import com.handmark.mpp.data.Group.Attributes;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Story {

	final private static String TAG = "mpp:Story";
	/**
	 * Written first by Serialize; Deserialize reads Story as a UTF string when the stored layout
	 * is 1 or lower, and as length-prefixed bytes otherwise.
	 */
	final private static int ItemLayoutVersion = 2;

	/**
	 * Keys into parsedValues; CHANGE is filled both by title parsing and by story parsing, so
	 * whichever parse ran last owns that entry.
	 */
	final private static String SYMBOL = "symbol";
	final private static String COMPANY = "company";
	final private static String PRICE = "price";
	final private static String CHANGE = "change";
	final private static String PERCENT = "percent";
	final private static String COMDNAME = "comdName";
	final private static String COMDDESC = "comdDesc";
	final private static String COMDPRICE = "comdPrice";
	final private static String OPEN = "open";
	final private static String LAST = "last";
	final private static String HIGH = "high";
	final private static String LOW = "low";
	final private static String CURRFROM = "currFrom";
	final private static String CURRTO = "currTo";
	final private static String WEEKRANGE = "weekrange";
	final private static String VOLUME = "volume";
	final private static String AVGVOLUME = "avgvolume";
	final private static String DIVIDEND = "dividend";

	/**
	 * getChange reports this marker as an empty string, so getChangeDir and getPercentChange treat
	 * it as no change.
	 */
	final private static String NA = "N/A";
	final private static String EMPTY = "";

	/**
	 * isShareable only accepts a Link that starts with HTTP, and both text setters rewrite every
	 * WAP prefix to HTTP.
	 */
	final private static String HTTP = "http://";
	final private static String WAP = "wap://";

	// Web service data
	public String Id = "";
	public String Bookmark = "";
	public String Feed = "";
	public String TitleHtml = "";
	/**
	 * Abstract text; parseMarketStory reads its bold-tagged values, and getStoryText falls back to
	 * it when HtmlText is empty.
	 */
	public String Story = "";
	public String HtmlText = "";
	public String Link = "";
	
	// Internal members
	private String TitleId = null;
	/**
	 * Plain-text cache of TitleHtml, rebuilt by getTitle whenever it is null or empty.
	 */
	private String Title = null;
	/**
	 * A non-null value marks this story as a duplicate; Serialize then writes only DupId,
	 * DupBookmark, Id, timestamp and position.
	 */
	private String DupId = null;
	private String DupBookmark = null;	
	/**
	 * Serves both getAuthor and getGUID; setAuthor strips HTML before storing, while setGUID
	 * stores the value unchanged.
	 */
	private String Author = null;	
	/**
	 * Raw attribute list in the form "[a,b]", kept in step with cattributes by the
	 * custom-attribute methods.
	 */
	private String attrs = "";
	private String Timestamp = null;	// Time in string format
	/**
	 * Numeric timestamp; zero or below means getTimestampLong still has to derive it from
	 * Timestamp.
	 */
	private long dtTS = -1;
	private int PositionInt = 0;
	private boolean Saved = false;
	/**
	 * True while only the abstract is loaded: setAbstract sets it and setHtmlText clears it, which
	 * steers needsFullStory and reportViews.
	 */
	private boolean Summary = true;
	private boolean HasVideo = false;
	private boolean Paid = false;	
	private boolean ReadStory = false;
	private boolean mSavable = true;
	/**
	 * Guards for the lazy parsers; parseMarketTitle also resets bMarketStoryParsed because it
	 * clears the shared map.
	 */
	private boolean bMarketTitleParsed = false;
	private boolean bMarketStoryParsed = false;
	/**
	 * Shared cache for market title fields, market story fields, commodity parts and currency
	 * codes.
	 */
	private HashMap<String, String> parsedValues = null;
	/**
	 * Index from getCurrencyImageIndex; -1 means not yet found, so lookup is retried on each call.
	 */
	private int currImage = -1;

	private ArrayList<Enclosure> enclosures = null;
	private ArrayList<DataSetObserver> observers = null;
	/**
	 * Known attributes from Group.attributeFromKey; cattributes keeps the unrecognised ones, and
	 * setAttribute creates both lists together.
	 */
	private ArrayList<Attributes> attributes = null;
	private ArrayList<String> cattributes = null;

	/**
	 * Result of content parsing; the text setters reset it to null so the next getParsedContent
	 * reparses.
	 */
	private Object parsedContent = null;
	
	/**
	 * Source story cached by resolveDupItem after a successful lookup.
	 */
	private Story mSource = null;
	/**
	 * Epoch milliseconds set by setLastUpdatedNow; the initial 0 makes isStale report true for any
	 * ttl short of roughly the whole epoch.
	 */
	private long _lastUpdated = 0;

	
	public Story() {
	}

	/**
	 * Copies the value fields but hands over the same observers, enclosures and attribute lists,
	 * so changes through either story show in both. Saved, mSavable, parsedContent, mSource and
	 * _lastUpdated keep their defaults in the copy.
	 */
	public Story(Story item) {
		Bookmark = item.Bookmark;
		Feed = item.Feed;
		Title = item.Title;
		TitleHtml = item.TitleHtml;
		Story = item.Story;
		HtmlText = item.HtmlText;
		TitleId = item.TitleId;
		Id = item.Id;
		Summary = item.Summary;
		HasVideo = item.HasVideo;
		PositionInt = item.PositionInt;
		observers = item.observers;
		ReadStory = item.ReadStory;
		Link = item.Link;
		Timestamp = item.Timestamp;
		dtTS = item.dtTS;
		DupId = item.DupId;
		DupBookmark = item.DupBookmark;
		Paid = item.Paid;
		Author = item.Author;
		// Share enclosures and attributes
		enclosures = item.enclosures;
		attributes = item.attributes;
		cattributes = item.cattributes;
		// Set new parser parameters
		attrs = item.attrs;
		bMarketTitleParsed = false;
		bMarketStoryParsed = false;
		parsedValues = null;
		currImage = item.currImage;
	}

	@Override
	public String toString() {
		// Duplicates print their reference pair; other stories print title id and plain title.
		return isDupItem() ? "Item:" + DupId + "  " + DupBookmark : "Item:" + getTitleId() + "  " + getTitle();
	}

	@Override
	public boolean equals(Object nItem) {
		// Two stories are equal when getTitleId matches, so stories without a TitleId compare by
		// Id.
		return (nItem instanceof Story ) ? ((Story) nItem).getTitleId().equals(getTitleId()) : false;
	}
	
	public long getLastUpdated() {
		return _lastUpdated;
	}
	
	public void setLastUpdatedNow() {
		_lastUpdated = new Date().getTime();
	}

	/**
	 * ttl is in seconds, with 0 or less meaning one hour. Example: ttl 300, last update 299.5 s
	 * ago, gives 300000 - 299500 = 500 ms remaining, which is under one second and so counts as
	 * stale.
	 */
	public boolean isStale(int ttl) {
		long max_stale_in_ms = (ttl > 0) ? (ttl * 1000) : (60 * 60 * 1000);

		Date dNow = new Date();

		long staleness_ms = max_stale_in_ms - (dNow.getTime() - _lastUpdated);

		// Any remainder below one second, including negative values once the window has passed, is
		// folded to 0, the stale signal.
		if (staleness_ms < 1000) staleness_ms = 0;

		Diagnostics.i(TAG, "staleness check -- remaining=" + staleness_ms );

		return (staleness_ms == 0);
	}
	
	
	/**
	 * The parser is picked from the raw attrs string and fed this story plus the text bytes in the
	 * platform charset. With no parser for the attrs the field stays null, and each call tries
	 * again.
	 */
	public Object getParsedContent() {
		if (parsedContent == null) {
			ContentParser parser = ContentParserFactory.getInstance().newInstance(this.attrs);
			if (parser != null) {
				// HtmlText wins when present because it is the full story, and Story only holds
				// the abstract.
				if (this.HtmlText.length() != 0)
					parser.parse(this.HtmlText.getBytes(), this);
				else 
					parser.parse(this.Story.getBytes(), this);
			}
		}
		
		return parsedContent;		
	}
	
	public void setParsedContent(Object content) {
		this.parsedContent = content;
	}
	
	public boolean isDupItem() {
		return (DupId == null) ? false : true;
	}

	public void setDupItemId(String id) {
		DupId = id;
	}

	public String getDupItemId() {
		return DupId;
	}

	public void setDupBookmark(String id) {
		DupBookmark = id;
	}
	
	public String getDupBookmark() {
		return DupBookmark;
	}
	
	/**
	 * Returns the cached source when known. Otherwise it loads the bookmark named by DupBookmark
	 * and looks up DupId there. On failure it returns this story so callers always get a
	 * displayable item.
	 */
	public Story resolveDupItem() {
		Story dItem = null;
		if (mSource != null) {
			dItem = mSource;
		} else {
			Diagnostics.d(TAG, "Resolving DUP " + this);
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getDupBookmark());
			if (bItem != null) {
				bItem.LoadBookmarkItem(false);
				// Only a successful lookup is cached, so a missing item is looked up again on the
				// next call.
				if ((dItem = bItem.getItem(getDupItemId())) != null) {
					mSource = dItem;
				} else {
					Diagnostics.e(TAG, "Failed to resolve DUP item " + this);
					dItem = this;
					// The bookmark is stamped as updated before the request thread starts, so
					// further calls inside its staleness window do not start another fetch.
					if (bItem.isStale()) {
						bItem.setLastUpdatedNow();
						Diagnostics.d(TAG, "Requesting SOURCE folder.");
						// The request gets the bookmark's feed ids with every "F" removed.
						String bid = GroupDataCache.getInstance().getFeedIds(bItem.Id).replace("F", "");
						MppRSS request = new MppRSS(null, bid, true);
						Thread RssThread = new Thread(request);				    		
						RssThread.start();	
					}
				}
			} else {
				// Unknown bookmark: fall back to this story without caching.
				dItem = this;
			}
		}

		return dItem;
	}
	
	public boolean isShareable() {
		return ((Link.equals("") == false) && Configuration.shareEnabled() == true) ? Link.startsWith(HTTP) : false;
	}
	
	public boolean isSavable() {
		return mSavable;
	}
	
	public String getTitle() {
		// If TitleHtml converts to an empty string, the conversion repeats on every call.
		if (Title == null || Title.length() == 0) {
			Spanned spanned = Html.fromHtml(TitleHtml);
			Title = spanned.toString();			
		}
		return Title;
	}


	public String getTitleId() {
		return (TitleId == null) ? Id : TitleId;
	}

	public void setTitleId(String titleId) {
		TitleId = titleId;
	}

	public String getGUID() {
		return Author;
	}

	public void setGUID( String guid ) {
		Author = guid;
	}
	
	public String getAuthor() {
		return Author;
	}

	public void setAuthor(String author) {
		// Html.fromHtml turns markup and entities into plain text, so "A &amp; B" is stored as "A
		// & B".
		Spanned spanned = Html.fromHtml(author);
		this.Author = spanned.toString();
	}

	public void setPaid(boolean paid) {
		this.Paid = paid;
	}

	public boolean isPaid() {
		return Paid;
	}

	public void setPosition(String pos) {
		PositionInt = Utils.ParseInteger(pos);
	}

	public void setPosition(int pos) {
		this.PositionInt = pos;
	}

	public int getPosition() {
		return PositionInt;
	}

	public void setSaved(boolean saved) {
		Saved = saved;
	}

	public void setSaveable(boolean saveable) {
		mSavable = saveable;
	}

	public boolean isSaved() {
		return Saved;
	}
	
	public String getFullStoryLink() {
		Enclosure encl = getFSEnclosure();
		
		// With no full-story enclosure, schedule items return null and others return Link; with
		// one, its URL is used unless it is empty, giving null.
		return (encl == null) ? ((isSchedule()) ? null : Link) : ((encl.getUrl().length() > 0) ? encl.getUrl() :  null);
	}
	
	public String getStoryText() {
		// Locks on this, like setAbstract and setHtmlText, so readers never see HtmlText and Story
		// from different updates.
		synchronized(this) {
			return (HtmlText.length() > 0) ? HtmlText : Story;	
		}
	}

	/**
	 * Clearing HtmlText makes getStoryText return the new abstract, and clearing parsedContent
	 * forces a reparse.
	 */
	public void setAbstract(String text) {
		synchronized(this) {
			// Dirty fix for wap://
			Story = text.replaceAll(WAP, HTTP);	
			HtmlText = "";
			parsedContent = null;
			Summary = true;
			
			if (isStore()) {
				// Store abstracts are cut at the first break tag, so "Price<br/>More" keeps only
				// "Price".
				int idx = Story.indexOf("<br");
				if (idx != -1) Story = Story.substring(0, idx);
			}
	
			// Markup is converted to plain text when this setting is 1 or the item is a Twitter
			// item, except for the listed kinds, whose parsers need the tags, for example the bold
			// tags that parseMarketStory reads.
			int detail_layout = AppSettings.getInstance().detailviewer_layout();
	
			if ((detail_layout == 1 || isTwitter()) && !isSportsContent() && !isStock() && !isIndice() && !isMovie() && !isLocation() && !isTheater()) {
				Spanned spanned = Html.fromHtml(Story);
				Story = spanned.toString();
			}
		}
	}

	public void setAbstract(StringBuilder text) {
		setAbstract(text.toString());
	}

	/**
	 * Unlike setAbstract, the only exclusion here is sports content, and the Twitter attribute
	 * does not force conversion.
	 */
	public void setHtmlText(StringBuilder text) {
		synchronized(this) {
			// Dirty fix for wap://
			HtmlText = text.toString().replaceAll(WAP, HTTP);
			parsedContent = null;
			Summary = false;
			if (AppSettings.getInstance().detailviewer_layout() == 1 && !isSportsContent()) {
				Spanned spanned = Html.fromHtml(HtmlText);
				HtmlText = spanned.toString();
			}
		}
	}

	public void setTimestamp(String ts) {
		this.Timestamp = ts;
	}

	public void setTimestamp(long ts) {
		dtTS = ts;
	}
	
	/**
	 * Derived once and cached in dtTS: a 10-character string goes through Utils.ParseDate and
	 * anything longer or shorter through Utils.ParseTimestamp. With no string and no value, dtTS
	 * is returned unchanged.
	 */
	public long getTimestampLong() {
		if (dtTS <= 0 && Timestamp != null)
		{
			if (Timestamp.length() == 10) {
				dtTS = Utils.ParseDate(Timestamp).getTime();
			} else {
				dtTS = Utils.ParseTimestamp(Timestamp).getTime();
			}
		}
		return dtTS;
	}


	/**
	 * Asks each enclosure to drop its loaded image, going by position so the list itself is
	 * untouched.
	 */
	public void freeFullImages() {
		if (enclosures != null) {
			int count = enclosures.size();
			for (int i = 0; i < count; i++)	enclosures.get(i).imageRemove();
		}
	}

	public boolean needsFullStory() {
		// Schedule, unlimited market, index, audio and Twitter items never need a full story;
		// others need one until setHtmlText clears Summary.
		return (isSchedule() || noLimit() || isIndice() || isAudio() || isTwitter()) ? false : Summary;
	}

	public boolean isStoryRead() {
		return ReadStory;
	}

	/**
	 * Work happens only on a real change: the owning bookmark is marked dirty and every observer,
	 * which copies share, is invalidated.
	 */
	public void setStoryRead(boolean value) {
		if (ReadStory != value) {
			ReadStory = value;
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(Bookmark);
			if (bItem != null)	bItem.SetDirty();
			if (observers != null) {
				int count = observers.size();
				for (int i = 0; i < count; i++) observers.get(i).onInvalidated();
			}
		}
	}
	
	public String getAttributes() {
		return attrs;
	}

	/**
	 * Spaces are removed, then the first and last characters are dropped as brackets. Example:
	 * "[x, foo]" becomes "x,foo" and then the pieces "x" and "foo". Only cattributes is cleared
	 * here; known attributes are appended to what earlier calls left.
	 */
	public void setAttribute(String attr) {
		if (attributes == null) {
			attributes = new ArrayList<Attributes>();
			cattributes = new ArrayList<String>();
		}
		attrs = attr;
		if (attrs.length() > 0) {
			attrs = attrs.replace(" ", "");
			String [] arr = attrs.substring(1, attrs.length() - 1).split(",");
			cattributes.clear();
			for (String ele : arr) {
				Attributes a = Group.attributeFromKey(ele);
				if (a != null) attributes.add(a);
				else if (ele.length() > 0 && cattributes.contains(ele) == false)  cattributes.add(ele);
			}
		}
	}

	/**
	 * Without lists yet, it goes through setAttribute, where a known key lands in attributes
	 * rather than cattributes.
	 */
	public void setCustomAttribute(String attr) {
		if (cattributes == null) {
			setAttribute("[" + attr + "]");
		} else if (cattributes.contains(attr) == false) {
			if (attrs.length() > 0) {
				// Inserts before the closing bracket, so "[a]" plus "foo" becomes "[a,foo]".
				attrs = attrs.substring(0, attrs.length() - 1) + "," + attr + "]";
			} else {
				attrs = "[" + attr + "]";
			}
			cattributes.add(attr);
		}
	}

	/**
	 * Removes the whole list entry attr, wherever it sits. For example, "[a,foo]" becomes "[a]"
	 * and "[foo]" becomes "[]".
	 */
	public void removeCustomAttribute(String attr) {
		if (cattributes != null && cattributes.contains(attr) == true) {
			cattributes.remove(attr);
			// Inner and trailing entries are replaced first, then leading and sole ones, so
			// "[foo,b]" becomes "[b]" through the third replacement.
			attrs = attrs.replace("," + attr + ",", ",").replace("," + attr + "]", "]");
			attrs = attrs.replace("[" + attr + ",", "[").replace("[" + attr + "]", "[]");
		}
	}

	public boolean isCustomAttribute(String attr) {
		return (cattributes == null) ? false : cattributes.contains(attr);
	}

	public boolean isCustom() {
		return (attributes == null) ? false : attributes.contains(Attributes.Custom );
	}

	public boolean isMovie() {
		return (attributes == null) ? false : attributes.contains(Attributes.Movie );
	}

	public boolean isTheater() {
		return (attributes == null) ? false : attributes.contains(Attributes.Theater );
	}

	public boolean isLocation() {
		return (attributes == null) ? false : attributes.contains(Attributes.Location );
	}

	public boolean isTwitter() {
		return (attributes == null) ? false : attributes.contains(Attributes.Twitter );
	}

	public boolean isUndated() {
		return (attributes == null) ? false : attributes.contains(Attributes.Undated );
	}

	public boolean isNoThumb() {
		return (attributes == null) ? false : attributes.contains(Attributes.NoThumb );
	}

	public boolean isNoImage() {
		return (attributes == null) ? false : attributes.contains(Attributes.NoImage );
	}

	public boolean isFeed() {
		return (attributes == null) ? false : attributes.contains(Attributes.Feed );
	}

	public boolean isMarket() {
		return (attributes == null) ? false : attributes.contains(Attributes.Market );
	}

	public boolean isPhoto() {
		return (attributes == null) ? false : attributes.contains(Attributes.Photo );
	}

	public boolean isAudio() {
		return (attributes == null) ? false : attributes.contains(Attributes.Audio );
	}

	public boolean isStore() {
		return (attributes == null) ? false : attributes.contains(Attributes.Store );
	}

	public boolean isVideo() {
		return HasVideo;
	}

	public boolean isSchedule() {
		return (attributes == null) ? false : attributes.contains(Attributes.Schedule );
	}

	public boolean isStock() {
		return (attributes == null) ? false : attributes.contains(Attributes.Stock );
	}

	public boolean isCommodity() {
		return (attributes == null) ? false : attributes.contains(Attributes.Commodity );
	}

	public boolean isCurrency() {
		return (attributes == null) ? false : attributes.contains(Attributes.Currency );
	}

	public boolean isReadonly() {
		return (attributes == null) ? false : attributes.contains(Attributes.Readonly );
	}

	public boolean isIndice() {
		// An index is a market item that is also read-only.
		return (attributes == null) ? false : (isMarket() && isReadonly());
	}

	public boolean noLimit() {
		// Currency, market and stock items are exempt from the full-story fetch in needsFullStory.
		return (attributes == null) ? false : (attributes.contains(Attributes.Currency ) || attributes.contains(Attributes.Market) || attributes.contains(Attributes.Stock));
	}

	public boolean isSoccerTeams() {
		return (attributes == null) ? false : attributes.contains(Attributes.SoccerTeams );
	}

	public boolean isSoccerMatchesTeam() {
		return (attributes == null) ? false : attributes.contains(Attributes.SoccerMatchesTeam );
	}

	public boolean isSoccerMatchesWeek() {
		return (attributes == null) ? false : attributes.contains(Attributes.SoccerMatchesWeek );
	}

	public boolean isSoccerMatchesStage() {
		return (attributes == null) ? false : attributes.contains(Attributes.SoccerMatchesStage );
	}

	public boolean isSoccerScore() {
		return (isSoccerMatchesTeam() || isSoccerMatchesStage() || isSoccerMatchesWeek());
	}

	public boolean isFootballTeams() {
		return (attributes == null) ? false : attributes.contains(Attributes.FootballTeams );
	}

	public boolean isFootballGame() {
		return (attributes == null) ? false : attributes.contains(Attributes.FootballGame );
	}

	public boolean isFootballSchedule() {
		return (attributes == null) ? false : attributes.contains(Attributes.FootballSchedule );
	}

	public boolean isFootballRoster() {
		return (attributes == null) ? false : attributes.contains(Attributes.FootballRoster );
	}

	public boolean isFootballDepthChart() {
		return (attributes == null) ? false : attributes.contains(Attributes.FootballDepth );
	}

	public boolean isFootballStatsTeam() {
		return (attributes == null) ? false : attributes.contains(Attributes.FootballStatsTeam );
	}

	public boolean isFootballStatsPlayer() {
		return (attributes == null) ? false : attributes.contains(Attributes.FootballStatsPlayer );
	}

	public boolean isSportsContent() {
		// The basketball, baseball and hockey checks always return false, so only soccer or
		// football attributes can make this true.
		return isSoccerContent() || isFootballContent() || isBasketballContent() || isBaseballContent() || isHockeyContent();
	}

	public boolean isSoccerContent() {
		return isSoccerTeams() || isSoccerMatchesTeam() || isSoccerMatchesStage() || isSoccerMatchesWeek();
	}

	public boolean isFootballContent() {
		return isFootballTeams() || isFootballGame() || isFootballSchedule() || isFootballRoster() || isFootballDepthChart() || isFootballStatsTeam() || isFootballStatsPlayer();
	}

	public boolean isBasketballContent() {
		return false;
	}

	public boolean isBaseballContent() {
		return false;
	}

	public boolean isHockeyContent() {
		return false;
	}

	public int getSportType() {
		// The first matching family decides, in the order soccer, football, baseball, basketball,
		// hockey; no match gives 0.
		return (isSoccerContent()) ? 9 : ((isFootballContent()) ? 1 : ((isBaseballContent()) ? 2 : ((isBasketballContent()) ? 3 : ((isHockeyContent() ? 6 : 0)))));
	}

	public int getImageCount() {
		int count = 0;
		if (enclosures != null) {
			for (Enclosure item: enclosures) {
				if (item.isImage()) count++;
			}
		}
		return count;
	}

	/**
	 * Indexes the whole enclosure list, not just images; an out-of-range index gives null.
	 */
	public Enclosure getEnclouserAt(int idx) {
		return (enclosures != null && idx >= 0 && idx < enclosures.size()) ? enclosures.get(idx) : null;
	}

	public Enclosure getEnclouserWithType(String type) {

		if ( enclosures != null ){
			for (Enclosure item : enclosures) {
				if (item.getType().equals(type)) return item;
			}
		}

		return null;
	}


	/**
	 * Returns the first enclosure in list order that is a full story, or, for sports content, a
	 * match.
	 */
	public Enclosure getFSEnclosure() {
		if (enclosures != null) {
			for (Enclosure item: enclosures) {
				if (item.isFullstory()) return item;
				else if (isSportsContent() && item.isMatch()) return item;
			}
		}

		return null;
	}

	public String getVideoUrl() {
		if (enclosures != null) {
			for (Enclosure item: enclosures) {
				if (item.isVideo()) return item.getUrl();
			}
		}

		return null;
	}

	public String getAudioUrl() {
		if (enclosures != null) {
			for (Enclosure item: enclosures) {
				if (item.isAudio()) return item.getUrl();
			}
		}

		// With no audio enclosure, Link serves as the audio address.
		return Link;
	}

	/**
	 * The list is new, but the Enclosure objects are the stored ones, each stamped with this
	 * story's Id.
	 */
	public ArrayList<Enclosure> getImages() {
		ArrayList<Enclosure> images = new ArrayList<Enclosure>();
		if (enclosures != null) {
			for (Enclosure item: enclosures) {
				if (item.isImage()) {
					item.setItemId(Id);
					images.add(item);
				}
			}
		}

		return images;
	}

	public boolean isValidStock() {
		// An empty company name also counts as valid; only the literal "Unknown" fails.
		return !getCompanyName().equals("Unknown");
	}

	/**
	 * For commodities with no symbol in the title, the company text is split at the first ", " and
	 * both map entries are rewritten. "A, B" gives symbol "A", and getCompanyName then returns
	 * "B".
	 */
	public String getSymbol() {
		if (bMarketTitleParsed == false) parseMarketTitle();
		String symbol = "";
		
		if (parsedValues != null) {
			if (parsedValues.containsKey(SYMBOL)) {
				symbol = parsedValues.get(SYMBOL);
			}
			else if (isCommodity()) {
				String company = getCompanyName();
				int idx = company.indexOf(", ");
				if (idx != -1) {
					symbol = company.substring(0, idx); 
					company = company.substring(idx + 2);
					parsedValues.put(SYMBOL, symbol);
					parsedValues.put(COMPANY, company);
				}				
			}
		}
		
		return symbol;
	}

	public String getCompanyName() {
		if (bMarketTitleParsed == false) parseMarketTitle();
		return ((parsedValues != null && parsedValues.containsKey(COMPANY)) ? parsedValues.get(COMPANY) : (EMPTY));
	}

	public String getPrice() {
		if (bMarketTitleParsed == false) parseMarketTitle();
		return ((parsedValues != null && parsedValues.containsKey(PRICE)) ? parsedValues.get(PRICE) : (EMPTY));
	}

	public String getChange() {
		if (bMarketTitleParsed == false) parseMarketTitle();
		String s = "";
		if (parsedValues != null && parsedValues.containsKey(CHANGE)) {
			String change = parsedValues.get(CHANGE);
			s = change.equals(NA) ? "" : change;
		}
		return s;
	}

	/**
	 * Strips "$" and "USX" from the price, then reports change/price as a percentage. Example:
	 * price "$50.00" and change "-1.25" give -1.25/50 * 100 = "-2.50%". An empty or non-positive
	 * price, or unparseable text, gives "".
	 */
	public String getPercentChange() {
		float p = 0;
		float c = 0;
		String ret = "";
		try {

			String value = getPrice().replace("$", "").replace("USX", "");

			if (value.equals("") == false) {
				p = Float.parseFloat(value);
			}

			if (p > 0) {

				value = getChange();

				if (value.equals("") == false) {
					c = Float.parseFloat(value);
				}

				float p_chng = (c/p) * 100;
				ret = String.format("%4.2f%%", p_chng);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int getChangeDir() {
		float c = 0;

		try {

			String value = getChange();

			if (value.equals("") == false) {
				c = Float.parseFloat(value);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Maps the parsed change to 1, -1 or 0; empty or unparseable text counts as 0.
		return c > 0 ? 1 : (c < 0 ? -1 : 0);
	}

	/**
	 * getCompanyName runs first and so ensures the map exists. With a comma, the name is the text
	 * before it and the description the text after it, keeping any leading space. Otherwise words
	 * ending in a lowercase letter join the name, and later words that do not join the
	 * description. Example: "Crude Oil XY" gives name "Crude Oil" and description "XY".
	 */
	public String getCommodityName() {
		String comdName = EMPTY;
		if (parsedValues != null && parsedValues.containsKey(COMDNAME)) {
			comdName = parsedValues.get(COMDNAME);
		} else {
			String temp = getCompanyName();
			int idx = temp.indexOf(',');
			if (idx != -1) {
				comdName = temp.substring(0, idx); 
				String comdDesc = temp.substring(idx + 1);
				parsedValues.put(COMDNAME, comdName);
				parsedValues.put(COMDDESC, comdDesc);
			} else {
				String[] segments = temp.split(" ");
				String comdDesc = ""; 
				for (String segment : segments) {
					if (segment.length() == 0) continue;
					char c = segment.charAt(segment.length() - 1);
					if (Character.isLowerCase(c)) {
						if (comdName.length() > 0) comdName += " ";
						comdName += segment;
					} else {
						if (comdName.equals("") == false) {
							if (comdDesc.length() > 0) comdDesc += " ";
							comdDesc += segment;
						} else {
							comdName = segment;
						}
					}
				}
				parsedValues.put(COMDNAME, comdName);
				parsedValues.put(COMDDESC, comdDesc);
			}
		}
		return comdName;
	}

	public String getCommodityDesc() {
		return (parsedValues != null && parsedValues.containsKey(COMDDESC)) ? parsedValues.get(COMDDESC) : (EMPTY);
	}

	/**
	 * Takes everything after "Last: " to the end of the story text, with blank-line pairs removed;
	 * the result is cached even when empty.
	 */
	public String getCommodityPrice() {
		String comdPrice = EMPTY;
		if (parsedValues != null && parsedValues.containsKey(COMDPRICE)) {
			comdPrice = parsedValues.get(COMDPRICE);
		} else {
			String text = getStoryText();
			int idx = text.indexOf("Last: ");
			if (idx != -1) {
				comdPrice = text.substring(idx + 6).replace("\n\n", ""); 
			}
			if (parsedValues == null) parsedValues = new HashMap<String, String>();
			parsedValues.put(COMDPRICE, comdPrice);
		}
		return comdPrice;
	}

	/**
	 * getSymbol guarantees the map exists. A symbol such as "USD/EUR" caches from "USD" and to
	 * "EUR"; any other shape caches an empty from-code.
	 */
	public String getFromCurrency() {
		String currFrom = EMPTY;
		if (parsedValues != null && parsedValues.containsKey(CURRFROM)) {
			currFrom = parsedValues.get(CURRFROM);
		} else {
			String [] parts = getSymbol().split("/");
			if (parts.length == 2) {
				currFrom = parts[0];
				String currTo = parts[1];
				parsedValues.put(CURRTO, currTo);
			} 
			parsedValues.put(CURRFROM, currFrom);
		}
		return currFrom;
	}

	public String getToCurrency() {
		String currTo = EMPTY;
		if (parsedValues != null && parsedValues.containsKey(CURRTO)) {
			currTo = parsedValues.get(CURRTO);
		} else {
			String [] parts = getSymbol().split("/");
			if (parts.length == 2) {
				String currFrom = parts[0];
				currTo = parts[1];
				parsedValues.put(CURRFROM, currFrom);
			} 
			parsedValues.put(CURRTO, currTo);
		}
		return currTo;
	}

	public String getCurrencyDesc() {
		// Lists the target code first, so symbol "USD/EUR" yields "EUR/USD".
		return getToCurrency() + "/" + getFromCurrency();
	}

	/**
	 * Lowercases the target code and matches it against a fixed list, giving 0 to 18 in list
	 * order. A found index is kept even if the symbol changes later.
	 */
	public int getCurrencyImageIndex() {
		if (currImage == -1) {
			String cur = getToCurrency().toLowerCase();
			if ( cur.equals("aud") ) {
				currImage = 0;
			} else if ( cur.equals("br") ) {
				currImage = 1;
			} else if ( cur.equals("cad") )	{
				currImage = 2;
			} else if ( cur.equals("chf") ) {
				currImage = 3;
			} else if ( cur.equals("cn") ) {
				currImage = 4;
			} else if ( cur.equals("eg") ) {
				currImage = 5;
			} else if ( cur.equals("eur") ) {
				currImage = 6;
			} else if ( cur.equals("gbp") ) {
				currImage = 7;
			} else if ( cur.equals("hkd") ) {
				currImage = 8;
			} else if ( cur.equals("in") ) {
				currImage = 9;
			} else if ( cur.equals("jpy") )	{
				currImage = 10;
			} else if ( cur.equals("mxn") )	{
				currImage = 11;
			} else if ( cur.equals("nzd") )	{
				currImage = 12;
			} else if ( cur.equals("ru") ) {
				currImage = 13;
			} else if ( cur.equals("se") ) {
				currImage = 14;
			} else if ( cur.equals("sgd") )	{
				currImage = 15;
			} else if ( cur.equals("tr")) {
				currImage = 16;
			} else if ( cur.equals("usd") )	{
				currImage = 17;
			} else if ( cur.equals("za") ) {
				currImage = 18;
			} else {
				currImage = -1;
			}
		}
		return currImage;
	}

	/**
	 * Each market-story getter parses Story once; a later parseMarketTitle clears the map and
	 * resets the flag, so the next call parses again.
	 */
	public String getMarketOpen() {
		if (bMarketStoryParsed == false) parseMarketStory();
		return ((parsedValues != null && parsedValues.containsKey(OPEN)) ? parsedValues.get(OPEN) : (EMPTY));
	}

	public String getMarketLast() {
		if (bMarketStoryParsed == false) parseMarketStory();
		return (parsedValues != null && parsedValues.containsKey(LAST)) ? parsedValues.get(LAST) : EMPTY;
	}

	public String getMarketChange() {
		if (bMarketStoryParsed == false) parseMarketStory();
		return (parsedValues != null && parsedValues.containsKey(CHANGE)) ? parsedValues.get(CHANGE) : EMPTY;
	}

	public String getMarketPercent() {
		if (bMarketStoryParsed == false) parseMarketStory();
		return (parsedValues != null && parsedValues.containsKey(PERCENT)) ? parsedValues.get(PERCENT) : EMPTY;
	}

	public String getMarketHigh() {
		if (bMarketStoryParsed == false) parseMarketStory();
		return (parsedValues != null && parsedValues.containsKey(HIGH)) ? parsedValues.get(HIGH) : EMPTY;
	}

	public String getMarketLow() {
		if (bMarketStoryParsed == false) parseMarketStory();
		// Reads the map directly, unlike the other story getters, relying on parseMarketStory
		// having just created it.
		return (parsedValues.containsKey(LOW)) ? parsedValues.get(LOW) : EMPTY;
	}

	public String getMarketWeekRange() {
		if (bMarketStoryParsed == false) parseMarketStory();
		return (parsedValues != null && parsedValues.containsKey(WEEKRANGE)) ? parsedValues.get(WEEKRANGE) : EMPTY;
	}

	public String getMarketVolume() {
		if (bMarketStoryParsed == false) parseMarketStory();
		return (parsedValues != null && parsedValues.containsKey(VOLUME)) ? parsedValues.get(VOLUME) : EMPTY;
	}

	public String getMarketAvgVolume() {
		if (bMarketStoryParsed == false) parseMarketStory();
		return (parsedValues != null && parsedValues.containsKey(AVGVOLUME)) ? parsedValues.get(AVGVOLUME) : EMPTY;
	}

	public String getMarketDividend() {
		if (bMarketStoryParsed == false) parseMarketStory();
		return (parsedValues != null && parsedValues.containsKey(DIVIDEND)) ? parsedValues.get(DIVIDEND) : EMPTY;
	}

	/**
	 * Counts the same enclosures getRelatedNewsItem walks, so any idx from 0 to count-1 returns an
	 * item there.
	 */
	public int getRelatedItemsCount() {
		int count = 0;
		if (enclosures != null) {
			for (Enclosure item: enclosures) {
				if (item.isFullstory() && (item.getUrl().length() != 0)) count++;
			}
		}

		return count;
	}
	
	public Enclosure getRelatedNewsItem(int idx) {
		int count = 0;
		if (enclosures != null) {
			for (Enclosure item: enclosures) {
				if (item.isFullstory() && (item.getUrl().length() != 0)) {
					// The counter advances only on matching enclosures, so idx 1 selects the
					// second full story with a URL, skipping other kinds.
					if (count++ == idx)	return item;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Expects "Company (SYM) price change", for example "Example Co (EXC) 12.50 +0.25", giving
	 * company "Example Co", symbol "EXC", price "12.50" and change "+0.25". The map is cleared
	 * first, which also discards commodity, currency and story values.
	 */
	private void parseMarketTitle() {
		
		if (parsedValues == null)  parsedValues = new HashMap<String, String> ();
		parsedValues.clear();
		bMarketStoryParsed = false;
		
		String title = getTitle();

		// The last "(" is used, so parentheses inside the company name are tolerated.
		int idx = title.lastIndexOf("(");
		if (idx == -1)
		{
			Diagnostics.w(TAG, "Invalid Market title found (1)");
		}
		else
		{
			String company = title.substring(0, idx).trim();
			if (company.length() > 0) parsedValues.put(COMPANY, company);
			
			String temp = title.substring(idx + 1);
			idx = temp.indexOf(") ");
			if (idx != -1)
			{
				String symbol = temp.substring(0, idx).trim();
				if (symbol.length() > 0) parsedValues.put(SYMBOL, symbol);
				temp = temp.substring(idx + 2);
				idx = temp.indexOf(" ");
				if (idx != -1)
				{
					String price = temp.substring(0, idx).trim();
					if (price.length() > 0) parsedValues.put(PRICE, price);
					String change = temp.substring(idx + 1);
					if (change.length() > 0) parsedValues.put(CHANGE, change);
				}
				else
				{
					Diagnostics.w(TAG, "Invalid Market title found (3)");
				}
			}
			else
			{
				Diagnostics.w(TAG, "Invalid Market title found (2)");
			}
			
			// Set whenever "(" was found, even if later parts were missing; without it each getter
			// clears and reparses the map again.
			bMarketTitleParsed = true;
		}		
	}
	
	/**
	 * Finds the label, then the first "<b>" after it, and takes the text up to the next "</b>", so
	 * "Open: <b>12.10</b>" stores "12.10". A substring failure is caught and printed, leaving that
	 * key unset.
	 */
	private void parseMarketValue(String temp, String srch, String key) {
		try {
			int idx = temp.indexOf(srch);
			if (idx != -1) {
				idx = temp.indexOf("<b>", idx);
				int endIdx = temp.indexOf("</b>", idx);

				String value = (temp.substring(idx + 3, endIdx)).replace("<b>", "");
				if (value.equals("") == false) parsedValues.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void parseMarketStory() {
		
		if (parsedValues == null) parsedValues = new HashMap<String, String>();
		
		// Line-break tags are dropped first so they cannot sit inside a captured value.
		String temp = Story.replace("<br/>", "");
		
		// This CHANGE value replaces the one parsed from the title, so getChange afterwards
		// returns the story's figure.
		parseMarketValue(temp, "Last:", LAST);
		parseMarketValue(temp, "Open:", OPEN);
		parseMarketValue(temp, "Change:", CHANGE);
		parseMarketValue(temp, "Percent:", PERCENT);
		parseMarketValue(temp, "High:", HIGH);
		parseMarketValue(temp, "Low:", LOW);
		parseMarketValue(temp, "52-week range:", WEEKRANGE);
		parseMarketValue(temp, "Volume:", VOLUME);
		parseMarketValue(temp, "Avg. Volume:", AVGVOLUME);
		parseMarketValue(temp, "Dividend Per Share", DIVIDEND);
		
		bMarketStoryParsed = true;
	}

	/**
	 * Each enclosure's ID is its list position at the time it is added; a video enclosure also
	 * sets HasVideo so isVideo needs no scan.
	 */
	public void addEnclosure(Enclosure encl) {

		if (encl != null) {

			if (encl.isImage()) {
			} else if (encl.isVideo()) {
				HasVideo = true;
			} else if (encl.isHTML()) {
			}

			if (enclosures == null)	enclosures = new ArrayList<Enclosure>();
			encl.setID(enclosures.size());
			enclosures.add(encl);
		}
	}

	/**
	 * Returns an existing thumb. Otherwise it builds one from the first image's URL and inserts it
	 * at the front, so the next call finds it. It does not renumber IDs. The owning bookmark is
	 * marked dirty.
	 */
	public Enclosure getThumbnail() {
		if (enclosures != null) {

			for (Enclosure item: enclosures) {
				if (item.isThumb())	return item;
			}

			Enclosure image = getFirstImage();
			if (image != null) {
				Enclosure thumb = new Enclosure("thumb", image.getUrl(), Id);
				thumb.setBookmark(Bookmark);
				enclosures.add(0, thumb);
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(Bookmark); 
				if (bItem != null)	bItem.SetDirty();
				return thumb;
			}
		}

		return null;
	}

	public Enclosure getFirstImage() {
		if (enclosures != null) {
			for (Enclosure item: enclosures) {
				if (item.isImage())	return item;
			}
		}

		return null;
	}
	
	public String getStoryUrl()
	{
		// Concatenates the configured host with Id and Bookmark, with no separator.
		return Configuration.getShortUrlHost() + Id + Bookmark;
	}

	/**
	 * Adding the same observer twice has no effect.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observers == null)  observers = new ArrayList<DataSetObserver>();

		if (observers.contains(observer) == false) {
			observers.add(observer);
		}
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers != null) observers.remove(observer);
	}

	/**
	 * Sports items always count as full-story views; others count by whether the full text has
	 * been loaded.
	 */
	public void reportViews() {
		
		if (isSportsContent())
		{
			reportFullStoryView();
		}
		else if (Summary == false) 
		{
			reportFullStoryView();			
		}
		else 
		{
			reportAbstractView();
		}
	}
	
	public void reportAbstractView() {
		ItemsDataCache.getInstance().addT1(Bookmark);
	}

	public void reportFullStoryView() {
		ItemsDataCache.getInstance().addT2(Bookmark);
	}
	
	/**
	 * Field order must mirror Serialize for current versions; versions below 78 use an older flat
	 * layout that includes skipped slots.
	 */
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		if(version < 78)
		{
			String text = reader.readUTF();
			if (text.length() > 0) this.Author = text;
			this.Bookmark = reader.readUTF();
			this.Feed = reader.readUTF();
			reader.readUTF();   // skipped
			this.Story = reader.readUTF();
			this.Id = reader.readUTF();
			text = reader.readUTF();
			if (text.length() > 0) this.TitleId = text;
			this.Summary = reader.readBoolean();
			this.ReadStory = reader.readBoolean();
			reader.readBoolean();   // skipped
			reader.readBoolean();   // skipped
			this.Paid = reader.readBoolean();
			this.Timestamp = reader.readUTF();
			text = reader.readUTF();
			if (text.length() > 0) PositionInt = Utils.ParseInteger(text);
			reader.readUTF();   // skipped
			reader.readUTF();   // skipped
			this.Saved = reader.readBoolean();
			this.TitleHtml = reader.readUTF();
			this.HtmlText = reader.readUTF();
			this.Link = reader.readUTF();
			this.setAttribute(reader.readUTF());
		}
		else
		{
			// The layout version decides below how Story was written.
			int layoutversion = reader.readInt();

			String text = reader.readUTF();
			// A non-empty marker is "DupId,DupBookmark". Such records end after Id, timestamp and
			// position, with no enclosure count, matching the duplicate branch of Serialize.
			// Without a comma, the fields are still consumed but DupId stays null.
			if (text.length() > 0)
			{
				int idx = text.indexOf(",");
				if (idx != -1)
				{
					this.DupId = text.substring(0, idx);
					this.DupBookmark = text.substring(idx + 1);
				}
				this.Id = reader.readUTF();
				this.dtTS = reader.readLong();
				this.PositionInt = reader.readInt();
				return true;
			}

			this.Id = reader.readUTF();
			this.dtTS = reader.readLong();
			this.PositionInt = reader.readInt();

			text = reader.readUTF();
			if (text.length() > 0) this.Author = text;
			this.Bookmark = reader.readUTF();
			this.Feed = reader.readUTF();			
			reader.readUTF();  // skipped

			if (layoutversion <= 1)
			{
				this.Story = reader.readUTF();
			}
			else
			{
				// Length-prefixed bytes in the platform charset, the same form Serialize writes.
				// writeUTF cannot write a string whose encoded form exceeds 65535 bytes.
				int bytecount = reader.readInt();
				if (bytecount > 0) 
				{
					byte[] buffer = new byte[bytecount];
					reader.readFully(buffer);
					this.Story = new String(buffer);
				}
			}

			text = reader.readUTF();
			if (text.length() > 0) this.TitleId = text;	
			this.TitleHtml = reader.readUTF();
			this.HtmlText = reader.readUTF();			
			this.Link = reader.readUTF();
			// The raw attribute string goes through setAttribute, so the known and custom lists
			// are rebuilt.
			this.setAttribute(reader.readUTF());
			this.Summary = reader.readBoolean();
			this.ReadStory = reader.readBoolean();
			this.Saved = reader.readBoolean();
			this.Paid = reader.readBoolean();
		}

		// Each enclosure gets this story's bookmark and passes through addEnclosure, which
		// renumbers IDs and restores HasVideo.
		int count = reader.readInt();

		if (count > 0) {
			enclosures = new ArrayList<Enclosure>();
			for (int i = 0; i < count; i++) {
				Enclosure item = new Enclosure();
				item.Deserialize(reader, version);
				item.setBookmark(Bookmark);
				addEnclosure(item);
			}
		}

		return true;
	}

	public boolean Serialize(DataOutputStream writer) throws IOException {

		// The string Timestamp is never written, so it is converted to dtTS first and survives
		// only as the number.
		if (dtTS <= 0x0)
			dtTS = getTimestampLong();
		
		writer.writeInt(ItemLayoutVersion);

		// A duplicate writes just its reference and placement; its content is reloaded through
		// resolveDupItem.
		if (DupId != null) {
			writer.writeUTF(DupId + "," + DupBookmark);
			writer.writeUTF(Id);  //Id
			writer.writeLong(dtTS);	
			writer.writeInt(PositionInt);
		} else {
			writer.writeUTF("");
			writer.writeUTF(Id);  //Id
			writer.writeLong(dtTS);	
			writer.writeInt(PositionInt);
			
			if (Author != null) {
				writer.writeUTF(Author);
			} else {
				writer.writeUTF("");
			}

			writer.writeUTF(Bookmark);
			writer.writeUTF(Feed);
			// Keeps the slot that Deserialize reads and skips, so both sides stay aligned.
			writer.writeUTF("");  // unused field

			if (this.Story.length() > 0) {
				byte[] bytes = this.Story.getBytes();
				writer.writeInt(bytes.length);
				writer.write(bytes);
			} else {
				writer.writeInt(0);
			}

			if (this.TitleId != null) {
				writer.writeUTF(TitleId);
			} else {
				writer.writeUTF("");  // Title ID
			}

			writer.writeUTF(TitleHtml);	
			writer.writeUTF(HtmlText);
			writer.writeUTF(Link);
			// Written raw; Deserialize reparses it through setAttribute.
			writer.writeUTF(attrs);
			writer.writeBoolean(Summary);
			writer.writeBoolean(ReadStory);
			writer.writeBoolean(Saved);						
			writer.writeBoolean(Paid);

			if (enclosures != null) {
				int count = enclosures.size();
				writer.writeInt(count);
				for (int i = 0; i < count; i++) enclosures.get(i).Serialize(writer);
			} else {
				writer.writeInt(0);
			}
		}

		return true;
	}
}
