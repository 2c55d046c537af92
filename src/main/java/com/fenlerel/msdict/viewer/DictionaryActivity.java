/*
 * Base activity that hands URLs to the shared engine from MSDictApp and receives its answers
 * through the Listener callbacks. It tracks whether the last URL is still waiting for a result. It
 * gets the dictionary id, name and specialisation from the intent's URL and falls back to the
 * engine's current dictionary.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;

/**
 * An activity that hands URLs to the engine and hears its answers; the callbacks do nothing here,
 * subclasses override those they need.
 */
public abstract class DictionaryActivity extends Activity implements MSDictEngineBase.Listener
{
  private boolean _waiting;

  /**
   * Hands the URL to the engine; while its dictionary downloads, isWaitingResult() is true.
   */
  public void processURL(String url)
  {
    // A false return from the engine means there is no result yet, so the activity keeps waiting
    // until canResubmitOperation.
    _waiting = !MSDictApp.getEngine().processURL(this, url);
  }

  public boolean isWaitingResult()
  {
    return _waiting;
  }

  /**
   * The dictionary of the intent's URL, or the engine's current one when the URL names none.
   */
  public String getDictionaryId()
  {
    Uri uri = getIntent().getData();
    String id = uri == null ? null : MSDictEngineBase.dictionaryIdOf(uri.toString());
    // Both the intent's URL and its dictionary id may be missing; either null falls through to the
    // engine's current dictionary.
    return id != null ? id : MSDictApp.getEngine().getCurrentDictionaryId();
  }

  public String getDictionaryName()
  {
    return MSDictApp.getEngine().getDictionaryName(getDictionaryId());
  }

  public boolean isDictionarySpecialized()
  {
    return MSDictApp.getEngine().isDictionarySpecialized(getDictionaryId());
  }

  protected void ShowPopupText(int stringId)
  {
    Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
  }

  public void operationFailed(int messageId)
  {
    // By default a failure shows its message id as a short toast.
    ShowPopupText(messageId);
  }

  public void canResubmitOperation() {}

  public void listUpdated() {}

  public void loadDocument(String word, MSVDocumentNode root, String source) {}

  public void documentNotFound(String word) {}

  public void scrollList(int index) {}

  public void setSearchText(String text) {}

  public void imageLoaded(String source, InputStream data) {}

  public void audioStateLoaded(String word, MSTalkingDictionaryManager.EWordState state) {}
}
