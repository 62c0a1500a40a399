/*
 * Shows one football player's profile in an inflated layout: name, jersey number, position, team
 * name and logo, roster status, experience, college, height, weight and age. setItem stores the
 * player, then initialize scrolls to the top and calls refreshGameDetails, which copies the
 * player's fields into the text views, so setItem must come before initialize for anything to
 * appear. The team comes from the inherited mStory's parsed content. When the logo bitmap is not
 * loaded yet, setTeamLogo registers this view as the enclosure's listener, and onImageReady posts
 * mUpdateStoryImage to set a bitmap on the UI thread.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.sports.SportsCareerPhase;
import com.handmark.mpp.data.sports.SportsProperty;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

public class FootballRosterView extends ItemView implements Enclosure.ImageReadyListener
{
	/**
	 * Log tag passed to Diagnostics.
	 */
	protected final static String TAG = "mpp:FootballRosterView"; 
	
	protected LinearLayout connErrLayout = null;
	protected ScrollView storyScroll = null;
	protected FootballPlayer mPlayer = null;

    /**
     * Passes null attributes so both constructors share the same inflation and wiring.
     */
    public FootballRosterView(Context context) 
    {
    	this(context, null);
    }
    
    public FootballRosterView(Context context, 
    						    AttributeSet attrs) 
    {
    	super(context, attrs);
	
    	// Inflate the roster layout into this view
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// attachToRoot true places the layout's children directly under this view, which is why
    	// the findViewById calls below can find them on this.
    	inflater.inflate(R.layout.football_roster_content, this, true);

    	connErrLayout = (LinearLayout) findViewById(R.id.noconnection_layout);

    	adLayout = (AdView) findViewById(R.id.ad_layout);
    	storyScroll = (ScrollView) findViewById(R.id.story_scroll);
    	// The connection-error panel starts hidden, and its retry button is wired to the inherited
    	// mOnClickRetry handler.
    	if (connErrLayout != null)
    	{
    		connErrLayout.setVisibility(View.GONE);
    		Button btnRetry = (Button) connErrLayout.findViewById(R.id.retry);
    		btnRetry.setOnClickListener(mOnClickRetry);
    	}
    	
    }
    
	public int getButtonBarContentId()
	{
		return -1;
	}
	
	public void updateButtonBarButtons(View actionBar)
	{
	}	
	
	/**
	 * Resets the scroll, fills the views from mPlayer, and only then marks the view initialized.
	 */
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount)
	{
		super.initialize(bookmarkId, storyID, selNdx, totalcount);

        // Jumps to the top so a reused view does not keep the previous player's scroll position.
        if (storyScroll != null)
            storyScroll.fullScroll(View.FOCUS_UP);

		refreshGameDetails(true);

		mViewInitialized = true;
	}
		
	public boolean requestItemDetails()
	{
		return false;
	}
	
	/**
	 * Any other type is ignored, which leaves the previously stored player in place.
	 */
	public void setItem(Object item)
	{
		if (item instanceof FootballPlayer)
		{
			mPlayer = (FootballPlayer) item;
		}
	}

    /**
     * Does nothing while no player has been set. A missing property gives empty text rather than a
     * stale value: with no "uniform-number" property the jersey field is cleared instead of
     * showing a lone "#".
     */
    protected void refreshGameDetails(boolean bResetTab)
    {
    	if (mPlayer != null)
    	{
    		FootballPlayer player = mPlayer;
    		TextView textView;
    		textView = (TextView) findViewById(R.id.fname);
    		textView.setText(player.getFirstName());
    		textView = (TextView) findViewById(R.id.lname);
    		textView.setText(player.getLastName());
    		textView = (TextView) findViewById(R.id.jersey_num);
    		SportsProperty prop = player.getProperty("uniform-number");
    		if (prop != null)
    			textView.setText("#" + prop.mvalue);
    		else
    			textView.setText("");
    		textView = (TextView) findViewById(R.id.position);
			textView.setText(player.getPositionDesc(getContext(), player.getPlayerPosition()));
    		
    		ImageView iView = (ImageView) findViewById(R.id.team_logo);
    		textView = (TextView) findViewById(R.id.team_name);
    		// With no story, the team name is blanked and the logo hidden. A story whose content
    		// is not a FootballTeam leaves both as they were.
    		if (mStory != null)
    		{
    			if (mStory.getParsedContent() instanceof FootballTeam)
    			{
	    			FootballTeam team = (FootballTeam) mStory.getParsedContent();
	        		textView.setText(team.getFullName());
	        		
	        		setTeamLogo(team, iView);
    			}
    		}
    		else
    		{
    			textView.setText("");
    			iView.setVisibility(View.INVISIBLE);
    		}
    		
    		TextView statusView = (TextView) findViewById(R.id.status);
    		String status = "";
			// Codes 1 to 7 map to localized status strings, and any other code shows an empty
			// status.
			switch(player.getPlayerStatus())
			{
			case 1:
				status = getResources().getString(R.string.sports_starter);
				break;
			case 2:
				status = getResources().getString(R.string.sports_bench);
				break;
			case 3:
				status = getResources().getString(R.string.sports_injured);
				break;
			case 4:
				status = getResources().getString(R.string.sports_reserve);
				break;
			case 5:
				status = getResources().getString(R.string.sports_suspended);
				break;
			case 6:
				status = getResources().getString(R.string.sports_unsigned);
				break;
			case 7:
				status = getResources().getString(R.string.sports_exempt);
				break;
				
			}
    		statusView.setText(status);
    		
    		SportsCareerPhase career = player.getCareerPhase();
    		String experience = "";
    		String college = "";
    		if (career != null)
    		{
    			experience = career.getDuration();
    			// A career duration of "0" is shown as the rookie label instead of a number.
    			if (experience.equals("0"))
    				experience = getResources().getString(R.string.sports_rookie);
    			college = career.getCollegeName();
    		}
    		TextView experienceView = (TextView) findViewById(R.id.experience);
    		experienceView.setText(experience);
    		TextView collegeView = (TextView) findViewById(R.id.college);
    		collegeView.setText(college);
    		
    		textView = (TextView) findViewById(R.id.height);
    		prop = player.getProperty("height");
    		if (prop != null)
    			textView.setText(prop.mvalue);
    		else
    			textView.setText("");
    		
    		textView = (TextView) findViewById(R.id.weight);
    		prop = player.getProperty("weight");
    		if (prop != null)
    			textView.setText(prop.mvalue);
    		else
    			textView.setText("");

    		TextView ageView = (TextView) findViewById(R.id.age);
    		String age = "";
    	    prop = player.getProperty("date-of-birth");
    	    if (prop != null)
    	    	age = Utils.getAgeFromDOB(prop.mvalue);
    		ageView.setText(age);
    		
    		// Alpha 80 of 255 makes the section colour about 31% opaque, and the one drawable is
    		// shared by all three dividers.
    		ColorDrawable bkDrawable = new ColorDrawable(getContext().getResources().getColor(R.color.color_football_section_background));
    		bkDrawable.setAlpha(80);
    		findViewById(R.id.divider1).setBackgroundDrawable(bkDrawable);
    		findViewById(R.id.divider2).setBackgroundDrawable(bkDrawable);
    		findViewById(R.id.divider3).setBackgroundDrawable(bkDrawable);
    		
    	}
    }
    
    /**
     * Requests a 50-by-50 image, with the size converted by Utils.getPixels. A cached bitmap is
     * shown at once; otherwise the logo stays invisible and this view waits for onImageReady.
     */
    protected void setTeamLogo(FootballTeam team,  ImageView logo)
    {
		if (team.hasParticipantLogo())
		{
			Enclosure imageEnclosure = team.getParticipantLogoEnclosure();
			if (imageEnclosure != null)
			{
				int pixels = Utils.getPixels(getContext(), 50);
				imageEnclosure.setImageSize(pixels, pixels);
		    	Bitmap bitmap = imageEnclosure.getBitmap();
		    	if (bitmap != null)
		    	{
					logo.setImageBitmap(bitmap);
					logo.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
		    		// The logo view is tagged with the enclosure's item id before the listener is
		    		// registered.
		    		logo.setTag(imageEnclosure.getItemId());
					logo.setVisibility(View.INVISIBLE);
					imageEnclosure.setImageReadyListener(this, logo);
		    	}				
			}
		}
		else
		{
			logo.setVisibility(View.INVISIBLE);
		}
    		
    }

    public void onImageReady(Enclosure item)
    {
		// Unregisters first so the enclosure stops calling back. post then queues the view update
		// on this view's UI thread.
		item.setImageReadyListener(null, null);
		this.post(mUpdateStoryImage);
    }    
    
    /**
     * Reads the bitmap from mStory's article image enclosure and sets it on the team_logo view.
     * Nothing happens if that enclosure or its bitmap is null.
     */
    final Runnable mUpdateStoryImage = new Runnable()
    {
    	public void run() 
    	{
    		Diagnostics.d(TAG, "mUpdateStoryImage:" + mStory.getTitle());

    		Enclosure imgEnc = mStory.getArticleImage();
    		if (imgEnc != null)
    		{
    	    	Bitmap bitmap = imgEnc.getBitmap();
    			if (bitmap != null)
    			{
    				ImageView iView = (ImageView) findViewById(R.id.team_logo);
    				iView.setImageBitmap(bitmap);
    			}
    		}
        }
    };     
    
    public void onImageError(Enclosure item, int errorcode)
    {}
}
