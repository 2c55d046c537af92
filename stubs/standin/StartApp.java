package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.msdict.viewer.ArticleActivity;
import com.fenlerel.msdict.viewer.ListActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for a device: Robolectric hosts the app here. Starts the stand-in server, points the
 * app's default dictionary at its sample dictionary, launches ListActivity and prints the words the
 * list shows, opens the article of the first one as its tap does and prints the article's text;
 * saves a PNG of each screen as target/start-list.png and target/start-article.png. Not a test
 * (surefire's default includes leave it out): the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  static HttpServer server;

  /** Before the app is made, so that its engine takes this default dictionary. */
  @BeforeClass
  public static void startServer() throws Exception
  {
    server = StandInServer.start(0, new File("stubs/data"));
    System.setProperty("msdict.dictionary", "http://127.0.0.1:" + server.getAddress().getPort() + "/dict?db=sample");
  }

  @AfterClass
  public static void stopServer()
  {
    server.stop(0);
  }

  /**
   * Runs the main looper until done holds (10 s at most, for downloads and audio on other
   * threads); whether it holds.
   */
  public static boolean idleUntil(BooleanSupplier done) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
      shadowOf(Looper.getMainLooper()).idle();
    return done.getAsBoolean();
  }

  /** The activity's window drawn at 480 x 800 px into a PNG. */
  static void save(Activity activity, String name) throws Exception
  {
    View decor = activity.getWindow().getDecorView();
    decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
    decor.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File file = new File("target", name);
    try (OutputStream out = new FileOutputStream(file))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen saved: " + file);
  }

  @Test
  public void start() throws Exception
  {
    ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    ListView words = (ListView) list.findViewById(R.id.words);
    idleUntil(() -> words.getCount() > 0);
    save(list, "start-list.png");
    System.out.println("The list shows:");
    for (int i = 0; i < words.getChildCount(); i++)
      System.out.println("  " + ((TextView) words.getChildAt(i)).getText());

    words.performItemClick(words.getChildAt(0), 0, 0);
    // Under Robolectric, startActivity only records the intent and launches nothing, unlike a
    // device, which would open ArticleActivity. That is why the intent is fetched here and the
    // activity is built from it by hand.
    Intent tap = shadowOf(list).getNextStartedActivity();
    System.out.println("Tapping the first word opens " + tap.getData());
    ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, tap).setup().get();
    MSVDocView doc = ((ArticleView) article.findViewById(R.id.article)).getDocView();
    idleUntil(() -> doc.DocumentLength() > 0);
    save(article, "start-article.png");
    System.out.println("The article (" + article.getTitle() + "):");
    System.out.println(doc.ExtractText(0, doc.DocumentLength(), false));
  }
}
