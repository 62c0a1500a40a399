/*
 * Loads a URL-backed enclosure by storing an MppServerBase holder and queuing a single reusable
 * runnable with RunnableManager. When the runnable runs, Process(true) decides whether the
 * optional listener gets onUrlReady or onUrlError with code -1.
 */
package com.handmark.mpp.data;

import android.view.View;

import com.handmark.mpp.server.MppServerBase;

import java.io.IOException;

public class UrlEnclosure extends EnclosureBase
{
    private UrlReadyListener urlListener = null;
    /**
     * The view is stored with the listener so callbacks can find the view the result belongs to.
     */
    public void setUrlReadyListener(UrlReadyListener listener, View view) {
        urlListener = listener;
        imageView = view;
    }
    private MppServerBase resultsHolder;
    public MppServerBase getResultsHolder() { return resultsHolder; }

    /**
     * The holder must be set before queuing, because the runnable reads it in run, toString and
     * hashCode.
     */
    public void requestUrl(MppServerBase holder)
    {
        resultsHolder = holder;
        RunnableManager.getInstance().pushRequest(mUrlRunnable);
    }

    private final Runnable mUrlRunnable = new Runnable(){

    	// String form and hash follow the key of the holder most recently passed to requestUrl.
    	public String toString(){
    		return resultsHolder.key();
    	}
    	
    	public int hashCode(){
    		return toString().hashCode();
    	}

    	public void run() 
    	{
    		try 
    		{
				// An IOException skips both callbacks, so a listener hears nothing for that
				// failure.
				if(resultsHolder.Process(true))
				{
					if(urlListener != null)
					{
	                    urlListener.onUrlReady(UrlEnclosure.this);
	                }
	            }
				else
				{
					if(urlListener != null)
					{
	                    urlListener.onUrlError(UrlEnclosure.this, -1);
	                }
				}
			} 
    		catch (IOException e) 
    		{
				e.printStackTrace();
			}
    	}
    };
    
    public interface UrlReadyListener
    {
        public void onUrlReady(UrlEnclosure item);
        public void onUrlError(UrlEnclosure item, int errorCode);
    }
}
