/*
 * Coordinates dictionaries and audio for the viewer. processURL splits a URL into a dictionary id
 * and a query, opens or downloads that dictionary, then refreshes the word list, answers or plays
 * audio, or parses an article for the Listener. Open dictionaries are kept in a map by normalised
 * id, and _currentId remembers the last named one so "?query" URLs reuse it. Downloads and
 * talking-dictionary callbacks may run off the main thread but return through the _main Handler,
 * so the map, flags and waiting lists change only on the main thread.
 */
package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.DictionaryException;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager.EWordState;
import com.fenlerel.tdict.local.MSPlayerAndroid;
import com.fenlerel.tdict.server.QBuilderByPath;
import com.fenlerel.tdict.server.WordListFile;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dictionary engine: opens dictionaries by id (downloading their records the first time),
 * answers article, lookup, list and audio URLs through a Listener, and serves the talking
 * dictionary as its callback. Used on the main thread; its answers come on the main thread.
 */
public class MSDictEngineBase
{
  /** What the engine answers to; DictionaryActivity implements it. Always called on the main thread. */
  public interface Listener
  {
    /** The dictionary this listener waited for has arrived. */
    void canResubmitOperation();
    /** The dictionary's headwords are (now) available. */
    void listUpdated();
    /** source: the full URL "<id>?<query>[#fragment]". */
    void loadDocument(String word, MSVDocumentNode root, String source);
    void documentNotFound(String word);
    /** The list at a text: the index of the first headword not before it. */
    void scrollList(int index);
    void setSearchText(String text);
    /** source: exactly as the listener passed it to processURL. */
    void imageLoaded(String source, InputStream data);
    void audioStateLoaded(String word, EWordState state);
    /** An error for the user (a string resource id). */
    void operationFailed(int messageId);
  }

  private final Context _context;
  private final Handler _main = new Handler(Looper.getMainLooper());
  /* by normalised id */
  private final Map<String, Dictionary> _dictionaries = new HashMap<String, Dictionary>();
  private final ArticleParser _parser = new ArticleParser();
  private String _currentId;

  private final MSTalkingDictionaryManager _audio = new MSTalkingDictionaryManager();
  /* the path the manager was last given */
  private String _audioPath;
  /* its word list is being downloaded; the image queries asked meanwhile wait */
  private boolean _audioLoading;
  private final List<Runnable> _audioWaiting = new ArrayList<Runnable>();
  /* the listener of the last audio request (set before any report can come), which hears of audio errors */
  private Listener _audioListener;

  public MSDictEngineBase(Context context)
  {
    _context = context;
    // The system property msdict.dictionary, when set, replaces the string resource as the first
    // dictionary.
    _currentId = normalise(System.getProperty("msdict.dictionary", context.getString(R.string.default_dictionary)));
  }

  /** An "msdict:" id stands for the same URL with "http:". */
  static String normalise(String id)
  {
    return id.regionMatches(true, 0, "msdict:", 0, 7) ? "http:" + id.substring(7) : id;
  }

  static String withoutFragment(String url)
  {
    int hash = url.indexOf('#');
    // Cuts at the first '#', so "d?q#f#g" gives "d?q".
    return hash < 0 ? url : url.substring(0, hash);
  }

  /** The query after the last '?', or null when there is none or it does not parse. */
  static QueryParser queryOf(String url)
  {
    QueryParser query = new QueryParser();
    // The last '?' is used, so an earlier '?' in the id stays part of the id.
    int q = url.lastIndexOf('?');
    return (q >= 0 && query.Parse(url.substring(q + 1))) ? query : null;
  }

  /** The id part of a URL (the whole URL when its last '?' starts no query); null for "?<query>". */
  public static String dictionaryIdOf(String url)
  {
    String address = withoutFragment(url);
    if (address.startsWith("?"))
      return null;
    return queryOf(address) == null ? address : address.substring(0, address.lastIndexOf('?'));
  }

  public String getCurrentDictionaryId()
  {
    return _currentId;
  }

  /** The dictionary of an id, from the cache when it is there; null when it cannot be had. */
  private Dictionary open(String id)
  {
    // Normalising first makes the "msdict:" and "http:" forms share one map entry and one cache.
    id = normalise(id);
    Dictionary dictionary = _dictionaries.get(id);
    if (dictionary == null)
    {
      try
      {
        // A new Dictionary only opens its cache. With an empty cache it has _ready false, and it
        // is still stored so every request shares its download state.
        dictionary = new Dictionary(id, _context.getFilesDir().getPath());
      }
      catch (IOException | DictionaryException e)
      {
        // Nothing is stored, so the next call tries to open it again.
        return null;
      }
      _dictionaries.put(id, dictionary);
    }
    return dictionary;
  }

  private Dictionary ready(String id)
  {
    Dictionary dictionary = open(id);
    // Never starts a download; callers get null until the records are in.
    return (dictionary != null && dictionary._ready) ? dictionary : null;
  }

  public String getDictionaryName(String id)
  {
    Dictionary dictionary = ready(id);
    return dictionary == null ? null : dictionary._name;
  }

  public boolean isDictionarySpecialized(String id)
  {
    Dictionary dictionary = ready(id);
    return dictionary != null && dictionary._specialized;
  }

  /** The headwords in order; empty until the dictionary is there. */
  public List<String> getHeadwords(String id)
  {
    Dictionary dictionary = ready(id);
    return dictionary == null ? Collections.<String>emptyList() : dictionary._headwords;
  }

  /** The dictionary of source resolved against dictionaryId; null when source is empty or does not resolve. */
  public DictDescriptor findRelatedDictionary(String dictionaryId, String source)
  {
    if (source == null || source.isEmpty())
      return null;
    try
    {
      return new DictDescriptor(new URI(dictionaryId).resolve(source).toString());
    }
    catch (URISyntaxException | IllegalArgumentException e)
    {
      return null;
    }
  }

  /**
   * url: "<dictionary id>?<query>[#fragment]", "?<query>" (the current dictionary) or a bare
   * dictionary id. Returns false while the dictionary is being downloaded: the listener then gets
   * canResubmitOperation() and listUpdated() when it is there, or operationFailed().
   */
  public boolean processURL(Listener listener, String url)
  {
    String address = withoutFragment(url);
    QueryParser query = queryOf(address);
    String id = dictionaryIdOf(url);
    if (id != null)
      _currentId = normalise(id);
    Dictionary dictionary = open(_currentId);
    if (dictionary == null)
    {
      // Returns true because nothing more will follow; the failure is already reported.
      listener.operationFailed(R.string.download_failed);
      return true;
    }
    if (!dictionary._ready)
    {
      // _waiting is a set, so a listener that asks twice during one download is told once.
      dictionary._waiting.add(listener);
      // Only the first request starts a download; later ones just wait.
      if (!dictionary._downloading)
        download(dictionary);
      return false;
    }
    // A dictionary with a different audio path reconfigures the manager; one without audio keeps
    // the previous path.
    if (dictionary._audioPath != null && !dictionary._audioPath.equals(_audioPath))
      changeAudio(dictionary._audioPath, listener);

    // List mode covers no query, or operation 0 that is neither audio (articleType 2) nor an
    // indexed article (index 0 or more).
    if (query == null || (query.operation() == 0 && query.articleType() != 2 && query.index() < 0))
    {
      listener.listUpdated();
      if (query != null && query.text() != null)
      {
        listener.setSearchText(query.text());
        // Clamped so text past the last headword scrolls to the last one. With 3 headwords and
        // text after all of them, position gives 3 and the scroll goes to 2.
        listener.scrollList(Math.min(dictionary.position(query.text()), dictionary._headwords.size() - 1));
      }
    }
    else if (query.articleType() == 2)
      audio(listener, dictionary, query.operation(), query.text(), url);
    else
      article(listener, dictionary, query, _currentId + url.substring(address.lastIndexOf('?')));
    return true;
  }

  /** An article by index (main or additional) or a looked-up word, from the dictionary's records. */
  private void article(Listener listener, Dictionary dictionary, QueryParser query, String source)
  {
    int count = dictionary._headwords.size();
    int index = query.index();
    // Operation 2 looks the word up by its text and replaces the index; other operations use
    // query.index() as given.
    if (query.operation() == 2)
    {
      index = dictionary.position(query.text());
      // The word is found only when the first headword not before the text equals it. index ==
      // count is tested first, so get is never called out of range.
      if (index == count || dictionary.compare(dictionary._headwords.get(index), query.text()) != 0)
      {
        listener.documentNotFound(query.text());
        return;
      }
    }
    boolean additional = query.articleType() == 1;
    MSVDocumentNode root;
    try
    {
      // Record 0 is the header. Records 1 to count hold the main articles, and additional articles
      // start at count+1, so with 10 headwords additional index 0 is record 11.
      root = _parser.parse(dictionary.record(additional ? count + 1 + index : index + 1));
    }
    catch (IOException | XmlPullParserException e)
    {
      listener.operationFailed(R.string.article_failed);
      return;
    }
    // Additional articles belong to no headword, so their word is null.
    listener.loadDocument(additional ? null : dictionary._headwords.get(index), root, source);
  }

  /** Fetches the dictionary's records on a worker thread and tells its waiting listeners on the main thread. */
  private void download(Dictionary dictionary)
  {
    dictionary._downloading = true;
    // On the worker only dictionary.download() touches the Dictionary; the flags are written back
    // on the main thread.
    new Thread(() ->
    {
      boolean ok = false;
      try
      {
        dictionary.download();
        ok = true;
      }
      catch (Exception e)
      {
        // the listeners hear of it below
      }
      final boolean done = ok;
      _main.post(() ->
      {
        dictionary._downloading = false;
        // A failed download leaves _ready false, so the next processURL tries again.
        dictionary._ready = done;
        // Copied and cleared before any listener is called, so a listener that resubmits from
        // canResubmitOperation joins a fresh set, not the one being iterated.
        List<Listener> waiting = new ArrayList<Listener>(dictionary._waiting);
        dictionary._waiting.clear();
        for (Listener listener : waiting)
        {
          if (done)
          {
            listener.canResubmitOperation();
            listener.listUpdated();
          }
          else
            listener.operationFailed(R.string.download_failed);
        }
      });
    }).start();
  }

  /**
   * Gives the talking dictionary a new audio path. Its word list is loading unless its file is
   * cached: the manager reports only a download's end, so that is decided first.
   */
  private void changeAudio(String path, Listener listener)
  {
    _audioPath = path;
    _audioListener = listener;
    // Builds the cached word-list folder from the list query for this path; the existence check
    // below looks there.
    String folder = (getStoragePathForAudio() + FileSystemCache.cacheFolder(new QBuilderByPath(path).buildQueryForList())).replace("..", ".");
    // A cached list gets no finish report, so the flag must be false then, or queued queries would
    // never run.
    _audioLoading = !new File(WordListFile.getFullName(folder)).exists();
    _audio.mainDictionaryChanged(this, path);
    _audio.setPlayer(new MSPlayerAndroid());
  }

  /** Operation 0: the word's audio state, and the play image when it has audio; operation 1: says it. */
  private void audio(Listener listener, Dictionary dictionary, int operation, String word, String url)
  {
    // Set on every audio request, so later asynchronous errors go to the listener that asked last.
    _audioListener = listener;
    if (operation == 1)
    {
      // The end of sayWord, or its error, comes back through audioPlayingFinished.
      if (dictionary._audioPath != null)
        _audio.sayWord(this, word);
    }
    else if (dictionary._audioPath == null)
      listener.audioStateLoaded(word, EWordState.E_WordMissing);
    else if (_audioLoading)
      _audioWaiting.add(() -> audioState(listener, word, url));
    else
      audioState(listener, word, url);
  }

  private void audioState(Listener listener, String word, String url)
  {
    EWordState state = _audio.hasWord(word);
    listener.audioStateLoaded(word, state);
    // Any state other than missing shows the play image, keyed by the URL the listener passed.
    if (state != EWordState.E_WordMissing)
      listener.imageLoaded(url, _context.getResources().openRawResource(R.drawable.play));
  }

  /**
   * The folder under which the talking dictionary keeps its word lists and wav files.
   */
  public String getStoragePathForAudio()
  {
    return _context.getFilesDir() + "/audio";
  }

  /**
   * The audio word list is ready (null) or could not be had. May come on a worker thread: the
   * image queries that waited for it are answered on the main thread, or the error reported.
   */
  public void audioWordListInitFinished(Throwable exception)
  {
    _main.post(() ->
    {
      // On failure the queued queries are dropped, and only the last audio listener is told.
      _audioLoading = false;
      List<Runnable> waiting = new ArrayList<Runnable>(_audioWaiting);
      _audioWaiting.clear();
      if (exception != null)
        _audioListener.operationFailed(R.string.audio_failed);
      else
        for (Runnable query : waiting)
          query.run();
    });
  }

  /**
   * A word was played (null) or could not be. May come on a worker thread: an error goes to the
   * listener that asked, on the main thread.
   */
  public void audioPlayingFinished(Throwable exception)
  {
    // Success needs no answer; only an error is posted.
    if (exception != null)
      _main.post(() -> _audioListener.operationFailed(R.string.audio_failed));
  }
}
