package com.handmark.mpp;

import android.database.DataSetObserver;
import android.os.Handler;

/**
 * Observer of the items cache. Change notices arrive on the thread that parsed the data, so
 * subclasses post their UI work through mHandler, which belongs to the thread that created the
 * listener.
 */
public class DataChangedListener extends DataSetObserver
{
	protected Handler mHandler = new Handler();
}
