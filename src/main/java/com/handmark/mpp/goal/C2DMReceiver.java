/*
 * Handles C2DM push events. A new registration id is sent to the MPP server on a background
 * thread. Each message's "message" extra is parsed as XML into the instance fields: folder name,
 * feed id, item id, title and description. onMessage then resolves an alerts folder id, runs an
 * MppRSS download of that folder and waits for it. The onFinishedProgress callback reads the same
 * fields to post a status-bar notification for the pushed story, so they must be filled before the
 * download starts.
 */
package com.handmark.mpp.goal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppPushRegistration;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class C2DMReceiver extends C2DMBaseReceiver implements ISupportProgress { 
    
    private static final String TAG = "mpp:C2DMReceiver";
    
    /**
     * These fields are shared state: myXmlHandler writes them while parsing, onMessage reads them,
     * and onFinishedProgress uses them to build the notification.
     */
    protected String mItemId = "";
    protected String mFeedId = "";
    protected String mFolderName = "";
    protected String mTitle = "";
    protected String mDescription = "";
    protected String mAlertFolderId = "";
    
    /**
     * Set in onMessage just before the download, so onFinishedProgress has a context for its
     * intent and notification.
     */
    protected Context mContext = null;
    
    public C2DMReceiver() {
            super(TAG);
    }
    
    /**
     * mFeedId is not reset here, so it keeps the previous message's value until a push element
     * sets it again.
     */
    protected void clear() {
    	mItemId = "";
        mFolderName = "";
        mTitle = "";
        mDescription = "";
    	mAlertFolderId = "";
    }

    @Override
    public void onRegistered(Context context, String registration) {
    	Diagnostics.d(TAG, "onRegistered - " + registration);
    	
    	// send to MPP server
    	MppPushRegistration pushReg = new MppPushRegistration(registration, false);
    	// The registration upload runs on its own thread and is not joined, so onRegistered
    	// returns at once.
    	Thread thr = new Thread(pushReg);
    	thr.start();
    }

    @Override
    public void onUnregistered(Context context) {
    	                
        Diagnostics.d(TAG, "onUnregistered");
    }

    @Override
    public void onError(Context context, String errorId) {
    	
    	Diagnostics.e(TAG, "onError - " + errorId);
    }

    @Override
    public void onMessage(Context context, Intent intent) {
       
    	Diagnostics.d(TAG, "onMessage");
    	
    	// pull out the notification and item id
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
        	Object msg = extras.get("message");
        	if (msg != null)
        	{
            	byte[] b = null;
            	
            	// A non-String extra leaves b null; the ByteArrayInputStream constructor then
            	// throws, and the catch-all below logs it.
            	if (msg instanceof String) {
            		String msg_text = (String)msg;
            		// getBytes uses the platform default charset to turn the payload text into
            		// bytes for the parser.
            		b = msg_text.getBytes();
            	}
            	
	        	// Resets the fields before parsing so values from the previous push do not leak
	        	// into this one.
	        	clear();
	        	
	        	try
	        	{
                	ByteArrayInputStream stm = new ByteArrayInputStream(b);
                	
	        		// read xml
	        		SAXParserFactory spf = SAXParserFactory.newInstance();
	        		SAXParser sp = spf.newSAXParser();
	        		XMLReader xr = sp.getXMLReader();
	        		// keep external entities out of the push payload where the parser allows it
	        		try
	        		{
	        			// If the parser rejects either feature, the SAXException is logged and
	        			// parsing still proceeds.
	        			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        		}
	        		catch (SAXException e)
	        		{
	        			Diagnostics.e(TAG, e);
	        		}
	        		myXmlHandler handler = new myXmlHandler();
	        		xr.setContentHandler( handler );

	    			// parse drives myXmlHandler, which writes the outer fields as elements arrive.
	    			// A failure partway through leaves whatever was set up to that point.
	    			xr.parse(new InputSource(stm));
	                
	        	}catch (IOException e)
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
				   
	        	// Processing continues even after a parse error, using whatever fields the handler
	        	// managed to fill.
	        	Diagnostics.i(TAG, "itemid=" + mItemId + " description=" + mDescription);
	        	
	            // see if we can locate the folder id for the alerts tab
				Bookmark bookmark = GroupDataCache.getInstance().getAlertsBookmark();
				if (bookmark != null)
				{
					// Defaults to the alerts bookmark. If the push names a different folder, for
					// example fn "Transfers" when the alerts label differs, that bookmark is
					// looked up by label and used only if it is an alert.
					mAlertFolderId = bookmark.Id;
				
					// A push element without fn leaves mFolderName null, which keeps the default
					// alerts id.
					if (mFolderName != null)
					{
						if (bookmark.Label.equals(mFolderName) == false)
						{
							bookmark = GroupDataCache.getInstance().getBookmarkWithLabel("", mFolderName); 
							if (bookmark != null && bookmark.isAlert())
								mAlertFolderId = bookmark.Id; 
						}
					}					
				}
	        	
				// An empty id means no alerts bookmark was found, so nothing is downloaded and no
				// notification is shown.
				if (mAlertFolderId.length() > 0)
				{
					// need a callback to download the news alert so that we can display the notification
		        	// onFinishedProgress uses this context to build the intent and the
		        	// notification.
		        	mContext = context;
		        	
		        	MppRSS ps = new MppRSS(this, mAlertFolderId, true);
		        	Thread t = new Thread(ps);
		        	t.start();
		        	try
		        	{
		        		// join makes onMessage wait for the download thread, so mContext and the
		        		// parsed fields stay in place while it runs.
		        		t.join();
		        	}
		        	catch (InterruptedException e)
		        	{
		        		Diagnostics.e(TAG, e);
		        	}
				}

        	}
        }
        
    }
    
    /**
     * Writes straight into the outer receiver's fields. sbToken is non-null only after an item,
     * title or description start tag, so text is collected only inside those elements.
     */
    private class myXmlHandler extends DefaultHandler
	{
		private static final String tagPush = "push";
		private static final String tagItem = "item";
		private static final String tagTitle = "title";
		private static final String tagDescription = "description";
		private static final String fid = "fid";
		private static final String fn = "fn";
		private static final String aid = "aid";
		
		private StringBuilder sbToken = null;
		
		@Override
		public void startElement(String uri, String name, String qName, Attributes atts)
		{
		    if (name.equals(tagPush))
		    {
		    	mFolderName = atts.getValue(fn);
		    	Diagnostics.d(TAG, "fn=" + mFolderName);
		    	
		    	mFeedId = atts.getValue(fid);
		    	Diagnostics.d(TAG, "fid=" + mFeedId);
		    }
		    else if (name.equals(tagItem))
			{
		    	// The item tag also opens a buffer, but endElement stores nothing for item, so its
		    	// text is dropped.
		    	mItemId = atts.getValue(aid);
		    	Diagnostics.d(TAG, "aid=" + mItemId);

				// create token buffer
				sbToken = new StringBuilder();
			}
			else if (name.equals(tagTitle))
			{
				// create token buffer
				sbToken = new StringBuilder();
			}
			else if (name.equals(tagDescription))
			{
				// create token buffer
				sbToken = new StringBuilder();
			}
		}
		
		@Override
		public void endElement(String uri, String name, String qName) throws SAXException 
		{
        	if (name.equals(tagTitle))
			{
				if (sbToken != null)
				{
					mTitle = sbToken.toString();
					Diagnostics.d(TAG, "title=" + mTitle);
				}
			}
        	else if (name.equals(tagDescription))
			{
				if (sbToken != null)
					mDescription = sbToken.toString();
			}
        	
        	// Every closing tag discards the buffer, so an element's text is kept only up to the
        	// first end tag inside it.
        	sbToken = null;
		}
		
		@Override
		public void characters(char ch[], int start, int length) 
		{
			//
			// accumulate rss xml token
			if (sbToken != null)
				sbToken.append(ch, start, length);
		}
    }

	/**
	 * This receiver acts only in onFinishedProgress; this callback and the other empty ones below
	 * do nothing.
	 */
	public void onStartProgress(MppServerBase serverObj)
	{
		
	}
	
	public void onFinishedProgress(MppServerBase serverObj, int result)
	{		
		// display notification in the status bar
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mAlertFolderId);
		if (bItem != null)
		{
			BaseItem story = bItem.getItem(mItemId);
			if (story != null)
			{		        	
	        	Intent nIntent = new Intent(mContext, ItemViewerActivity.class);
	        	nIntent.putExtra("BOOKMARKID", mAlertFolderId);
	        	nIntent.putExtra("STORY_ID", mItemId);
				nIntent.putExtra("FROMPUSHMESSAGE", true);
					
				CharSequence tickerText = mDescription;
		        CharSequence contentTitle = mTitle;
		        // The ticker shows the push description, the title shows the push title, and the
		        // body shows the downloaded story's own title.
		        CharSequence contentText = story.getTitle();
		        
		        String ns = Context.NOTIFICATION_SERVICE;
		        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
		        // its extras with this story's ids.
		        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		        Notification notification = new Notification(R.drawable.launch_icon, tickerText, System.currentTimeMillis());
		        notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);

		        // The fixed id 1 means each new push replaces the previous notification instead of
		        // adding another.
		        mNotificationManager.notify(1, notification);
			}
		}
	}
	
	public void onCommandCompleted(ISupportSupercall serverObj)
	{

	}

	public void onCommandError(ISupportSupercall serverObj)
	{

	}

	public void onAccountError(MppServerBase serverObj)
	{

	}

}
