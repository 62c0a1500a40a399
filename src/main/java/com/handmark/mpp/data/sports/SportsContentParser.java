package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.ContentParser;
import com.handmark.mpp.data.ParsedContentListener;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.SportsmlHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses the SportsML carried by a story with SportsmlHandler, under the sport code of the
 * subclass. The first finished event, or the first team outside an event, becomes the story's
 * parsed content.
 */
public class SportsContentParser extends ContentParser
{
	private static final String TAG = "mpp:SportsContentParser";

	public SportsContentParser()
	{
	}

	protected int getSportsCode()
	{
		return 0;
	}

	@Override
	public void parse(byte[] content, Story story)
	{
		// One parser instance may serve several stories at once, so the result is kept per call.
		final SportsObject[] result = new SportsObject[1];
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// SportsmlHandler matches local names, which a namespace-aware parser supplies.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new ByteArrayInputStream(content), new SportsmlHandler(getSportsCode(), new ParsedContentListener()
			{
				public void onContentParsed(SportsObject object)
				{
					if (result[0] == null)
						result[0] = object;
				}
			}));
		}
		catch (Exception e)
		{
			Diagnostics.w(TAG, e);
		}
		// Content found before a parse error is still kept.
		if (result[0] != null)
			story.setParsedContent(result[0]);
	}
}
