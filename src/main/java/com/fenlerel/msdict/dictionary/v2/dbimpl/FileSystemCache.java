/*
 * Keeps one dictionary's downloaded records on disk, one file per record, inside a folder named
 * after the dictionary id, next to a HEADER file that holds the record count, an optional
 * timestamp and the downloading mode. The constructor reads HEADER, and each setter for those
 * three values writes the whole file again, so the fields and the file stay in step. Record data
 * goes through recordName, which gives names of the form REC_<index>. A one-record memo (the index
 * and size last written or measured) lets hasRecord and getRecordLength answer for that record
 * without touching the disk.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.debug.DebugUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileSystemCache implements DictionaryDbCache
{
  static final String TAG = "[FileSystemCache] ";
  /**
   * Memo of the last record written or measured, shared by setRecord, getRecordLength and
   * hasRecord; an index of -1 means no record is held.
   */
  int _currentRecordIndex, _currentRecordSize;
  /* cache folder */
  File _cacheFolder;
  /* cached dictionary information */
  int _recordCount;
  String _timestamp;
  int _downloadingMode;
    
  public FileSystemCache(String dictId, String cachePath) throws IOException
  {
    _currentRecordIndex = -1;   /* no record yet */
    _recordCount = -1;          /* record count unknown */
    _timestamp = null;	        /* timestamps is unknown */
    // cacheFolder returns a name wrapped in slashes, so cachePath is joined to it without adding a
    // separator.
    _cacheFolder = new File(cachePath + cacheFolder(dictId));

    // loadHeader swallows every IOException, so with no HEADER file the count stays -1, the
    // timestamp stays null and the mode stays 0.
    loadHeader();
  }
    
  static public String cacheFolder(String dictId)
  {
    String s = dictId;
    int i = s.indexOf(":");
    if (i >= 0)
    {
      for (i=i+1; s.charAt(i) == '/'; i++);
      s = s.substring(i);
    }
    return "/" + s.replace('/', '.').replace('?', '.') + "/";
  }
    
  /**
   * Deletes depth-first, because File.delete fails on a directory that still has entries.
   */
  protected static void clear(File path)
  {
    if (path.isDirectory())
    {
      File[] files = path.listFiles();
      for (int i = 0; i < files.length; i++) 
        clear(files[i]);
    }
    path.delete();
  }
    
  public static void clear(String dictId, String cachePath)
  {
    clear(cachePath + cacheFolder(dictId) + "/");
  }
    
  public static void clear(String path)
  {
    File folder = new File(path);
    if (folder.exists())
      clear(folder);
  }
    
  public void close()
  {
  }
    
  /**
   * Writes the layout that loadHeader reads, in the same order: int version 1, int record count,
   * boolean flag, a UTF timestamp only when the flag is true, int downloading mode.
   */
  void flushHeader() throws IOException
  {
    DebugUtils.debug(TAG, "flushHeader()");
    // mkdirs lets the header be written before any record has created the folder.
    _cacheFolder.mkdirs();
    /* store the data */
    File file = new File(_cacheFolder, "HEADER");
    if (!file.exists())
      file.createNewFile();
    FileOutputStream fos = new FileOutputStream(file);
    try
    {
      DataOutputStream dos = new DataOutputStream(fos);
      try
      {
        dos.writeInt(1); /* format version */
        dos.writeInt(_recordCount);
        if (_timestamp == null)
          dos.writeBoolean(false);
        else
        {
          dos.writeBoolean(true);
          dos.writeUTF(_timestamp);
        }
        dos.writeInt(_downloadingMode);
      }
      finally
      {
        dos.close();
      }
    }
    finally
    {
      fos.close();
    }
  }

  public synchronized int getCachedRecordsCount()
  {
    // With no folder, nothing has been cached yet.
    if (!_cacheFolder.exists())
        return 0;
    FilenameFilter fileFilter = new FilenameFilter()
    {
        public boolean accept(File file, String filename)
        {    
            return filename.startsWith("REC_");
        }
    };
    // Counts the record files present, which can be fewer than _recordCount while a download is
    // still partial.
    return _cacheFolder.list(fileFilter).length;
  }
  
  @Override
  public int getDownloadingMode()
  {
    return _downloadingMode;
  }
    
  public synchronized int getRecordLength(int index) throws IOException
  {
    if (index == _currentRecordIndex)
      return _currentRecordSize;
    else 
    {
      _currentRecordIndex = -1;  /* for cases when the getLength fails */
      
      /* the record length is the size of its file */
      File file = new File(_cacheFolder, recordName(index));
      // File.length gives 0 for a missing file, so a missing record reports length 0 and leaves
      // the memo unset.
      _currentRecordSize = (int)file.length();
      if (file.exists())
        _currentRecordIndex = index;
      return _currentRecordSize;
    }
  }
    
  public synchronized int getRecordsCount()
  {
    return _recordCount;
  }
    
  public String getTimestamp()
  {
    return _timestamp;
  }
    
  public synchronized boolean hasRecord(int index)
  {
    // A memo hit answers true without checking that the file still exists.
    if (index == _currentRecordIndex)
      return true;
    else
    {
      File file = new File(_cacheFolder, recordName(index));
      return file.exists();
    }
  }

  void loadHeader()
  {
    DebugUtils.debug(TAG, "loadHeader()");
    try 
    {
      File file = new File(_cacheFolder, "HEADER");
      FileInputStream fis = new FileInputStream(file);
      try
      {
        DataInputStream dis = new DataInputStream(fis);
        try
        {
          // The version is read only to move past it; its value is not checked.
          dis.readInt(); /* version */
          _recordCount = dis.readInt();
          // Cleared first so that a false flag leaves the timestamp null rather than the earlier
          // value.
          _timestamp = null;
          boolean b = dis.readBoolean();
          if (b)
            _timestamp = dis.readUTF();
          // If reading fails partway, fields read before the failure keep their new values and the
          // rest keep their old ones.
          _downloadingMode = dis.readInt();
        }
        finally
        {
          dis.close();
        }
      }
      finally
      {
        fis.close();
      }
    }
    catch (IOException e)
    {
    }
  }

  public synchronized int readRecord(int index, int offset, byte[] data) throws IOException
  {
    File file = new File(_cacheFolder, recordName(index));
    FileInputStream fis = new FileInputStream(file);
    try
    {
      // Neither skip nor the single read is guaranteed to consume the whole amount; the count of
      // bytes actually read, or -1 at end of file, is what is returned.
      fis.skip(offset);
      return fis.read(data);
    }
    finally
    {
      fis.close();
    }
  }
  
  String recordName(int index)
  {
    return "REC_" + Integer.toString(index);
  }

  @Override
  public void setDownloadingMode(int downloadingMode) throws IOException
  {
    // The header is rewritten only on a real change, so repeating the same mode costs no disk
    // write.
    if (_downloadingMode != downloadingMode)
    {
      _downloadingMode = downloadingMode;
      flushHeader();
    }
  }

  public synchronized void setRecord(int index, byte[] data) throws IOException
  {
    _cacheFolder.mkdirs();
    File file = new File(_cacheFolder, recordName(index));
    if (!file.exists())
        file.createNewFile();
    FileOutputStream fos = new FileOutputStream(file);
    try 
    {
      fos.write(data);
      // The memo is updated only after the write succeeds, so a failed write cannot leave a stale
      // size.
      _currentRecordIndex = index;
      _currentRecordSize = data.length;
    }
    finally 
    {
      fos.close();
    }
  }
  
  public synchronized void setRecordsCount(int recordCount) throws IOException
  {
    _recordCount = recordCount;
    flushHeader();
  }
    
  public void setTimestamp(String timestamp) throws IOException
  {
    _timestamp = timestamp;
    flushHeader();
  }
}
