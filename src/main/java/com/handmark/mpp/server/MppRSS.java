/*
 * Builds and handles one RSS update call. The constructors choose the feed ids ("remain"), tokens
 * and flags that ConstructPOST sends, and ConstructURL adds nonzero counters from ItemsDataCache.
 * ProcessResponse gunzips the reply, SAX-parses it with MppRSSHandler and, if the account changed,
 * swaps in a new GroupDataCache and prunes ItemsDataCache. It then saves both caches and may start
 * a follow-up call on a new thread. ProcessFailure instead clears last-updated times so the
 * affected bookmarks are requested again. Reporting is read at construction, sent in the POST and
 * cleared once a response arrives.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MppRSS extends MppRSSBase {

    private static final String   TAG        = "mpp:MppRSS";

    private static final String   T1         = "t1";
    private static final String   T2         = "t2";
    private static final String   T5         = "t5";
    private static final String   IM         = "im";

    protected static final String G = "G";
    protected static final String F = "F";

    protected GroupDataCache      gCache     = null;
    protected ItemsDataCache      iCache     = null;

    protected String              mBookmarkId = "";
    protected String              mRemain     = null;

    protected String              Reporting  = null;
    protected String              mTokens      = null;
    private static final String   DUPITEMS = "dupitems";
    protected boolean             mSendTokens  = true;
    protected boolean             mSendNoItems = false;
    protected boolean             mFavFeeds = false;
    protected int                 mItemsCount  = -1;
    protected boolean             mSendNotifications = true;

    /**
     * An id starting with G is a group: it is kept in mBookmarkId and its feed ids are fetched
     * from GroupDataCache. Any other id is used directly, so "F12" becomes remain "12". Every "F"
     * is stripped either way.
     */
    public MppRSS(ISupportProgress InProgress, String InBookmarkId, boolean sendTokens) {
        super(InProgress);

        if ((InBookmarkId != null) && InBookmarkId.startsWith(G)) {
            mBookmarkId = InBookmarkId;
            mRemain = GroupDataCache.getInstance().getFeedIds(InBookmarkId).replace(
                    F, "");
        } else {
            mRemain = InBookmarkId.replace(F, "");
        }

        mSendTokens = sendTokens;

        // If tokens are not wanted and no feed ids remain, the request becomes a noitems call. It
        // still sends tokens, but with the preset value "-1;" instead of the cached token list.
        if (!mSendTokens && ((mRemain == null) || (mRemain.length() == 0))) {
            mSendNoItems = true;
            mSendTokens = true;
            mRemain = null;
            mTokens = "-1;";
        }

        // Captured here so that ProcessResponse resets reports only when this request actually
        // carried them.
        Reporting = ItemsDataCache.getInstance().getReports();

    }

    /**
     * A favourites call leaves mRemain null, so ConstructPOST sends favfeed=1 instead of remain.
     * Enabling dup items overrides both the favourites and configuration choices: tokens on,
     * noitems off.
     */
    public MppRSS(ISupportProgress InProgress, boolean sendFav) {
        super(InProgress);
        mFavFeeds = sendFav;
        if( sendFav ) {
        	mSendTokens = false;
        }
      mSendNoItems = Configuration.initialcall_send_noitems();
        if( Configuration.dupItemsEnabled() ) {
            mSendTokens = true;
            mSendNoItems = false;
        }
    }

    public MppRSS(ISupportProgress InProgress, Bookmark InBookmark, int itemsCount, boolean sendTokens) {
        // Delegates with the bookmark's Id, so group bookmarks get the group handling above.
        this(InProgress, InBookmark.Id, sendTokens);
        mItemsCount = itemsCount;
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * An unsupported feature is only logged, so building the parser continues with that parser's
     * default for it.
     */
    private static void setParserFeature(SAXParserFactory spf, String feature, boolean value) {
        try {
            spf.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            Diagnostics.w(TAG, "Parser feature not supported: " + feature);
        } catch (SAXException e) {
            Diagnostics.w(TAG, "Parser feature not supported: " + feature);
        }
    }

    /**
     * Returns null until ConstructPOST has filled it, unless the noitems constructor path preset
     * "-1;".
     */
    public String getTokens() {
        return mTokens;
    }

    @Override
    public int getCallId() {
        return 300;
    }

    @Override
    protected void initialze_proxy() {
    }

    /**
     * Returns the parent's POST body, without the parameters this class adds in its own
     * ConstructPOST.
     */
    protected String ConstructBaseURL() {
        return super.ConstructPOST();
    }

    @Override
    protected String ConstructURL() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(super.ConstructURL());

        // Each counter is appended only when nonzero. For example, t1=3, t2=0 and t0=0 add just
        // t1=3. The t5 parameter carries getT0's value.
        int t1 = ItemsDataCache.getInstance().getT1();
        if (t1 != 0)
            addParam(strBuilder, T1, "" + t1);
        int t2 = ItemsDataCache.getInstance().getT2();
        if (t2 != 0)
            addParam(strBuilder, T2, "" + t2);
        int t5 = ItemsDataCache.getInstance().getT0();
        if (t5 != 0)
            addParam(strBuilder, T5, "" + t5);

        return strBuilder.toString();
    }

    @Override
    protected String ConstructPOST() {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(super.ConstructPOST());

        // Feed ids take precedence, so favfeed is sent only when there is no remain list.
        if (mRemain != null) {
            addParam(strBuilder, "remain", mRemain);
        } else if( mFavFeeds ) {
            addParam(strBuilder, "favfeed", "1");
        }

        addParam(strBuilder, "maxitems", AppSettings.getInstance().getNumStories() + "");

        addParam(strBuilder, "maxsize", Configuration.getMaxSize());
        addParam(strBuilder, IM, "1");
        if (Configuration.dupItemsEnabled()) {
            addParam(strBuilder, DUPITEMS, "1");
        }
        if (mSendTokens) {
            // Loaded lazily from GroupDataCache with "F" removed and kept in mTokens, so later
            // calls and getTokens see the same value.
            if (mTokens == null) {
                mTokens = GroupDataCache.getInstance().getTokens().replace(F, "");
            }
            addParam(strBuilder, "tokens", mTokens);
        }

        if (mSendNoItems == true) {
            addParam(strBuilder, "noitems", "1");
        }

        addParam(strBuilder, "tf", "1");

        // Appended as-is rather than through addParam, so it must already be formatted as POST
        // parameters.
        if (Reporting != null) {
            strBuilder.append(Reporting);
        }

        return strBuilder.toString();
    }

    @Override
    public void ProcessFailure() {
        Diagnostics.w(TAG, "Request failed.  Resetting bookmark for future update request.");
        BookmarkItem bItem;
        // For a group request, only the group's bookmark item is reset.
        if ((mBookmarkId != null) && (mBookmarkId.length() > 0)) {
            bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
            if (bItem != null) {
                bItem.resetLastUpdated();
            }
        } else if ((mRemain != null) && (mRemain.length() > 0)) {
            // find feedids and reset the bookmark items they belong to
            String[] feedIds = mRemain.split(",");
            // Skips a lookup only when the previous feed had the same bookmark. With remain
            // "12,13,20", where 12 and 13 belong to GA and 20 to GB, GA and GB are each reset
            // once. Non-adjacent feeds of one bookmark reset it again.
            String lastBookmarkId = "";
            for (String afeed : feedIds) {
                String id = F + afeed;
                Feed afeedobj = GroupDataCache.getInstance().getFeedById(id);
                if ((afeedobj != null) && (lastBookmarkId.equals(afeedobj.BookmarkId) == false)) {
                    lastBookmarkId = afeedobj.BookmarkId;
                    bItem = ItemsDataCache.getInstance().getBookmarkItemById(afeedobj.BookmarkId);
                    if (bItem != null) {
                        bItem.resetLastUpdated();
                    }
                }
            }
        }
    }

    @Override
    public boolean ProcessResponse() throws EOFException {
        // Stays null if setup throws before the handler is created, which then skips the
        // account-change block below.
        MppRSSHandler handler = null;

        gCache = GroupDataCache.getInstance();
        iCache = ItemsDataCache.getInstance();

        // Reports are cleared before parsing, and only when they were read when this object was
        // created, so ConstructPOST had already included them in this request.
        if (Reporting != null) {
            // Cleared before parsing, even if the parse later fails.
            iCache.resetReports();
        }

        GZIPInputStream gs = null;
        try {
            ByteArrayInputStream stm = new ByteArrayInputStream(data);
            gs = new GZIPInputStream(stm);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // External entities and external DTD loading are switched off, so parsing uses only
            // the downloaded bytes.
            setParserFeature(spf, "http://xml.org/sax/features/external-general-entities", false);
            setParserFeature(spf, "http://xml.org/sax/features/external-parameter-entities", false);
            setParserFeature(spf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            handler = new MppRSSHandler(this);
            xr.setContentHandler(handler);
            xr.parse(new InputSource(gs));

            // Every exception is logged and swallowed. Caches are still saved and notifications
            // still sent after a failed parse.
            stm.close();
        } catch (IOException e) {
            Diagnostics.e("mpp:MppRSS", e);
        } catch (SAXException e) {
            Diagnostics.e("mpp:MppRSS", e);
        } catch (ParserConfigurationException e) {
            Diagnostics.e("mpp:MppRSS", e);
        } catch (Exception e) {
            Diagnostics.e("mpp:MppRSS", e);
        } finally {
            if (gs != null) {
                try {
                    gs.close();
                } catch (IOException e) {
                    Diagnostics.e("mpp:MppRSS", e);
                }
            }
        }

        if ((handler != null) && handler.getAccountChanged()) {
            // Tokens are read from the old cache before the swap and reapplied to the new one, so
            // token state survives an account change.
            String existingTokens = gCache.getTokens();
            GroupDataCache.replaceInstance(handler.getNewCache());

            gCache = GroupDataCache.getInstance();

            gCache.applyTokenList(existingTokens);

            // Handlers are reset and rebuilt against the freshly installed group cache.
            CustomDataManager.getInstance().resetHandlers();
            CustomDataManager.getInstance().initializeHandlers();

            gCache.createSavedFolder();
            gCache.createMoreFolder();

            // check for items to clear and items to expire
            ArrayList<BookmarkItem> removeItems = new ArrayList<BookmarkItem>();
            // Items to remove are collected first and removed after the loop, so the indexed
            // iteration is not shifted by removals.
            int count = iCache.getBookmarksItemsCount();
            for (int i = 0; i < count; ++i) {
                BookmarkItem bItem = iCache.getBookmarkItem(i);
                Bookmark bookmark = gCache.getBookmarkById(bItem.Id);
                if (bookmark == null) {
                    // bookmark no longer exists, so remove its items from cache
                    removeItems.add(bItem);
                } else {
                    bookmark = gCache.getBookmarkById(bItem.Id);
                    // A non-custom bookmark with empty content keeps its cached items but is
                    // marked stale.
                    if (!bookmark.isCustom() && (bookmark.getContent().length() == 0)) {
                        // leave the bookmark items in the cache.  however, let it update by clearing its last
                        // updated time so that the next UI update will cause an RSS call
                        bItem.resetLastUpdated();
                    }
                }
            }

            for (BookmarkItem bItem : removeItems) {
                iCache.removeBookmarkItem(bItem);
            }

            // if there is no saved bookmark item, then we need to create one
            if (iCache.getBookmarkItemById("GSAVED") == null) {
                BookmarkItem savedBItem = new BookmarkItem("GSAVED");
                savedBItem.Label = Configuration.getApplicationContext().getString(R.string.saved);
                savedBItem.SetDirty();

                iCache.AddBookmarkItem(savedBItem);
            }

            GroupDataCache.getInstance().setParentAccountModifiedFlag();
        }

        if ((mBookmarkId != null) && (mBookmarkId.length() > 0)) {
            BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
            if (bItem != null) {
                // Only a still-pending item gets its last-updated time set, so other items keep
                // their existing time.
                if (bItem.isStillPending()) {
                    bItem.setLastUpdatedNow();
                }
            }
        }

        // Both caches are saved before any follow-up call starts, so that call begins from
        // persisted state.
        ItemsDataCache.SaveToCache();
        GroupDataCache.SaveToCache();
        if (!isResponeError() && (mResponse != null) && (mResponse.length() > 0)) {
            Diagnostics.d(TAG, "**********************************************");
            Diagnostics.d(TAG, "NEXT RSS CALL remain=" + mResponse);
            Diagnostics.d(TAG, "**********************************************");

            // The response text becomes the new call's id string, with tokens requested. A value
            // starting with G is handled as a group, otherwise its "F"s are stripped.
            MppRSS next = new MppRSS(mProgress, mResponse, true);
            new Thread(next).start();
        }

        if (mSendNotifications == true) {
            if ((mBookmarkId != null) && (mBookmarkId.length() > 0)) {
                Diagnostics.d(TAG, "notifyPossibleChanges bookmarkid=" + mBookmarkId);
            }
            // Runs after the caches are saved, so listeners see the stored data.
            ItemsDataCache.getInstance().notifyPossibleChanges();
            GroupDataCache.getInstance().resetNotifications();
        }
        // Returns true even when parsing failed, since errors are only logged above.
        return true;
    }

}
