package com.handmark.mpp.data.sports;

import org.xml.sax.Attributes;

/**
 * One sports-content-code element, such as the conference or division of a team.
 */
public class SportsContentCode
{
	String mType = "";
	private String mValue = "";

	public SportsContentCode(Attributes atts)
	{
		String type = atts.getValue("code-type");
		if (type != null)
			mType = type;
		// The readable code-name is shown; the code-key stands in when no name is given.
		String value = atts.getValue("code-name");
		if (value == null || value.length() == 0)
			value = atts.getValue("code-key");
		if (value != null)
			mValue = value;
	}

	public String getValue()
	{
		return mValue;
	}
}
