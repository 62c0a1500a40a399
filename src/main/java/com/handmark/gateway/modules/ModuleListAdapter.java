/*
 * Shows each enabled module as one fixed-height list row holding the module's getListViewItem
 * view. It draws no dividers, lets every row be enabled and passes a null callback to the module
 * loading in ModuleAdapter.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.util.Utils;

public class ModuleListAdapter extends ModuleAdapter {

	public ModuleListAdapter(Context context) {
		super(context, null);
	}

	@Override
	public boolean usesListItemDivider() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GatewayModule mItem = (GatewayModule)getItem(position);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 72 raw pixels on extra large layouts, otherwise 60 converted to pixels for the device by
        // Utils.getPixels.
        if(Configuration.isXLargeLayout()) {
        	params.height = 72;
        }
        else {
        	params.height = Utils.getPixels(mContext, 60);
        }            	
        layout.setLayoutParams(params);
        // The module is kept as the row's tag.
        layout.setTag(mItem);
        layout.addView(mItem.getListViewItem());
    	return layout;
    }
	
}
