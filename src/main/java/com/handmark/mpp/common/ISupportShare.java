package com.handmark.mpp.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.handmark.mpp.BaseActivity;

/**
 * One share target in the Share screen: its icon and label, the action code the screen switches
 * on (0 email, 1 MMS, 2 Twitter, 3 Facebook, 4 system chooser, 5 Delicious), the intent that
 * performs it and the account it may need first.
 */
public interface ISupportShare
{
	public int getAction();

	public String getLabel();

	public int getIconResourceId();

	public Drawable getIconDrawable();

	public Bitmap getIconBitmap();

	/**
	 * The same intent on every call, so extras put on it before starting it are kept.
	 */
	public Intent getIntent(Context ctx);

	public boolean shortenUrl();

	public boolean credentialsSet();

	public void configureCredentials(BaseActivity activity);
}
