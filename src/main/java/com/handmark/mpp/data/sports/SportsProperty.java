package com.handmark.mpp.data.sports;

import org.xml.sax.Attributes;

/**
 * A named value: a sports-property element (formal-name, value), an attribute kept from a
 * metadata element, or one column of a player's stat group. mvalue and value hold the same text.
 */
public class SportsProperty
{
	private static final String formal_name = "formal-name";
	private static final String attrValue = "value";

	public String mformal_name = "";
	public String mvalue = "";
	public String value = "";

	public SportsProperty(Attributes atts)
	{
		this(atts.getValue(formal_name), atts.getValue(attrValue));
	}

	public SportsProperty(String name, String val)
	{
		mformal_name = name;
		mvalue = val;
		value = val;
	}
}
