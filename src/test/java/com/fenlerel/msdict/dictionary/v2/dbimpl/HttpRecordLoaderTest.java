/*
 * Starts an HTTP server over stubs/data and loads every record of the sample dictionary with
 * HttpRecordLoader. Each record is compared with its file under records/sample and stored in a
 * FileSystemCache, which is then read back to check the headword order. It also checks that an
 * unknown database and a path outside the dictionary make both loader calls throw IOException.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import static org.junit.Assert.*;

import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/**
 * HttpRecordLoader against the stand-in server, fetching the sample dictionary into a cache as
 * the engine will.
 */
public class HttpRecordLoaderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  HttpServer server;
  String base;

  @Before
  public void start() throws IOException
  {
    // Port 0 lets the server take a free port, and base is built from the port it bound.
    server = StandInServer.start(0, new File("stubs/data"));
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop()
  {
    server.stop(0);
  }

  @Test
  public void loadsSampleIntoCache() throws Exception
  {
    String id = base + "/dict?db=sample";
    File[] files = new File("stubs/data/records/sample").listFiles();
    HttpRecordLoader loader = new HttpRecordLoader(id);
    FileSystemCache cache = new FileSystemCache(id, tmp.getRoot().getPath());
    int count = loader.LoadRecordCount();
    // Each file in the records folder is one record named by its index, so the expected count and
    // whole length come from listing that folder.
    assertEquals(files.length, count);
    long total = 0;
    for (File f : files)
      total += f.length();
    assertEquals(total, loader.GetWholeDictLength());

    for (int i = 0; i < count; i++)
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      loader.LoadRecord(i, os);
      File f = new File("stubs/data/records/sample/" + i);
      assertArrayEquals(Files.readAllBytes(f.toPath()), os.toByteArray());
      // After each record, the loader's timestamp is that file's modification time in ISO-8601
      // form.
      assertEquals(Instant.ofEpochMilli(f.lastModified()).toString(), loader.getTimestamp());
      cache.setRecord(i, os.toByteArray());
    }
    cache.setRecordsCount(count);

    // record 0: name, flags, audio path, then the headwords in byte order; then an article for
    // each headword and the table of contents
    byte[] data = new byte[cache.getRecordLength(0)];
    assertEquals(data.length, cache.readRecord(0, 0, data));
    String[] lines = new String(data, StandardCharsets.UTF_8).split("\n");
    StrComparatorV2 cmp = new StrComparatorV2(null);
    // Lines from index 3 on are headwords, so starting at 4 checks each headword against the one
    // before it in raw byte order.
    for (int i = 4; i < lines.length; i++)
      assertTrue(lines[i], cmp.Strcmp(lines[i - 1].getBytes(), lines[i].getBytes(), false, false) < 0);
    // There are lines.length - 3 headwords, so at least 1 + headwords + 1 records.
    assertTrue(cache.getRecordsCount() >= 1 + (lines.length - 3) + 1);
  }

  @Test
  public void badResponsesThrow()
  {
    String[] urls = { base + "/dict?db=none", base + "/audio/playN?db=sample" };
    for (String url : urls)
    {
      HttpRecordLoader loader = new HttpRecordLoader(url);
      try
      {
        loader.LoadRecordCount();
        fail(url);
      }
      catch (IOException e)
      {
      }
      try
      {
        loader.LoadRecord(0, new ByteArrayOutputStream());
        fail(url);
      }
      catch (IOException e)
      {
      }
    }
  }
}
