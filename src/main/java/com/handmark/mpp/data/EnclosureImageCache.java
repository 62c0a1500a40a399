/*
 * Keeps downloaded image bytes in memory under a key derived from each URL, and can also write
 * items marked persistent as files in an images folder on the SD card. Once the running byte total
 * passes a limit, it drops the in-memory bytes of the least recently accessed items. A single,
 * lazily created instance loads its key index through CacheFileTool on first use. The saved index
 * holds only keys and access times, so after a restart items have no bytes until getImage reloads
 * them from disk. imageMap and imageArray hold the same items and change together under the
 * imageMap lock, which also guards mTotalBytesInCache.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class EnclosureImageCache implements ISerializable 
{
	static final String TAG = "mpp:EnclosureImageCache";

	private static final String FILENAME = "enclosureimagecache.dat";
	private static final long MAX_CACHE_SIZE = 2048000;
	private static EnclosureImageCache _SingleInstance = null;
	/**
	 * Sum of the lengths of every ImageBytes array currently held; items whose bytes were evicted
	 * or never loaded add nothing.
	 */
	private long mTotalBytesInCache = 0;
	private static final String images_folder = "images/";
	private String mImageCacheDir; 

	/**
	 * Lookup by key; imageArray holds the same items as a list that checkCacheSize sorts by access
	 * time when it evicts.
	 */
	private HashMap<String, ImageItem> imageMap = new HashMap<String, ImageItem>();
	private ArrayList<ImageItem> imageArray = new ArrayList<ImageItem>();

	/**
	 * Orders items oldest access first, so eviction walks from the least recently used item.
	 */
	class SortChron implements Comparator<ImageItem>{

		public int compare(ImageItem object1, ImageItem object2) {
			return object1.accessed > object2.accessed ? 1 : object1.accessed < object2.accessed ? -1 : 0;
		}

	}

	/**
	 * The class-level lock makes concurrent first callers wait, so only one instance is created
	 * and loaded.
	 */
	public static synchronized EnclosureImageCache getInstance() 
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new  EnclosureImageCache();
			_SingleInstance.LoadFromCache();
		}
		return _SingleInstance;
	}

	protected boolean LoadFromCache() 
	{
		// The directory must be set before Load, because Deserialize (through addImage) and
		// Serialize build file paths from it.
		mImageCacheDir = Configuration.getSDCardRoot() + Configuration.sdlocation() + images_folder;
		CacheFileTool ctool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
		return ctool.Load(this);
	}

	/**
	 * Returns false without writing when no instance has been created yet.
	 */
	public static boolean SaveToCache() 
	{
		if (_SingleInstance != null)
			return (_SingleInstance.InternalSaveToCache());
		return false;
	}

	protected boolean InternalSaveToCache() 
	{
		if (Diagnostics.getInstance().isEnabled(3))
			Diagnostics.i(TAG, "InternalSaveToCache:" + FILENAME);
		// Holding the lock stops adds and evictions from changing imageArray while Serialize
		// iterates over it.
		synchronized(imageMap)
		{	
			CacheFileTool ctool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
			return (ctool.Save(this));
		}
	}

	/**
	 * Drops the in-memory bytes of every item but keeps the items and their files, so later
	 * getImage calls reload from the SD card; a counter that is not zero after every array is
	 * subtracted is logged and reset.
	 */
	public void clear() 
	{
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "clear");
		synchronized(imageMap)
		{	
			for (ImageItem item : imageArray)
			{
				if (item.ImageBytes != null)
				{
					mTotalBytesInCache -= item.ImageBytes.length;
					item.ImageBytes = null;
				}
			}
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache);

			if (mTotalBytesInCache != 0)
			{
				Diagnostics.e(TAG, "cache out of sync!");
				mTotalBytesInCache = 0;
			}
		}		
	}

	public void addImage(String url, byte[] bytes, boolean persist)
	{
		addImage(url, bytes, persist, false);
	}
	/**
	 * A key that already has bytes is left untouched, including its access time, unless replace is
	 * true; otherwise the old entry and its byte count are removed first. Null bytes register an
	 * entry with no data.
	 */
	public void addImage(String url, byte[] bytes, boolean persist, boolean replace)
	{

		boolean bUpdateCache = false;

		synchronized(imageMap)
		{	
			String key = getKey(url);
			if (imageMap.containsKey(key))
			{
				ImageItem existing = imageMap.get(key);
				if (existing.ImageBytes != null && replace == false)
					return;
				imageMap.remove(key);
				imageArray.remove(existing);
				if (existing.ImageBytes != null)
					mTotalBytesInCache -= existing.ImageBytes.length;
			}


			ImageItem item = new ImageItem(bytes, persist);
			imageMap.put(key, item);
			imageArray.add(item);
			item.key = key;
			item.accessed = System.currentTimeMillis();
			if (bytes != null)
			{
				mTotalBytesInCache += bytes.length;
				if (Diagnostics.getInstance().isEnabled(3))
					Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache);

				// Eviction may run here; the index is saved only after the lock is released.
				bUpdateCache = checkCacheSize(1);

				// Only persistent items are written, and only when the SD card reports available.
				if (persist && Configuration.getSDCardStatus())
				{
					File sdDir = new File(mImageCacheDir); 
					if(!sdDir.exists()) 
						sdDir.mkdirs();
					try 
					{
						File sdFile = new File(mImageCacheDir + key);
						DataOutputStream ds = new DataOutputStream(new FileOutputStream(sdFile));
						boolean written = false;
						try
						{
							ds.write(bytes);
							ds.flush();
							written = true;
						}
						finally
						{
							ds.close();
							// A partly written file is removed, so isImageAvailable and getImage
							// never see a truncated image.
							if (!written)
								sdFile.delete();
						}


					} catch (FileNotFoundException e) 
					{
						e.printStackTrace();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}	

		if (bUpdateCache)
			InternalSaveToCache();

	}

	/**
	 * True if the bytes are in memory, or if the key is known and its file exists; an unknown key
	 * gives false even when a file exists.
	 */
	public boolean isImageAvailable(String url)
	{
		synchronized(imageMap)
		{	
			String key = getKey(url);
			if (imageMap.containsKey(key))
			{
				ImageItem item = imageMap.get(key);
				if (item.ImageBytes != null)
					return true;	
				if (Configuration.getSDCardStatus()) 
				{
					File sdFile = new File(mImageCacheDir + key);
					return (sdFile.exists());    			 
				} 
			}
			return false;
		}
	}

	/**
	 * Refreshes the access time, then reloads evicted bytes from the item's file. The reloaded
	 * bytes count toward the total and may trigger eviction. Returns null for unknown keys or when
	 * no file can be read.
	 */
	public byte[] getImage(String url)
	{
		byte[] bytes = null;
		boolean bUpdateCache = false;
		synchronized(imageMap)
		{	
			String key = getKey(url);
			if (imageMap.containsKey(key))
			{
				ImageItem item = imageMap.get(key);
				item.accessed = System.currentTimeMillis();
				if (item.ImageBytes == null)
				{	
					if (Configuration.getSDCardStatus()) 
					{
						try 
						{
							File sdFile = new File(mImageCacheDir + key);
							if (sdFile.exists()) 
							{
								// The file length sets the buffer size, and readFully fills
								// exactly that many bytes or throws.
								int byte_count = (int)sdFile.length();
								byte[] buf = new byte[byte_count];

								DataInputStream ds = new DataInputStream(new FileInputStream(sdFile));
								try
								{
									ds.readFully(buf);
								}
								finally
								{
									ds.close();
								}
								item.ImageBytes = buf;
								if (item.ImageBytes != null)
								{
									mTotalBytesInCache += item.ImageBytes.length;
									if (Diagnostics.getInstance().isEnabled(3))
										Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache);

									bUpdateCache = checkCacheSize(1);
								}
							}
						} 
						catch (FileNotFoundException e) 
						{
							e.printStackTrace();
						} catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
				}			
				bytes = item.ImageBytes;
			}
		}		
		if (bUpdateCache)
			InternalSaveToCache();
		return bytes;
	}

	/**
	 * Returns null when no bytes are found or decoding runs out of memory; after that error a
	 * garbage collection is requested.
	 */
	public Bitmap getBitmap(String url) 
	{
		byte[] ImageBytes = getImage(url);

		Bitmap bitmap = null;
		if (ImageBytes != null)
		{
			try
			{
				if (Diagnostics.getInstance().isEnabled(5))
					Diagnostics.v(TAG, "BitmapFactory.decodeByteArray() length= " + ImageBytes.length);

				bitmap = BitmapFactory.decodeByteArray(ImageBytes, 0, ImageBytes.length);
			} 
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				System.gc();
			}
		}    		
		return bitmap;
	}

	private String getKey(String url)
	{
		int maxLen = 16;
		int len = url.length();
		if (maxLen > len)
			maxLen = len;
		int slashPos = url.lastIndexOf("/");
		slashPos ++;
		return url.hashCode() + "_" + len + "_" + url.substring(Math.max(slashPos, len - maxLen)).replace("?", "Q");
	}

	/**
	 * Runs when the total exceeds 2048000 bytes, or on any pass after the first. It drops bytes
	 * oldest first until the total is at most 1024000, retries up to pass 4, and returns true
	 * whenever it ran. Example: at 2,100,000, evicting 600,000 and then 500,000 leaves 1,000,000
	 * and stops.
	 */
	private boolean checkCacheSize(int nPass)
	{

		boolean bUpdateCache = false;
		if (mTotalBytesInCache > 2048000 || nPass > 1)
		{
			Collections.sort(imageArray, new SortChron());

			final int MIN_ENCLOSURE_CACHE = 1024000;
			for (int i = 0; mTotalBytesInCache > MIN_ENCLOSURE_CACHE && i < imageArray.size(); i++)
			{
				ImageItem item = imageArray.get(i);
				if (item.ImageBytes != null)
				{
					mTotalBytesInCache -= item.ImageBytes.length;
					item.ImageBytes = null;
				}
			}
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "reduced to " + mTotalBytesInCache);

			if (mTotalBytesInCache > MIN_ENCLOSURE_CACHE)
			{
				if (nPass < 4)
				{
					Diagnostics.w(TAG, "reduction insufficient, pass=" + nPass);
					checkCacheSize(nPass+1);
				}
				else
				{
					Diagnostics.e(TAG, "checkCacheSize failed to reduce cache");
				}

			}
			bUpdateCache = true;
		}

		return bUpdateCache;

	}

	/**
	 * Before version 200, the file holds full image bytes, and each entry is re-added as
	 * persistent through addImage, which writes its file and counts its bytes. Later versions hold
	 * only keys and access times, so items start with no bytes and the counter stays unchanged.
	 */
	public boolean Deserialize(DataInputStream reader, int version) throws IOException 
	{
				
		if (version < 200)
		{
			int count = reader.readInt();

			for (int i = 0; i < count; i++) 
			{
				String key = reader.readUTF();
				int byte_count = reader.readInt();
				byte[] bytes = new byte[byte_count];
				reader.readFully(bytes);
				addImage(key, bytes, true);
			}
		}
		else // keys only
		{
			int count = reader.readInt();

			for (int i = 0; i < count; i++) 
			{
				ImageItem item = new ImageItem(null, true);
				item.key = reader.readUTF();
				item.accessed = reader.readLong();
				imageMap.put(item.key, item);
				imageArray.add(item);
			}	
		}

		return true;
	}

	/**
	 * Writes a count followed by key and access time for each persistent item accessed within the
	 * last seven days. Older persistent items have their files deleted. Non-persistent items are
	 * left out.
	 */
	public boolean Serialize(DataOutputStream writer) throws IOException 
	{
		final long currentTime = System.currentTimeMillis();
		final long oneWeek = 7 * DateUtils.DAY_IN_MILLIS;
		
		ArrayList<ImageItem> keep = new ArrayList<ImageItem>();
		for (ImageItem item : imageArray)
		{
			if (item.persist)
			{
				if (currentTime - item.accessed < oneWeek)
				{
					keep.add(item);
				}
				else
				{
					File sdFile = new File(mImageCacheDir + item.key);
					sdFile.delete();    			 
				}
			}				
		}	

		writer.writeInt(keep.size());
		for (ImageItem item : keep)
		{
			writer.writeUTF(item.key);
			writer.writeLong(item.accessed);
		}
		
		return true;		
	}

	/**
	 * ImageBytes is null when the data is not in memory; accessed is a wall-clock time in
	 * milliseconds used for eviction order and the one-week expiry.
	 */
	class ImageItem
	{
		public byte[] ImageBytes = null;
		public boolean persist = false;
		public String key = "";
		public long accessed = 0;

		public ImageItem(byte[] ImageBytes, boolean bPersist)
		{
			this.ImageBytes = ImageBytes;
			persist = bPersist;
		}
		/**
		 * Key followed by the in-memory byte count, or 0 when the bytes are not loaded.
		 */
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append(key);
			sb.append(" ");        	
			if (ImageBytes != null)
				sb.append(ImageBytes.length);
			else
				sb.append("0");
			return sb.toString();
		}
	}
}
