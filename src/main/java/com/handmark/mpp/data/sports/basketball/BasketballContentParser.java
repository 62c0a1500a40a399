/*
 * Specializes SportsContentParser only by answering getSportsCode with the fixed value 3.
 */
package com.handmark.mpp.data.sports.basketball;

import com.handmark.mpp.data.sports.SportsContentParser;

public class BasketballContentParser extends SportsContentParser {

	@Override
	protected int getSportsCode() {
		return 3;
	}

}
