/*
 * Shows one soccer player's details and match actions, looked up from the cached bookmark, story
 * and player ids passed as intent extras. Each time onStart runs, it finds the player in the
 * event's first or second team and fills in the team name and logo, the number and name, position,
 * height, nationality, weight, and one row per match action that has an icon. get_action_resource
 * maps each action to a drawable, or to 0 when it has none. A logo that is not loaded yet is shown
 * later through onImageReady and setThumbnail, and onStop detaches that listener.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.SportsProperty;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.soccer.SoccerAction;
import com.handmark.mpp.data.sports.soccer.SoccerPenalty;
import com.handmark.mpp.data.sports.soccer.SoccerScore;
import com.handmark.mpp.data.sports.soccer.SoccerScoreAttempt;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

public class PlayerStatsActivity extends Activity implements Enclosure.ImageReadyListener {
    
    /**
     * Created together with the activity on the main thread, so runnables posted to it run there
     * and can update views.
     */
    protected Handler mHandler = new Handler();

    /**
     * The enclosure whose image listener points at this activity, kept so that onStop can detach
     * it; it stays null when the logo bitmap was already available.
     */
    private Enclosure mLogoEnclosure;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	 	requestWindowFeature(Window.FEATURE_NO_TITLE); 
 		setContentView(R.layout.playerstats);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Everything is rebuilt in onStart, so coming back to the screen reloads the data, and a
		// missing PLAYER_ID defaults to 0.
		String bookmarkId = getIntent().getStringExtra("BOOKMARK_ID");
		String itemId = getIntent().getStringExtra("STORY_ID");
		int playerID = getIntent().getIntExtra("PLAYER_ID", 0);
		BookmarkItem bookmark = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
		  	    
  	    SportsEvent event = null;
	  	BaseItem item = null;
	  	  	
	  	// Each lookup step is guarded, so a missing bookmark, item or sports content leaves only
	  	// the bare layout.
	  	if (bookmark != null) {
	  		item = bookmark.getItem(itemId);
	  	}
	
	  	if (item != null) {
	  		event = (SportsEvent)item.getSportsContent();
	  	}
	  	
	  	if (event != null) {
	  		// Participants 0 and 1 are cast to Team, and the player is searched for in the first
	  		// team and then, if not found there, in the second.
	  		Team hTeam = (Team)event.getParticipantByPosition(0);
	  		Team aTeam = (Team)event.getParticipantByPosition(1);
	  		Team theTeam;
	  		Player player = hTeam.getPlayerById(playerID);
	  		TextView tv;
	  		ImageView iv;
	
	   		tv = (TextView)findViewById(R.id.team_name);
	   		iv = (ImageView)findViewById(R.id.team_logo);
	  		
	  		if (player != null) { 
	  			theTeam = hTeam;
	  			tv.setText(hTeam.getFullName());
	   		} else {
	  			player = aTeam.getPlayerById(playerID);
	  			theTeam = aTeam;
	  			tv.setText(aTeam.getFullName());
	  		}
	  		
	  		if (player != null)
	  		{
	  			if ((theTeam != null) && (theTeam.hasTeamLogo())) {
	  		  		Enclosure enc = theTeam.getParticipantLogoEnclosure();
	  		  		
	  		  		if (enc != null) {
		  				// The logo is sized to a square of Utils.getPixels(this, 30) pixels before
		  				// its bitmap is requested.
		  				int px = Utils.getPixels(this, 30);

		  				enc.setImageSize(px, px);
		  					
		  				Bitmap bitmap = enc.getBitmap();
		  					
						if (bitmap != null) {
							iv.setImageBitmap(bitmap);
						} else {
							// show the logo once it is ready
				    		iv.setTag(enc.getItemId());
				    		// Tagging the view with the enclosure's item id lets setThumbnail
				    		// check later that the view still belongs to this logo.
				    		enc.setImageReadyListener(this, iv);
				    		mLogoEnclosure = enc;
						}
	  		  		}
	  	  		}
	  			
		   		tv = (TextView)findViewById(R.id.player_name_number);
		  		// For example, a uniform-number of 10 shows "#10 " followed by the full name;
		  		// without that property only the name is shown.
		  		SportsProperty prop = player.getProperty("uniform-number");
		  		
		  		if (prop != null) {
		  			tv.setText("#" + prop.mvalue + " " + player.getFullName());
		  		} else {
		  			tv.setText(player.getFullName());
		  		}
		  		
		  	   tv = (TextView)findViewById(R.id.position);
		  	   tv.setText(player.getPositionDesc(this, player.getPlayerPosition()));
		  		
		  		// Height, nationality and weight are each optional, and a missing one leaves its
		  		// view with the layout's default text. Units are appended as given, so a height of
		  		// 180 shows "180 cm" and a weight of 75 shows "75 Kg".
		  		prop = player.getProperty("height");
		  		
		  		if (prop != null) {
		  			tv = (TextView)findViewById(R.id.height);
		  			tv.setText(prop.mvalue + " cm");
		  		}
		 		  
		  		prop = player.getProperty("nationality");
		  		
		  		if (prop != null) {
		  			tv = (TextView)findViewById(R.id.nationality);
		  			tv.setText(prop.mvalue);
		  		}
		  		
		  		prop = player.getProperty("weight");
		  		
		  		if (prop != null) {
		  			tv = (TextView)findViewById(R.id.weight);
		  			tv.setText(prop.mvalue + " Kg");
		  		}
	  			
		  		LinearLayout event_ations = (LinearLayout)findViewById(R.id.event_actions_layout);
		  		// Old rows are cleared first because onStart can run again on the same views,
		  		// which would otherwise duplicate the list.
		  		event_ations.removeAllViews();
		  		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  		int count = player.getEventActionsCount();
		  		
		  		if (count > 0) {
		  			for (int i = 0; i < count; i++) {
		  				SportsAction action = player.getEventAction(i);
		  				// Only actions with a known icon get a row, because get_action_resource
		  				// returns 0 for the rest. Rows use the regular icon (size 0), and the
		  				// action is cast to SoccerAction to read its elapsed minutes and
		  				// description.
		  				int resID = get_action_resource(action, 0);
		  				
		  				if (resID != 0) {
		  					SoccerAction sAction = (SoccerAction)action;
		  					View action_item = inflater.inflate(R.layout.playerstat_item, null);
		  					iv = (ImageView)action_item.findViewById(R.id.icon);
		  					iv.setImageResource(resID);

			  		   		String minutes = sAction.getMinutesElapsed();
			  		   		tv = (TextView)action_item.findViewById(R.id.minutes);
			  		   		tv.setText(minutes);

			  		   		tv = (TextView)action_item.findViewById(R.id.name);
			  		   		tv.setText(sAction.getActionDesc());
			  		   		
			  		   		event_ations.addView(action_item);
		  				}
		  			}
		  		}
		  		
		  		// One more playerstat_item row is inflated and appended after the actions, left as
		  		// in the layout, even when no action rows were added.
		  		View xtra_item = inflater.inflate(R.layout.playerstat_item, null);
		  		event_ations.addView(xtra_item);
		  		
	  		}
	  	}
	}	
	
	// size 0 selects the regular icon, any other value the small one
	private int get_action_resource(SportsAction action, int size) {
		// Stays 0 for any action type or subtype not matched below, which tells the caller to skip
		// the action.
		int resID = 0;
		
		switch (action.getActionType()) {
		case 2:
			if (size == 0) {
				resID = R.drawable.sub_in;
			} else {
				resID = R.drawable.sub_in_sm;
			}
			break;
		case 3:
			if (size == 0) {
				resID = R.drawable.sub_out;
			} else {
				resID = R.drawable.sub_out_sm;
			}
			break;
		case 4:
			// Type 4 actions are cast to SoccerScore, and attempt types 2 and 4 share the penalty
			// icon; any other attempt type leaves 0.
			SoccerScore score = (SoccerScore)action;
			int type = score.getScoreAttemptType();
			
			if (type == 1) {
				if (size == 0) {
					resID = R.drawable.goal;
				} else {
					resID = R.drawable.goal_sm;
				}
			} else if (type == 3) {
				if (size == 0) {
					resID = R.drawable.own_goal;
				} else {
					resID = R.drawable.own_goal_sm;
				}
			} else if (type == 2) {
				if (size == 0) {
					resID = R.drawable.penalty;
				} else {
					resID = R.drawable.penalty_sm;
				}
			} else if (type == 4) {
				if (size == 0) {
					resID = R.drawable.penalty;
				} else {
					resID = R.drawable.penalty_sm;
				}
			} 
			break;
		case 5:
			SoccerScoreAttempt attempt = (SoccerScoreAttempt)action;
			// Type 5 gets an icon only when the attempt result is 1, and any other result returns
			// 0.
			int result = attempt.getScoreAttemptResult();
			
			if (result == 1) {
				if (size == 0) {
					resID = R.drawable.penalty_missed;
				} else {
					resID = R.drawable.penalty_missed_sm;
				}
			}
			break;
		case 6:
			SoccerPenalty penalty = (SoccerPenalty)action;
			
			// For example, type 6 with level 1, caution value 2 and size 0 gives
			// R.drawable.yellow_red, while level 1 with any other caution value gives yellow_card.
			if (penalty.getPenaltyLevel() == 1) {
				if (penalty.getCautionValue() == 2) {
					if (size == 0) {
						resID = R.drawable.yellow_red;
					} else {
						resID = R.drawable.yellow_red_sm;
					}
				} else {
					if (size == 0) {
						resID = R.drawable.yellow_card;
					} else {
						resID = R.drawable.yellow_card_sm;
					}
				}
			} else if (penalty.getPenaltyLevel() == 2) {
				if (size == 0) {
					resID = R.drawable.red_card;
				} else {
					resID = R.drawable.red_card_sm;
				}
			} else {
				if (size == 0) {
					resID = R.drawable.penalty;
				} else {
					resID = R.drawable.penalty_sm;
				}
			}
			break;
		}
		
		return resID;
	}

	@Override
	public void onImageReady(Enclosure item) {
		// The view update is posted to mHandler so it runs on the main thread, whatever thread
		// calls onImageReady.
		mHandler.post(new setThumbnail(item));
	}

	@Override
	public void onImageError(Enclosure item, int errorcode) {}

	@Override
	protected void onStop() {
		super.onStop();
		// Detaches the listener only while the enclosure's imageView is still this screen's logo
		// view, then drops the reference; the next onStart registers again if the bitmap is still
		// missing.
		if (mLogoEnclosure != null) {
			if (mLogoEnclosure.imageView == findViewById(R.id.team_logo)) {
				mLogoEnclosure.setImageReadyListener(null, null);
			}
			mLogoEnclosure = null;
		}
	}
	
	class setThumbnail implements Runnable {
		Enclosure mEnclosure;
		
		setThumbnail(Enclosure item) {
			mEnclosure = item;
		}

		@Override
		public void run() {
			if (mEnclosure != null) {
	    		ImageView iv = (ImageView)mEnclosure.imageView;
	    		// The listener is cleared before anything else, and the bitmap is applied only
	    		// while the view's tag still equals the enclosure's item id, so a view reused for
	    		// another logo is left alone.
	    		mEnclosure.setImageReadyListener(null, null);
	    		
	    		if ((iv != null) && (((String)iv.getTag()).equals(mEnclosure.getItemId()))) {
		    		Bitmap bitmap = mEnclosure.getBitmap();
		    		
		    		// A bitmap that is still null leaves the view unchanged.
		    		if (bitmap != null) {
		    			iv.setImageBitmap(bitmap);
		    		}	    			
	    		}
			}
		}		
	}
}
