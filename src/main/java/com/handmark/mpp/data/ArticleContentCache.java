/*
 * Caches byte content under keys derived from URLs, holding bytes in memory and optionally on the
 * SD card, with one lazily created shared instance. addItem and getItem both normalize the
 * caller's key with getKey, track the in-memory byte total, and run checkCacheSize, which drops
 * the bytes of the least recently accessed entries once the limit is passed. When eviction
 * happens, the caller re-saves an index through CacheFileTool, which Serialize fills with only the
 * keys and access times of recent persisted entries. getItem reads evicted bytes back from the SD
 * file named by the key. Map, list and byte total change only while holding the contentMap lock.
 */
package com.handmark.mpp.data;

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
import java.util.Iterator;

public class ArticleContentCache implements ISerializable {

    private static ArticleContentCache _SingleInstance = null;
    private static final String FILENAME = "articlecache.dat";
    private static final String content_folder = "content/";
    private static final String TAG = "mpp:ArticleContentCache";
    /**
     * Limit on in-memory bytes; eviction cuts the total down to half of it, 1,024,000.
     */
    private final static long MAX_CACHE_SIZE = 2048000;
    /**
     * The map and the list hold the same ContentItem objects and must be changed together; the
     * list is re-sorted for eviction, the map serves lookups.
     */
    private HashMap<String, ContentItem> contentMap;
    private ArrayList<ContentItem> contentArray;
    private String mCacheDir;
    /**
     * Sum of the lengths of every non-null bytes array; it is raised or lowered at each place
     * bytes are set or released.
     */
    private long mTotalBytesInCache;

    public ArticleContentCache() {
        contentMap = new HashMap<String, ContentItem>();
        contentArray = new ArrayList<ContentItem>();
        mTotalBytesInCache = 0;
    }

    public static synchronized ArticleContentCache getInstance() {
        if (null == _SingleInstance) {
            _SingleInstance = new ArticleContentCache();
            // LoadFromCache also sets mCacheDir, which every SD file path below is built from.
            _SingleInstance.LoadFromCache();
        }
        return _SingleInstance;
    }

    protected boolean LoadFromCache() {
        mCacheDir = Configuration.getSDCardRoot() + Configuration.sdlocation() + content_folder;
        CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
        return tool.Load(this);
    }

    /**
     * Returns false when getInstance has never been called, as there is nothing to save.
     */
    public static boolean SaveToCache() {
        if (null != _SingleInstance) {
            return _SingleInstance.InternalSaveToCache();
        }
        return false;
    }

    protected boolean InternalSaveToCache() {
        if (Diagnostics.getInstance().isEnabled(3)) {
            Diagnostics.i(TAG, "InternalSaveToCache:" + FILENAME);
        }
        synchronized(contentMap)
        {
            CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
            return tool.Save(this);
        }
    }

    /**
     * Releases only the in-memory bytes; entries and SD files remain, so getItem can still reload
     * persisted content.
     */
    public void clear() {
        Diagnostics.d(TAG, "clear");
        synchronized(contentMap) {
            for (ContentItem item : contentArray) {
                if (null != item.bytes) {
                    mTotalBytesInCache -= item.bytes.length;
                    item.bytes = null;
                }
            }
            Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache);
            // With every array released the total should be exactly zero; any other value means
            // the counter drifted, so it is reset.
            if (0 != mTotalBytesInCache) {
                Diagnostics.e(TAG, "cache out of sync!");
                mTotalBytesInCache = 0;
            }
        }
    }

    public void addItem(String key, byte[] bytes, boolean persist) {
        addItem(key, bytes, persist, false);
    }

    /**
     * An entry that still holds bytes is kept unless replace is true, but an entry whose bytes are
     * null (evicted, or read from the index) is always overwritten.
     */
    public void addItem(String key, byte[] bytes, boolean persist, boolean replace) {

        boolean bUpdateCache = false;
        synchronized(contentMap)
        {
            key = getKey(key);
            if (contentMap.containsKey(key)) {
                ContentItem item = contentMap.get(key);
                if (null != item.bytes && !replace) {
                    return;
                }
                // The old entry leaves both collections and its size is subtracted before the new
                // one is counted, so the total is not counted twice.
                contentMap.remove(key);
                contentArray.remove(item);
                if (null != item.bytes) {
                    mTotalBytesInCache -= item.bytes.length;
                }
            }
            ContentItem item = new ContentItem(bytes, persist);
            contentMap.put(key, item);
            contentArray.add(item);

            item.key = key;
            item.accessed = System.currentTimeMillis();
            if (null != bytes) {
                mTotalBytesInCache += bytes.length;
                if (Diagnostics.getInstance().isEnabled(3)) {
                    Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache);
                }
                // The new item has the latest access time, so after sorting it is evicted last.
                bUpdateCache = checkCacheSize(1);

                // The file name is the normalized key, matching the paths getItem and
                // isContentAvailable build.
                if (persist && Configuration.getSDCardStatus()) {
                    File sdDir = new File(mCacheDir);
                    if (!sdDir.exists()) {
                        sdDir.mkdirs();
                    }
                    DataOutputStream writer = null;
                    try {
                        File sdFile = new File(mCacheDir + key);
                        writer = new DataOutputStream(new FileOutputStream(sdFile));
                        writer.write(bytes);
                        writer.flush();
                        writer.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed write removes the partial file so isContentAvailable will not
                        // report it.
                        new File(mCacheDir + key).delete();
                    } finally {
                        if (null != writer) {
                            try {
                                writer.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // Saving runs after the lock is released; InternalSaveToCache takes the same lock again
        // itself.
        if (bUpdateCache) {
            InternalSaveToCache();
        }
    }


    /**
     * True when the bytes are in memory or the entry's SD file exists; a key with no entry gives
     * false even if a file is present.
     */
    public boolean isContentAvailable(String key) {
        synchronized(contentMap)
        {
            key = getKey(key);
            if (contentMap.containsKey(key)) {
                ContentItem item = contentMap.get(key);
                if (null != item.bytes) {
                    return true;
                } else if (Configuration.getSDCardStatus()) {
                    File sdFile = new File(mCacheDir + key);
                    return sdFile.exists();
                }
            }
            return false;
        }
    }


    public byte[] getItem(String key) {
        byte[] bytes = null;
        boolean bUpdateCache = false;
        synchronized(contentMap)
        {
            key = getKey(key);
            if (contentMap.containsKey(key)) {
                ContentItem item = contentMap.get(key);
                // Reading refreshes the access time, so this entry moves toward the end of the
                // eviction order.
                item.accessed = System.currentTimeMillis();
                if (null == item.bytes && Configuration.getSDCardStatus()) {
                    DataInputStream reader = null;
                    try {
                        File sdFile = new File(mCacheDir + key);
                        if (sdFile.exists()) {
                            // The file length is cast to int and the whole file is read into one
                            // array.
                            int byte_count = (int) sdFile.length();
                            byte[] data = new byte[byte_count];
                            reader = new DataInputStream(new FileInputStream(sdFile));
                            reader.readFully(data);
                            reader.close();
                            item.bytes = data;

                            if (null != item.bytes) {
                                mTotalBytesInCache += item.bytes.length;
                                if (Diagnostics.getInstance().isEnabled(3)) {
                                    Diagnostics.i(TAG, "mTotalBytesInCache = " + mTotalBytesInCache);
                                }
                                bUpdateCache = checkCacheSize(1);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (null != reader) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Null when the key is unknown, the SD card is unavailable, the file is missing or
                // the read fails.
                bytes = item.bytes;
            }
        }
        if (bUpdateCache) {
            InternalSaveToCache();
        }
        return bytes;
    }


    // Builds a file-safe cache key from the url's hash, length and trailing part.
    private String getKey(String key) {
        int maxLen = key.length();
        int size = 16;
        if (size > maxLen) {
            size = maxLen;
        }

        // Starting after the last slash keeps slashes out of the file name, and the 16-character
        // cap keeps it short; hash and length keep different URLs apart.
        int lastSlash = key.lastIndexOf("/") + 1;
        StringBuilder sb = new StringBuilder();
        sb.append(key.hashCode()).append("_");
        sb.append(maxLen).append("_");
        sb.append(key.substring(Math.max(lastSlash, maxLen - size)).replace("?", "Q").replace("&", "AMP"));

        return sb.toString();
    }

    private boolean checkCacheSize(int nPass) {
        // A pass above 1 forces eviction even when the total is already under the limit.
        if (mTotalBytesInCache > MAX_CACHE_SIZE || nPass > 1) {

            // Ascending by access time, so the oldest entries are released first.
            Collections.sort(contentArray, new SortChron());

            int next = 0;
            int reduceto = (int) (MAX_CACHE_SIZE * 0.5f);
            // Releases bytes from the oldest entries until the total is at most 1,024,000 or the
            // list ends; entries stay in the map and can be reloaded from SD.
            while (mTotalBytesInCache > reduceto && next < contentArray.size()) {
                ContentItem item = contentArray.get(next);
                if (null != item.bytes) {
                    mTotalBytesInCache -= item.bytes.length;
                    item.bytes = null;
                }
                next++;
            }

            if(Diagnostics.getInstance().isEnabled(3)){
                Diagnostics.i(TAG, "reduced to " + mTotalBytesInCache);
            }
            // Still above half after walking the list means the counter disagrees with the arrays,
            // so it retries up to pass 4, then gives up.
            if (mTotalBytesInCache > reduceto) {
                if (nPass < 4) {
                    Diagnostics.w(TAG, "reduction insufficient, pass=" + nPass);
                    checkCacheSize(nPass + 1);
                } else {
                    Diagnostics.e(TAG, "checkCacheSize failed to reduce cache");
                }
            }
            // True whenever eviction ran, telling the caller to re-save the index.
            return true;
        }
        return false;
    }

    public boolean Deserialize(DataInputStream reader, int version) throws IOException {
        // Versions below 200 store the bytes inline and go through addItem with persist set, which
        // normalizes the key, writes the SD file and may evict.
        if (version < 200) {
            int count = reader.readInt();
            for (int i = 0; i < count; ++i) {
                String key = reader.readUTF();
                int byte_count = reader.readInt();
                byte[] bytes = new byte[byte_count];
                reader.readFully(bytes);
                addItem(key, bytes, true);
            }
        } else {
            // Newer versions store only the normalized key and access time; bytes stay null until
            // getItem reads the SD file.
            int count = reader.readInt();
            for (int i = 0; i < count; ++i) {
                ContentItem item = new ContentItem(null, true);
                item.key = reader.readUTF();
                item.accessed = reader.readLong();
                contentMap.put(item.key, item);
                contentArray.add(item);
            }
        }
        return true;
    }

    public boolean Serialize(DataOutputStream writer) throws IOException {
        long now = System.currentTimeMillis();
        // One week is 604,800,000 ms, which fits in an int, so the int multiplication does not
        // overflow.
        long oneweek = 1000 * 60 * 60 * 24 * 7;
        ArrayList<ContentItem> items = new ArrayList<ContentItem>();
        for (ContentItem item : contentArray) {
            // Entries not marked persist are never written to the index.
            if (item.persist) {
                if (now - item.accessed < oneweek) {
                    items.add(item);
                } else {
                    // A persisted entry unused for a week is dropped from the index and its SD
                    // file deleted; it stays in memory until the next load.
                    File sdFile = new File(mCacheDir + item.key);
                    sdFile.delete();
                }
            }
        }
        // Writes a count followed by key and access time per entry, the layout Deserialize reads
        // for version 200 and above.
        writer.writeInt(items.size());
        for (ContentItem item : items) {
            writer.writeUTF(item.key);
            writer.writeLong(item.accessed);
        }
        return true;
    }

    /**
     * Null bytes mean the content is not in memory and may only exist on SD.
     */
    class ContentItem {
        public byte[] bytes;
        public boolean persist;
        public String key;
        public long accessed;

        public ContentItem(byte[] bytes, boolean bPersist) {
            super();
            this.bytes = null;
            persist = false;
            key = "";
            accessed = 0;
            this.bytes = bytes;
            persist = bPersist;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(key).append(" ");
            if (null != bytes) {
                sb.append(bytes.length);
            } else {
                sb.append("0");
            }
            return sb.toString();
        }
    }

    class SortChron implements Comparator<ContentItem> {
        public int compare(ContentItem object1, ContentItem object2) {
            // Compares explicitly instead of subtracting, so the long difference is never
            // truncated to an int.
            return object1.accessed > object2.accessed ? 1 : object1.accessed < object2.accessed ? -1 : 0;
        }
    }
}
