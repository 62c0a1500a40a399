package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that CacheFileTool can write to and read back from its cache file. The version passed
 * to Deserialize is the one the file was written with, so older layouts can still be read.
 */
public interface ISerializable
{
	public boolean Serialize(DataOutputStream writer) throws IOException;

	public boolean Deserialize(DataInputStream reader, int version) throws IOException;
}
