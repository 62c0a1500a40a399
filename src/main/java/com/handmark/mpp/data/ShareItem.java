package com.handmark.mpp.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.DeliciousActivity;
import com.handmark.mpp.FBLoginActivity;
import com.handmark.mpp.FacebookActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.LoginActivity;
import com.handmark.mpp.common.ISupportShare;
import com.handmark.mpp.goal.R;

/**
 * A built-in share target. Action codes: 0 email, 1 MMS, 2 Twitter, 3 Facebook, 4 system chooser,
 * 5 Delicious. Twitter opens its controller (controller.activity.Twitter) in a GenericActivity;
 * Facebook opens FacebookSimpleController there when the Facebook SDK is enabled, else
 * FacebookActivity, which posts through the server.
 */
public class ShareItem implements ISupportShare
{
	private final int mIcon;
	private final String mLabel;
	private final int mAction;
	private final boolean mShortenUrl;
	private Intent mIntent = null;

	public ShareItem(int icon, String label, int action, boolean shortenUrl)
	{
		mIcon = icon;
		mLabel = label;
		mAction = action;
		mShortenUrl = shortenUrl;
	}

	public int getAction()
	{
		return mAction;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public int getIconResourceId()
	{
		return mIcon;
	}

	public Drawable getIconDrawable()
	{
		return null;
	}

	public Bitmap getIconBitmap()
	{
		return null;
	}

	public boolean shortenUrl()
	{
		return mShortenUrl;
	}

	/**
	 * Built on the first call; the Share screen puts its extras on this instance and later starts
	 * it.
	 */
	public Intent getIntent(Context ctx)
	{
		if (mIntent == null)
		{
			switch (mAction)
			{
			case 0:
				mIntent = new Intent(Intent.ACTION_SEND);
				// limits the choice to apps that handle email
				mIntent.setType("message/rfc822");
				break;
			case 1:
				mIntent = new Intent(Intent.ACTION_VIEW);
				mIntent.setType("vnd.android-dir/mms-sms");
				break;
			case 2:
				mIntent = new Intent(ctx, GenericActivity.class);
				mIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.Twitter");
				mIntent.putExtra("LAYOUT_ID", R.layout.twitter);
				break;
			case 3:
				if (Configuration.facebookSDKEnabled())
				{
					// the controller shows only the Facebook dialogs, so no layout
					mIntent = new Intent(ctx, GenericActivity.class);
					mIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.facebook.FacebookSimpleController");
				}
				else
				{
					mIntent = new Intent(ctx, FacebookActivity.class);
					mIntent.setType("text/plain");
				}
				break;
			case 5:
				mIntent = new Intent(ctx, DeliciousActivity.class);
				mIntent.setType("text/plain");
				break;
			default:
				mIntent = new Intent(Intent.ACTION_SEND);
				mIntent.setType("text/plain");
				break;
			}
		}
		return mIntent;
	}

	/**
	 * Twitter, Delicious and the server's Facebook post with the account stored in the settings; an
	 * empty value means not logged in. The SDK's Facebook controller logs in by itself; the others
	 * need no account.
	 */
	public boolean credentialsSet()
	{
		AppSettings settings = AppSettings.getInstance();
		switch (mAction)
		{
		case 2:
			return !settings.getTwitterUser().equals("");
		case 5:
			return !settings.getDUser().equals("");
		case 3:
			return Configuration.facebookSDKEnabled() || !settings.getFBSession().equals("");
		default:
			return true;
		}
	}

	/**
	 * Opens the login screen for this target (Facebook's own for action 3). The action travels as
	 * the "action" extra; the Share screen resumes in onActivityResult once the login returns
	 * RESULT_OK.
	 */
	public void configureCredentials(BaseActivity activity)
	{
		Intent intent = new Intent(activity, mAction == 3 ? FBLoginActivity.class : LoginActivity.class);
		intent.putExtra("action", mAction);
		activity.startActivityForResult(intent, 1);
	}
}
