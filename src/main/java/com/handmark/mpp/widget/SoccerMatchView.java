/*
 * Fills the soccer match layout from the current story's parsed SoccerEvent on each
 * refreshGameDetails call. Participant 0 is home and participant 1 is away.
 * SoccerScoresAdapter.getMatchStatus supplies the score or time and the state line, getActionIcon
 * decides which actions are listed and with which icon, and the line-ups are rebuilt from each
 * team's players. The static setLogo and onLogoReady are shared with FootballGameView. setLogo
 * registers the listener when a logo is not yet loaded; that listener's onImageReady hands the
 * enclosure to onLogoReady, which sets the bitmap on the host's thread.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.soccer.SoccerAction;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.data.sports.soccer.SoccerPenalty;
import com.handmark.mpp.data.sports.soccer.SoccerScore;
import com.handmark.mpp.data.sports.soccer.SoccerScoreAttempt;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

/**
 * Detail of one soccer match: teams, score and state, the match events newest first (goals,
 * cards, substitutions, missed penalties), the highlights and both line-ups.
 */
public class SoccerMatchView extends SportsView implements Enclosure.ImageReadyListener
{
	public SoccerMatchView(Context context)
	{
		this(context, null);
	}

	public SoccerMatchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.soccer_match_content, this, true);
		storyScroll = (ScrollView) findViewById(R.id.story_scroll);
	}

	@Override
	protected void refreshGameDetails(boolean bResetTab)
	{
		// The story can be gone after a refresh; then the view keeps what it shows.
		Object content = (mStory == null) ? null : mStory.getParsedContent();
		if (!(content instanceof SoccerEvent) || ((SoccerEvent) content).getParticipantCount() < 2)
			return;
		SoccerEvent event = (SoccerEvent) content;
		SoccerTeam hTeam = (SoccerTeam) event.getParticipantByPosition(0);
		SoccerTeam aTeam = (SoccerTeam) event.getParticipantByPosition(1);

		String group = event.getGroup();
		// A match without a group shows its round in the same field.
		setText(R.id.group, group.length() > 0 ? group : event.getRound());
		String site = event.getSiteName().toString();
		// The site is added only when named, as the date followed by ", " and the site; with no
		// site, only the date shows.
		setText(R.id.date, event.getFormatedEventDateShort() + (site.length() > 0 ? ", " + site : ""));
		setText(R.id.home_team, hTeam.getFullName());
		setText(R.id.away_team, aTeam.getFullName());
		// Logos here are 50 dp, larger than the 30 dp used in the list rows.
		setLogo(this, hTeam, (ImageView) findViewById(R.id.home_logo), 50);
		setLogo(this, aTeam, (ImageView) findViewById(R.id.away_logo), 50);
		// Element 0 is the score, the kick-off time or blank; element 1 is the state line, such as
		// the minutes elapsed while in play.
		String[] status = SoccerScoresAdapter.getMatchStatus(getContext(), event);
		setText(R.id.time, status[0]);
		setText(R.id.match_info, status[1]);
		setText(R.id.story_summary, event.getHighlights());

		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout actions = (LinearLayout) findViewById(R.id.event_actions_layout);
		// Cleared before the rows are added, so a refresh does not duplicate them.
		actions.removeAllViews();
		int count = event.getEventActionsCount();
		for (int i = 0; i < count; i++)
		{
			SportsAction action = event.getEventAction(i);
			int resId = getActionIcon(action);
			// Actions getActionIcon gives 0 for are skipped, such as a type 5 attempt that was not
			// missed, or any unknown type.
			if (resId == 0)
				continue;
			SoccerAction sAction = (SoccerAction) action;
			// A card names no team; its player's team is taken then, and none when neither
			// line-up holds the player.
			String playerId = (sAction.getPlayerId() == null) ? "" : sAction.getPlayerId();
			String teamId = sAction.getTeamId();
			// The team id is checked against home, then away. If neither matches, the player is
			// looked up in the away line-up first, then home. A null player id is replaced with ""
			// before these lookups.
			Team team = hTeam.getID().equals(teamId) ? hTeam : aTeam.getID().equals(teamId) ? aTeam
					: (aTeam.getPlayerById(playerId) != null) ? aTeam : (hTeam.getPlayerById(playerId) != null) ? hTeam : null;
			Player player = (team == null) ? null : team.getPlayerById(playerId);
			// A name from the line-up wins; the name carried on the action is used when no team or
			// player matched.
			String name = (player != null) ? player.getFullName() : sAction.getPlayerName();
			String desc = sAction.getActionDesc();
			View row = inflater.inflate(R.layout.playerstat_item, null);
			((ImageView) row.findViewById(R.id.icon)).setImageResource(resId);
			((TextView) row.findViewById(R.id.minutes)).setText(sAction.getMinutesElapsed());
			((TextView) row.findViewById(R.id.name)).setText((name == null ? "" : name)
					+ (desc.length() > 0 ? " - " + desc : "") + (team == null ? "" : " (" + team.getFullName() + ")"));
			// For example, a listed player's action with description "Penalty" reads "name -
			// Penalty (team)"; each part is left out when it is empty.
			actions.addView(row);
		}

		// Each line-up column is cleared and rebuilt from its team.
		fillLineup((LinearLayout) findViewById(R.id.home_lineup), hTeam);
		fillLineup((LinearLayout) findViewById(R.id.away_lineup), aTeam);
	}

	private void setText(int id, CharSequence text)
	{
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * The small icon of an action, 0 for one that is not listed: type 2/3 substitution in/out,
	 * 4 goal (regular, own goal, penalty), 5 missed penalty, 6 card.
	 */
	private static int getActionIcon(SportsAction action)
	{
		switch (action.getActionType())
		{
		case 2:
			return R.drawable.sub_in_sm;
		case 3:
			return R.drawable.sub_out_sm;
		case 4:
			// Own goals get their own icon; penalty and shootout goals share the penalty icon.
			int type = ((SoccerScore) action).getScoreAttemptType();
			if (type == SoccerScore.OWNGOAL)
				return R.drawable.own_goal_sm;
			if (type == SoccerScore.PENALTY || type == SoccerScore.SHOOTOUT)
				return R.drawable.penalty_sm;
			return R.drawable.goal_sm;
		case 5:
			// A type 5 attempt is listed only when missed; any other result returns 0 and the row
			// is skipped.
			return (((SoccerScoreAttempt) action).getScoreAttemptResult() == SoccerScoreAttempt.MISSED) ? R.drawable.penalty_missed_sm : 0;
		case 6:
			SoccerPenalty penalty = (SoccerPenalty) action;
			if (penalty.getPenaltyLevel() == SoccerPenalty.REDCARD)
				return R.drawable.red_card_sm;
			if (penalty.getPenaltyLevel() == SoccerPenalty.YELLOWCARD)
				return (penalty.getCautionValue() == 2) ? R.drawable.yellow_red_sm : R.drawable.yellow_card_sm;
			// Any other penalty level falls back to the penalty icon.
			return R.drawable.penalty_sm;
		default:
			return 0;
		}
	}

	/**
	 * Team name, then the starters, the substitutes and the coaches, each under its label.
	 */
	private void fillLineup(LinearLayout layout, SoccerTeam team)
	{
		layout.removeAllViews();
		addLineupRow(layout, team.getFullName(), null);
		addLineupGroup(layout, getResources().getString(R.string.sports_starter), team.getStarters());
		addLineupGroup(layout, getResources().getString(R.string.sports_bench), team.getSubstitutes());
		addLineupGroup(layout, getResources().getString(R.string.coach), team.getCoaches());
	}

	private void addLineupGroup(LinearLayout layout, String label, ArrayList<Player> players)
	{
		// An empty group adds nothing, not even its label row.
		if (players.size() == 0)
			return;
		addLineupRow(layout, label, null);
		for (Player player : players)
		{
			// A player without a uniform number shows only the name; number "9" puts "#9 " before
			// the name.
			String number = player.getPropertyValue("uniform-number");
			addLineupRow(layout, (number.length() > 0 ? "#" + number + " " : "") + player.getFullName(), player);
		}
	}

	/**
	 * A label row is drawn smaller than a player row.
	 */
	private void addLineupRow(LinearLayout layout, String text, Player player)
	{
		TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.lineup_item, layout, false);
		row.setText(text);
		if (player == null)
		{
			// 12 in setTextSize's default unit, sp; this sets the team name and group labels apart
			// from player rows.
			row.setTextSize(12);
		}
		layout.addView(row);
	}

	/**
	 * Shows a team logo of the given size now if loaded; otherwise the listener is told when it
	 * is, and the logo stays hidden until then.
	 */
	static void setLogo(Enclosure.ImageReadyListener listener, Team team, ImageView logo, int dips)
	{
		Enclosure enc = team.getParticipantLogoEnclosure();
		if (enc == null)
		{
			// INVISIBLE keeps the logo's space, so the row's layout does not shift when there is
			// no logo.
			logo.setVisibility(View.INVISIBLE);
			return;
		}
		int pixels = Utils.getPixels(logo.getContext(), dips);
		enc.setImageSize(pixels, pixels);
		Bitmap bitmap = enc.getBitmap();
		if (bitmap != null)
		{
			logo.setImageBitmap(bitmap);
			logo.setVisibility(View.VISIBLE);
		}
		else
		{
			// Hidden until loaded. The ImageView is passed with the listener so that onLogoReady
			// can find it through item.imageView.
			logo.setVisibility(View.INVISIBLE);
			enc.setImageReadyListener(listener, logo);
		}
	}

	/**
	 * May arrive off the UI thread; the logo is set on the host's thread.
	 */
	static void onLogoReady(View host, final Enclosure item)
	{
		// Read before setImageReadyListener(null, null), which is also given null for the view.
		final View view = item.imageView;
		item.setImageReadyListener(null, null);
		// View.post runs the Runnable on the UI thread, so the bitmap is set there even when the
		// load finished on another thread.
		host.post(new Runnable()
		{
			public void run()
			{
				Bitmap bitmap = item.getBitmap();
				// Nothing changes if the stored view is not an ImageView or no bitmap is available
				// when the Runnable runs.
				if (view instanceof ImageView && bitmap != null)
				{
					((ImageView) view).setImageBitmap(bitmap);
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void onImageReady(Enclosure item)
	{
		onLogoReady(this, item);
	}

	/**
	 * A failed load is ignored, and the logo stays invisible.
	 */
	public void onImageError(Enclosure item, int errorcode)
	{
	}
}
