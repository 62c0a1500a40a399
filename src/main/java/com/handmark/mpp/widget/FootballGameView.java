/*
 * Fills the football game layout from the current story's parsed FootballEvent each time
 * refreshGameDetails runs. Participant 0 is taken as home and participant 1 as away.
 * FootballScoresAdapter decides whether scores show and gives the state text. SoccerMatchView's
 * logo helpers load the logos, with this view as their listener, so onImageReady can place a logo
 * that arrives late. The line score table and the scoring-play list are cleared and rebuilt on
 * every refresh.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.football.FootballAction;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

/**
 * Detail of one football game: both teams with logo, score and record, the game state, down and
 * possession while the game is on, the score by period, the highlights and the scoring plays.
 */
public class FootballGameView extends SportsView implements Enclosure.ImageReadyListener
{
	public FootballGameView(Context context)
	{
		this(context, null);
	}

	public FootballGameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.football_game_content, this, true);
		// Looked up only after the layout is inflated into this view, because findViewById
		// searches this view's children.
		storyScroll = (ScrollView) findViewById(R.id.story_scroll);
	}

	@Override
	protected void refreshGameDetails(boolean bResetTab)
	{
		// The story can be gone after a refresh; then the view keeps what it shows.
		Object content = (mStory == null) ? null : mStory.getParsedContent();
		// With fewer than two participants, position 0 or 1 would have no team, so such a story
		// also leaves the view as it is.
		if (!(content instanceof FootballEvent) || ((FootballEvent) content).getParticipantCount() < 2)
			return;
		FootballEvent event = (FootballEvent) content;
		Team hTeam = (Team) event.getParticipantByPosition(0);
		Team aTeam = (Team) event.getParticipantByPosition(1);
		boolean bShowScore = FootballScoresAdapter.showScore(event);

		setText(R.id.date, event.getFormatedEventDateShort() + " " + event.getTVChannel());
		// trim drops the trailing space when the record is empty, so only the name is shown.
		setText(R.id.away_team, (aTeam.getFullName() + " " + aTeam.getRecord()).trim());
		setText(R.id.home_team, (hTeam.getFullName() + " " + hTeam.getRecord()).trim());
		// The score boxes are emptied unless showScore is true, which happens only in play, at
		// halftime or when final.
		setText(R.id.away_score, bShowScore ? aTeam.getScore() : "");
		setText(R.id.home_score, bShowScore ? hTeam.getScore() : "");
		SoccerMatchView.setLogo(this, aTeam, (ImageView) findViewById(R.id.away_logo), 30);
		SoccerMatchView.setLogo(this, hTeam, (ImageView) findViewById(R.id.home_logo), 30);
		setText(R.id.time, FootballScoresAdapter.getGameStatus(getContext(), event));

		// While the game is on: e.g. "3rd & 7, Home Team ball".
		String info = "";
		Team possession = event.getTeamInPossession();
		if (event.getEventStatus() == 2 && event.getDown() > 0)
		{
			info = Utils.formatPeriodLong(getContext(), Integer.toString(event.getDown()), 0).trim()
					+ " & " + event.getDistanceFor1stDown();
			if (possession != null)
				info += ", " + possession.getFullName();
		}
		// Set even when empty, so a game that is no longer in play stops showing the down from an
		// earlier refresh.
		setText(R.id.match_info, info);
		setText(R.id.story_summary, event.getHighlights());

		fillLineScore(aTeam, hTeam);

		LinearLayout actions = (LinearLayout) findViewById(R.id.event_actions_layout);
		// Cleared first; without this, each refresh would append the scoring plays a second time.
		actions.removeAllViews();
		int count = event.getEventActionsCount();
		for (int i = 0; i < count; i++)
		{
			FootballAction action = (FootballAction) event.getEventAction(i);
			String desc = action.getActionDesc();
			// Only scoring actions are listed.
			if (desc.length() == 0)
				continue;
			// Null when the team id matches no participant; the row then has no team prefix.
			Team team = (Team) event.getParticipantById(action.getTeamId());
			StringBuilder sb = new StringBuilder();
			// For example, time remaining "2:31" gives the formatted period, a space, "2:31", and
			// then a line break before the team and play.
			sb.append(Utils.formatPeriodLong(getContext(), action.mperiod_value, 4)).append(" ");
			if (action.mperiod_time_remaining != null)
				sb.append(action.mperiod_time_remaining);
			sb.append("\n");
			if (team != null)
				sb.append(team.getFullName()).append(": ");
			sb.append(desc);
			if (action.mcomment != null && action.mcomment.length() > 0)
				sb.append(" - ").append(action.mcomment);
			// Inflated with actions as the parent so the row gets its layout params, but not
			// attached; addView attaches it.
			TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.lineup_item, actions, false);
			row.setText(sb);
			actions.addView(row);
		}
	}

	private void setText(int id, CharSequence text)
	{
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * A header row with the period numbers and "T", then one row per team with its sub-scores
	 * and total.
	 */
	private void fillLineScore(Team aTeam, Team hTeam)
	{
		TableLayout table = (TableLayout) findViewById(R.id.line_score);
		table.removeAllViews();
		// The longer sub-score list sets the column count, and the team with fewer periods gets
		// blank cells.
		int periods = Math.max(aTeam.getSubScoreCount(), hTeam.getSubScoreCount());
		if (periods == 0)
			return;
		// Two extra columns hold the name first and the total last. For example, 5 periods give 7
		// cells: "", "1" to "5", and "T".
		String[] header = new String[periods + 2];
		header[0] = "";
		for (int p = 1; p <= periods; p++)
			header[p] = Integer.toString(p);
		header[periods + 1] = "T";
		addLineScoreRow(table, header);
		for (Team team : new Team[] { aTeam, hTeam })
		{
			String[] cells = new String[periods + 2];
			cells[0] = team.getFullName();
			for (int p = 0; p < periods; p++)
				cells[p + 1] = (p < team.getSubScoreCount()) ? team.getSubScore(p) : "";
			cells[periods + 1] = team.getScore().toString();
			addLineScoreRow(table, cells);
		}
	}

	private void addLineScoreRow(TableLayout table, String[] cells)
	{
		TableRow row = new TableRow(getContext());
		// 4 dp of padding on every side of each cell, converted to pixels once per row.
		int pad = Utils.getPixels(getContext(), 4);
		for (String cell : cells)
		{
			TextView tv = new TextView(getContext());
			tv.setText(cell);
			tv.setPadding(pad, pad, pad, pad);
			row.addView(tv);
		}
		table.addView(row);
	}

	public void onImageReady(Enclosure item)
	{
		// onLogoReady posts to this view, so a logo loaded on another thread is applied on this
		// view's thread.
		SoccerMatchView.onLogoReady(this, item);
	}

	/**
	 * A failed load is ignored, and the logo stays invisible.
	 */
	public void onImageError(Enclosure item, int errorcode)
	{
	}
}
