package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.ArticleContentCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * <div> Used to get an item's content from server and apply it to the item. </div>
 * 
 */
public class MppContent extends MppServerBase
{
	private static final String TAG = "mpp:MppContent";

	// params for the post
	private static final String IM = "im";
	private static final String TITLE = "title";
	private static final String URL = "url";
	
	private static final String ERROR = "FULL_STORY_ERROR";

	// inputs
	public BaseItem sItem = null; //item that the MppContent is allowed to modify
	public String sUrl = ""; //url from which the MppContent loads the data
	public String sTitle = ""; //title 
	
	// outputs
	public String StoryHtml = ""; //content is stored here unless it is applied to sItem
	
	// internals
	private boolean isStory = false; //an indicator that sItem owns the content
	private boolean isDirect = false; //if we should load the content directly from the sUrl

	/**
	 * Constructor, sets {@link SERVLET} = "content?", {@link sItem} to item, {@link sUrl} and {@link sTitle} from item,
	 * and isStory to true.
	 * 
	 * @param progress Interface to status progress to. Can be null.
	 * @param item The item whose content we are getting.
	 */
	public MppContent(ISupportProgress progress, BaseItem item)
	{
		super(progress);
		SERVLET = "content?";

		if (item != null)
		{
			sItem = item;
			isStory = true;
			// Direct items are fetched from their own link rather than through the content
			// servlet.
			isDirect = sItem.isFullStoryDirect();
			sUrl = sItem.getFullStoryLink();
			sTitle = sItem.getTitleRaw();			
		}
	}

	/**
	 * Constructor, sets {@link SERVLET} = "content?", {@link sUrl} to url and {@link sTitle} to title.
	 * 
	 * @param progress Interface to status progress to. Can be null.
	 * @param url The url to load the content from. 
	 * @param title The title of the content. 
	 */
	public MppContent(ISupportProgress progress, String url, String title)
	{
		super(progress);
		SERVLET = "content?";
		
		isStory = false;
		sUrl = url;
		sTitle = title;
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

	public String getStoryHtml()
	{
		return StoryHtml;
	}

	public void setIsDirect(boolean direct) 
	{
		 isDirect = direct; 
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#getCallId()
	 */
    public int getCallId()
    {
		return 316;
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
	 * @see com.handmark.mpp.server.MppServerBase#ConstructURL()
	 */
    protected String ConstructURL()
    {
		// Direct loads go straight to sUrl, and ConstructPOST returns null for them.
		return isDirect ? sUrl : super.ConstructURL();
    }
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#ConstructPOST()
	 */
    protected String ConstructPOST()
    {
		if(isDirect)
			return null;
		
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(super.ConstructPOST());

		// POST parameters
		addParam(strBuilder, "pw", AppSettings.getInstance().getPassword());
		// Without inline image support the server is asked to leave images out.
		if(!Configuration.supportInlineImages())
			addParam(strBuilder, IM, "none");
		addParam(strBuilder, URL, sUrl);
		// The title is sent only for content built from an item.
		if (sItem != null)
		{
			addParam(strBuilder, TITLE, sTitle);
		}

        return strBuilder.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#ProcessResponse()
	 */
	public boolean ProcessResponse() throws EOFException
	{
		InputStream stm;
		// The body may or may not be GZIP; the GZIPInputStream constructor reads the header at
		// once, so a plain body falls back to the raw bytes.
		try { stm = new GZIPInputStream(new ByteArrayInputStream(data)); } catch (IOException e1) { stm = new ByteArrayInputStream(data); }
		
		try
		{
		    StringBuilder body = new StringBuilder();
		    BufferedReader reader = new BufferedReader(new InputStreamReader(stm));

		    String line;
		    // readLine drops line breaks, so the lines are joined with nothing between them.
		    while((line = reader.readLine()) != null)
		    	body.append(line);
		    reader.close();

	        //test for full story error
		    if(body.indexOf(ERROR) !=0)
		    {
		    	// Content is applied unless it starts with the FULL_STORY_ERROR marker; in that
		    	// case neither sItem nor StoryHtml changes.
		    	if (isStory && !isDirect)
				{
		    		// The owning bookmark item is marked dirty before the item gets its html.
		    		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(sItem.getBookmarkId());
		    		if(bItem != null)
		    		{
		    			bItem.SetDirty();
		    		}
		    			
		    		sItem.setHtmlText(body);		    		
				}
			    else
			    {
					// Direct loads, even for an item, land in StoryHtml and are cached by url.
					StoryHtml = body.toString();
					if(isDirect)
					{
						ArticleContentCache.getInstance().addItem(sUrl, StoryHtml.getBytes(), true, true);
					}
			    }
		    }
		    
		    return (true);
		   
		} 
		catch(IOException e) 
		{
			Diagnostics.e(TAG, e);
			// The story screens read the code that onFinished passes on, not this result.
			isError = true;
			mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}

	    return (false);
	}
}
