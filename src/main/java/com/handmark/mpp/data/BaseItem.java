package com.handmark.mpp.data;

import java.util.ArrayList;

/**
 * A list item of any kind. Subclasses are stored by class name (getClassName) and rebuilt by
 * reflection, so each needs a public no-argument constructor and should return its own class from
 * clone.
 */
public class BaseItem extends Story
{
	private ArrayList<Enclosure> mTinyImages = null;

	public BaseItem()
	{
	}

	public BaseItem(BaseItem item)
	{
		super(item);
	}

	/**
	 * A copy made with the Story copy constructor, so enclosures and observers are shared.
	 */
	@Override
	public BaseItem clone()
	{
		return new BaseItem(this);
	}

	/**
	 * Every item in a bookmark is a BaseItem, so the source found for a dup item is one too.
	 */
	@Override
	public BaseItem resolveDupItem()
	{
		return (BaseItem) super.resolveDupItem();
	}

	public String getClassName()
	{
		return getClass().getName();
	}

	public String getId()
	{
		return Id;
	}

	public String getBookmarkId()
	{
		return Bookmark;
	}

	public String getFeedId()
	{
		return Feed;
	}

	public String getTitleRaw()
	{
		return TitleHtml;
	}

	public String getAbstractText()
	{
		return Story;
	}

	public String getHtmlText()
	{
		return HtmlText;
	}

	public String getItemLink()
	{
		return Link;
	}

	/**
	 * The parsed sports event or team, or null for other items.
	 */
	public Object getSportsContent()
	{
		return isSportsContent() ? getParsedContent() : null;
	}

	public boolean isFacebook()
	{
		return false;
	}

	public boolean isYouTube()
	{
		return hasAttributeKey(Group.youtube);
	}

	public boolean isFullStoryDirect()
	{
		return hasAttributeKey(Group.fs_direct);
	}

	public boolean hasImages()
	{
		return getImageCount() > 0;
	}

	/**
	 * The picture shown with the article: its first full-size image.
	 */
	public Enclosure getArticleImage()
	{
		return getFirstImage();
	}

	public Enclosure getEnclosureAt(int idx)
	{
		return getEnclouserAt(idx);
	}

	public Enclosure getEnclosureWithUrl(String url)
	{
		Enclosure encl;
		for (int i = 0; (encl = getEnclouserAt(i)) != null; i++)
		{
			if (encl.getUrl().equals(url)) return encl;
		}
		return null;
	}

	/**
	 * The position among getImages(), as the image viewer counts; -1 when not an image of this item.
	 */
	public int getImageEnclosurePosition(Enclosure encl)
	{
		return getImages().indexOf(encl);
	}

	/**
	 * The URL of the first application enclosure (a link that opens an app), or null.
	 */
	public String getApplicationUrl()
	{
		Enclosure encl;
		for (int i = 0; (encl = getEnclouserAt(i)) != null; i++)
		{
			if (encl.isApplication()) return encl.getUrl();
		}
		return null;
	}

	/**
	 * One small version of each image, in the order of getImages(), so a position in either list
	 * names the same picture. Made once, and again when the images change.
	 */
	public ArrayList<Enclosure> getTinyImages()
	{
		ArrayList<Enclosure> images = getImages();
		if (mTinyImages == null || mTinyImages.size() != images.size())
		{
			mTinyImages = new ArrayList<Enclosure>();
			for (Enclosure image : images)
			{
				Enclosure tiny = new Enclosure("image-tiny", image.getUrl(), Id);
				tiny.setBookmark(Bookmark);
				mTinyImages.add(tiny);
			}
		}
		return mTinyImages;
	}

	/**
	 * Estimated memory use in characters and image bytes, for the cache limits.
	 */
	public int sizeof()
	{
		int size_in_bytes = Id.length() + Bookmark.length() + Feed.length() + TitleHtml.length()
				+ Story.length() + HtmlText.length() + Link.length();
		Enclosure encl;
		for (int i = 0; (encl = getEnclouserAt(i)) != null; i++)
		{
			size_in_bytes += encl.sizeof();
		}
		return size_in_bytes;
	}

	private boolean hasAttributeKey(String key)
	{
		String attrs = getAttributes();
		if (attrs.length() < 2) return false;
		for (String ele : attrs.substring(1, attrs.length() - 1).split(","))
		{
			if (ele.equals(key)) return true;
		}
		return false;
	}
}
