/*
 * Stores an ISerializable object in a cache file, either in app-private internal storage or in a
 * directory on the SD card, a choice fixed once in the constructor. Save and Load open a stream
 * through OpenWriter or OpenReader, write or read a version string header, and then hand the same
 * stream to the object's Serialize or Deserialize. In SD mode, opening either stream first moves
 * any internal copy of the file onto the card through sdFileGet. clearSDcard and deleteDirectory
 * wipe the whole card directory, and the Reader and Writer fields hold the stream opened by the
 * latest call.
 */
package com.handmark.mpp.common;

import android.content.Context;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ISerializable;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CacheFileTool {
	protected static final String TAG = "mpp:CacheFileTool";
	protected String mFileName = "";
	protected String mSdDir = "";
	protected Context mContext = null;
	private boolean mStoreOnSD = false;
	
    protected DataOutputStream Writer = null;
    protected DataInputStream Reader = null;

    public CacheFileTool(String filename, Context ctx, boolean checkSD) {    	
    	mFileName = filename;
        mContext = ctx;
        // The card is used only when the caller asks for it and the card reports available;
        // otherwise the file lives in internal storage under mFileName.
        mStoreOnSD = checkSD && Configuration.getSDCardStatus();        
        if ( mStoreOnSD ) {
            mSdDir = Configuration.getSDCardRoot() + Configuration.sdlocation();
        }
    }

    public static void clearSDcard() {
        if ( Configuration.getSDCardStatus() ) {
        	File sdCard = new File( Configuration.getSDCardRoot() + Configuration.sdlocation() );
            if (sdCard.exists()) {
            	deleteDirectory(sdCard);
            }
        }
    }
    
    /**
     * Removes files and subdirectories depth-first and then the directory itself. The return value
     * reflects only the final delete of path, not the deletes of its children.
     */
    static boolean deleteDirectory(File path) {
        if( path.exists() ) {
          File[] files = path.listFiles();
          for( int i=0 ; files != null && i < files.length; i++) {
             if( files[i].isDirectory() ) {
               deleteDirectory(files[i]);
             }
             else {
               files[i].delete();
             }
          }
        }
        return( path.delete() );
    }
    
    public void DeleteCacheFile() {
		if ( mStoreOnSD ) {
			File sdFile = new File( mSdDir + mFileName );
			if ( sdFile.exists() ) {
				sdFile.delete();
			}
		} else {
			mContext.deleteFile(mFileName);
		}
		Diagnostics.d(TAG, "Removed from cache: " + mFileName);
    }
    
    /**
     * Save writes the version code followed by the serialized object to the cache file
     */
    public boolean Save(ISerializable obj) {
    	// A null stream means the file could not be opened, and this is reported as failure.
    	Writer = OpenWriter();
        if ( Writer == null ) {
            return false;
        }

        boolean retVal = false;
        try {
            // write the version at the beginning of the file
        	String versioncode = Configuration.getVersionCode() + "";
            Diagnostics.d(TAG, "Save " + mFileName + 
            		" v" + versioncode);
            // The version header must come first, because Load reads one UTF string before handing
            // the stream to Deserialize.
            Writer.writeUTF(versioncode);

            // Any exception thrown while serializing makes the result false, yet the stream is
            // still flushed and closed below.
            retVal = obj.Serialize( Writer );
        } catch (Exception e) {
        	retVal = false;
        	Diagnostics.w(TAG,  e);
        }

        try {
            Writer.flush();
            Writer.close();
        } catch (IOException e) {
        	Diagnostics.w(TAG, e);
		}
        return retVal;
    }
    

    public boolean Load(ISerializable obj) {
        Reader = OpenReader();
        if (Reader == null) {
            // A missing file opens as null and counts as success, leaving obj untouched, so a
            // first run with no cache does not fail.
            return true;
        }

        boolean retVal = false;
    	try {
        	String version = Reader.readUTF();
            Diagnostics.d(TAG, "Load " + mFileName + " v" + version);
            int iVersion;
            double dVersion = Utils.getVersionFromString( version );
            // A header whose parsed value is 3 is read as format version 70; any other header is
            // handed to ParseInteger, and that number goes to Deserialize.
            if ( dVersion == 3 ) iVersion = 70;
            else iVersion = Utils.ParseInteger(version);
            retVal = obj.Deserialize(Reader, iVersion);
        } catch (EOFException e) {
        	Diagnostics.w(TAG, e);
        } catch (IOException e) {
        	Diagnostics.w(TAG, e);
		} finally {
			try {
				Reader.close();
			} catch (IOException e) {
				Diagnostics.w(TAG, e);
			}
		}
        return retVal;
    }

    /**
     * Use NIO for fast copy from device cache to sd card
     */
    protected void copyCacheFileNIO(String deviceFile, File sdFile) throws IOException {
    	FileChannel srcChannel = null;
    	FileChannel dstChannel = null;
    	try {
    		FileInputStream in = mContext.openFileInput(deviceFile);
    		srcChannel = in.getChannel();
    		dstChannel = new FileOutputStream(sdFile).getChannel();
    		// Copies srcChannel.size() bytes starting at position 0 of the destination; both
    		// channels are closed in the finally block even when the copy throws.
    		dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
    	} finally {
    		if (srcChannel != null) 
    			srcChannel.close();
    		if (dstChannel != null)
    			dstChannel.close();
    	}
    }
    
    public boolean sdFileExists(){
        File sdFile = new File( mSdDir + mFileName ); 
        return sdFile.exists();
    }
	
    /**
     * copy the file to the cache location and return the file
     */
    protected File sdFileGet() {
		// Moves an internal-storage copy onto the card: it creates the card directory if needed,
		// copies the device file over, and then deletes the device file, so later reads and writes
		// find the file only on the card. With no device copy, the card file is returned untouched
		// and may not exist.
		File deviceFile = mContext.getFileStreamPath(mFileName);
		File sdFile = new File( mSdDir + mFileName ); 
		File sdDir = new File(mSdDir); 
        try {
            if(!sdDir.exists() ) {
                sdDir.mkdirs();
            }
            if ( deviceFile.exists() ) { // exists in device file system
				if (sdFile.exists() && deviceFile.lastModified() > sdFile.lastModified()) {
					// device file is newer than the sd file
					sdFile.delete();
				}
				// createNewFile does nothing if the card file still exists; opening it for output
				// below truncates it, so the copy always writes from the start.
				sdFile.createNewFile();
				copyCacheFileNIO(mFileName, sdFile);
				// delete the cache file from device
				mContext.deleteFile(mFileName);
            }
        } catch (IOException e) {
            Diagnostics.w(TAG, e);
        } 		
		return sdFile;
    }
    
	
    protected DataInputStream OpenReader() {
        DataInputStream reader = null;
        try {
            if (mContext != null) {
            	if ( mStoreOnSD ) {
            		// copy the file to the cache location and return the file 
            		File sdFile = sdFileGet();
                	// Throws FileNotFoundException when neither copy exists; that case is
                	// swallowed and null is returned, which Load treats as nothing cached.
                	reader = new DataInputStream( new FileInputStream(sdFile) ); 
            	} else {
            		FileInputStream stm = mContext.openFileInput(mFileName);
                    reader = new DataInputStream(stm);
            	}
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
        	Diagnostics.e(TAG, e);
        }
        return reader;
	}

    protected DataOutputStream OpenWriter() {
        DataOutputStream writer = null;
        try {
            if (mContext != null) {
            	if ( mStoreOnSD ) {
                     // copy the file to the cache location and return the file 
                     File sdFile = sdFileGet();
                     // Any internal copy is moved to the card first, and FileOutputStream then
                     // truncates it for the new content.
                     writer = new DataOutputStream(new FileOutputStream(sdFile));
            	} else {
            		 FileOutputStream stm = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
                     writer = new DataOutputStream(stm);
            	}
            }
        } catch (FileNotFoundException e) {
        	Diagnostics.w(TAG, e);
        } catch (Exception e) {
        	Diagnostics.e(TAG, e);
        }
        return writer;
	}
}
