/*
 * Renders soccer standings rows for a list. It registers a soccer team parser, sorts items by feed
 * and then by position, and builds or reuses a row view for each item. A BaseItem whose parsed
 * content is a SoccerTeam fills a holder-backed row, showing the team logo when its bitmap is
 * ready and a placeholder otherwise. The column-header action item gets a header view, and every
 * other case falls back to the superclass view.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.sports.soccer.SoccerContentParser;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.Comparator;
import java.util.List;

public class SoccerStandingsAdapter extends SportsStandingsAdapter {
	private static final String TAG = "mpp:SoccerStandingsAdapter";

	public SoccerStandingsAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
		// Each construction registers a new SoccerContentParser for "sports-soccer-teams" content
		// on the shared factory instance.
		ContentParserFactory.getInstance().registerParser("sports-soccer-teams", new SoccerContentParser());		
	}

	protected void onSortItems(List<BaseItem> items) {
		java.util.Collections.sort(items, new SortPosition());
	}	
	/**
	 * Orders by feed id string, then by ascending position within one feed; for example, items of
	 * feed "a" at positions 3 and 1 come out with position 1 first, and all of feed "a" precedes
	 * feed "b".
	 */
	class SortPosition implements Comparator<BaseItem> {
		public int compare(BaseItem object1, BaseItem object2) 
		{
			if (object1.getFeedId().equals(object2.getFeedId()))
			{
				if (object1.getPosition() > object2.getPosition())
					return 1;
				else if (object1.getPosition() < object2.getPosition())
					return -1;
				// Equal positions compare as equal, and since Collections.sort is stable, such
				// items keep their incoming order.
				return 0;
			}
			return object1.getFeedId().compareTo(object2.getFeedId());
		}		
	} 
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View newView = null;
		
		Object item = getItem(position);
		// A null item is only logged; it fails both instanceof checks below, so the superclass
		// builds its view.
		if (item == null)
		{
			Diagnostics.e(TAG, "item at position [" + position + " ] is NULL");
		}
		if (item instanceof BaseItem)
		{
			BaseItem nItem = (BaseItem)item;
			if (nItem.getParsedContent() instanceof SoccerTeam)
			{
				SoccerTeam team = (SoccerTeam)nItem.getParsedContent();
				StandingsViewHolder holder;
				// A recycled view is reused only if its tag is a holder, because convertView may
				// also be a header row or a row built by the superclass.
				if (convertView != null && convertView.getTag() instanceof StandingsViewHolder)
				{
					holder = (StandingsViewHolder)convertView.getTag();
					newView = convertView;
				}
				else
				{
					newView = mLayoutInflater.inflate(R.layout.soccer_standings_item, null);
					holder = new StandingsViewHolder();
					holder.team_logo = (ImageView)newView.findViewById(R.id.team_logo);
					holder.team_name = (TextView)newView.findViewById(R.id.team_name);
					holder.team_pts = (TextView)newView.findViewById(R.id.soccer_pts);
					holder.team_p = (TextView)newView.findViewById(R.id.soccer_p);
					holder.team_w = (TextView)newView.findViewById(R.id.soccer_w);
					holder.team_d = (TextView)newView.findViewById(R.id.soccer_d);
					holder.team_l = (TextView)newView.findViewById(R.id.soccer_l);
					newView.setTag(holder);
				}
				
				if (team.hasParticipantLogo())
				{
					Enclosure imageEnclosure = team.getParticipantLogoEnclosure();
					if (imageEnclosure != null)
					{
						
						// One size converted by Utils.getPixels from 30 is set as both width and
						// height before the bitmap is requested.
						int pixels = Utils.getPixels(mContext, 30);
						imageEnclosure.setImageSize(pixels, pixels);
						Bitmap bitmap = imageEnclosure.getBitmap();
						if (bitmap != null)
						{
							holder.team_logo.setImageBitmap(bitmap);
						}
						else
						{
					        // With no bitmap yet, the placeholder is shown, the view's tag is set
					        // to the enclosure's item id, and this adapter is registered with the
					        // enclosure as the image-ready listener for that view.
					        initHandler();
							holder.team_logo.setTag(imageEnclosure.getItemId());							
							holder.team_logo.setImageResource(R.drawable.onebyone);
							imageEnclosure.setImageReadyListener(this, holder.team_logo);
						}
					}
				}
				else
				{
					// Clearing the tag keeps a recycled view from carrying an item id left by an
					// earlier row.
					holder.team_logo.setTag("");
					holder.team_logo.setImageResource(R.drawable.onebyone);
				}
				
				holder.team_name.setText(team.getFullName());
				holder.team_pts.setText(team.getStandingPoints());
				holder.team_p.setText(team.getEventsPlayed());
				holder.team_w.setText(team.getWins());
				holder.team_d.setText(team.getTies());
				holder.team_l.setText(team.getLosses());
			}
		}
		else if (item instanceof ListActionItem)
		{
			ListActionItem lItem = (ListActionItem)item;
			if (lItem.Id.equals("ActionGroupColumnHeader"))
			{
				// Header rows are recognised for reuse by view id rather than by tag.
				if (convertView != null && convertView.getId() == R.id.soccer_standings_header)
				{
					newView = convertView;
				}
				else
				{
					newView = mLayoutInflater.inflate(R.layout.soccer_standings_header, null);
				}
			}
		}
		// This is reached for BaseItems without SoccerTeam content, for action items other than
		// the column header, and for any other item type.
		if (newView == null)
		{
			newView = super.getView(position, convertView, parent);
		}
		return newView;
	}
	
	static class StandingsViewHolder {
		ImageView team_logo;
		TextView team_name;
		TextView team_pts;
		TextView team_p;
		TextView team_w;
		TextView team_d;
		TextView team_l;
	}
}
