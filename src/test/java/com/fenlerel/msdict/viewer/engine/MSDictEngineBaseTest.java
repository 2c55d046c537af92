/*
 * Drives MSDictEngineBase through processURL against an HTTP server started by StandInServer on a
 * free port. A Recorder listener turns every callback into a string, so each test can compare the
 * exact sequence of answers. Each test first calls open, which gets false for the bare dictionary
 * id and waits on the main looper until the headword list arrives. Later URLs may be relative to
 * that id. take empties the recorder after each step, so every assertion sees only the answers to
 * the last request, and audio completions are caught by overriding audioPlayingFinished on the
 * engine built in setUp.
 */
package com.fenlerel.msdict.viewer.engine;

import static org.junit.Assert.*;


import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager.EWordState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;
import standin.StartApp;

/**
 * The engine on the stand-in server's sample dictionary: download and cache, articles, lookups,
 * the list, related dictionaries and audio in articles.
 */
@RunWith(RobolectricTestRunner.class)
public class MSDictEngineBaseTest
{
  /** Notes each answer as a line; keeps the last document and image. */
  static class Recorder implements MSDictEngineBase.Listener
  {
    /**
     * Ordered log of callbacks; await and take copy and clear it, so it holds only what arrived
     * since the last check.
     */
    final List<String> calls = new ArrayList<String>();
    /**
     * Overwritten by each loadDocument, so it is the tree of the latest article.
     */
    MSVDocumentNode root;
    InputStream image;

    public void canResubmitOperation() { calls.add("resubmit"); }
    public void listUpdated() { calls.add("list"); }
    /**
     * The source goes into the note so tests can check which URL, query and fragment included,
     * produced the article.
     */
    public void loadDocument(String word, MSVDocumentNode root, String source) { calls.add("document " + word + " " + source); this.root = root; }
    public void documentNotFound(String word) { calls.add("not found " + word); }
    public void scrollList(int index) { calls.add("scroll " + index); }
    public void setSearchText(String text) { calls.add("search " + text); }
    public void imageLoaded(String source, InputStream data) { calls.add("image " + source); image = data; }
    /**
     * Word and state only, e.g. "cat E_WordMultiple", with no prefix.
     */
    public void audioStateLoaded(String word, EWordState state) { calls.add(word + " " + state); }
    public void operationFailed(int messageId) { calls.add("failed " + messageId); }
  }

  HttpServer server;
  String base, id;
  /**
   * Filled from a playback thread, hence the copy-on-write list; a null exception becomes a
   * Throwable with message "played", so success and failure both leave an entry.
   */
  final List<Throwable> played = new CopyOnWriteArrayList<Throwable>();
  MSDictEngineBase engine;
  Recorder listener = new Recorder();

  @Before
  public void setUp() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back to build base.
    server = StandInServer.start(0, new File("stubs/data"));
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // The dictionary id is a full URL; processURL, getHeadwords and findRelatedDictionary all take
    // it as the key.
    id = base + "dict?db=sample";
    engine = new MSDictEngineBase(RuntimeEnvironment.getApplication())
    {
      @Override
      public void audioPlayingFinished(Throwable exception)
      {
        played.add(exception == null ? new Throwable("played") : exception);
        // Calls through so the engine still does its own handling after the test has recorded the
        // result.
        super.audioPlayingFinished(exception);
      }
    };
  }

  @After
  public void tearDown()
  {
    // Delay 0 stops the server without waiting for open exchanges.
    server.stop(0);
  }

  /** Runs the main looper until the listener has heard the call (10 s at most); hands over and forgets its calls. */
  List<String> await(String call) throws InterruptedException
  {
    StartApp.idleUntil(() -> listener.calls.contains(call));
    return take();
  }

  List<String> take()
  {
    // Copied before clearing so the returned list is not changed by callbacks that arrive later.
    List<String> calls = new ArrayList<String>(listener.calls);
    listener.calls.clear();
    return calls;
  }

  /** processURL's answers that come at once. */
  List<String> ask(String url)
  {
    // true means processURL answered without waiting; the answers it gave during the call are
    // already in the recorder.
    assertTrue(engine.processURL(listener, url));
    return take();
  }

  void open() throws InterruptedException
  {
    // false means the engine must fetch first; once the dictionary has loaded it reports resubmit,
    // then list.
    assertFalse(engine.processURL(listener, id));
    assertEquals(Arrays.asList("resubmit", "list"), await("list"));
  }

  /** A tree as text: type, attributes [n=value], 'text', children in parentheses. */
  static String dump(MSVDocumentNode node)
  {
    StringBuilder s = new StringBuilder().append(node.Type());
    // Only attributes 1 to 4 are printed. For example, a node of type 7 with attribute 1 "#rooms"
    // and one text child prints as 7[1=#rooms](1'rooms').
    for (int a = 1; a <= 4; a++)
      if (node.Attribute(a) != null)
        s.append('[').append(a).append('=').append(node.Attribute(a)).append(']');
    if (node.Text() != null)
      s.append('\'').append(node.Text()).append('\'');
    // Children are separated by spaces and wrapped in one pair of parentheses: the first child
    // gets "(", the last gets ")", and a single child gets both.
    for (MSVDocumentNode c = node.FirstChild(); c != null; c = c.NextSibling())
      s.append(c == node.FirstChild() ? "(" : " ").append(dump(c)).append(c.NextSibling() == null ? ")" : "");
    return s.toString();
  }

  @Test
  public void firstOpenWaitsThenArticlesComeFromTheCache() throws Exception
  {
    open();
    assertEquals(Arrays.asList("apple", "cat", "dog", "house", "tree"), engine.getHeadwords(id));

    // The fragment #rooms is kept in the source passed to loadDocument.
    String url = id + "?o=0&a=0&i=3#rooms";
    assertEquals(Arrays.asList("document house " + url), ask(url));
    String tree = dump(listener.root);
    assertEquals("0(2(3(1'house') 1' ' 7[1=?t=house&o=1&a=2](13[4=?t=house&o=0&a=2]))"
        + " 2(3(1'noun') 1' A building where people live; see its ' 7[1=#rooms](1'rooms') 1'.')"
        + " 4(5(6(1'singular') 6(1'house')) 5(6(1'plural') 6(1'houses')))"
        + " 2(7[2=rooms] 1'Rooms:') 8(9(1'kitchen') 9(1'bedroom')))", tree);

    // With the server down, a fresh engine can only answer from what the first engine cached, and
    // it must answer at once (true) with the same tree.
    server.stop(0);
    MSDictEngineBase cached = new MSDictEngineBase(RuntimeEnvironment.getApplication());
    listener = new Recorder();
    assertTrue(cached.processURL(listener, url));
    assertEquals(Arrays.asList("document house " + url), listener.calls);
    assertEquals(tree, dump(listener.root));
  }

  @Test
  public void lookupsContentsListAndRelatedDictionaries() throws Exception
  {
    open();
    assertEquals(Arrays.asList("document tree " + id + "?t=tree&o=2"), ask(id + "?t=tree&o=2"));
    // The first child of the article's last child; its style must carry fontStyle 4.
    MSVDocumentNode example = listener.root.LastChild().FirstChild();
    assertEquals("example span", 4, example.GetStyle().fontStyle);
    // A relative URL is resolved against the dictionary opened last; a word not in the list gives
    // documentNotFound and no document.
    assertEquals(Arrays.asList("not found zebra"), ask("?t=zebra&o=2"));

    // An article reached by index has no word, so the word prints as null.
    assertEquals(Arrays.asList("document null " + id + "?o=0&a=1&i=0"), ask("?o=0&a=1&i=0"));
    assertEquals("Contents", new String(listener.root.FirstChild().FirstChild().FirstChild().Text()));

    // A lookup with o=0&a=0 refreshes the list, puts "d" in the search text and scrolls to 2, the
    // index of dog in apple, cat, dog, house, tree.
    assertEquals(Arrays.asList("list", "search d", "scroll 2"), ask(id + "?t=d&o=0&a=0"));

    // A relative name is resolved against base into a full id; an empty name gives null.
    assertEquals(base + "dict?db=colours", engine.findRelatedDictionary(id, "dict?db=colours").getId());
    assertNull(engine.findRelatedDictionary(id, ""));
  }

  @Test
  public void audioImagesAndPlaying() throws Exception
  {
    // Gives every media source empty info so the shadow MediaPlayer can prepare without real
    // audio.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    open();
    // asked while the word list loads
    String cat = "?t=cat&o=0&a=2";
    // Sent before the earlier answers are taken; the audio state and the image both arrive later.
    assertTrue(engine.processURL(listener, cat));
    assertEquals(Arrays.asList("cat E_WordMultiple", "image " + cat), await("image " + cat));
    assertEquals(0x89, listener.image.read()); // a PNG
    // house has no audio, and that answer comes at once.
    assertEquals(Arrays.asList("house E_WordMissing"), ask("?t=house&o=0&a=2"));

    ask("?t=cat&o=1&a=2");
    // Busy-waits up to 10 s, because playback completion is reported off the main looper.
    for (long end = System.currentTimeMillis() + 10000; played.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10));
    assertEquals("played", played.get(0).getMessage());
    ask("?t=house&o=1&a=2");
    // A failed playback is reported through operationFailed with the R.string.audio_failed id.
    assertEquals(Arrays.asList("failed " + R.string.audio_failed), await("failed " + R.string.audio_failed));
  }
}
