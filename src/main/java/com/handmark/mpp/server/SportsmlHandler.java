/*
 * Turns a SportsML document into sports objects as SAX events arrive. startElement creates events,
 * teams, players and actions through SportsFactory or direct constructors, and remembers the
 * current event, team and player so that later child elements attach to the innermost open one.
 * Tags specific to one sport are checked only when mSportCode is 9 (soccer tags) or 1 (American
 * football tags). endElement hands each finished sports-event to the listener, hands teams found
 * outside any event to it as well, and clears the current pointers. characters collects the text
 * of highlight elements, which is attached to the event when the highlight closes.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.ParsedContentListener;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.SportsFactory;
import com.handmark.mpp.data.sports.SportsObject;
import com.handmark.mpp.data.sports.SportsProperty;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.TournamentRound;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.football.FootballPlay;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballScore;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.data.sports.soccer.SoccerPenalty;
import com.handmark.mpp.data.sports.soccer.SoccerScore;
import com.handmark.mpp.data.sports.soccer.SoccerScoreAttempt;
import com.handmark.mpp.data.sports.soccer.SoccerSubstitution;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;
import com.handmark.mpp.debug.Diagnostics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SportsmlHandler extends DefaultHandler {

	private static final String TAG = "SportsmlHandler";
	/**
	 * May be null, in which case parsed objects are built but never delivered.
	 */
	ParsedContentListener mListener=null;
	private int mSportCode=0;
    /**
     * The most recently opened event, team, player or soccer/football action; sports-property
     * elements attach to it. Only startElement assigns it, so after a player closes, a following
     * sports-property still goes to that player until another object opens.
     */
    private SportsObject mActiveObject = null;
    private SportsEvent mCurEvent = null;
	private Team mCurTeam = null;
	private Player mCurPlayer = null;
	private TournamentRound mCurRound = null;
	/**
	 * Buffer for the text of the open highlight element, and its class attribute; both exist only
	 * between the highlight's start and end tags.
	 */
	private StringBuilder sbHighlight=null;
	private String sHighlightClass=null;
	private boolean inHighlight =false;
	/**
	 * Set when a player's defensive stats are read, and consumed by the next sacks-against element
	 * so that only sacks following defensive stats go to the player.
	 */
	private boolean inDefense=false;

	private static final String tagSPORTSEVENT = "sports-event";
	private static final String tagEVENTMETADATA = "event-metadata";
	private static final String tagEVENTMETADATASOCCER = "event-metadata-soccer";
	private static final String tagEVENTMETADATAFOOTBALL = "event-metadata-american-football";
	private static final String tagHIGHLIGHT = "highlight";
	private static final String attrClass = "class";
	private static final String tagTIMEADJUSTMENT = "time-adjustment";
	private static final String tagSPORTSPROPERTY = "sports-property";
	private static final String tagTEAMMETADATA = "team-metadata";
	private static final String tagHOMELOCATION = "home-location";
	private static final String attrCity = "city";
	private static final String tagNAME = "name";
	private static final String tagPLAYER = "player";
	private static final String tagPLAYERMETADATA = "player-metadata";
	private static final String tagTEAMSTATS = "team-stats";
	private static final String tagSUBSCORE = "sub-score";
	private static final String tagTEAM = "team";
	private static final String tagSPORTSCONTENTCODE = "sports-content-code";
	private static final String tagSTATSSOCCEROFFENSIVE="stats-soccer-offensive";
	private static final String tagACTIONSOCCERSUBST = "action-soccer-substitution";
	private static final String tagACTIONSOCCERSCORE = "action-soccer-score";
	private static final String tagACTIONSOCCERSCOREATT = "action-soccer-score-attempt";
	private static final String tagACTIONSOCCERPENALTY = "action-soccer-penalty";
	private static final String tagACTIONSOCCERASSTPLY = "action-soccer-assisting-player";
	private static final String tagOUTCOMETOTALS = "outcome-totals";
	private static final String tagRANK="rank";
	private static final String tagRATING="rating";
	
	// American football tags
	private static final String tagTEAMMETADATAFOOTBALL="team-metadata-american-football";
	private static final String tagSTATSTEAMFOOTBALL="team-stats-american-football";
	private static final String tagSTATSOFFENSIVETEAM="stats-american-football-offensive";
	private static final String tagSTATSDOWNPROGRESS="stats-american-football-down-progress";
	private static final String tagSTATSFUMBLES="stats-american-football-fumbles";
	private static final String tagSTATSFOOTBALLSCORING="stats-american-football-scoring";
	private static final String tagSTATSPASSING="stats-american-football-passing";
	private static final String tagSTATSRUSHING="stats-american-football-rushing";
	private static final String tagSTATSDEFINSIVE="stats-american-football-defensive";
	private static final String tagSTATSSACKS="stats-american-football-sacks-against";
	private static final String tagSTATSFIELDGOALS="stats-american-football-field-goals";
	private static final String tagSTATSSPECIALTEAMS="stats-american-football-special-teams";
	private static final String tagDEPTHCHARTPOSITION="depth-chart-position";
	private static final String tagCAREERPHASE="career-phase";
	private static final String tagACTIONFOOTBALLSCORE="action-american-football-score";
	private static final String tagACTIONFOOTBALLPLAY="action-american-football-play";
		
	
	public SportsmlHandler(int SportCode, ParsedContentListener listener) {
        
		mSportCode=SportCode;
		mListener=listener;
	}

	public void startElement(String uri, String name, String qName, Attributes atts) {
		if (name.equals(tagSPORTSEVENT)) {
 
			// The factory picks the event type from the sport code, and the new event also becomes
			// the target for properties.
			mCurEvent = SportsFactory.createEvent(mSportCode, atts);
			mActiveObject = mCurEvent;	
			
		} else if (name.equals(tagEVENTMETADATA) ) {
		
			if(mCurEvent!=null) mCurEvent.parseMetadata(atts);
			
		} else if (mSportCode == 9 &&
			name.equals(tagEVENTMETADATASOCCER) ) {
		
			// The instanceof check keeps soccer metadata away from events of another type, even
			// when the sport code says soccer.
			if(mCurEvent!=null && mCurEvent instanceof SoccerEvent) ((SoccerEvent)mCurEvent).parseSoccerMetadata(atts);
			
		} else if (mSportCode == 1 && 
				name.equals(tagEVENTMETADATAFOOTBALL) ) {
			
			if(mCurEvent!=null && mCurEvent instanceof FootballEvent ) 
				((FootballEvent)mCurEvent).parseFootballMetadata(atts);
			
		} else if(name.equals(tagHIGHLIGHT)) {
			
			sHighlightClass=atts.getValue(attrClass);
			sbHighlight = new StringBuilder();
			inHighlight=true;
			
		} else if(mSportCode == 9 &&
				name.equals(tagTIMEADJUSTMENT)){
			
			// Time adjustments carry attributes that go through the same soccer metadata parser as
			// event-metadata-soccer.
			if(mCurEvent!=null && mCurEvent instanceof SoccerEvent ) 
				((SoccerEvent)mCurEvent).parseSoccerMetadata(atts);

		} else if(name.equals(tagSPORTSPROPERTY)) {
			
			if(mActiveObject != null) mActiveObject.addProperty(new SportsProperty(atts));

		} else if(name.equals(tagTEAM)) {

			mCurTeam = SportsFactory.createTeam(mSportCode, atts);
			mActiveObject = mCurTeam;
			// A team belongs to the open event if there is one, otherwise to the open tournament
			// round. With neither, it is only delivered on its own when it closes.
			if(mCurEvent!=null) mCurEvent.addParticipant(mCurTeam);
			else if(mCurRound!=null) mCurRound.addParticipant(mCurTeam);

		} else if(name.equals(tagTEAMMETADATA)) {			
			if(mCurTeam!=null) mCurTeam.parseMetadata(atts);

		} else if(mSportCode == 1 && 
				name.equals(tagTEAMMETADATAFOOTBALL)) {			
			if(mCurTeam!=null) mCurTeam.parseMetadata(atts);
		
		} else if (name.equals(tagSPORTSCONTENTCODE)) {

			// An open team takes precedence, so a content code inside a team never reaches the
			// enclosing event.
			if(mCurTeam!=null) mCurTeam.parseSportsContentCode(atts);
			else if(mCurEvent!=null) mCurEvent.parseSportsContentCode(atts);
			
		} else if(name.equals(tagHOMELOCATION)) {
			if(mCurTeam!=null) {
				String str = atts.getValue(attrCity);
				// An empty or missing city leaves the team's city property untouched.
				if(str!=null && !str.equals("")) mCurTeam.setProperty(attrCity, str);
			}
		} else if(name.equals(tagNAME)) {

			// Names go to the innermost open object. For team, name, player, name, the first name
			// is the team's and the second the player's, because mCurPlayer is cleared only when
			// the player closes.
			if(mCurPlayer!=null) mCurPlayer.parseName(atts);
			else if(mCurTeam!=null) mCurTeam.parseName(atts);

		} else if(name.equals(tagTEAMSTATS)) {

			if(mCurTeam!=null) mCurTeam.parseStats(atts);
 
		} else if(name.equals(tagSUBSCORE)) {

			if(mCurTeam!=null ) mCurTeam.parseSubScore(atts);

			
		} else if(mSportCode == 9 && 
				name.equals(tagSTATSSOCCEROFFENSIVE)) {

			if(mCurTeam!= null && mCurTeam instanceof SoccerTeam) {
				((SoccerTeam)mCurTeam).parseSoccerStats(atts);
			}
		} else if(name.equals(tagPLAYER)) {

			mCurPlayer = SportsFactory.createPlayer(mSportCode, atts);
			mActiveObject = mCurPlayer;
			// Players nest under an open team first, and join the event directly only when no team
			// is open.
			if(mCurTeam!=null) mCurTeam.addPlayer(mCurPlayer);
			else if(mCurEvent!=null) mCurEvent.addParticipant(mCurPlayer);
		
		} else if(name.equals(tagPLAYERMETADATA)) {

			if(mCurPlayer!=null) mCurPlayer.parseMetadata(atts);
		
		} else if(name.equals(tagCAREERPHASE)) {

			if(mCurPlayer!=null) mCurPlayer.parseCareerPhase(atts);
		
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSTEAMFOOTBALL)) {
			
			if(mCurTeam!=null && mCurTeam instanceof FootballTeam ) {
				((FootballTeam)mCurTeam).parseTeamStats(atts);
			}		
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSOFFENSIVETEAM)) {
			if(mCurTeam!=null && mCurTeam instanceof FootballTeam ) 
				((FootballTeam)mCurTeam).parseFootballStats(atts);
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSDOWNPROGRESS)) {
			if(mCurTeam!=null && mCurTeam instanceof FootballTeam ) 
				((FootballTeam)mCurTeam).parseFootballStats(atts);
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSFOOTBALLSCORING)) {
			if(mCurTeam!=null && mCurTeam instanceof FootballTeam ) 
				((FootballTeam)mCurTeam).parseFootballStats(atts);
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSPASSING)) {
			// Passing, rushing and defensive stats are read as player stats while a player is
			// open, and otherwise as team stats for a football team.
			if(mCurPlayer!=null && mCurPlayer instanceof FootballPlayer )
				((FootballPlayer)mCurPlayer).parsePassingStats(atts);
			else if(mCurTeam!=null && mCurTeam instanceof FootballTeam )
				((FootballTeam)mCurTeam).parseFootballStats(atts);
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSRUSHING)) {
			if(mCurPlayer!=null && mCurPlayer instanceof FootballPlayer )
				((FootballPlayer)mCurPlayer).parseRushingStats(atts);
			else if(mCurTeam!=null && mCurTeam instanceof FootballTeam )
				((FootballTeam)mCurTeam).parseFootballStats(atts);
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSDEFINSIVE)) {
			if(mCurPlayer!=null && mCurPlayer instanceof FootballPlayer )
			{
				((FootballPlayer)mCurPlayer).parseDefensiveStats(atts);
				// Records that this player's defensive block was seen, which permits the
				// sacks-against element that may follow.
				inDefense=true;
			}
			else if(mCurTeam!=null && mCurTeam instanceof FootballTeam )
				((FootballTeam)mCurTeam).parseFootballStats(atts);
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSFIELDGOALS)) {
			if(mCurPlayer!=null && mCurPlayer instanceof FootballPlayer )
				((FootballPlayer)mCurPlayer).parseFieldgoalStats(atts);
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSSPECIALTEAMS)) {
			if(mCurPlayer!=null && mCurPlayer instanceof FootballPlayer )
				((FootballPlayer)mCurPlayer).parseSpecialTeamsStats(atts);
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSFUMBLES)) {
			if(mCurPlayer!=null && mCurPlayer instanceof FootballPlayer )
				((FootballPlayer)mCurPlayer).parseFumblesStats(atts);
		} else if(mSportCode == 1  &&
				name.equals(tagSTATSSACKS)) {
			// Sacks are applied only right after a player's defensive stats. The flag is cleared
			// either way, so for defensive stats then two sacks-against elements, only the first
			// sacks element counts.
			if(mCurPlayer!=null && mCurPlayer instanceof FootballPlayer &&
					inDefense)
				((FootballPlayer)mCurPlayer).parseSacksStats(atts);
			inDefense=false;
		} else if(mSportCode == 1  &&
				name.equals(tagDEPTHCHARTPOSITION)) {
			if(mCurPlayer!=null && mCurPlayer instanceof FootballPlayer )
				((FootballPlayer)mCurPlayer).parseDepthChartPosition(atts);
		
	} else if (mSportCode == 9 && name.equals(tagACTIONSOCCERSUBST)) {
			
			if(mCurEvent!= null && mCurEvent instanceof SoccerEvent) {
				SportsAction action = new SoccerSubstitution(atts);
				// Each soccer or football action is appended to the current event and becomes the
				// active object, so nested properties and assisting players attach to the action.
				mCurEvent.addEventAction(action);
				mActiveObject = action;
			}
			
		} else if (mSportCode == 9 && name.equals(tagACTIONSOCCERSCORE)) {
			
			if(mCurEvent!= null && mCurEvent instanceof SoccerEvent) {
				 
				SportsAction action = new SoccerScore(atts);
				mCurEvent.addEventAction(action);
				mActiveObject = action;
			}
			
		}  else if (mSportCode == 9 && name.equals(tagACTIONSOCCERSCOREATT)) {
			if(mCurEvent!= null && mCurEvent instanceof SoccerEvent) {
				 
				SportsAction action = new SoccerScoreAttempt(atts);
				mCurEvent.addEventAction(action);
				mActiveObject = action;
			}	
		}  else if (mSportCode == 9 && name.equals(tagACTIONSOCCERPENALTY)) {
			
			if(mCurEvent!= null && mCurEvent instanceof SoccerEvent) {
				 
				SportsAction action = new SoccerPenalty(atts);
				mCurEvent.addEventAction(action);
				mActiveObject = action;
			}
			
		} else if(mSportCode == 1  &&
				name.equals(tagACTIONFOOTBALLSCORE)) {
			
			if(mCurEvent!= null && mCurEvent instanceof FootballEvent) {
				 
				SportsAction action = new FootballScore(atts);
				mCurEvent.addEventAction(action);
				mActiveObject = action;
			}
			
		} else if(mSportCode == 1  &&
				name.equals(tagACTIONFOOTBALLPLAY)) {
			
			if(mCurEvent!= null && mCurEvent instanceof FootballEvent) {
				 
				SportsAction action = new FootballPlay(atts);
				mCurEvent.addEventAction(action);
				mActiveObject = action;
			}
			
		} else if (mSportCode == 9 && 
				name.equals(tagACTIONSOCCERASSTPLY)) {
			
			// The assisting player is applied only when the latest active object is a soccer
			// score. Inside a substitution or a penalty the element is ignored.
			if(mActiveObject instanceof SoccerScore ) {
				
				((SoccerScore)mActiveObject).setAssistingPlayerId(atts);
			}
			
		} else if (name.equals(tagOUTCOMETOTALS)) {

			if(mCurTeam!=null) mCurTeam.parseOutcomeTotals(atts);

		} else if(name.equals(tagRANK)) {

			if(mCurTeam!=null) mCurTeam.parseRank(atts);

		} else if(name.equals(tagRATING)) {

			if(mCurPlayer!=null) mCurPlayer.parseRating(atts);

		} 
		

	}

	public void endElement(String uri, String name, String qName) throws SAXException {
		
		if (name.equals(tagSPORTSEVENT)) {

			// A closing sports-event is the point where a complete event, with its teams, players,
			// actions and highlights, is handed to the listener.
			if(mListener!=null) mListener.onContentParsed(mCurEvent);
			Diagnostics.d("SportsmlHandler","minutes-elapsed = "+mCurEvent.getPropertyValue("minutes-elapsed"));
			// Clearing the event lets teams and players that come after it attach to the round or
			// be delivered on their own.
			mCurEvent=null;
		} else if (name.equals(tagHIGHLIGHT)) {
			
			// Highlights with no text, or with no event open, are dropped. The buffer and class
			// are reset in both cases.
			if(sbHighlight.length() > 0 && mCurEvent != null)
			{
				mCurEvent.addHighlight(sHighlightClass, sbHighlight);				
			}
			sHighlightClass=null;
			sbHighlight = null;
			inHighlight = false;
			
		} else if (name.equals(tagTEAM)) {

			// A team is delivered alone only when it was not part of an event; teams inside an
			// event are delivered as part of that event.
			if(mListener!=null && mCurEvent==null) mListener.onContentParsed(mCurTeam);
			mCurTeam = null;
		
		} else if (name.equals(tagPLAYER)) {
			
 			// Only the player pointer is cleared, so later elements inside the same team go back
 			// to the team.
 			mCurPlayer=null;
		
		}
	}

	public void characters(char ch[], int start, int length) {
		
		// Text is collected only inside a highlight. The parser may split one text run into
		// several calls, and each part is appended in order.
		if( inHighlight)
		{
			sbHighlight.append(ch, start, length);
		}
	}
}
