/*
 * Describes one football play built from SAX attributes: the constructor copies period, down,
 * distance, field and score values into FootballAction's fields and turns the score-attempt-type
 * text into an integer code. getActionDesc maps that code to a localized label, and getActionType
 * reports 8.
 */
package com.handmark.mpp.data.sports.football;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;

import org.xml.sax.Attributes;

public class FootballPlay extends FootballAction {
	private int mscore_attempt_type = 0;

	public FootballPlay() {
		super();
	}
	
	/**
	 * There is no super(atts) call, so the no-argument FootballAction constructor runs first and
	 * these fields are then filled; absent attributes leave them null.
	 */
	public FootballPlay(Attributes atts) 
	{
		this.mperiod_value = atts.getValue("period-value");
		this.mperiod_time_remaining = atts.getValue("period-time-remaining");
		this.mcomment = atts.getValue("comment");
		this.mdown = atts.getValue("down");
		this.mdistance_for_1st_down = atts.getValue("distance-for-1st-down");
		this.mfield_side = atts.getValue("field-side");
		this.mfield_line = atts.getValue("field-line");
		this.mscore_team = atts.getValue("score-team");
		this.mscore_team_opposing = atts.getValue("score-team-opposing");
		this.mteam_in_possession_idref = atts.getValue("team-in-possession-idref");
		setScoreAttemptType(atts.getValue("score-attempt-type"));
	}

	@Override
	public int getActionType() {
		return 8;
	}

	@Override
	public String getActionDesc() {
		// For example "field-goal" was stored as 4 and yields R.string.field_goal, looked up on
		// each call; code 0 gives an empty string.
		String sDesc;
		switch (mscore_attempt_type) {
		case 1:
			sDesc = Configuration.getApplicationContext().getString(R.string.touchdown);
			break;
		case 2:
			sDesc = Configuration.getApplicationContext().getString(R.string.safety);
			break;
		case 3:
			sDesc = Configuration.getApplicationContext().getString(R.string.conversion_2pt);
			break;
		case 4:
			sDesc = Configuration.getApplicationContext().getString(R.string.field_goal);
			break;
		case 5:
			sDesc = Configuration.getApplicationContext().getString(R.string.extra_point);
			break;
		default:
			sDesc = "";
		}
		return sDesc;
	}

	public int getScoreAttemptType()
	{
		return mscore_attempt_type;
	}
	
	/**
	 * Matching is exact and case-sensitive: null, unknown text or "Touchdown" leave the code at 0.
	 */
	private void setScoreAttemptType(String aCode)
	{
		if (aCode != null) {
			if (aCode.equals("touchdown"))
			{
				mscore_attempt_type = 1;
			}
			 else if (aCode.equals("safety"))
			{
				mscore_attempt_type = 2;
			}
			 else if (aCode.equals("conversion-2pt"))
			{
				mscore_attempt_type = 3;
			}
			 else if (aCode.equals("field-goal"))
			{
				mscore_attempt_type = 4;
			}
			 else if (aCode.equals("extra-point"))
			{
				mscore_attempt_type = 5;
			}
		}
	}
}
