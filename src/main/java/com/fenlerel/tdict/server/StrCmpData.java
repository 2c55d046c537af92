/*
 * Keeps one byte array in a file named strcmp inside a cache folder: set replaces the file's whole
 * content, get reads all of it back in one piece, and reset deletes the file so that get returns
 * null again.
 */
package com.fenlerel.tdict.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The sort order data of a cached word list, kept as given (the "SORTRSCS" header included) in
 * the file "strcmp" of the cache folder.
 */
public class StrCmpData
{
	public StrCmpData(String cacheFolder)
	{
		_file = new File(cacheFolder, "strcmp");
	}

	/**
	 * The stored data, or null when there is none.
	 */
	public byte[] get() throws IOException
	{
		if (!_file.exists())
			return null;
		byte[] data = new byte[(int)_file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(_file));
		try
		{
			in.readFully(data);
		}
		finally
		{
			in.close();
		}
		return data;
	}

	public void set(byte[] data) throws IOException
	{
		// Opening the stream truncates any earlier content, so the file holds exactly the bytes of
		// the last set.
		FileOutputStream out = new FileOutputStream(_file);
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
	}

	public void reset()
	{
		_file.delete();
	}

	private final File _file;
}
