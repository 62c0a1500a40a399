/*
 * Shares a story to a Facebook feed from an activity controller. It reads the link, thumbnail,
 * title and message from the launching intent, authorizes through FacebookSDK when no session is
 * active, then opens the "feed" dialog. The controller is its own DialogListener for both the
 * authorize and the feed dialogs, so currentState tells each callback which phase a result belongs
 * to. A successful authorize saves the session and moves on to posting, and a finished post sets
 * RESULT_OK and closes the activity. Error code 190 while posting re-runs authorization; other
 * errors close the activity after a login-error event or a failure toast.
 */
package com.handmark.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

public class FacebookSimpleController extends BaseActivityController implements Facebook.DialogListener
{
	/**
	 * Permissions requested when authorizing; the no-argument constructor uses
	 * FacebookUtil.PERMISSIONS_STREAM.
	 */
	private String[] mPermissions;
	private String mUrl;
	private String mStoryThumb;
	private String mStoryTitle;
	private String mMsg = null;
	private static final String TAG = "mpp:FacebookSimpleController";

	private enum CONTROLLER_STATE { AUTHORIZE, POST };

	/**
	 * Starts in AUTHORIZE and switches to POST as soon as post() runs, so later callbacks are
	 * treated as post results.
	 */
	private CONTROLLER_STATE currentState = CONTROLLER_STATE.AUTHORIZE;

	public FacebookSimpleController()
	{
	    mPermissions = FacebookUtil.PERMISSIONS_STREAM;
	}

	public FacebookSimpleController(String[] permissions)
	{
	    mPermissions = permissions;
	}

	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		try
		{
			String appId = Configuration.facebookAppId();
			// An empty app id closes the activity before any extras are read or Facebook is
			// contacted.
			if (appId.length() == 0)
			{
				Diagnostics.e(TAG, "AppId not set");
				getActivity().finish();
				return;
			}

			// Any of these extras may be null; post() copies only the non-null ones.
			mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			mStoryThumb = getIntent().getStringExtra("EXTRA_THUMB");
			mStoryTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
			mMsg = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);

			// With an existing session the authorize dialog is skipped; otherwise a successful
			// authorize reaches onComplete in AUTHORIZE state, which then calls post().
			if (FacebookSDK.isAuthorized() && FacebookSDK.isLoggedIn())
			{
				post();
			}
			else
			{
				authorizeViaController();
			}
		}
		catch (Exception ex)
		{
			Diagnostics.e(TAG, ex);
		}
	}

	private void authorizeViaController()
	{
		FacebookSDK.authorize(getActivity(), mPermissions, this);
	}


	private void post()
	{
		// Set before any dialog opens, so even the direct onComplete(null) below takes the
		// post-success branch.
		currentState = CONTROLLER_STATE.POST;
		PostBundle params = new PostBundle();
		boolean isValid = false;
		if (mStoryTitle != null)
		{
			params.setTitle(mStoryTitle);
			isValid = true;
		}

		if (mMsg != null)
		{
			params.setMessage(mMsg);
			isValid = true;
		}

		if (mUrl != null)
		{
			params.setLink(mUrl);
			isValid = true;
		}
		
		if (mStoryThumb != null)
		{
			params.setThumbImage(mStoryThumb);
			isValid = true;
		}

		// isValid is true if at least one of the four fields was non-null.
		if (!isValid)
		{
			// With nothing to share, onComplete(null) in POST state sets RESULT_OK and finishes
			// without showing a dialog.
			onComplete(null);
		}
		else
		{
			FacebookSDK.postViaDialog(getActivity(), "feed", params, this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		switch (keyCode)
		{
            // Back finishes the activity and consumes the key; every other key returns false.
            case KeyEvent.KEYCODE_BACK:
                getActivity().finish();
                result = true;
            break;
		}

		return result;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Every activity result goes to the Facebook object's authorizeCallback, which completes
	    // an authorization that ran in another activity.
	    FacebookSDK.getInstance().facebook.authorizeCallback(requestCode, resultCode, data);
	}


	//--------------------------------------------------------------------------------
	// DialogListener handles the call back from the Facebook dialogs
	//--------------------------------------------------------------------------------
	/*
     * (non-Javadoc)
     *
     * @see com.facebook.android.Facebook.DialogListener#onCancel()
     */
    @Override
    public void onCancel()
    {
        Diagnostics.v(TAG, "Facebook dialog cancel!");
        // Cancelling either dialog finishes without setting a result.
        getActivity().finish();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.facebook.android.Facebook.DialogListener#onComplete(android.os.Bundle)
     */
    @Override
    public void onComplete(Bundle values)
    {
		try
		{
			Diagnostics.v(TAG, "FB onComplete!" + values);
			// An empty default means a null bundle, or one without "error_code", is handled as
			// success.
			String errorCode = "";
			if (values != null)
			    errorCode = (String) values.get("error_code");
			if ((errorCode != null) && (errorCode.length() > 0))
			{
				// A 190 while posting resets the state and re-authorizes, and a successful
				// authorize then calls post() again; a 190 during authorization takes the error
				// path instead.
				if (errorCode.equals("190") && currentState != CONTROLLER_STATE.AUTHORIZE)
				{
					currentState = CONTROLLER_STATE.AUTHORIZE;
					authorizeViaController();
				}
				else
				{
					String message = "";
					int errorNumber = -1;
					try
					{
						if (values.containsKey("error_msg"))
							message = (String) values.get("error_msg");
						// If parsing fails, errorNumber stays -1 and the error is still reported.
						if (values.containsKey("error_code"))
							errorNumber = Integer.parseInt((String) values.get("error_code"));
					}
					catch (Exception ex)
					{
						Diagnostics.e(TAG, ex);
					}
                    // The share link is passed as the failing URL of the error.
                    DialogError err = new DialogError(message,errorNumber,mUrl);
                    onError(err);
				}
				
			}
			else
			{
				switch (currentState)
				{
					case AUTHORIZE:
					{
						// Only the authorize phase stores the session and fires the login-success
						// event.
						SessionStore.save(FacebookSDK.getInstance().facebook, getActivity());
						SessionEvents.onLoginSuccess();
						post();
						break;
					}
					default:
					{
						// postId stays empty when values is null or has no "post_id"; the toast
						// needs a non-empty id, but RESULT_OK is set either way.
						String postId = "";
						if (values != null)
						{
							postId = (String) values.get("post_id");
							if (postId == null)
							    postId = "";
						}
						if (postId.length() > 0)
						{
							Toast.makeText(getActivity(), R.string.share_facebook_sent, Toast.LENGTH_SHORT).show();
						}
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in handling still tries to close the activity, and a failure of finish()
			// itself is ignored.
			Diagnostics.e(TAG, e);
			try
			{
				getActivity().finish();
			}
			catch (Exception ex) {}
		}
    }

	/*
     * (non-Javadoc)
     *
     * @see com.facebook.android.Facebook.DialogListener#onError(com.facebook.android.DialogError)
     */
	@Override
	public void onError(DialogError e)
	{
		Diagnostics.w(TAG, "FB onError!" + e);
		// During authorization the error becomes a login-error event, with an empty message when e
		// is null; during posting a failure toast is shown. Both paths finish.
		if (currentState == CONTROLLER_STATE.AUTHORIZE)
		{
			String msg = "";
			if (e != null)
				msg = e.getLocalizedMessage();
			SessionEvents.onLoginError(msg);
		}
		else
		{
			Toast.makeText(getActivity(), R.string.share_facebook_failed, Toast.LENGTH_SHORT).show();
		}
		getActivity().finish();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.facebook.android.Facebook.DialogListener#onFacebookError(com.facebook.android.FacebookError)
	 */
	@Override
	public void onFacebookError(FacebookError e)
	{
		Diagnostics.w(TAG, "FB onFacebookError!" + e);
		// Same handling as onError, for errors reported by the Facebook API.
		if (currentState == CONTROLLER_STATE.AUTHORIZE)
		{
			String msg = "";
			if (e != null)
				msg = e.getLocalizedMessage();
			SessionEvents.onLoginError(msg);
		}
		else
		{
			Toast.makeText(getActivity(), R.string.share_facebook_failed, Toast.LENGTH_SHORT).show();
		}
		getActivity().finish();
	}

}
