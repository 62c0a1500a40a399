/*
 * Holds the common fields of an attachment (item and bookmark ids, type, URL, content, a numeric
 * id and a caller tag) with accessors and a binary form. Subclasses extend sizeof, Serialize and
 * Deserialize by calling these first and then appending their own data, so the base fields always
 * come first in the stream.
 */
package com.handmark.mpp.data;

import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class EnclosureBase
{
	/**
	 * The strings start empty and the constructors skip null arguments, so they stay non-null
	 * unless a setter passes null.
	 */
	protected String      ItemId="";
	protected String      Bookmark="";
	protected String      Type="";
	protected String      Content="";
	protected String      Url="";
	protected Object	  mTag = null;
	protected int 		  id = 0;

	public       View               imageView = null;

	
	public EnclosureBase()
	{
	}

	public EnclosureBase(String _type, String _url, String _itemId)
	{
		if(_itemId != null)
			ItemId = _itemId;

		if (_type != null)
		{
			Type = _type;
		}

		if (_url != null)
		{
			Url = _url;
		}
	}

	
	public EnclosureBase(String _type, String _url, String _content, String _itemId, String _bookmarkId)
	{
		if(_itemId != null)
			ItemId = _itemId;

		if(_bookmarkId != null)
			Bookmark = _bookmarkId;

		if (_type != null)
		{
			Type = _type;
		}

		if (_url != null)
		{
			Url = _url;
		}

		if (_content != null)
		{
			Content = _content;
		}
	}
	
	@Override
	public String toString()
	{
		return "Enclosure id=" + id + " ItemId="+ ItemId;
	}

	/**
	 * Counts the characters of Content and Url, not encoded bytes.
	 */
	public int sizeof()
	{
		int size_in_bytes = 0;
		
		if(Content != null)
			size_in_bytes += + Content.length();
		
		if(Url != null)
			size_in_bytes += Url.length();
		
		return size_in_bytes;
	}
	
	public void setType(String type)
	{
		Type = type;
	}
	
	public String getItemId() { return ItemId; }

	public void setItemId(String id) { ItemId = id; }

	public void setBookmark(String bookmarkId) { Bookmark = bookmarkId; }

	public int getID(){return id;}

	public void setID(int idx){ id = idx;}

	public void setContent(String content)
	{
		Content = content;
	}
	
	public String getContent() { return Content; }
	
	public void setUrl(String url)
	{
		Url = url;
	}

	public String getUrl() { return Url; }

	public String getType() { return Type; }
	
	public Object getTag()
	{
		return mTag;
	}
	
	public void setTag(Object tag)
	{
		mTag = tag;
	}
	
	

	/**
	 * Reads id, Type, Url and Content in the order Serialize writes them. ItemId, Bookmark and the
	 * tag are not stored and keep their current values.
	 */
	public void Deserialize(DataInputStream reader, int version) throws IOException
	{
		id = reader.readInt();

		Type = reader.readUTF();
		
		Url = reader.readUTF();
		
		Content = reader.readUTF();
	}
	
	/**
	 * writeUTF throws on a null string, so these fields must be non-null here, as the empty
	 * defaults ensure unless a setter replaced them.
	 */
	public void Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeInt(id);

		writer.writeUTF(Type);
		
		writer.writeUTF(Url);
		
		writer.writeUTF(Content);
	}
}
