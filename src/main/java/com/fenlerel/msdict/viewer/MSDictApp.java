/*
 * Holds app-wide state in a static singleton that onCreate sets: the one dictionary engine and the
 * current search text. It also reads and writes the look-up history as UTF-8 lines of word, tab
 * and URI in one file under the files dir. readHistory replays the lines backwards so the rebuilt
 * AndroidHistory has the saved order. The static getters dereference _app, so they work only after
 * onCreate has run.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.net.Uri;

import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.msdict.viewer.history.AndroidHistory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: makes the one engine, keeps the search text, and reads and writes the history
 * (lines "word<TAB>uri", newest first, in the file "history" of the files dir).
 */
public class MSDictApp extends Application
{
  private static MSDictApp _app;
  private MSDictEngineBase _engine;
  private String _searchText;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every static accessor reads _app; until this line runs, getEngine and getSearchText throw
    // NullPointerException.
    _app = this;
    _engine = new MSDictEngineBase(this);
  }

  public static MSDictApp getApp()
  {
    return _app;
  }

  public static MSDictEngineBase getEngine()
  {
    return _app._engine;
  }

  public void setSearchText(String text)
  {
    _searchText = text;
  }

  public static String getSearchText()
  {
    return _app._searchText;
  }

  private static File historyFile()
  {
    return new File(_app.getFilesDir(), "history");
  }

  /**
   * The saved history; empty when there is none or it cannot be read.
   */
  public static AndroidHistory readHistory()
  {
    AndroidHistory history = new AndroidHistory();
    List<String> lines = new ArrayList<String>();
    // A missing file throws FileNotFoundException, which is an IOException, so a first run returns
    // the empty history below.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(historyFile()), StandardCharsets.UTF_8)))
    {
      for (String line = reader.readLine(); line != null; line = reader.readLine())
        lines.add(line);
    }
    catch (IOException e)
    {
      return history;
    }
    // oldest first, so that each add puts the newer one on top
    for (int i = lines.size() - 1; i >= 0; i--)
    {
      // Limit 2 splits at the first tab only, so the word is entry[0] and the rest of the line,
      // tabs included, is the URI.
      String[] entry = lines.get(i).split("\t", 2);
      history.add(Uri.parse(entry[1]), entry[0]);
    }
    return history;
  }

  public static void writeHistory(AndroidHistory history)
  {
    // FileOutputStream truncates the file, so the whole history is rewritten, newest first because
    // index 0 is the top entry; readHistory undoes this order when reading.
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(historyFile()), StandardCharsets.UTF_8))
    {
      for (int i = 0; i < history.size(); i++)
        writer.write(history.getWord(i) + "\t" + history.getUri(i) + "\n");
    }
    catch (IOException e)
    {
      // the history stays as it was
    }
  }
}
