package com.handmark.mpp.data;

/**
 * One selectable edition: the locale sent as "l" (e.g. "en-US", or a region such as "us") and the
 * label shown for it.
 */
public class Edition
{
	public String locale = "";
	public String Label = "";
}
