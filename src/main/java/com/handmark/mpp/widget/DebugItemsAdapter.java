/*
 * Item adapter whose rows show a story's title, in bold while the story is unread, and its
 * timestamp in the device's local format.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.Story;
import com.handmark.mpp.goal.R;

import java.util.Date;

public class DebugItemsAdapter extends BaseItemsAdapter {
    public DebugItemsAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
        super(ctx, bookmarkId, parent, noItemsStringId);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same view type, 10, whatever the item.
        return 10;
    }
    
    @Override
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds){
        super.updateAvailableItems(bRefreshData, bInsertAds);
    }

    /**
     * item must be a Story or the cast throws ClassCastException. A recycled view is reused only
     * when its id is debug_items_1_layout; otherwise a fresh debug_items_1 row is inflated with no
     * parent.
     */
    static public View getView(Object item, BaseItemsAdapter adapter,
            View convertView, int position) 
    {
        Story nItem = (Story)item;
        View newView;
        
        if((convertView!= null) 
            && (convertView.getId()== R.id.debug_items_1_layout))
            newView = convertView;
        else
            newView = adapter.mLayoutInflater.inflate(R.layout.debug_items_1, null);

        TextView titleView = (TextView)newView.findViewById(R.id.headline_title);
        if(nItem.isStoryRead())
            titleView.setTypeface(Typeface.DEFAULT);
        else
            titleView.setTypeface(Typeface.DEFAULT_BOLD);            
        titleView.setText(nItem.getTitle() );

        TextView timestampView = (TextView)newView.findViewById(R.id.headline_timestamp);
        
        // getTimestampLong is passed to the Date constructor, which reads it as milliseconds since
        // the epoch.
        timestampView.setText(new Date(nItem.getTimestampLong()).toLocaleString() );

        return newView;    
    }
    
}
