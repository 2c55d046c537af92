/*
 * Classifies an HTTP response's Content-Type header against fixed types by whole-string,
 * case-insensitive comparison. It also turns a plain-text error body into an exception. A null
 * header makes every check false except isNull.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.tdict.base.TDictException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class ResponseContentType
{
	public ResponseContentType(String pStr)
	{
		_contentType = pStr;
	}
	
	// TODO this may be a problem as pStr may contain something like "text/plain; charset=ISO-8859-1" which will not be equaled to "text/plain".
	public boolean isAudioWordList()
	{
		return _contentType != null &&
				_contentType.equalsIgnoreCase(WORDLIST_CONTENT_TYPE);
	}

	public boolean isEmptyWordList()
	{
		return _contentType != null &&
				_contentType.equalsIgnoreCase(EMPTYWL_CONTENT_TYPE);
	}

	public boolean isNull()
	{
		return _contentType == null;
	}

	public boolean isPlain()
	{
		return _contentType != null &&
				_contentType.equalsIgnoreCase(PLAIN_CONTENT_TYPE);
	}

	public boolean isStrCmpData()
	{
		return _contentType != null &&
				_contentType.equalsIgnoreCase(STRCMPDATA_CONTENT_TYPE);
	}

	public boolean isWAV()
	{
		return (_contentType != null &&
				_contentType.equalsIgnoreCase(WAV_CONTENT_TYPE));
	}

    /**
     * Reads the whole body into memory and always throws. It uses code 8 with the body text when
     * reading works, and code 4 when reading or closing fails.
     */
    public void processError(URLConnection connection) throws TDictException
    {
    	InputStream inStream = null;
    	
    	try {
    		inStream = connection.getInputStream();
    	
	        ByteArrayOutputStream buffer = new ByteArrayOutputStream(128);
	        int read = 0;
	        byte[] b = new byte[128];
	
	        while (read != -1)
	        {
	            read = inStream.read(b);
	            if (read != -1)
	            {
	                buffer.write(b, 0, read);
	            }
	        }
	        // TDictException is not an IOException, so the catch below leaves it alone. toString()
	        // decodes the body with the platform default charset.
	        throw new TDictException(8, buffer.toString());
    	} catch (IOException e) {
    		// the error text could not be read
    		throw new TDictException(4, e.getMessage());
    	} finally {
    		if (inStream != null) {
    	    	try {
    	    		inStream.close();
				} catch (IOException e) {
					// An exception thrown from finally replaces the one in flight, so a close
					// failure turns code 8 into code 4.
					throw new TDictException(4, e.getMessage());
				}
    		}
    	}
    }
	private String _contentType;

	private static final String WORDLIST_CONTENT_TYPE = "aplication/x-msdict-audiolist";
	private static final String WAV_CONTENT_TYPE = "audio/x-wav";
	private static final String PLAIN_CONTENT_TYPE = "text/plain";
	private static final String STRCMPDATA_CONTENT_TYPE = "aplication/x-msdict-strcmpdata";

	private static final String EMPTYWL_CONTENT_TYPE = "aplication/x-msdict-emptylist";
}
