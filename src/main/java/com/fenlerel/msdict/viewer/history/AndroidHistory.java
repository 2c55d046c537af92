/*
 * Keeps the look-up history as two parallel lists, words and URIs, with the newest at index 0. add
 * always removes and inserts at the same index in both, so they stay aligned and each URI appears
 * once.
 */
package com.fenlerel.msdict.viewer.history;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The words looked up, newest first, one entry per URI.
 */
public class AndroidHistory
{
  private final List<String> _words = new ArrayList<String>();
  private final List<Uri> _uris = new ArrayList<Uri>();

  /**
   * Puts the entry at the top; an entry of the same URI gives way to it.
   */
  public void add(Uri uri, String word)
  {
    // URIs match by equals, so a page looked up again moves to the top with its new word.
    int i = _uris.indexOf(uri);
    if (i >= 0)
    {
      _uris.remove(i);
      _words.remove(i);
    }
    _uris.add(0, uri);
    _words.add(0, word);
  }

  public int size()
  {
    return _uris.size();
  }

  public String getWord(int i)
  {
    return _words.get(i);
  }

  public Uri getUri(int i)
  {
    return _uris.get(i);
  }
}
