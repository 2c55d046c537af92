package com.fenlerel.msdict.viewer.engine;

import android.content.Context;

/**
 * The dictionary engine, so far only as far as the talking dictionary calls it: the folder of its
 * audio cache and the two reports of its work.
 */
public class MSDictEngineBase
{
  private final Context _context;

  public MSDictEngineBase(Context context)
  {
    _context = context;
  }

  /**
   * The folder under which the talking dictionary keeps its word lists and wav files.
   */
  public String getStoragePathForAudio()
  {
    return _context.getFilesDir() + "/audio";
  }

  /**
   * The audio word list is ready (null) or could not be had. May come on a worker thread.
   */
  public void audioWordListInitFinished(Throwable exception)
  {
    // the engine will report it to the user
  }

  /**
   * A word was played (null) or could not be. May come on a worker thread.
   */
  public void audioPlayingFinished(Throwable exception)
  {
    // the engine will report it to the user
  }
}
