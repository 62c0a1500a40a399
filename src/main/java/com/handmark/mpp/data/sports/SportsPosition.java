package com.handmark.mpp.data.sports;

import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

/**
 * One depth-chart-position of a player: the position, the depth (1 for the starter) and the
 * source unit (offense, defense or special-teams), all kept as properties.
 */
public class SportsPosition extends SportsObject
{
	public SportsPosition(Attributes atts)
	{
		super(atts);
		parseMetadata(atts);
	}

	public int getDepth()
	{
		return Utils.ParseInteger(getPropertyValue("depth"));
	}

	public String getSource()
	{
		return getPropertyValue("source");
	}
}
