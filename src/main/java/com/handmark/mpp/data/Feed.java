/*
 * Describes one feed subscription: inherited id, label and attributes, plus link, web address,
 * token, bookmark id and several flags, stored in the ISerializable stream format. Serialize
 * always writes the newer layout. Deserialize reads that layout when the version is 80 or above
 * and an older layout otherwise. Field order in Serialize must match the version-80 branch
 * exactly, or every later field is misread.
 */
package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Feed extends Group implements ISerializable {

    public String	 		SubjectId = "";
    public String			Link = "";
    public String			Web = "";
    private String			LongName = "";
    private String			Token = "";
    public String 			BookmarkId = "";
    public boolean 			Subscribed = false;

    private boolean			bExact = false;
    private boolean			bDefault = false;
    private boolean 		bFromParent = false;
    private boolean			bBrowseable = false;
    private boolean			bHeadline = false;
    
    /**
     * Not written by Serialize, so image data does not survive a save and load.
     */
    public byte[]			ImageBytes = null;
    public int				ImageByteCount = 0;

    
    public Feed()
    {
    	super();
    }
    public Feed(String id, String label)
    {
    	Id = id;
    	Label = label;
    }
    public void setBookmarkId(String bookmarkId)
    {
        BookmarkId = bookmarkId;
    }
    public void  setExact(boolean exact)
    {
        bExact = exact;
    }
    public boolean isExact()
    {
        return bExact;
    }
    
    public void  setHeadline(boolean headline)
    {
        bHeadline = headline;
    }
    public boolean isHeadline()
    {
        return bHeadline;
    }
 
    public String getToken()
    {
        return Token;
    }
    /**
     * Null is ignored and the previous token kept, so Token never becomes null.
     */
    public void setToken(String value)
    {
    	if (value != null)
    		Token = value;
    }
    
    public boolean isBrowseable()
    {
        return bBrowseable;
    }
    public void setBrowseable(boolean value)
    {
        bBrowseable = value;
    }
 
    public boolean isDefault()
    {
        return bDefault;
    }
    public void setDefault(boolean value)
    {
        bDefault = value;
    }
    public boolean fromParentAccount()
    {
        return bFromParent;
    }
    public void setFromParentAccount(boolean value)
    {
        bFromParent = value;
    }
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Bookmark:").append(BookmarkId).append("  Feed:").append(Label);
        return sb.toString();
    }
    
    public boolean Deserialize(DataInputStream reader, int version) throws IOException 
    {
    	// The old layout has three ignored strings and stores the exact flag as text equal to
    	// "true". It has no headline flag, so bHeadline keeps its current value.
    	if (version < 80)
    	{
	        Id = reader.readUTF();
	        LongName = reader.readUTF();
	        Label = reader.readUTF();
	        reader.readUTF();
	        bExact = (reader.readUTF().equals("true"));
	        reader.readUTF();
	        Link = reader.readUTF();
	        Web = reader.readUTF();
	        Token = reader.readUTF();
	        reader.readUTF();
	        BookmarkId = reader.readUTF();
	        setAttribute(reader.readUTF());
	        bDefault = reader.readBoolean ();
	        bFromParent = reader.readBoolean ();
	        bBrowseable = reader.readBoolean ();
    	}
    	else
    	{
	        // Reads the fields in the same order Serialize writes them.
	        Id = reader.readUTF();
	        LongName = reader.readUTF();
	        Label = reader.readUTF();
	        Link = reader.readUTF();
	        Web = reader.readUTF();
	        Token = reader.readUTF();
	        BookmarkId = reader.readUTF();
	        setAttribute(reader.readUTF());
	        bExact = reader.readBoolean ();
	        bDefault = reader.readBoolean ();
	        bFromParent = reader.readBoolean ();
	        bBrowseable = reader.readBoolean ();
	        bHeadline = reader.readBoolean ();	        
    	}
        
        return true;
    }
  	
    public boolean Serialize(DataOutputStream writer) throws IOException 
    {
        writer.writeUTF (Id);
        writer.writeUTF (LongName);
        writer.writeUTF (Label);
        writer.writeUTF (Link);
        writer.writeUTF (Web);
        writer.writeUTF (Token);
        writer.writeUTF (BookmarkId);
        // attrs is the inherited attribute string, read back through setAttribute.
        writer.writeUTF (attrs);
        writer.writeBoolean(bExact);
        writer.writeBoolean(bDefault);
        writer.writeBoolean(bFromParent);
        writer.writeBoolean(bBrowseable);
        writer.writeBoolean(bHeadline);
        
        return true;
    }
}
