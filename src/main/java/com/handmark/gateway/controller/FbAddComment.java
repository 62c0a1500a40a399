/*
 * Posts a comment on a cached Facebook item. The bookmark id and story id from the intent locate
 * the item in ItemsDataCache. The send button gets a rounded gray background that turns white
 * while pressed. A click passes the entered text to the item's comment method and closes the
 * activity.
 */
package com.handmark.gateway.controller;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.handmark.facebook.FacebookItem;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.goal.R;

public class FbAddComment extends BaseActivityController
{

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);

		String itemId = getIntent().getStringExtra("STORY_ID");
		String bookMarkId = getIntent().getStringExtra("BOOKMARKID");
		final EditText entryField  = (EditText) findViewById(R.id.group_label);
		// The bookmark id must resolve in the cache and the story must be a FacebookItem, or
		// onCreate throws.
		final FacebookItem item = (FacebookItem) ItemsDataCache.getInstance().getBookmarkItemById(bookMarkId).getItem(itemId);

		// Eight values give x and y radii for the four corners, so every corner rounds by 5
		// pixels.
		float[] outerR = new float[]{5,5,5,5,5,5,5,5};	    	   	    	 	    	
	    ShapeDrawable normaldrawable = new ShapeDrawable(new RoundRectShape(outerR , null,null));
	    normaldrawable.getPaint().setColor(Color.argb(255,146,146,146));
	    ShapeDrawable presseddrawable = new ShapeDrawable(new RoundRectShape(outerR, null,null));
	    presseddrawable.getPaint().setColor(Color.argb(255,255,255,255));
	    StateListDrawable bkDrawable = new StateListDrawable();
	    bkDrawable.addState(new int[] { android.R.attr.state_pressed }, presseddrawable);
	    // The empty state set matches any state, so it is added after the pressed state;
	    // StateListDrawable uses the first match.
	    bkDrawable.addState(new int[] {}, normaldrawable);
	    
	    Button btnSend = (Button) getActivity().findViewById(R.id.faqs_btn);
	    
	    btnSend.setBackgroundDrawable( bkDrawable);
	    btnSend.setOnClickListener(new View.OnClickListener()
	    {
			
			@Override
			public void onClick(View v)
			{
				// The text is sent as typed, including an empty string, and the activity closes
				// without waiting for a result.
				item.comment(entryField.getText().toString());
				getActivity().finish();
				
			}
		});
	    	    
	}	
}
