/*
 * Hockey parser that adds nothing to SportsContentParser except the sport code 6.
 */
package com.handmark.mpp.data.sports.hockey;

import com.handmark.mpp.data.sports.SportsContentParser;

public class HockeyContentParser extends SportsContentParser
{
	@Override
	protected int getSportsCode() {
		return 6;
	}
}
