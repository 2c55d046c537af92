/*
 * Writes records and header fields through one FileSystemCache, then opens a fresh instance on the
 * same folder to show that they persist. It also checks that clear removes the folder, so a new
 * cache reads back the values of one never written.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileSystemCache's records and its header on disk.
 */
public class FileSystemCacheTest
{
  static final String ID = "http://127.0.0.1:8080/dict?db=sample";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void recordsReadBack() throws Exception
  {
    FileSystemCache cache = new FileSystemCache(ID, tmp.getRoot().getPath());
    cache.setRecord(1, "hello".getBytes());
    cache.setRecord(2, "apple tree".getBytes());
    assertEquals(5, cache.getRecordLength(1));
    assertEquals(10, cache.getRecordLength(2));

    byte[] data = new byte[4];
    assertEquals(4, cache.readRecord(2, 6, data));
    assertEquals("tree", new String(data));
    // readRecord returns the number of bytes read; offset 5 of the 5-byte record 1 is its end, so
    // it returns -1.
    assertEquals(-1, cache.readRecord(1, 5, data));
  }

  @Test
  public void headerSurvivesAndClearRemoves() throws Exception
  {
    String root = tmp.getRoot().getPath();
    assertEquals("/127.0.0.1:8080.dict.db=sample/", FileSystemCache.cacheFolder(ID));

    FileSystemCache cache = new FileSystemCache(ID, root);
    cache.setRecordsCount(7);
    cache.setTimestamp("2026-01-02T03:04:05Z");
    cache.setDownloadingMode(2);
    cache.setRecord(0, new byte[] { 1 });

    cache = new FileSystemCache(ID, root);
    assertEquals(7, cache.getRecordsCount());
    assertEquals("2026-01-02T03:04:05Z", cache.getTimestamp());
    assertEquals(2, cache.getDownloadingMode());

    FileSystemCache.clear(ID, root);
    // cacheFolder's result begins and ends with '/', so it is appended directly to root.
    assertFalse(new File(root + FileSystemCache.cacheFolder(ID)).exists());
    cache = new FileSystemCache(ID, root);
    // After clear, a new cache reports -1 records and a null timestamp.
    assertEquals(-1, cache.getRecordsCount());
    assertNull(cache.getTimestamp());
  }
}
