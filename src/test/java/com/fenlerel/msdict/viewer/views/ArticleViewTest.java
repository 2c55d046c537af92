/*
 * Exercises ArticleView in a Robolectric activity: measuring and drawing, touch scrolling and
 * flinging, selecting links and looking up words by press and long press, and D-pad navigation.
 * setUp builds the document from document() and installs a listener that records each opened link
 * or looked-up word in opened. It then idles the main looper so layout runs, and reads the
 * MSVDocView and its full plain text. Helpers turn a word's text offset into view coordinates with
 * DocOffsetToPoint minus the scroll, and send raw touch and key events. Tests then assert on both
 * the view's scroll and the doc view's selection.
 */
package com.fenlerel.msdict.viewer.views;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.MetricAffectingSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * An ArticleView of 300 x 150 px in an activity, on twelve paragraphs of words of "dict" but the
 * first, whose words are no dictionary's (attribute 3 ""); links "six" (with a symbol character)
 * and "eight" in paragraphs 6 and 8, below the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest
{
	Activity activity;
	ArticleView view;
	MSVDocView dv;
	String text;
	/**
	 * Entries are "link <href>" or "<word> in <dictionary>", in the order the listener fired.
	 */
	List<String> opened = new ArrayList<String>();

	static MSVDocumentNode document()
	{
		MSVDocumentNode root = MSVDocumentNode.Create(0);
		// Set once on the root; paragraphs without their own attribute 3 report "dict" as the
		// dictionary, as the long-press test shows.
		root.SetAttribute(3, "dict");
		for (int i = 0; i < 12; ++i)
		{
			MSVDocumentNode p = root.AppendChild(2);
			// The trailing space keeps the next run apart in the extracted text.
			p.AppendChild(1).SetText("Para" + i + " alpha beta gamma delta epsilon zeta eta theta ");
			if (i == 0)
				p.SetAttribute(3, "");
			if (i == 6 || i == 8)
			{
				// A link node carries its target in attribute 1, so the listener receives "h6" and
				// "h8".
				MSVDocumentNode a = p.AppendChild(7);
				a.SetAttribute(1, "h" + i);
				a.AppendChild(1).SetText(i == 6 ? "six\uE000" : "eight");
				p.AppendChild(1).SetText(" iota");
			}
		}
		return root;
	}

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new ArticleView(activity, null);
		activity.setContentView(view, new ViewGroup.LayoutParams(300, 150));
		view.setDocument(document());
		view.setOnLinkListener(new ArticleView.OnLinkListener()
		{
			public void onLink(String href) { opened.add("link " + href); }
			public void onWord(String word, String dictionary) { opened.add(word + " in " + dictionary); }
		});
		// Runs pending main-looper work so the view is attached and laid out before the doc view
		// is read.
		idle(0);
		dv = view.getDocView();
		// Offsets into this string serve as document offsets in at and selectionInView.
		text = dv.ExtractText(0, dv.DocumentLength(), false);
	}

	static void idle(long ms)
	{
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	void touch(int action, float x, float y)
	{
		// Down time and event time are the same; gesture timing comes from the idle calls between
		// events, which advance uptimeMillis.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A point inside the second character of the first w of the text, in the view. */
	float[] at(String w, int from)
	{
		// +1 picks the second character so the point is inside the word rather than on its edge;
		// +2 px and +6 px move into the glyph, and subtracting the scroll turns document
		// coordinates into view coordinates.
		MSVPoint p = dv.DocOffsetToPoint(text.indexOf(w, from) + 1);
		return new float[] { p.x + 2, p.y + 6 - view.getScrollY() };
	}

	boolean key(int code)
	{
		return view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	String selected()
	{
		MSVDocView.TSelection s = dv.Selection();
		return dv.ExtractText(s.SelectionStart(), s.Length(), false);
	}

	/** The selection's start, after checking that it is in view. */
	int selectionInView()
	{
		int start = dv.Selection().SelectionStart();
		int y = dv.DocOffsetToPoint(start).y;
		// 150 is the view height set in setUp.
		assertTrue(y >= view.getScrollY() && y < view.getScrollY() + 150);
		return start;
	}

	static PopupWindow balloon()
	{
		// Robolectric keeps the popup the application showed last, which is the balloon for the
		// current selection.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void measuresToTheDocumentAndDrawsIt()
	{
		int exactly = MeasureSpec.EXACTLY, unspecified = MeasureSpec.UNSPECIFIED;
		// With an unspecified height the view asks for the whole document's height.
		view.measure(MeasureSpec.makeMeasureSpec(300, exactly), MeasureSpec.makeMeasureSpec(0, unspecified));
		int height = view.getMeasuredHeight();
		assertEquals(dv.DocHeightInPixels(), height);
		assertTrue(height > 150);
		// Half the width wraps more lines, so the document must grow taller.
		view.measure(MeasureSpec.makeMeasureSpec(150, exactly), MeasureSpec.makeMeasureSpec(0, unspecified));
		assertTrue(view.getMeasuredHeight() > height);
		// AT_MOST caps the height at 150 although the document is taller.
		view.measure(MeasureSpec.makeMeasureSpec(300, exactly), MeasureSpec.makeMeasureSpec(150, MeasureSpec.AT_MOST));
		assertEquals(150, view.getMeasuredHeight());
		view.layout(0, 0, 300, 150);

		Bitmap bitmap = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] pixels = new int[300 * 150];
		bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 150);
		// Counts non-transparent pixels; more than 500 requires that text was actually drawn.
		int inked = 0;
		for (int p : pixels)
			if (p != 0)
				++inked;
		assertTrue(inked > 500);
	}

	@Test
	public void scrollsAndFlingsWithinRange()
	{
		touch(ACTION_DOWN, 250, 100);
		idle(10);
		// Moving the finger up 50 px scrolls the content by 50, and the doc view's visible rect
		// follows.
		touch(ACTION_MOVE, 250, 50);
		assertEquals(50, view.getScrollY());
		assertEquals(50, dv.VisibleRectOffsetY());
		// Huge drags clamp to the range 0 to document height minus the view's 150 px.
		touch(ACTION_MOVE, 250, -5000);
		assertEquals(dv.DocHeightInPixels() - 150, view.getScrollY());
		touch(ACTION_MOVE, 250, 5000);
		assertEquals(0, view.getScrollY());

		// Down at 110, moves to 100, 90 and 80, then up: 30 px of drag in 10 ms steps, fast enough
		// that a fling carries on after the up.
		touch(ACTION_DOWN, 250, 110);
		for (int y = 100; y >= 80; y -= 10)
		{
			idle(10);
			touch(ACTION_MOVE, 250, y);
		}
		idle(10);
		touch(ACTION_UP, 250, 80);
		assertEquals(30, view.getScrollY());
		idle(50);
		int flung = view.getScrollY();
		assertTrue(flung > 30);
		// A new down stops the fling, so a second later the scroll is unchanged.
		touch(ACTION_DOWN, 250, 100);
		flung = view.getScrollY();
		idle(1000);
		assertEquals(flung, view.getScrollY());
		touch(ACTION_UP, 250, 100);
	}

	@Test
	public void pressSelectsLinkTapOpensItLongPressLooksWordUp()
	{
		// Brings "six" 50 px below the top so it is on screen.
		view.scrollTo(0, dv.DocOffsetToPoint(text.indexOf("six")).y - 50);
		float[] six = at("six", 0);
		// A down on a link selects the whole link text at once and shows the balloon.
		touch(ACTION_DOWN, six[0], six[1]);
		assertEquals("six\uE000", selected());
		assertTrue(balloon().isShowing());
		Spanned shown = (Spanned) ((TextView) balloon().getContentView()).getText();
		assertEquals("six\uE000", shown.toString());
		// Only the last character, at index 3, gets a metric-affecting span.
		Object[] symbol = shown.getSpans(0, 4, MetricAffectingSpan.class);
		assertEquals(1, symbol.length);
		assertEquals(3, shown.getSpanStart(symbol[0]));
		// An up without waiting is a tap, which opens the link.
		touch(ACTION_UP, six[0], six[1]);
		assertEquals(Arrays.asList("link h6"), opened);

		// a word of no dictionary (paragraph 0) is not offered; one of "dict" is
		view.scrollTo(0, 0);
		// The first pass finds gamma in paragraph 0, the second in paragraph 1; each holds for
		// 1000 ms so it counts as a long press.
		for (int from : new int[] { 0, text.indexOf("Para1") })
		{
			float[] word = at("gamma", from);
			touch(ACTION_DOWN, word[0], word[1]);
			idle(1000);
			touch(ACTION_UP, word[0], word[1]);
		}
		// The last balloon is from paragraph 1; paragraph 0's gamma opened nothing, so opened
		// gains only one lookup.
		assertEquals("gamma", ((TextView) balloon().getContentView()).getText().toString());
		assertEquals(Arrays.asList("link h6", "gamma in dict"), opened);
	}

	@Test
	public void dpadMovesSelectionOverWordsAndLinksAndOpensThem()
	{
		// The first right press selects Para1, skipping paragraph 0, whose words belong to no
		// dictionary.
		assertTrue(key(KEYCODE_DPAD_RIGHT));
		assertEquals("Para1", selected());
		// Left from the first selectable word is not handled, so the key returns false.
		assertFalse(key(KEYCODE_DPAD_LEFT));
		assertTrue(key(KEYCODE_DPAD_RIGHT));
		assertEquals("alpha", selected());
		// Center on a word looks it up, recorded as "alpha in dict".
		assertTrue(key(KEYCODE_DPAD_CENTER));

		int last = selectionInView();
		// Each down must move the selection to a later offset and keep it in view; the loop ends
		// when down is no longer handled.
		for (int i = 0; i < 60 && key(KEYCODE_DPAD_DOWN); ++i)
			assertTrue(last < (last = selectionInView()));
		assertTrue(view.getScrollY() > 0);
		// Walks left until the link "eight" is selected, with offsets strictly decreasing.
		for (int i = 0; i < 60 && !selected().equals("eight"); ++i)
		{
			assertTrue(key(KEYCODE_DPAD_LEFT));
			assertTrue(last > (last = selectionInView()));
		}
		assertTrue(key(KEYCODE_DPAD_CENTER));
		for (int i = 0; i < 60 && key(KEYCODE_DPAD_UP); ++i)
			assertTrue(last > (last = selectionInView()));
		// Moving up until it is no longer handled ends before paragraph 2, since paragraph 0 has
		// nothing selectable.
		assertTrue(last < text.indexOf("Para2"));
		assertEquals(Arrays.asList("alpha in dict", "link h8"), opened);
	}

	@Test
	public void scrollKeysStopAtLinksTheyBringIntoView()
	{
		// With word scrolling off, down scrolls the view and the selection stays empty until a
		// link comes into view.
		view.enableWordScrolling(false);
		int y = 0;
		for (int i = 0; i < 60 && dv.Selection().Length() == 0; ++i)
		{
			assertTrue(key(KEYCODE_DPAD_DOWN));
			// Each press must scroll further down.
			assertTrue(y < (y = view.getScrollY()));
		}
		assertEquals("six\uE000", selected());
		// it came in at the bottom, and the view stopped there
		assertTrue(dv.DocOffsetToPoint(selectionInView()).y > y + 75);
		assertTrue(key(KEYCODE_DPAD_CENTER));
		assertEquals(Arrays.asList("link h6"), opened);
		// Up until not handled must bring the view back to the top.
		for (int i = 0; i < 60 && key(KEYCODE_DPAD_UP); ++i)
		{
		}
		assertEquals(0, view.getScrollY());
	}
}
