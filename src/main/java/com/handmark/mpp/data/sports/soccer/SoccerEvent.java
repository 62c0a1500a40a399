/*
 * Soccer event built from parsed attributes: soccer metadata is stored as named properties, and
 * each substitution is split into separate in and out actions as it is added. Actions are sorted
 * newest first by minute, then by extra minutes.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.data.sports.SportsEvent;

import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;

public class SoccerEvent extends SportsEvent 
{	
	
	private static final String period_value = "period-value";
	private static final String minutes_elapsed = "minutes-elapsed";
	private static final String period_extra_time_elapsed = "period-extra-time-elapsed";
	private static final String group = "group";
	private static final String round = "round";

	public SoccerEvent()
	{
		super();
	}
	
	public SoccerEvent(Attributes atts)
	{
		super(atts);
	}
	
	/**
	 * Status 1 counts as live only once eventHasStarted reports true; statuses 2, 8 and 9 are
	 * always live, and any other status is not.
	 */
	@Override
	public boolean isLive()
	{
		boolean bIsLive = false;
		switch (getEventStatus())
		{
			case 1: 
				bIsLive = eventHasStarted();
				break;
			case 2:
			case 8:
			case 9:
				bIsLive = true;
				break;
		}
		return bIsLive;
	}
		
	/**
	 * Copies the period, minute and extra-time attributes into properties that getPeriod,
	 * getMinutesElapsed and getExtraTimeElapsed read back.
	 */
	public void parseSoccerMetadata(Attributes atts)
	{
		setProperty(period_value, atts.getValue(period_value));
		setProperty(minutes_elapsed, atts.getValue(minutes_elapsed));
		setProperty(period_extra_time_elapsed, atts.getValue(period_extra_time_elapsed));
	}
	
	@Override
	public String getPeriod()
	{
		return getPropertyValue(period_value);
	}
	
	/**
	 * Appends extra time only when that property is non-empty; for example, minute 90 with extra 3
	 * gives "90' +3", otherwise "90'".
	 */
	public String getMinutesElapsed()
	{
		String xtra = getExtraTimeElapsed();
		if (xtra.length() > 0)
			return (getPropertyValue(minutes_elapsed) + "' +" + xtra);
		else
			return (getPropertyValue(minutes_elapsed) + "'");
	}
	
	public String getExtraTimeElapsed()
	{
		return getPropertyValue(period_extra_time_elapsed);
	}
	
	/**
	 * Neither group nor round is set by parseSoccerMetadata.
	 */
	public String getGroup()
	{
		return getPropertyValue(group);
	}
	
	public String getRound()
	{
		return getPropertyValue(round);
	}

	/**
	 * A null action is ignored. A substitution is never stored itself: the incoming and outgoing
	 * players become two actions that share its minute, extra minutes and team.
	 */
	@Override
	public void addEventAction(SportsAction action)
	{
		if (action != null)
		{
			if (action instanceof SoccerSubstitution)
			{
				// split out
				SoccerSubstitution sAction = (SoccerSubstitution)action;
				SoccerSubstitutionIn inEvent = new SoccerSubstitutionIn(sAction.mminutes_elapsed, sAction.getPeriodXtraMinutes(), sAction.mperson_replacing_idref, sAction.mteam_idref);
				super.addEventAction(inEvent);
				SoccerSubstitutionOut outEvent = new SoccerSubstitutionOut(sAction.mminutes_elapsed, sAction.getPeriodXtraMinutes(), sAction.mperson_original_idref, sAction.mteam_idref);
				super.addEventAction(outEvent);
			}
			else
				super.addEventAction(action);
		}
	}
	
	@Override
	protected void SortActions()
	{
		// Lists of zero or one action skip sorting but are still flagged as sorted.
		if (event_actions.size() > 1)
		{
			ActionComparator mComparator = new ActionComparator(); 
			Collections.sort(event_actions, mComparator);
		}
		mEventsSorted = true;
	}
	
	/**
	 * Casts both actions to SoccerAction, so any other action type in the list throws
	 * ClassCastException. Later minutes sort first, and equal minutes are ordered by extra
	 * minutes, so 90' +4 precedes 90' +2.
	 */
	class ActionComparator implements Comparator<SportsAction> 
	{ 
	    @Override
	    public int compare(SportsAction object1, SportsAction object2) 
	    { 
	    	int i = -1;
	    	SoccerAction a1 = (SoccerAction)object1;
	    	SoccerAction a2 = (SoccerAction)object2;
	    	int min1 = a1.getMinutesElapsedInt();
	    	int min2 = a2.getMinutesElapsedInt();
	    	
	        if (min1 < min2)
	        	i = 1;
	        else if (min1 > min2)
	        	i = -1;
	        else
	        {
	        	min1 = a1.getPeriodXtraMinutes();
	        	min2 = a2.getPeriodXtraMinutes();
	        	if (min1 < min2)
	        		i = 1;
		        else if (min1 > min2)
		        	i = -1;
		        else
		        	i = 0;
	        }
	        
	        return i;
	    } 
	}
	
}
