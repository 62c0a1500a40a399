/*
 * Turns a numeric sport code into the concrete event, team or player class, so a parser can build
 * sport-specific objects from an element's attributes with one call. The three methods switch on
 * the same constants, and any unmatched code, such as 0 or 4, falls to the generic SportsEvent,
 * Team or Player. A new sport needs a case in each switch that has a class for it.
 */
package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.sports.baseball.BaseballPlayer;
import com.handmark.mpp.data.sports.baseball.BaseballTeam;
import com.handmark.mpp.data.sports.basketball.BasketballPlayer;
import com.handmark.mpp.data.sports.basketball.BasketballTeam;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.data.sports.hockey.HockeyPlayer;
import com.handmark.mpp.data.sports.hockey.HockeyTeam;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.data.sports.soccer.SoccerPlayer;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;

import org.xml.sax.Attributes;

/**
 * Creates the event, team and player classes of a sport code: 1 football, 2 baseball,
 * 3 basketball, 6 hockey, 9 soccer. Other codes get the generic classes.
 */
public class SportsFactory
{
	/**
	 * The codes are not consecutive: 4, 5, 7 and 8 have no case and get the generic classes.
	 */
	public static final int SPORT_FOOTBALL = 1;
	public static final int SPORT_BASEBALL = 2;
	public static final int SPORT_BASKETBALL = 3;
	public static final int SPORT_HOCKEY = 6;
	public static final int SPORT_SOCCER = 9;

	/**
	 * Baseball, basketball and hockey have no event class of their own.
	 */
	public static SportsEvent createEvent(int sport, Attributes atts)
	{
		// With code 2, 3 or 6 the event is a plain SportsEvent, while createTeam and createPlayer
		// still return the sport's own classes for that code.
		switch (sport)
		{
		case SPORT_FOOTBALL:
			return new FootballEvent(atts);
		case SPORT_SOCCER:
			return new SoccerEvent(atts);
		default:
			return new SportsEvent(atts);
		}
	}

	public static Team createTeam(int sport, Attributes atts)
	{
		switch (sport)
		{
		case SPORT_FOOTBALL:
			return new FootballTeam(atts);
		case SPORT_BASEBALL:
			return new BaseballTeam(atts);
		case SPORT_BASKETBALL:
			return new BasketballTeam(atts);
		case SPORT_HOCKEY:
			return new HockeyTeam(atts);
		case SPORT_SOCCER:
			return new SoccerTeam(atts);
		default:
			return new Team(atts);
		}
	}

	public static Player createPlayer(int sport, Attributes atts)
	{
		switch (sport)
		{
		case SPORT_FOOTBALL:
			return new FootballPlayer(atts);
		case SPORT_BASEBALL:
			return new BaseballPlayer(atts);
		case SPORT_BASKETBALL:
			return new BasketballPlayer(atts);
		case SPORT_HOCKEY:
			return new HockeyPlayer(atts);
		case SPORT_SOCCER:
			return new SoccerPlayer(atts);
		default:
			return new Player(atts);
		}
	}
}
