/*
 * Specializes SportsContentParser only by answering getSportsCode with the fixed value 1.
 */
package com.handmark.mpp.data.sports.football;

import com.handmark.mpp.data.sports.SportsContentParser;

public class FootballContentParser extends SportsContentParser {

	@Override
	protected int getSportsCode() {
		return 1;
	}

}
