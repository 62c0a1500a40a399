/*
 * Keeps the signed-in Facebook user's id and name, stored in the private "fb_me_prefs"
 * SharedPreferences and loaded on construction. login() requests the "me" node only when no id is
 * known. While that request runs, id holds the IN_PROGRESS marker, so repeat requests are skipped.
 * The response fills in id and name and saves them. A parse failure clears the id, and a Facebook
 * error clears both fields.
 */
package com.handmark.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import org.json.JSONObject;

public class Me extends FacebookSimpleItem
{
	private static final String TAG = "mpp:FacebookSDK.Me";
	private static final String ME_NODE = "me";
	private static final String ME_PREFS = "fb_me_prefs";
    private static final String PREF_MY_ID = "me_id";
    private static final String PREF_MY_NAME = "me_name";
    /**
     * Marker id held while a "me" request is pending.
     */
    private static final String IN_PROGRESS = "inProgress";

	public Me()
	{
	    reloadPrefs();
	}

    private void reloadPrefs()
    {
        // Needs Configuration's activity context to be set before a Me is built.
        SharedPreferences prefs = Configuration.getActivityContext().getSharedPreferences(ME_PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(PREF_MY_ID, "");
        name = prefs.getString(PREF_MY_NAME, "");
    }

    private void savePrefs()
    {
        SharedPreferences prefs = Configuration.getActivityContext().getSharedPreferences(ME_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_MY_ID, id);
        editor.putString(PREF_MY_NAME, name);
        editor.commit();
    }

	public void logout()
	{
		clearPrefs();	
	}
	
	public void login()
	{
		if (isIdUpdateNeeded())
		{
		    requestMyId();
		}
	}
	
	 public boolean isIdUpdateNeeded()
	 {
	     // Returns false while a request is pending, because the marker is non-empty.
	     return (id.length() == 0);
	 }

    public String getName()
    {
        return name;
    }
    
    public String getId()
	{
		// Clearing the marker here makes a call during a pending request return "", and a later
		// requestMyId() then starts another request.
		if (id.equals(IN_PROGRESS))
			id = "";
		return id;
	}
	
	private void clearPrefs()
	{
		id = "";
		name = "";
        savePrefs();
	}

	public void requestMyId()
	{
		if (!id.equals(IN_PROGRESS))
		{
			id = IN_PROGRESS;
			FacebookSDK.request(ME_NODE, new FacebookResultsListener()
			{
				public void onFacebookResponse(String response, final boolean isDeltaResponse)
				{
					try
					{
						JSONObject jObj = new JSONObject(response);
						if (jObj.has("id"))
						{
							id = (String)jObj.get("id");
						}
						if (jObj.has("name"))
						{
						    name = (String)jObj.get("name");
						}
						
						Diagnostics.v(TAG, "I am  " + name + "/" + id);
					}
					catch(Exception ex)
					{
						Diagnostics.e(TAG, ex);
						// The save below still runs, so the cleared id is stored along with
						// whatever name was set.
						id = "";						
					}
					try
					{
	                    savePrefs();
					}
					catch (Exception ex1)
					{
						Diagnostics.e(TAG, ex1);
					}
				}

				public void onFacebookError()
                {
                    clearPrefs();
                }
			});
		}
	}

	public boolean isItemLiked(String Id)
	{
		// An empty stored id never matches, even when Id is "".
		if (id.length() > 0 && id.equals(Id))
			return true;		
		else
			return false;
	}

}
