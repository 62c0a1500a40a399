package com.handmark.mpp.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * A BitmapDrawable made the way the running platform version supports: with the context's
 * resources, so the bitmap is scaled for the screen density, where that constructor exists.
 */
public class VersionedBitmapDrawable
{
	public static Drawable newInstance(Context context, Bitmap bitmap)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
			return new BitmapDrawable(context.getResources(), bitmap);
		return new BitmapDrawable(bitmap);
	}
}
