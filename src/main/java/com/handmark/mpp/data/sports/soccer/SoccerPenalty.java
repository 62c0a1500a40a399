/*
 * Soccer card action: the attribute constructor copies the minute, period, recipient and caution
 * values and maps the recipient-type and penalty-level strings to int codes. getActionDesc turns
 * those codes into a localized card label.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

public class SoccerPenalty extends SoccerAction
{
	public static final int YELLOWCARD = 1;
	public static final int REDCARD = 2;
	/**
	 * Recipient codes form a range separate from the card codes above, so TEAM and YELLOWCARD
	 * share the value 1.
	 */
	public static final int TEAM = 1;
	public static final int PLAYER = 2;
	public static final int AUXILLARY = 3;
	public static final int OFFICIAL = 4;
	public static final String yellow_card = "yellow-card";
	public static final String red_card = "red-card";
	
	private static final String caution_value = "caution-value";
	private static final String penalty_level = "penalty-level";
	private static final String minutes_elapsed = "minutes-elapsed";
	private static final String period_value = "period-value";
	private static final String period_minute_elapsed = "period-minute-elapsed";
	private static final String recipient_type = "recipient-type";
	private static final String recipient_idref = "recipient-idref";

	private static final String team = "team";
	private static final String player = "player";
	private static final String auxillary = "auxillary";
	private static final String official = "official";
	
	protected int mrecipient_type = 0;
	protected int mpenalty_level = 0;
	protected int mcaution_value = 0;
	
	public SoccerPenalty()
	{
		super();
	}
	
	/**
	 * The recipient-idref attribute is stored as the player id, and no team id is read here, so
	 * getTeamId keeps its empty default.
	 */
	public SoccerPenalty(Attributes atts)
	{
		super();
		mminutes_elapsed = atts.getValue(minutes_elapsed);
		mcaution_value = Utils.ParseInteger(atts.getValue(caution_value));
		mplayer_idref = atts.getValue(recipient_idref);
		mperiod_value = atts.getValue(period_value);
		mperiod_minutes_elapsed = atts.getValue(period_minute_elapsed);
		setRecipientType(atts.getValue(recipient_type));
		setPenaltyLevel(atts.getValue(penalty_level));
	}
	
	@Override
	public int getActionType() {
		return 6;
	}
	
	@Override
	public String getActionDesc() {
		
		// A yellow card with caution value 2 is labelled as a red card; a penalty level of 0
		// yields an empty string.
		switch(mpenalty_level)
		{
			case YELLOWCARD:
				if (mcaution_value == 2)
					return Configuration.getApplicationContext().getString(R.string.red_card);
				else
					return Configuration.getApplicationContext().getString(R.string.yellow_card);
			case REDCARD:  
				return Configuration.getApplicationContext().getString(R.string.red_card);
		}
		return "";
	}
	
	public String getRecipientId()
	{
		return mplayer_idref;
	}
	
	public int getCautionValue()
	{
		return mcaution_value;
	}
	
	/**
	 * A level that is still 0 is retried from the penalty-level property on each call, since an
	 * unmatched value leaves it at 0.
	 */
	public int getPenaltyLevel()
	{
		if (mpenalty_level == 0)
			setPenaltyLevel(getPropertyValue(penalty_level));
		return mpenalty_level;
	}
	
	/**
	 * A null or unrecognised string leaves the current level unchanged.
	 */
	private void setPenaltyLevel(String pLevel)
	{
		if (pLevel != null)
		{
			if (pLevel.equals(yellow_card))
				mpenalty_level = YELLOWCARD;
	 		else if (pLevel.equals(red_card))
				mpenalty_level = REDCARD;
		}
	}
	
	public int getRecipientType()
	{
		return mrecipient_type;
	}
	
	/**
	 * Matches are exact and case-sensitive; null or any other value leaves the type unchanged.
	 */
	private void setRecipientType(String rType)
	{
		if (rType != null)
		{
			if (rType.equals(team))
				mrecipient_type = TEAM;
	 		else if (rType.equals(player))
				mrecipient_type = PLAYER;
	 		else if (rType.equals(auxillary))
				mrecipient_type = AUXILLARY;
	 		else if (rType.equals(official))
				mrecipient_type = OFFICIAL;
		}
	}

}
