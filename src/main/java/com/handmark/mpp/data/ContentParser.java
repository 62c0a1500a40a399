package com.handmark.mpp.data;

/**
 * Turns the text of an item into structured content, which it hands to the item through
 * Story.setParsedContent.
 */
public abstract class ContentParser
{
	public abstract void parse(byte[] data, Story story);
}
