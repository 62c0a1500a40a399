/*
 * Parses a server XML response with SAX into the group and item caches: bookmarks, feeds, RSS
 * items, enclosures, plus root and auth tokens and error text. startElement creates or looks up
 * objects and, for text-bearing tags, opens a fresh sbToken buffer. characters appends into that
 * buffer only while it exists, and endElement consumes it and then sets it back to null after
 * every end tag. The callbacks share a cursor state of currentBookmark, currentFeed, bookmarkItem
 * and currentItem. Once a bookmark element appears, a new tree is built in the temporary group
 * cache, accountChanged is set, and later channel lookups use that temporary cache instead of the
 * main one.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.RssItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MppRSSHandler extends DefaultHandler {
	private static final String TVALUE = "t";
	private static final String UVALUE = "u";
	private static final String FVALUE = "f";
	private static final String HVALUE = "h";
	private static final String TAG = "mpp:MppRSSHandler";
	private static final String groupPrefix = "G";
	private static final String feedPrefix = "F";

	private static final String tagAuth = "authorization";
	private static final String tagAuthor = "author";
	private static final String tagError = "error";
	private static final String tagToken = "token";
	private static final String tagChannel = "channel";
	private static final String tagBookmark = "bookmark";
	private static final String tagFreenews = "freenews";
	private static final String tagFeed = "feed";
	private static final String tagItem = "item";
	private static final String tagEnclosure = "enclosure";
	private static final String tagTitle = "title";
	private static final String tagDesc = "description";
	private static final String tagLink = "link";
	private static final String tagDate = "date";
	private static final String tagWeb = "web";
	private static final String tagArticles = "articles";
	private static final String tagRemain = "remain";
	private static final String tagBehavior = "behavior";
	
	private static final String id = "id";
	private static final String timestamp = "t";
	private static final String paid = "paid";
	private static final String token = "token";
	private static final String exact = "exact";
	private static final String ttl = "ttl";
	private static final String guid = "guid";
	private static final String headline = "hl";
	private static final String feed = "feed";
	private static final String dup = "dup";
	
	private static final String HTTPVALUE = "http://";
	private static final String UNDERSCORE = "_";
	private static final String auth = "auth";
	
	private static final String position = "p";


	private RssItem currentItem = null;
	private Feed currentFeed = null;
	private Enclosure currentEnclosure = null;
	private StringBuilder sbToken = null;
	private ItemsDataCache iCache = null;
	private GroupDataCache gCache = null;
	private GroupDataCache gCacheTemp = null;
	private MppRSS mMppRSS = null;
	private MppSearch mMppSearch = null;
	private Bookmark currentBookmark = null;
	private BookmarkItem bookmarkItem = null;
	/**
	 * Set by the first bookmark element and never cleared; it selects gCacheTemp over gCache when
	 * a channel looks up its feed, and callers read it through getAccountChanged.
	 */
	private boolean accountChanged = false;
	private boolean inAuth = false;
	/**
	 * True between a channel's start and end tags, so that a title inside a channel does not
	 * overwrite the feed label set from the bookmark tree.
	 */
	private boolean inChannel = false;
	private boolean dupItemsEnabled = Configuration.dupItemsEnabled();
	private String curDupFeed = "";
	private String curDupBookmark = "";
	
	/**
	 * Exactly one of mMppRSS or mMppSearch is set, depending on the constructor used; endElement
	 * routes error and remain text to whichever is set, and startElement strips item ids only for
	 * the search variant.
	 */
	public MppRSSHandler(MppRSS ps) {
		iCache = ItemsDataCache.getInstance();
		gCache = GroupDataCache.getInstance();
		gCacheTemp = GroupDataCache.getTempInstance();
		mMppRSS = ps;
	}
	
	public MppRSSHandler(MppSearch ps) {
		iCache = ItemsDataCache.getInstance();
		gCache = GroupDataCache.getInstance();
		gCacheTemp = GroupDataCache.getTempInstance();
		mMppSearch = ps;
	}

	public GroupDataCache getNewCache() {
		return gCacheTemp;
	}

	public boolean getAccountChanged() {
		return accountChanged;
	}

	/**
	 * Dispatches on the local name (name), not qName, so the parser must report local names for
	 * any branch to match.
	 */
	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) {

		if (name.equals(tagFreenews)) {
			String rootToken = atts.getValue(token);
			if (rootToken != null) {
				// save the root token
				AppSettings.getInstance().setRootToken(rootToken);
			}
		} else if (name.equals(tagBookmark)) {
			// Only the first bookmark creates the synthetic root "G000", so every later bookmark
			// has a currentBookmark to attach to.
			if (accountChanged == false) {
				// first bookmark: start a new tree under a root bookmark
				Configuration.clear_upgrade_flag();
				Bookmark rootBookmark = new Bookmark();
				rootBookmark.Label = "All Bookmarks";
				rootBookmark.Id = "G000";

				gCacheTemp.addBookmark(rootBookmark);
				currentBookmark = rootBookmark;
				accountChanged = true;
			}
			// Bookmark ids get the "G" prefix and feed ids the "F" prefix, so id="7" becomes "G7"
			// or "F7".
			String bID = groupPrefix + atts.getValue(id);
			String url = atts.getValue(UVALUE);
			Bookmark bookmark = new Bookmark();

			bookmark.Id = bID;
			// The f image is only read when a non-empty u image exists, so a lone f attribute is
			// ignored.
			if (url != null && !url.equals("")) {
				bookmark.addImageEnclosure(url);
				
				url = atts.getValue(FVALUE);
				if (url != null && !url.equals(""))
					bookmark.addImageEnclosure(url);
			}
			
			// Links the new bookmark to its parent and descends into it; endElement for bookmark
			// climbs back through getParentId.
			bookmark.setParentId(currentBookmark.Id);
			currentBookmark.addElement(bID);
			currentBookmark = bookmark;            	  
			gCacheTemp.addBookmark(bookmark);

		} else if (name.equals(tagFeed)) {
			String fID = feedPrefix + atts.getValue(id);
			String fHeadline = atts.getValue(headline);
			
			currentFeed = new Feed();
			// A feed inherits the bookmark id and attribute of the enclosing bookmark; its own id
			// is added to that bookmark's element list only at the feed's end tag.
			if (currentBookmark != null) {
				currentFeed.BookmarkId = currentBookmark.Id;
				currentFeed.setAttribute(currentBookmark.getAttribute());
			}
			currentFeed.Id = fID;
			if (fHeadline != null) {
				Diagnostics.i(TAG, "hl=1, currentFeed.setHeadline(TRUE)");
				currentFeed.setHeadline(fHeadline.equals("1"));
			}
			gCacheTemp.addFeed(currentFeed);
		} else if (name.equals(tagChannel)) {
			String fID = feedPrefix + atts.getValue(id);
			String fToken = atts.getValue(token);
			String fExact = atts.getValue(exact);
			inChannel = true;
			// Feeds from a bookmark tree in this same response exist only in the temporary cache,
			// so they are looked up there.
			if (accountChanged) {
				currentFeed = gCacheTemp.getFeedById(fID);
			} else {
				currentFeed = gCache.getFeedById(fID);				
			}
			
			// If the feed is unknown, currentFeed stays null and every item in this channel is
			// skipped, because the item branch requires currentFeed.
			if (currentFeed != null) {
				bookmarkItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);
				if (bookmarkItem == null) {
					bookmarkItem = new BookmarkItem(currentFeed.BookmarkId);
					iCache.AddBookmarkItem(bookmarkItem);
				}
				
				// Only exact="1" turns exact on; a missing attribute or any other value turns it
				// off.
				if (fExact != null) {
					currentFeed.setExact(fExact.equals("1"));
				} else {
					currentFeed.setExact(false);
				}
				// For headline feeds the bookmark item is emptied first, so the channel's items
				// replace the old list instead of adding to it.
				if (currentFeed.isHeadline()) {
					Diagnostics.i(TAG, "currentFeed.isHeadline(), clearing BookmarkItem");
					bookmarkItem.clear();
				}
				bookmarkItem.setAttribute(currentFeed.getAttribute());
				Diagnostics.d(TAG, "Current Boookmark : " + bookmarkItem.Id + ":" + bookmarkItem.Label);
				String fTTL = atts.getValue(ttl);
				if (fTTL != null && !fTTL.equals("")) {
					Diagnostics.d(TAG, "TTL = " + fTTL);
					int ttl = Utils.ParseInteger(fTTL);
					bookmarkItem.setTTL(ttl);
				}
				bookmarkItem.LoadBookmarkItem(false);
				currentFeed.setToken(fToken);
				
			}
			
		} else if (name.equals(tagItem)) {
			if (bookmarkItem != null && currentFeed != null) {
				currentItem = new RssItem();

				currentItem.setAttribute(currentFeed.getAttribute());
				currentItem.setBookmarkId(bookmarkItem.Id);
				currentItem.setFeedId(currentFeed.Id);

				String itemid = atts.getValue(id);

				// Search responses carry a two-character prefix, e.g. "ab123" becomes "123"; this
				// requires the id attribute to be present.
				if (mMppSearch != null) {
					// strip the two-character prefix from the item ID
					itemid = itemid.substring(2);
				}
				currentItem.setItemId(itemid);
				String str = atts.getValue(paid);
				if (str != null && str.equals("1")) {
					currentItem.setPaid(true);
				}

				// A p attribute switches the whole bookmark item to position sorting; otherwise
				// headline items are numbered by arrival, e.g. with 3 items already added the next
				// gets position 4, since items are added at their end tags.
				str = atts.getValue(position);
				if (str != null) {
					bookmarkItem.setSortByPosition();
					currentItem.setPosition(str);
				} else {
					if (currentFeed.isHeadline()) {
						currentItem.setPosition(bookmarkItem.getItemsCount() + 1);
					}
				}
				
				str = atts.getValue(timestamp);
				if (str != null) {
					// The t attribute is in seconds and is stored in milliseconds, e.g. "60"
					// becomes 60000.
					currentItem.setTimestamp(Utils.ParseLong(str) * 1000);
				}
				if (currentItem.isStore()) {
					str = atts.getValue(guid);
					if (str != null) {
						currentItem.setGUID(str);
					}
				}
				// A duplicate item records the original item id and the bookmark of the feed named
				// by the feed attribute, searching the main cache before the temporary one.
				if (dupItemsEnabled) {
					str = atts.getValue(dup);
					if (str != null) {
						currentItem.setDupItemId(str);
						// get the dup feed
						str = atts.getValue(feed);
						if (str != null) {
							if (str.equals(curDupFeed)) {
								currentItem.setDupBookmark(curDupBookmark);
							} else {
								String feedId = feedPrefix + str;
								Feed feed = gCache.getFeedById(feedId);
								if (feed == null) {
									feed = gCacheTemp.getFeedById(feedId);
								}
								if (feed != null) {
									curDupFeed = feedId;
									currentItem.setDupBookmark(feed.BookmarkId);
									curDupBookmark = feed.BookmarkId;
								} else {
									Diagnostics.e(TAG, "Failed to find dup feed = " + feedId);
								}
							}
						} else {
							Diagnostics.e(TAG, "DUP FEED missing for item id=" + currentItem.getId());
						}
					}
				}
			}
		} else if (name.equals(tagEnclosure)) {
			String url = atts.getValue(UVALUE);
			if (url == null) {
				url = "";
			}
			// The buffer collects the enclosure body, which endElement treats as either a URL or
			// inline content.
			sbToken = new StringBuilder();
			if (currentItem != null) {
				currentEnclosure = new Enclosure(atts.getValue(TVALUE), url,
						currentItem.getId());
			} else {
				Diagnostics.w(TAG, "startElement - enclosure, currentItem is null!");
			}
		} else if (name.equals(tagTitle)) {
			sbToken = new StringBuilder();
			if (bookmarkItem != null) {
				if (currentItem != null) {
					// The h hash becomes the title id only for non-exact bookmarks and non-sports
					// items.
					if (!bookmarkItem.isExact() && !currentItem.isSportsContent()) {
						String hash = atts.getValue(HVALUE);
						if (hash != null) {
							currentItem.setTitleId(hash);
						}
					}
				}
			}
		} else if (name.equals(tagError)) {
			String sauth = atts.getValue(auth);
			// auth="1" on an error clears the stored auth token, so a new one must be obtained.
			if (sauth != null && sauth.equals("1")) {
				//reset the cached auth token 
				AppSettings.getInstance().setAuthToken("");
			}
			
			sbToken = new StringBuilder();
		} else if (name.equals(tagBehavior)) {
			// Behavior attributes apply to the bookmark being built, or app-wide when no bookmark
			// is open.
			if (currentBookmark != null) {
				currentBookmark.handleBehaviorAttributes(atts);
			} else {
				AppSettings.getInstance().handleBehaviorAttributes(atts);				
			}
		} else if (name.equals(tagAuth)) {
			sbToken = new StringBuilder();
			// Once set, every later error end tag also records the auth white-list flag as "0".
			inAuth = true;
		} else if (name.equals(tagDesc)) {
			sbToken = new StringBuilder();
		} else if (name.equals(tagAuthor)) {
			sbToken = new StringBuilder();
		} else if (name.equals(tagLink)) {
			sbToken = new StringBuilder();
		} else if (name.equals(tagDate)) {
			sbToken = new StringBuilder();
		} else if (name.equals(tagWeb)) {
			sbToken = new StringBuilder();
		} else if (name.equals(token)) {
			sbToken = new StringBuilder();
		} else if (name.equals(tagArticles)) {
			sbToken = new StringBuilder();
		} else if (name.equals(tagRemain)) {
			sbToken = new StringBuilder();
		}
	}

	/**
	 * Every branch reads sbToken as filled since its matching start tag, and the final line
	 * discards it, so text between elements is never collected.
	 */
	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException {
		if (name.equals(tagError)) {
			if (sbToken != null) {
				Diagnostics.e(TAG, sbToken.toString());
				if (mMppRSS != null) {
					mMppRSS.setErrorResponse(sbToken);
				} else if (mMppSearch != null) {
					mMppSearch.setErrorResponse(sbToken);
				}
			}
			if (inAuth) {
				AppSettings.getInstance().setAuthWL("0");
			}
		} else if (name.equals(token)) {
			// store the received auth token
			if (sbToken != null) {
				AppSettings.getInstance().setAuthWL("1");
				AppSettings.getInstance().setAuthToken(sbToken.toString());
			}
		} else if (name.equals(tagBookmark)) {
			Diagnostics.d(TAG,"End Bookmark:" + currentBookmark);
			// Drops feeds from the cached item that are no longer listed in the bookmark's
			// content, then climbs to the parent bookmark in the temporary cache.
			BookmarkItem bItem = iCache.getBookmarkItemById(currentBookmark.Id);
			if (bItem != null) {
				bItem.purgeInvalidFeeds(currentBookmark.getContent());
			}
			currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());
		} else if (name.equals(tagFeed)) {
			if (currentFeed != null) {
				Diagnostics.d(TAG,"End Feed:" + currentFeed.toString());
				if (currentBookmark != null) {
					currentBookmark.addElement(currentFeed.Id);
				}
				// Each feed's bookmark gets an item entry, created dirty and labeled from the
				// enclosing bookmark if it is missing.
				BookmarkItem bItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);
				if (bItem == null) {
					BookmarkItem bItem1 = new BookmarkItem(currentFeed.BookmarkId);
					iCache.AddBookmarkItem(bItem1);
					bItem1.SetDirty();
					if (currentBookmark != null) {
						bItem1.Label = currentBookmark.Label;
					}
				}
				currentFeed = null;
			}
		} else if (name.equals(tagChannel)) {
			// Stamps the refresh time and re-sorts once per channel, after all its items have been
			// added.
			if (bookmarkItem != null) {
				bookmarkItem.setLastUpdatedNow();
				bookmarkItem.Sort();
			}
			currentFeed = null;
			inChannel = false;
		} else if (name.equals(tagItem)) {
			if (bookmarkItem != null) {
				if (currentItem != null) {
					// A duplicate whose dup bookmark equals its own bookmark is logged and dropped
					// instead of added.
					if (currentItem.isDupItem() && currentItem.getBookmarkId().equals(currentItem.getDupBookmark())) {
						Diagnostics.e(TAG, "INVALID DUP item, Bookmark=DupBookmark, " + currentItem.toString());
					} else {
						Diagnostics.v(TAG, bookmarkItem.toString() + " - AddItem " + currentItem.toString());					
						bookmarkItem.AddItem(currentItem);						
					}
				}
			}
			currentItem = null;
		} else if (name.equals(tagEnclosure)) {
			if (currentItem != null && currentEnclosure != null) {
				String content = sbToken.toString();
				if (content.startsWith(HTTPVALUE)) {
					currentEnclosure.setUrl(content);
				} else {
					currentEnclosure.setContent(content);
				}
				currentEnclosure.setBookmark(currentItem.getBookmarkId());
				currentItem.addEnclosure(currentEnclosure);
				currentEnclosure = null;
			}
		} else if (name.equals(tagTitle)) {
			if (currentItem != null && sbToken != null) {
				currentItem.setTitleRaw(sbToken.toString());
			} else if (sbToken != null) {
				// Outside an item, the title labels the feed when not inside a channel, with
				// underscores removed and then trimmed, e.g. "My_News " becomes "MyNews"; with no
				// open feed it labels the bookmark.
				if (currentFeed != null) {
					if (!inChannel) {
						currentFeed.Label = sbToken.toString().replaceAll(UNDERSCORE,"").trim();
					}
				} else if (currentBookmark != null) {
					currentBookmark.Label = sbToken.toString().trim();
				}
			}
		} else if (name.equals(tagWeb)) {
			if (currentFeed != null && sbToken != null) {
				currentFeed.Web = sbToken.toString();
			}
		} else if (name.equals(tagLink)) {
			if (currentItem != null && sbToken != null) {
				currentItem.setItemLink(sbToken.toString());
			} else if (currentFeed != null && sbToken != null) {
				currentFeed.Link = sbToken.toString();
			}
		} else if (name.equals(tagDesc)) {
			if (currentItem != null && sbToken != null) {
				currentItem.setAbstract(sbToken);
			}
		} else if (name.equals(tagAuthor)) {
			if (currentItem != null && sbToken != null) {
				currentItem.setAuthor(sbToken.toString());
			}
		} else if (name.equals(tagDate)) {
			if (currentItem != null && sbToken != null) {
				currentItem.setTimestamp(sbToken.toString());
			}
		} else if (name.equals(tagArticles)) {
			// The articles text goes to purgeInvalidArticles for the current feed.
			if (bookmarkItem != null && currentFeed != null) {
				bookmarkItem.purgeInvalidArticles(currentFeed.Id, sbToken.toString());
			}
		} else if (name.equals(tagRemain)) {
			if (mMppRSS != null) {
				mMppRSS.setResponeString(sbToken);
			} else if (mMppSearch != null) {
				mMppSearch.setResponeString(sbToken);
			}
		}
		sbToken = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several chunks, so each chunk is appended and nothing
		// is overwritten.
		if (sbToken != null) {
			sbToken.append(ch, start, length);
		}
	}
}
