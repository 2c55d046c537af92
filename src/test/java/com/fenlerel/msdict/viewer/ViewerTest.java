/*
 * Drives the dictionary app under Robolectric against a local HTTP server over stubs/data, with
 * its sample database set as the default through a system property before any activity is built.
 * Helpers open ArticleActivity and wait until its MSVDocView has a document, read that document's
 * text, send touches at a character's point, and build the options menu to click items. The tests
 * follow the list screen, the article screen with its title and history, presses on links and
 * words, menu navigation, and a stop followed by a restart.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.asnView.MSVPoint;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.StartApp;

/**
 * The app from its start on the stand-in server's sample dictionary (the default one): the list,
 * the article screen, its links, menu and restart. A small screen, so that articles scroll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h120dp")
public class ViewerTest
{
  static HttpServer server;
  static String base, id;

  /** Before the app is made, so that its engine takes this default dictionary. */
  @BeforeClass
  public static void startServer() throws Exception
  {
    server = StandInServer.start(0, new File("stubs/data"));
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/dict?db=";
    id = base + "sample";
    // Other databases, such as colours, share base and differ only in the name after it.
    System.setProperty("msdict.dictionary", id);
  }

  @AfterClass
  public static void stopServer()
  {
    server.stop(0);
  }

  static void idleUntil(BooleanSupplier done) throws InterruptedException
  {
    assertTrue(StartApp.idleUntil(done));
  }

  static MSVDocView doc(Activity activity)
  {
    return ((ArticleView) activity.findViewById(R.id.article)).getDocView();
  }

  static String text(Activity activity)
  {
    MSVDocView doc = doc(activity);
    // indexOf on this text gives the document offsets that press turns into screen points.
    return doc.ExtractText(0, doc.DocumentLength(), false);
  }

  /** The article screen run on an intent, once its document is there. */
  static ActivityController<ArticleActivity> open(Intent intent) throws InterruptedException
  {
    ActivityController<ArticleActivity> controller = Robolectric.buildActivity(ArticleActivity.class, intent).setup();
    // setup runs the activity up to resumed, but the article arrives later, so the helper idles
    // until the document has content.
    idleUntil(() -> doc(controller.get()).DocumentLength() > 0);
    return controller;
  }

  static ArticleActivity open(String url) throws InterruptedException
  {
    return open(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
  }

  /** Presses the text's character at index, for a while when long. */
  static void press(ArticleActivity activity, int index, boolean longPress)
  {
    ArticleView view = (ArticleView) activity.findViewById(R.id.article);
    MSVPoint p = doc(activity).DocOffsetToPoint(index);
    // Scrolling the character's line to 10 px below the top keeps the touch inside the 120dp-high
    // screen.
    view.scrollTo(0, p.y - 10);
    long t = SystemClock.uptimeMillis();
    // The touch lands a few pixels right of and below the character's point, moved from document
    // to view coordinates by subtracting the actual scroll.
    float x = p.x + 2, y = p.y + 6 - view.getScrollY();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    // Between down and up the main looper advances 1000 ms for a long press and 10 ms for a tap.
    ShadowLooper.idleMainLooper(longPress ? 1000 : 10, TimeUnit.MILLISECONDS);
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
  }

  static Menu menu(ArticleActivity activity)
  {
    Menu menu = new RoboMenu(activity);
    // Both callbacks run, so items carry the state set in onPrepareOptionsMenu, such as whether
    // forward is enabled.
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  static void click(ArticleActivity activity, int item)
  {
    activity.onOptionsItemSelected(menu(activity).findItem(item));
  }

  static List<Object> items(ListView list)
  {
    List<Object> items = new ArrayList<Object>();
    for (int i = 0; i < list.getCount(); i++)
      items.add(list.getItemAtPosition(i));
    return items;
  }

  @Test
  public void startListsTheDefaultDictionaryTypingScrollsATapOpensTheArticle() throws Exception
  {
    ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    ListView words = (ListView) list.findViewById(R.id.words);
    // Right after setup the list screen is still waiting; the words arrive only after idling.
    assertTrue(list.isWaitingResult());
    idleUntil(() -> words.getCount() > 0);
    assertEquals(Arrays.asList("apple", "cat", "dog", "house", "tree"), items(words));

    ((EditText) list.findViewById(R.id.search)).setText("ca");
    shadowOf(Looper.getMainLooper()).idle();
    // Typing "ca" scrolls the sorted list so that "cat", at position 1, is first.
    assertEquals(1, words.getFirstVisiblePosition());

    words.performItemClick(null, 1, 0);
    Intent tap = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, tap.getAction());
    // A tap builds a view URL with the item's index as i, here 1 for cat.
    assertEquals(id + "?o=0&a=0&i=1", tap.getDataString());
    assertTrue(text(open(tap).get()).startsWith("cat"));
  }

  @Test
  public void articleShowsItsDocumentAndTitleAndGoesIntoTheHistoryOrSaysItIsNotThere() throws Exception
  {
    ArticleActivity house = open(id + "?o=0&a=0&i=3");
    assertTrue(text(house).startsWith("house"));
    assertEquals("house - Sample", house.getTitle().toString());
    // Opening an article also sets the search text to its word and records the word with its URL
    // in the history.
    assertEquals("house", MSDictApp.getSearchText());
    AndroidHistory history = MSDictApp.readHistory();
    assertEquals(1, history.size());
    assertEquals("house", history.getWord(0));
    assertEquals(id + "?o=0&a=0&i=3", history.getUri(0).toString());

    // A text search for a missing word opens an article whose whole text is the word_not_found
    // string.
    assertEquals(house.getString(R.string.word_not_found), text(open(id + "?t=zebra&o=2")));
  }

  @Test
  public void longPressLooksUpLinksOpenScrollAndSpeakAudioImagesShowPlay() throws Exception
  {
    List<Object> played = new CopyOnWriteArrayList<Object>();
    // Every data source given to the media player is recorded, so the number of sounds played can
    // be counted.
    ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(); });
    ArticleActivity apple = open(id + "?o=0&a=0&i=0");
    String text = text(apple);
    // the audio image: the play icon once the word list says apple has audio; its link says the word
    BitmapMSVImage image = apple._images.get("?t=apple&o=0&a=2");
    idleUntil(() -> image.getBitmap().sameAs(BitmapFactory.decodeResource(apple.getResources(), R.drawable.play)));
    // The short press must start exactly one playback and show no toast.
    press(apple, text.indexOf("apple") + 6, false);
    idleUntil(() -> played.size() == 1);
    assertNull(ShadowToast.getLatestToast());

    // A long press on "red" starts an activity for result that looks the word up as a text query
    // (o=2) in the colours database.
    press(apple, text.indexOf("red") + 1, true);
    IntentForResult lookup = shadowOf(apple).getNextStartedActivityForResult();
    assertEquals(base + "colours?t=red&o=2", lookup.intent.getDataString());
    ArticleActivity red = open(lookup.intent).get();
    assertTrue(text(red).startsWith("red The colour of blood."));
    assertEquals("red - Colours", red.getTitle().toString());

    ArticleActivity house = open(id + "?o=0&a=0&i=3");
    text = text(house);
    press(house, text.indexOf("rooms") + 1, false);
    // Tapping the link at "rooms" scrolls the article so that its first visible character is the
    // "Rooms:" heading.
    assertEquals(text.indexOf("Rooms:"), doc(house).FirstVisibleCharOffset());

    ArticleActivity cat = open(id + "?o=0&a=0&i=1");
    text = text(cat);
    press(cat, text.indexOf("dog") + 1, false);
    IntentForResult dog = shadowOf(cat).getNextStartedActivityForResult();
    // A link to another article of the same database gives a relative query with an explicit
    // ArticleActivity component.
    assertEquals("?o=0&a=0&i=2", dog.intent.getDataString());
    assertEquals(ArticleActivity.class.getName(), dog.intent.getComponent().getClassName());

    ArticleActivity tree = open(id + "?o=0&a=0&i=4");
    text = text(tree);
    press(tree, text.indexOf("green") + 1, false);
    Intent green = shadowOf(tree).getNextStartedActivity();
    // A link into another database gives an msdict-scheme URL that the package manager resolves to
    // ArticleActivity.
    assertEquals("msdict://127.0.0.1:8080/dict?db=colours?o=0&a=0&i=0", green.getDataString());
    assertEquals(ArticleActivity.class.getName(), tree.getPackageManager().resolveActivity(green, 0).activityInfo.name);
  }

  @Test
  public void menuHistoryListBackForwardContentsAndSearch() throws Exception
  {
    open(id + "?o=0&a=0&i=0");
    ArticleActivity cat = open(id + "?o=0&a=0&i=1");
    // Forward stays disabled until a back step has happened.
    assertFalse(menu(cat).findItem(R.id.forward).isEnabled());

    click(cat, R.id.history);
    IntentForResult toHistory = shadowOf(cat).getNextStartedActivityForResult();
    HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, toHistory.intent).setup().get();
    ListView words = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
    // The history lists the newest article first.
    assertEquals(Arrays.asList("cat", "apple"), items(words));
    words.performItemClick(null, 1, 0);
    Intent toApple = shadowOf(history).getNextStartedActivity();
    assertEquals(id + "?o=0&a=0&i=0", toApple.getDataString());
    assertEquals(ArticleActivity.class.getName(), toApple.getComponent().getClassName());
    // Picking a word opens its article and finishes the history screen.
    assertTrue(history.isFinishing());

    click(cat, R.id.list);
    Intent toList = shadowOf(cat).getNextStartedActivity();
    // The list item opens the list screen at the current word as a text query.
    assertEquals(id + "?t=cat&o=0&a=0", toList.getDataString());
    assertEquals(ListActivity.class.getName(), toList.getComponent().getClassName());

    click(cat, R.id.open_toc);
    IntentForResult toContents = shadowOf(cat).getNextStartedActivityForResult();
    ArticleActivity contents = open(new Intent(toContents.intent)).get();
    assertTrue(text(contents).startsWith("Contentsapplecat"));
    click(contents, R.id.back);
    assertTrue(contents.isFinishing());
    // The contents screen's result is delivered to cat explicitly, and only after it is received
    // does forward become enabled.
    shadowOf(cat).receiveResult(toContents.intent, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
    assertTrue(menu(cat).findItem(R.id.forward).isEnabled());
    click(cat, R.id.forward);
    // Forward reopens the contents, a=1 with index 0.
    assertEquals(id + "?o=0&a=1&i=0", shadowOf(cat).getNextStartedActivityForResult().intent.getDataString());

    Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "d");
    ArticleActivity searching = Robolectric.buildActivity(ArticleActivity.class, search).setup().get();
    // A search intent shows no article; it passes the query on to the list screen as a text query.
    toList = shadowOf(searching).getNextStartedActivity();
    assertEquals(id + "?t=d&o=0&a=0", toList.getDataString());
    ListActivity list = Robolectric.buildActivity(ListActivity.class, toList).setup().get();
    assertEquals("d", ((EditText) list.findViewById(R.id.search)).getText().toString());
    // "d" brings "dog", at position 2, to the top.
    assertEquals(2, ((ListView) list.findViewById(R.id.words)).getFirstVisiblePosition());
  }

  @Test
  public void afterStopAndResumeTheArticleIsAtTheSameFirstVisibleCharacter() throws Exception
  {
    // dog: past its first two paragraphs' images, into the second one's last line
    ActivityController<ArticleActivity> controller = open(new Intent(Intent.ACTION_VIEW, Uri.parse(id + "?o=0&a=0&i=2")));
    ArticleView view = (ArticleView) controller.get().findViewById(R.id.article);
    view.scrollTo(0, 50);
    int first = view.FirstVisibleCharOffset();
    assertTrue(first > 0);
    controller.pause().stop();
    // Stopping drops the document, so the restart has to reload it and return to the same place.
    assertEquals(0, view.getDocView().DocumentLength());
    controller.restart().start().resume();
    shadowOf(Looper.getMainLooper()).idle();
    // at the line at or just below where it was left, not above it
    assertTrue(view.getCurrY() >= 50);
    assertEquals(first, view.FirstVisibleCharOffset());
  }
}
