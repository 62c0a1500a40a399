package com.handmark.facebook;

/**
 * A Facebook user as Graph names one: an id and a name, for example a "from" or a like.
 */
public class FacebookSimpleItem
{
	public String id = "";
	public String name = "";

	public String getName()
	{
		return name;
	}
}
