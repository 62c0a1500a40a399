package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <div> Used to get Bookmarks. </div>
 * 
 */
public class MppBrowser extends MppServerBase
{
	private static final String TAG = "mpp:MppBrowser";

	// POST parameters
	private static final String ALERT = "alert";
	private static final String BSUBS = "bsubs";
	private static final String ROOT = "root";

	// inputs
	private GroupDataCache gCacheTemp = null; // storage for the result
	/**
	 * When false no cache is taken, and getCatalogCache returns null.
	 */
	private boolean mProcessResponse = true; // true if user wants response processed/false if just use server response for its own purposes
	
	// root parameters
	private boolean mUsesRoot = false;
	private String mRootBookmarkId = "";
	private String mRootTitle = "";
	
    // alerts
    protected boolean mAlerts = false;

	/**
	 * Constructor, sets {@link SERVLET} = "browser?", {@link gCacheTemp} to the temp instance.
	 * 
	 * @param progress Interface to status progress to. Can be null.
	 * @param processResponse If true, the result is processed into a temp {@link GroupDataCache} that can be accessed 
	 * via function {@link getCatalogCache}.
	 */
	public MppBrowser(ISupportProgress progress, boolean processResponse)
	{
		super(progress);
		mProcessResponse = processResponse;
		if (processResponse)
		{
			gCacheTemp = GroupDataCache.getTempInstance();
		}
		SERVLET = "browser?";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#TAG()
	 */
	@Override
	protected String TAG()
	{
		return TAG;
	}

	/**
	 * Specify that there is a root category.
	 */
	public void enableRoot()
	{
		mUsesRoot = true;
	}
	
	/**
	 * Set the parameters for the root category.
	 * 
	 * @param rootId unique identifier for the root category
	 * @param title title to use this node in the UI
	 */
	public void setRootParams(String rootId, String title)
	{
		mRootBookmarkId = rootId;
		mRootTitle = title;
		enableRoot();
	}
	
	/**
	 * Get the ID for the root category
	 * 
	 * @return root category identifier
	 */
	public String getRootBookmarkId()
	{
		return mRootBookmarkId;
	}

	/**
	 * 
	 * @return   The temp catalog cache if processResponse was set to true. 
	 */
	public GroupDataCache getCatalogCache()
	{
		return gCacheTemp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#getCallId()
	 */
    public int getCallId()
    {
		return 304;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#initialze_proxy()
	 */
	@Override
	protected void initialze_proxy() {}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#ConstructPOST()
	 */
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(super.ConstructPOST());

		String auth_t = AppSettings.getInstance().getAuthToken();
		// The token is sent only when one is stored; the password is sent either way.
		if(auth_t.length() > 0)
		{
			addParam(strBuilder, "auth_t", auth_t);
		}
		addParam(strBuilder, "pw", AppSettings.getInstance().getPassword());
		addParam(strBuilder, BSUBS, "1");

		// set up alerts
		if(mAlerts)
		{
			addParam(strBuilder, ALERT, "1");
		}
		
		// handle root
		if (mUsesRoot)
		{
			// The server gets the root title, not mRootBookmarkId; the id only switches parsing to
			// subtree mode.
			addParam(strBuilder, ROOT, mRootTitle);
		}
		
		return strBuilder.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#ProcessResponse()
	 */
	@Override
	public boolean ProcessResponse() throws EOFException
	{
		if (mProcessResponse)
		{
			try
			{
				ByteArrayInputStream stm = new ByteArrayInputStream(data);
	            // There is no plain-text fallback here: a body that is not GZIP throws, is logged,
	            // and nothing is parsed.
	            GZIPInputStream gs = new GZIPInputStream(stm);
	            	            
				SAXParserFactory spf = SAXParserFactory.newInstance();

				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();

				// do not resolve external entities
				try
				{
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (SAXException e)
				{
					Diagnostics.e(TAG, e);
				}

				S_ms2XmlHandler handler = new S_ms2XmlHandler();
				xr.setContentHandler(handler);
				xr.parse(new InputSource(gs));
				gs.close();
				
				// set the category flag if we did a full reload
				if(mRootBookmarkId.length() == 0)
				{
					AppSettings.getInstance().setIsBrowseable(gCacheTemp.isAvailable());
				}
			}
			catch (IOException e)
			{
				Diagnostics.e(TAG, e);
			}
			catch (SAXException e)
			{
				Diagnostics.e(TAG, e);
			}
			catch (ParserConfigurationException e)
			{
				Diagnostics.e(TAG, e);
			}
			catch (Exception e)
			{
				Diagnostics.e(TAG, e);
			}
		}
		// Always true, including when parsing failed or was skipped.
		return true;
	}

	/**
	 * <div>An internal class used to parse responses generated by the server.</div>
	 * 
	 */
	private class S_ms2XmlHandler extends DefaultHandler
	{
		// XML elements
		private static final String attrSubscribed = "s";
		private static final String catPrfx = "F";
		private static final String grpPrfx = "G";
		private static final String id = "id";
		private static final String tagBehavior = "behavior";
		private static final String tagBookmark = "bookmark";
		private static final String tagFeed = "feed";
		private static final String tagLink = "link";
		private static final String tagTitle = "title";
		
		// parse state
		private boolean accountChanged = false;
		private Bookmark currentBookmark = null;
		private Feed currentFeed = null;
		// temporary 
		private StringBuilder sbToken = null; 
		// individual data elements
		private boolean inFeed = false;
		private boolean inCatleaf = false;

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
		 *      org.xml.sax.Attributes)
		 */
		public void startElement(String uri, String name, String qName, Attributes atts)
		{
			if (name.equals(tagBookmark) == true)
			{
				// On the first bookmark of a full reload a synthetic root "G000" is added once and
				// becomes the parent of top-level bookmarks. In subtree mode no root is made, so
				// top-level bookmarks get no parent.
				if (!accountChanged)
				{
					if (mRootBookmarkId.length() == 0)
					{
						// add the root
						Bookmark rootBookmark = new Bookmark();
						rootBookmark.Id = "G000";
						gCacheTemp.addBookmark(rootBookmark);
						currentBookmark = rootBookmark;
					}
					
					accountChanged = true;
				}
			
				// create the bookmark
				String bID = grpPrfx + atts.getValue(id);
				// Ids carry a type prefix so bookmarks and feeds cannot collide: id "12" becomes
				// "G12" here and "F12" for a feed.
				Bookmark bookmark = new Bookmark();
				bookmark.Id = bID;

				//add the bookmark to the parent category
				if (currentBookmark != null)
				{
					bookmark.setParentId(currentBookmark.Id);
					currentBookmark.addElement(bID);
				}
				else
				{
					if (mRootBookmarkId.length() == 0)
					{
						Diagnostics.w(TAG, "currentBookmark == null");
					}
				}
				// Inside a cat-leaf bookmark the subscribed flag is not read.
				if (!inCatleaf)
				{
					String sub = atts.getValue(attrSubscribed);
					if (sub != null)
					{
						bookmark.Subscribed = sub.equals("1");
					}
				}
				gCacheTemp.addBookmark(bookmark);
				currentBookmark = bookmark;
			}
			else if (name.equals(tagFeed) == true)
			{
				// Feeds under a cat-leaf bookmark are neither created nor added to the cache.
				if (!inCatleaf)
				{
					String fID = catPrfx + atts.getValue(id);
					currentFeed = new Feed();
					if (currentBookmark != null)
					{
						currentFeed.BookmarkId = currentBookmark.Id;
						// A feed copies its bookmark's attributes when it is created.
						currentFeed.setAttribute(currentBookmark.getAttribute());
					}
					String sub = atts.getValue(attrSubscribed);
					if (sub != null)
					{
						currentFeed.Subscribed = sub.equals("1");
					}
					currentFeed.Id = fID;
					gCacheTemp.addFeed(currentFeed);
				}
				inFeed = true;
			}
			else if (name.equals(tagBehavior) == true)
			{
				if (currentBookmark != null)
				{
					currentBookmark.handleBehaviorAttributes(atts);
					// The behavior element decides whether the current bookmark is a cat-leaf,
					// which gates the feeds and links that follow.
					inCatleaf = currentBookmark.isCatLeaf();
				}
			}
			else if (name.equals(tagTitle) == true)
			{
				sbToken = new StringBuilder();
			}
			else if (name.equals(tagLink) == true && !inCatleaf)
			{
				sbToken = new StringBuilder();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		public void endElement(String uri, String name, String qName) throws SAXException
		{
			if (name.equals(tagBookmark) == true)
			{
				if (currentBookmark != null)
				{
					// Closing a bookmark moves back to its parent by looking up the parent id in
					// the cache, and inCatleaf is restored from that parent.
					currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());
				}
				else
				{
					Diagnostics.w(TAG, "currentBookmark == null");
				}
				if (currentBookmark != null)
				{
					inCatleaf = currentBookmark.isCatLeaf();
				}
			}
			else if (name.equals(tagFeed) == true)
			{
				if (!inCatleaf && currentBookmark != null)
				{
					// A feed joins its bookmark's element list only at its end tag, after it was
					// added to the cache.
					currentBookmark.addElement(currentFeed.Id);
				}
				inFeed = false;
			}
			else if (name.equals(tagTitle) == true)
			{
				if (sbToken != null)
				{
					if (inFeed)
					{
						if (currentFeed != null && !inCatleaf)
						{
							// Feed labels lose every underscore before trimming: " _Top_News "
							// becomes "TopNews".
							currentFeed.Label = sbToken.toString().replaceAll("_", "").trim();
						}
					}
					else
					{
						if (currentBookmark != null)
						{
							currentBookmark.Label = sbToken.toString().trim();
						}
					}
				}
			}
			else if (name.equals(tagLink) == true)
			{
				if (inFeed && sbToken != null)
				{
					currentFeed.Link = sbToken.toString();
				}
			}
			// Text is collected only from a title or link start tag up to the next end tag of any
			// element.
			sbToken = null;

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		public void characters(char ch[], int start, int length)
		{
			if(sbToken != null)
			{
				sbToken.append(ch, start, length);
			}
		}

	}
}
