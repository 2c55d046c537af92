/*
 * Fetches a dictionary's header and its records over HTTP by appending query parameters to a base
 * URL. Each response is accepted only when its content type matches the expected string exactly.
 * The header request yields the record count and the total dictionary length from response header
 * fields; a record request streams its body into the caller's OutputStream in 4096-byte chunks and
 * keeps the response's timestamp. The length and timestamp stay in fields and are read back
 * through getters after the loads.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.debug.DebugUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpRecordLoader
{
  private static final int BUFFER_LENGTH = 4096;
  private static final String RECORD_COUNT_HEADER_FIELD = "X-MSDict-Record-Count";
  private static final String HEADER_CONTENT_TYPE = "aplication/x-msdict-header";
  private static final String RECORD_CONTENT_TYPE = "aplication/x-msdict-record";
  private static final String HEADER_PARAMETER = "&header";
  private static final String RECORD_INDEX_PARAMETER = "&record=";
  private static final String WHOLE_DICT_LENGTH = "X-MSDict-Total-Length";
  private static final String TAG = "[HttpRecordLoader] ";
  /**
   * Set from the total-length header by LoadRecCount, and 0 when that header is absent; it stays 0
   * until LoadRecordCount has run.
   */
  protected int wholeDictSize;

  protected String _baseUrl;
  /**
   * Timestamp of the last record response; null before any record load, and "n/a" when the
   * response had no timestamp header.
   */
  protected String _timestamp = null;

  public HttpRecordLoader(String baseUrl)
  {
    _baseUrl = baseUrl;
  }
  
  private int LoadRecCount(String url) throws IOException
  {
    int recCount = 0;
    DebugUtils.debug(TAG, "Loading Record count:" + url);
    InputStream is = null;
    try
    {
      URL ul = new URL(url);
      URLConnection conn = ul.openConnection();
      conn.connect();
      is = conn.getInputStream();
  
      String contentType = conn.getContentType();
      // equals is an exact match, so a content type carrying extra parameters such as a charset is
      // rejected.
      if ((contentType == null) || (!contentType.equals(HEADER_CONTENT_TYPE)))
      {
        throw new IOException("Invalid server response.");
      }
  
      // A header that is missing or not a number gives -1, so this check rejects it together with
      // zero or negative counts.
      recCount = conn.getHeaderFieldInt(RECORD_COUNT_HEADER_FIELD, -1);
  
      if (recCount <= 0)
        throw new IOException("Invalid server response.");
            
      wholeDictSize = conn.getHeaderFieldInt(WHOLE_DICT_LENGTH, 0);
    }
    finally
    {
      if (is != null)
        try
        {
          is.close();
        } catch (Exception e){}
    }
    DebugUtils.debug(TAG, "Record count loaded successfully:" + url + ", RecordCount: " + recCount + ".");
    return recCount;
  }
  
  private void LoadRecordData(String url, OutputStream os) throws IOException
  {
    DebugUtils.debug(TAG, "Loading record from: " + url);
    InputStream dataStream = null;
    try
    {
      URL ul = new URL(url);
      URLConnection conn = ul.openConnection();
      conn.connect();
      
      // Read before the content type check, so the timestamp changes even for a response that is
      // then rejected.
      _timestamp = conn.getHeaderField("X-MSDict-Timestamp");
      if (_timestamp == null)
        _timestamp = "n/a";
  
      String contentType = conn.getContentType();
      if ((contentType == null) || (!contentType.equals(RECORD_CONTENT_TYPE)))
      {
        throw new IOException("Cannot connect to server.");
      }
  
      dataStream = conn.getInputStream();
  
      byte[] Buffer = new byte[BUFFER_LENGTH];
      int nRead = 0;
      // The loop ends only at end of stream (-1); reads that return 0 bytes write nothing and go
      // round again.
      while (nRead != -1)
      {
        nRead = dataStream.read(Buffer);
  
        if (nRead > 0)
        {
          os.write(Buffer, 0, nRead);
        }
  
      }
    }
    finally
    {
      if (dataStream != null)
        try
        {
          dataStream.close();
        } catch (Exception e){}
    }
    DebugUtils.debug(TAG, "Record loaded successfully:" + url);
  }
  
  
  public int GetWholeDictLength()
  {
    return wholeDictSize;
  }

  public void LoadRecord(int recordIndex, OutputStream os) throws IOException
  {
    // The URL is the base plus "&record=" plus the index; e.g. index 5 adds "&record=5".
    String url = _baseUrl + RECORD_INDEX_PARAMETER + recordIndex;
    LoadRecordData(url, os);
  }
  
  public int LoadRecordCount() throws IOException
  {
    String url = _baseUrl + HEADER_PARAMETER;
    return LoadRecCount(url);
  }
  
  public String getBaseUrl()
  {
  	return _baseUrl;
  }
  
  public String getTimestamp()
  {
  	return _timestamp;
  }
}
