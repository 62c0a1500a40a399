/*
 * Lists the content of a top bookmark in a transparent single-choice ListView backed by a
 * ContentLayoutAdapter. A click goes first to the hosting BaseItemListActivity's navigator; only
 * if the navigator does not handle it does this class expand or collapse a group in place, open a
 * ContentSubActivity for the group's bookmark, or pass the item to the adapter. The activity also
 * receives list, group and adapter positions as they change. Context menus are built by the
 * adapter's item adapter for the pressed row.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.ContentSubActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.goal.R;

public class ContentListLayout extends ListView implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, IContentLayout {
	
	protected ContentLayoutAdapter mAdapter = null;
			
	public ContentListLayout(Context context) {
		this(context, null);
	}

	public ContentListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		LinearLayout.LayoutParams params
			= new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
		setLayoutParams(params);

		setOnCreateContextMenuListener(this);
		setBackgroundColor(Color.TRANSPARENT);
		setOnItemClickListener(this);
		setItemsCanFocus(false);
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
	}
	
	@Override
	public ContentLayoutAdapter getAdapter(){
		return mAdapter;
	}
	
	// Only the navigator layouts 3 and 4 expand folders in place
	private boolean supportsFolderExpansion()
	{
		boolean bExpand;		
		switch(AppSettings.getInstance().navigator_layout())
		{
		case 3:
		case 4:
			bExpand = true;
			break;
		default:
			bExpand = false;
			break;
		}
		return bExpand;
	}
	
	public void initialize(String topBookmark, boolean bInitialAd)
	{
		mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
		setAdapter(mAdapter);	
		
		if(mAdapter != null)
		{
			// Adapter-supplied container settings take priority; otherwise the divider is removed
			// or set to the bright horizontal drawable depending on usesListItemDivider.
			if(mAdapter.providesContainerSettings())
				mAdapter.configureContainer(this);
			else if(!mAdapter.usesListItemDivider())			
				setDivider(null);
			else
			{
				Drawable divider = getContext().getResources().getDrawable(R.drawable.divider_horizontal_bright);
				setDivider(divider);
			}
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu);
		if(v instanceof ListView)
		{
			AdapterView.AdapterContextMenuInfo mInfo =
				(AdapterView.AdapterContextMenuInfo) menuInfo;						
			BaseItemsAdapter adapter = mAdapter.getItemsAdapter();
			// The list row position is first translated by getItemPosition into the items
			// adapter's own index before the item is fetched.
			Object item = adapter.getItem(mAdapter.getItemPosition(mInfo.position));
			adapter.onCreateContextMenu(menu, v, menuInfo, item);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{			 		
		// Rows the adapter reports as disabled ignore clicks entirely.
		if(!mAdapter.isEnabled(position))
			return;
		
		BaseItemListActivity activity = (BaseItemListActivity)getContext();
		Object item = mAdapter.getItem(position);
		
		// In the in-place expansion layouts the clicked row is saved before the navigator runs.
		if(supportsFolderExpansion())		
			activity.setListPosition(position);		

		boolean bHandled = activity.getNavigator().onItemClicked(item);		
		if(!bHandled)
		{
			if(item instanceof GroupListItem)
			{
				// Toggling returns the row to scroll to the top, or -1 to leave scrolling alone;
				// the list position is then cleared because the rows have shifted.
				if(supportsFolderExpansion()){
					int nPosition = mAdapter.ToggleGroupItem(position);
					if(nPosition != -1)
						setSelectionFromTop(nPosition, 0);
					activity.setGroupPosition(mAdapter.getCurrentItemPos());	
					activity.setListPosition(-1);					
				}else{
					String boomkarId = ((GroupListItem)item).getId();   			
					Bookmark bItem = GroupDataCache.getInstance().getBookmarkById(boomkarId);
					Intent intent = new Intent(getContext(), ContentSubActivity.class);
					intent.putExtra("BOOKMARKID", boomkarId);				
					// The navigator extra is added only when the bookmark is found in the group
					// cache.
					if(bItem != null)
						intent.putExtra("NAVIGATOR", bItem.navigator_layout());
					getContext().startActivity(intent);
				}
			} else {		
				// The activity records where the item sits in the adapter before the adapter
				// handles the click.
				activity.setAdapterPosition(mAdapter.getItemAdapterPosition(item));
				mAdapter.onItemClicked(item);
			}
		}		
	}

	/**
	 * Unlike the single-item layout, this reports the ListView's own selected row rather than a
	 * stored index.
	 */
	@Override
	public int getItemPosition() {
		return super.getSelectedItemPosition();
	}	
}
