package com.handmark.mpp.util;

import android.content.Context;

import com.handmark.mpp.debug.Diagnostics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A random id made on first use and kept in the app's private files, so it lasts until the app
 * is removed or its data cleared.
 */
public class Installation
{
	private static final String TAG = "mpp:Installation";
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	public static synchronized String id(Context context)
	{
		if (sID == null)
		{
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try
			{
				if (!installation.exists())
				{
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				RandomAccessFile f = new RandomAccessFile(installation, "r");
				byte[] bytes = new byte[(int) f.length()];
				f.readFully(bytes);
				f.close();
				sID = new String(bytes);
			}
			catch (IOException e)
			{
				Diagnostics.e(TAG, e);
			}
		}
		return sID;
	}
}
