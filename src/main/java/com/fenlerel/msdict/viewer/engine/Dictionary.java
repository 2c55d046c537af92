/*
 * Wraps one dictionary, a FileSystemCache of its records keyed by the id URL, which the
 * constructor opens and download fills from an HttpRecordLoader. Record 0 is a text header that
 * readHeader turns into the name, the specialized flag, an audio path and the headwords. Later
 * records are articles, read as text by record. position scans the headwords with the same
 * byte-order comparison that compare uses, which the engine relies on for lookups and list
 * scrolling.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.msdict.dictionary.DictionaryException;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.dictionary.v2.dbimpl.HttpRecordLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One dictionary of the engine: its records in a FileSystemCache (downloaded whole the first
 * time) and what record 0 says of it: name, flags, audio path and headwords.
 */
class Dictionary
{
  final String _id;
  final FileSystemCache _cache;
  /* byte order */
  final StrComparatorV2 _comparator = new StrComparatorV2(null);
  String _name;
  boolean _specialized;
  /* resolved against the id; null when the dictionary has no audio */
  String _audioPath;
  List<String> _headwords;
  /* the records are in the cache; set on the main thread only */
  boolean _ready, _downloading;
  /* listeners to tell when the download ends */
  final Set<MSDictEngineBase.Listener> _waiting = new LinkedHashSet<MSDictEngineBase.Listener>();

  /**
   * id: an http URL with a query part. Reads record 0 when the cache holds the records.
   */
  Dictionary(String id, String cachePath) throws IOException, DictionaryException
  {
    _id = id;
    _cache = new FileSystemCache(id, cachePath);
    // A nonzero count means an earlier download finished, since download stores the count only
    // after every record.
    if (_cache.getRecordsCount() > 0)
    {
      readHeader();
      _ready = true;
    }
  }

  /**
   * Fetches every record into the cache, then reads record 0. Runs on a worker thread. The count
   * is stored last, so a broken download is not taken as complete.
   */
  void download() throws IOException
  {
    HttpRecordLoader loader = new HttpRecordLoader(_id);
    int count = loader.LoadRecordCount();
    for (int i = 0; i < count; i++)
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      loader.LoadRecord(i, out);
      _cache.setRecord(i, out.toByteArray());
    }
    _cache.setTimestamp(loader.getTimestamp());
    _cache.setRecordsCount(count);
    // _ready is not set here; the engine sets it on the main thread after this returns.
    readHeader();
  }

  void readHeader() throws IOException
  {
    BufferedReader reader = new BufferedReader(new StringReader(record(0)));
    _name = reader.readLine();
    // Only a second line of exactly "specialized" sets the flag; any other text, or no line,
    // leaves it false.
    _specialized = "specialized".equals(reader.readLine());
    String audio = reader.readLine();
    _audioPath = (audio == null || audio.isEmpty()) ? null : URI.create(_id).resolve(audio).toString();
    List<String> headwords = new ArrayList<String>();
    for (String line = reader.readLine(); line != null; line = reader.readLine())
      headwords.add(line);
    // Assigned only once the list is complete.
    _headwords = headwords;
  }

  /**
   * The record as UTF-8 text.
   */
  String record(int index) throws IOException
  {
    // The buffer is sized for the whole record. readRecord is asked at offset out.size() until it
    // returns 0 or less, so a record handed back in pieces is joined in order.
    byte[] buffer = new byte[_cache.getRecordLength(index)];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int n; (n = _cache.readRecord(index, out.size(), buffer)) > 0; )
      out.write(buffer, 0, n);
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  int compare(String s1, String s2)
  {
    // Compares the UTF-8 bytes of both strings; callers read the sign only, negative meaning s1
    // comes first.
    return _comparator.Strcmp(s1.getBytes(StandardCharsets.UTF_8), s2.getBytes(StandardCharsets.UTF_8), false, false);
  }

  /**
   * The index of the first headword not before text; the count of headwords when there is none.
   */
  int position(String text)
  {
    int i = 0;
    // A linear scan. With headwords [apple, bear, cat], text "b" stops at 1 and text "dog" gives
    // 3.
    while (i < _headwords.size() && compare(_headwords.get(i), text) < 0)
      i++;
    return i;
  }
}
