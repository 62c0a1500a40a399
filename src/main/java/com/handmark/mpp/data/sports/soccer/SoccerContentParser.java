/*
 * Soccer parser that adds nothing to SportsContentParser except the sport code 9.
 */
package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.sports.SportsContentParser;

public class SoccerContentParser extends SportsContentParser
{
	@Override
	protected int getSportsCode() {
		return 9;
	}
}
