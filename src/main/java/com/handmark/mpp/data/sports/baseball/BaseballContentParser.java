/*
 * Specializes SportsContentParser only by answering getSportsCode with the fixed value 2.
 */
package com.handmark.mpp.data.sports.baseball;

import com.handmark.mpp.data.sports.SportsContentParser;

public class BaseballContentParser extends SportsContentParser {

	@Override
	protected int getSportsCode() {
		return 2;
	}

}
