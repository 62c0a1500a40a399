/*
 * Receives a rendered page picture along with the article it was requested for.
 */
package com.handmark.gateway.widget;

import android.graphics.Picture;

import com.handmark.mpp.data.BaseItem;

public interface WebviewPictureListener {
	public abstract void onNewPicture(BaseItem article,	Picture img);
}
