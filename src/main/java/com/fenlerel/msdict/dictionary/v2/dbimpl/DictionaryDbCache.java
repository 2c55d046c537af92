/*
 * Local store of a dictionary's records by index, plus its metadata. Every setter and record read
 * may throw IOException. Records are read in chunks from an offset, so a long record can take
 * several readRecord calls.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import java.io.IOException;

/**
 * The local store of a dictionary's records: the records themselves, their count, the server's
 * timestamp and the downloading mode.
 */
public interface DictionaryDbCache
{
  int getRecordsCount();

  void setRecordsCount(int recordCount) throws IOException;

  int getRecordLength(int index) throws IOException;

  /**
   * Reads from offset into data; the number of bytes read, or -1 at the end.
   */
  int readRecord(int index, int offset, byte[] data) throws IOException;

  void setRecord(int index, byte[] data) throws IOException;

  String getTimestamp();

  void setTimestamp(String timestamp) throws IOException;

  int getDownloadingMode();

  void setDownloadingMode(int downloadingMode) throws IOException;
}
