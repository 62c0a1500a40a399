package com.handmark.facebook;

import android.os.Bundle;

/**
 * The parameters of a feed dialog: the story's title, message, link and thumbnail picture.
 */
public class PostBundle
{
	private final Bundle mParams = new Bundle();

	public void setTitle(String title)
	{
		mParams.putString("name", title);
	}

	public void setMessage(String message)
	{
		mParams.putString("message", message);
	}

	public void setLink(String link)
	{
		mParams.putString("link", link);
	}

	public void setThumbImage(String url)
	{
		mParams.putString("picture", url);
	}

	Bundle getBundle()
	{
		return mParams;
	}
}
