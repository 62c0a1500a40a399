package com.handmark.mpp.data;

import com.handmark.mpp.data.sports.SportsObject;

/**
 * Receives each top-level object (an event, or a team outside an event) that SportsmlHandler
 * finishes parsing.
 */
public interface ParsedContentListener
{
	public void onContentParsed(SportsObject content);
}
