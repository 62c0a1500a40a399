/*
 * Represents a media attachment whose image is loaded lazily: getBitmap looks for bytes in memory,
 * then in an image cache keyed by URL and pixel size, and decodes them. When nothing usable is
 * found, it queues a Runnable that downloads the image through MppImage. The download stores the
 * bytes in the cache and notifies the registered ImageReadyListener, which can then call getBitmap
 * again to decode them. Type strings classify the attachment and decide which branches apply, and
 * only thumbnails carry their bytes through Serialize and Deserialize. Repeated decode failures or
 * 4xx answers mark the image invalid so it is not requested again.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppImage;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Enclosure extends EnclosureBase
{
	private static final String ICON = "icon://";
	private static final String TAG = "mpp:Enclosure";
	/**
	 * Filled once from the imageserversubst property, split on a comma into a search text and its
	 * replacement. If the property doesn't split into exactly two parts, the search text becomes
	 * empty and the replacement stays null, so no substitution is done and the property is not
	 * read again.
	 */
	private static String IMGSRVR_SUBST = null;
	private static String IMGSRVR_REPLACE = null;
	
	private byte[] ImageBytes = null;
	private boolean mPhotoItem = false;
	private boolean mBypassImageServer = false;
	/**
	 * Once set, getBitmap stops queueing downloads for this enclosure; nothing in this class
	 * clears it.
	 */
	private boolean mImageIsInvalid = false;
	/**
	 * Counts decode failures since the last successful decode and is reset to zero on success.
	 */
	private int mDecodeAttempts = 0;
	
	public interface ImageReadyListener
	{
		public void onImageReady(Enclosure enclosure);
		public void onImageError(Enclosure enclosure, int statusCode);
	}
	
	private ImageReadyListener imageListener = null;
	
	// Set the size of the bitmap the image server should output in pixels
	private int nWidth = 0;
	private int nHeight = 0;
	
	/**
	 * Download task handed to RunnableManager; it reads the enclosure's Url, Type and size fields
	 * when it runs and writes ImageBytes and mImageIsInvalid back.
	 */
	private final Runnable mImageRunnable = new Runnable()
	{
		
		// Builds an identity from the URL hash, its length and at most its last 16 characters
		// after the last slash, with '?' written as 'Q'. For example, a 30-character Url whose
		// last slash is at index 20 gives max(21, 14) = 21, so the tail is the name after the
		// slash.
		@Override
		public String toString()
		{
			int nSubUrl = 16;
			int nUrlLen = Url.length();
			if(nSubUrl > nUrlLen)
			{
				nSubUrl = nUrlLen;
			}
			int nLastSlash = Url.lastIndexOf("/")+1;
			StringBuilder sb = new StringBuilder();
			sb.append(Url.hashCode()).append("_");
			sb.append(nUrlLen).append("_");
			sb.append(Url.substring(Math.max(nLastSlash, nUrlLen - nSubUrl)).replace("?", "Q"));
			return sb.toString();
		}
		
		@Override
		public int hashCode()
		{
			return toString().hashCode();
		}

		// Equality and hash follow toString, so the runnables of two enclosures with the same Url
		// compare equal.
		@Override
		public boolean equals(Object comp) {
			return toString().equals(comp.toString());
		}

		public void run() 
		{
			try 
			{
				MppImage ps = null;
				if (Url.startsWith(ICON))
				{
					ps = new MppImage(null, Url, nWidth, nHeight);
				}
				else if (mBypassImageServer || Type.equals("thumb-direct") || Type.equals("image-direct"))
				{
					if(IMGSRVR_SUBST==null)
					{
						String[] temp = Configuration.getProperty("imageserversubst").split(",");
						if (temp != null && temp.length == 2)
						{
							IMGSRVR_SUBST = temp[0];
							IMGSRVR_REPLACE = temp[1];
						}
						else
						{
							IMGSRVR_SUBST = "";
						}
					}

					if (IMGSRVR_REPLACE != null)
					{
						// Rewrites Url itself, so the cache key stored below and looked up by
						// later getBitmap calls uses the substituted URL.
						Url = Url.replace(IMGSRVR_SUBST, IMGSRVR_REPLACE);
					}
					ps = new MppImage(Url);
				}
				else
				{
					ps = new MppImage(null, Url, nWidth, nHeight);
				}
			
				if (ps.Process(true))
				{
					if (ps.Image != null)
					{
						ImageBytes = ps.Image;
						// The key is the URL followed by width, underscore and height, the same
						// form getBitmap looks up, e.g. Url + "300_300" for a 300 pixel square.
						com.handmark.mpp.data.EnclosureImageCache.getInstance().addImage(Url + nWidth + "_" + nHeight, ImageBytes, true);

						if (imageListener != null)
						{
							imageListener.onImageReady(Enclosure.this);
						}
					}
					else
					{
						Diagnostics.w(TAG, "Invalid image returned. (null byte array)");
						if (imageListener != null)
						{
							imageListener.onImageError(Enclosure.this, -1);
						}
						mImageIsInvalid = true;
					}
				}
				else
				{
					// A client error that the server answered (not a timeout) stays, so the image is
					// not queued again.
					int code = ps.getResponseCode();
					if (code >= 400 && code < 500 && code != HttpURLConnection.HTTP_CLIENT_TIMEOUT)
						mImageIsInvalid = true;
					if (imageListener != null)
					{
						imageListener.onImageError(Enclosure.this, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
					}
				}
								
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}					
	};
	
	public Enclosure()
	{
		super();
	}
	
	public Enclosure(String _type, String _url, String _itemId)
	{
		super(_type, _url, _itemId);
	}
	
	public Enclosure(String _type, String _url, String _content, String _itemId, String _bookmarkId)
	{
		super(_type, _url, _content, _itemId, _bookmarkId);
	}
	
	/**
	 * Adds the held image bytes to the base estimate built from Content and Url.
	 */
	public int sizeof()
	{
		int size_in_bytes = super.sizeof();
		
		if(ImageBytes != null)
			size_in_bytes += ImageBytes.length;
		
		return size_in_bytes;
	}
	
	public void setBypassImageServer(boolean bypass)
	{
		mBypassImageServer = bypass;
	}

	public void setImageSize(int width, int height)
	{
		nWidth = width;
		nHeight = height;
	}
	
	public int getImageDecodeAttempts()
	{
		return mDecodeAttempts;
	}
	
	public void setPhotoItem(boolean val)
	{
		mPhotoItem = val;
	}

	/**
	 * Stores the listener the download task calls and the view kept in the base class's imageView
	 * field.
	 */
	public void setImageReadyListener(ImageReadyListener listener, View vi)
	{
		imageListener = listener;
		imageView = vi;
	}
	
	public boolean isImageAvailable()
	{
		return ImageBytes != null;
	}
	public boolean isMatch() 
	{ 
		return Type.equals("sports-soccer-matches-detail") ||
			   Type.equals("sports-football-matches-detail"); 
	}
	
	public boolean isHTML()
	{
		return Type.equals("text/html"); 
	}
	
	public boolean isFullstory()
	{
		return Type.equals("fs"); 
	}
	
	
	public boolean isThumb()
	{
		return Type.equals("thumb") || Type.equals("thumb-direct");
	}
	
	public boolean isTinyImage()
	{
		return Type.equals("image-tiny"); 
	}
	
	public boolean isImage() 
	{ 
		return Type.startsWith("image/") || Type.equals("image-direct"); 
	}
	
	public boolean isVideo() 
	{ 
		return Type.startsWith("video/"); 
	}
	
	public boolean isApplication() 
	{ 
		return Type.startsWith("application/"); 
	}

	public boolean isAudio() 
	{ 
		return Type.startsWith("audio/"); 
	}
	
	/**
	 * Only types starting with image/ drop their bytes; thumbs and direct types keep them.
	 */
	public void imageRemove()
	{
		if (Type.startsWith("image/"))
		{
			ImageBytes = null;
		}
	}

	/**
	 * Returns a bitmap at once if bytes are in memory or in the cache; otherwise it returns null
	 * after queueing a download, unless the image is marked invalid. A zero width or height is
	 * first replaced by a default square size, which also becomes the size requested from the
	 * server.
	 */
	public Bitmap getBitmap()
	{
		Bitmap bitmap = null;
		try
		{
			if (ImageBytes == null)
			{
				// Default image size
				if(nWidth == 0 || nHeight == 0)
				{
					if (mPhotoItem)
					{
						nWidth = Utils.getPixels(Configuration.getApplicationContext(), 150);
						nHeight = nWidth;
					}
					else if (Type.equals("thumb"))
					{
						nWidth = Utils.getPixels(Configuration.getApplicationContext(), Configuration.thumb_image_size());
						nHeight = nWidth;
					}
					else if(Type.equals("image-tiny"))
					{
						nWidth = 80;
						nHeight = nWidth;
					}
					else
					{	
						WindowManager wMgr = (WindowManager) Configuration.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
						DisplayMetrics dm = new DisplayMetrics(); 
						wMgr.getDefaultDisplay().getMetrics(dm);
						// Half the longer screen side, e.g. 960 on a 1080 by 1920 display.
						nWidth = Math.max(dm.widthPixels, dm.heightPixels) / 2;
						nHeight = nWidth;
					}
				}
				// Uses the same key form the download task stores under.
				ImageBytes = com.handmark.mpp.data.EnclosureImageCache.getInstance().getImage(Url+nWidth+"_"+nHeight);
			}

			if (ImageBytes != null)
			{
				if (Diagnostics.getInstance().isEnabled(5))
				{
					Diagnostics.v(TAG, "BitmapFactory.decodeByteArray() length= " + Integer.toString(ImageBytes.length));
				}
				bitmap = BitmapFactory.decodeByteArray(ImageBytes, 0, ImageBytes.length);
				mDecodeAttempts++;
				if (bitmap == null)
				{
					Diagnostics.w(TAG, "BitmapFactory.decodeByteArray returned null");
					// Dropping the bytes sends the image through the download path below; the
					// third consecutive failure marks it invalid instead, so no further request is
					// queued.
					ImageBytes = null;
					if (mDecodeAttempts > 2)
						mImageIsInvalid = true;
				}
				else
				{
					mDecodeAttempts = 0;
				}
			}
			
			if (ImageBytes == null && mImageIsInvalid == false)
			{
				if (Url.startsWith(ICON))
				{
					RunnableManager.getInstance().pushRequestAtFront(mImageRunnable);
				}
				else
				{
					RunnableManager.getInstance().pushRequest(mImageRunnable, Bookmark);
				}
			}		
		}
		catch(OutOfMemoryError e)
		{
			Diagnostics.w(TAG, e);
			// After running out of memory, requests a collection and lets the method return null.
			System.gc();
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// some kind of image is causing decodeByteArray to blow up
			Diagnostics.w(TAG, e);
		}
		catch(RuntimeException e)
		{
			// some kind of bad image is causing image decode to blow up
			Diagnostics.w(TAG, e);			
		}
			
		return bitmap;
	}
	
	

	/**
	 * Reads the base fields first, then, for a thumb, a length and that many bytes, mirroring
	 * Serialize. A length of zero or less leaves ImageBytes unchanged.
	 */
	public void Deserialize(DataInputStream reader, int version) throws IOException
	{
		super.Deserialize(reader, version);
		if (Type.equals("thumb"))
		{
			int bytes = reader.readInt();
			if (bytes > 0)
			{				
				ImageBytes = new byte[bytes];
				reader.readFully(ImageBytes);
			}	
		}
	}
	
	/**
	 * Writes a length of 0 for a thumb with no bytes so that Deserialize still finds the int it
	 * reads.
	 */
	public void Serialize(DataOutputStream writer) throws IOException
	{		
		super.Serialize(writer);
		if (Type.equals("thumb"))
		{	
			if (ImageBytes != null)
			{
				writer.writeInt(ImageBytes.length);
				writer.write(ImageBytes);
			}
			else
			{
				writer.writeInt(0);
			}
		}	
	}
	
	/**
	 * Cache entry: key is filled in when the item is stored, and persist decides whether Serialize
	 * writes it.
	 */
	class ImageItem
	{
		public byte[] ImageBytes = null;
		public boolean persist = false;
		public String key = "";
		
		public ImageItem(byte[] ImageBytes, boolean bPersist)
		{
			this.ImageBytes = ImageBytes;
			persist = bPersist;
		}
	}
	
	/**
	 * Map from key to ImageItem, loaded from enclosureimagecache.dat in the constructor and
	 * written back by SaveCache. imageMap also serves as the lock for adds, lookups and saves.
	 */
	class EnclosureImageCache implements ISerializable
	{
		private static final String FILENAME = "enclosureimagecache.dat";
		
		private HashMap<String, ImageItem> imageMap = new HashMap<String, ImageItem>();
		private boolean bDirty = false;
		
		public EnclosureImageCache()
		{
			CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
			tool.Load(this);
		}
	
		/**
		 * Writes the file only if an add happened since the last save, then clears the flag.
		 */
		public void SaveCache()
		{
			synchronized (imageMap)
			{
				if (bDirty)
				{
					CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
					tool.Save(this);
					bDirty = false;
				}
			}
		}
		
		public void addImage(String key, ImageItem item)
		{
			synchronized (imageMap)
			{
				imageMap.put(key, item);
				item.key = key;
				
				bDirty = true;
			}
		}
		
		public byte[] getImage(String key)
		{
			byte[] item = null;
			
			synchronized(imageMap)
			{
				if(imageMap.containsKey(key))
					item = imageMap.get(key).ImageBytes;
			}
			
			return item;
		}
		
		/**
		 * File format is an int count, then for each entry a UTF key, an int length and the bytes.
		 * Every loaded entry is marked persistent so it is written again.
		 */
		@Override
		public boolean Deserialize(DataInputStream reader, int version) throws IOException
		{
			int count = reader.readInt();
			for (int i=0; i<count; i++)
			{
				String key = reader.readUTF();
				int byte_count = reader.readInt();
				byte[] imageBytes = new byte[byte_count];
				reader.readFully(imageBytes);
				ImageItem item = new ImageItem(imageBytes, true);
				imageMap.put(key, item);
				item.key = key;
			}
			
			return true;
		}
	
		/**
		 * Writes only persistent entries, collecting them first so that their count can precede
		 * them.
		 */
		@Override
		public boolean Serialize(DataOutputStream writer) throws IOException
		{
			ArrayList<ImageItem> items = new ArrayList<ImageItem>();
			Set<String> set = imageMap.keySet();
			Iterator<String> itr = set.iterator();
			while(itr.hasNext())
			{
				String name = itr.next();
				ImageItem item = imageMap.get(name);
				if (item.persist)
				{
					items.add(item);					
				}
			}
			
			writer.writeInt(items.size());
			
			for (ImageItem item : items)
			{
				writer.writeUTF(item.key);
				writer.writeInt(item.ImageBytes.length);
				writer.write(item.ImageBytes);
			}
			
			return true;
		}
	}
}
