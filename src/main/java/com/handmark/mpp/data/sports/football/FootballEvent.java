/*
 * Extends SportsEvent with football game state: parseFootballMetadata copies six SAX attributes
 * into the event's property store, and the getters read them back by the same keys, converting
 * where needed. isLive decides liveness from the event status code.
 */
package com.handmark.mpp.data.sports.football;

import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

public class FootballEvent extends SportsEvent {

	private static final String team_in_possession_idref = "team-in-possession-idref";
	private static final String down = "down";
	private static final String distance_for_1st_down = "distance-for-1st-down";
	private static final String week = "week";

	public FootballEvent() {
		super();
	}

	public FootballEvent(Attributes atts) {
		super(atts);
	}

	/**
	 * Status 1 counts as live only once eventHasStarted reports true; statuses 2, 8 and 9 are live
	 * outright, and any other status is not.
	 */
	@Override
	public boolean isLive() {
		boolean bIsLive = false;
		switch (getEventStatus()) {
		case 1:
			bIsLive = eventHasStarted();
			break;
		case 2:
		case 8:
		case 9:
			bIsLive = true;
			break;
		default:
			break;
		}
		return bIsLive;
	}

	/**
	 * Attributes absent from the element come back from getValue as null, and that null is what
	 * gets passed to setProperty.
	 */
	public void parseFootballMetadata(Attributes atts) {
		setProperty("period-value", atts.getValue("period-value"));
		setProperty("period-time-remaining", atts.getValue("period-time-remaining"));
		setProperty(team_in_possession_idref, atts.getValue(team_in_possession_idref));
		setProperty(down, atts.getValue(down));
		setProperty(distance_for_1st_down, atts.getValue(distance_for_1st_down));
		setProperty(week, atts.getValue(week));
	}

	public String getScheduleOfTeamId() {
		return getPropertyValue("schedule-of-team");
	}

	/**
	 * Casts whatever participant has the stored id to Team, so a non-team participant with that id
	 * throws ClassCastException.
	 */
	public Team getTeamInPossession() {
		return (Team) getParticipantById(getPropertyValue(team_in_possession_idref));
	}

	public int getDown() {
		return Utils.ParseInteger(getPropertyValue(down));
	}

	public String getDistanceFor1stDown() {
		return getPropertyValue(distance_for_1st_down);
	}
	
	public String getWeek() {
		return getPropertyValue(week);
	}

}
