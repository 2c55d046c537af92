package com.fenlerel.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An about screen of a factory of the test's own, in an ArticleView.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutFactoryTest
{
	static class Factory extends AboutFactory
	{
		Factory(Context context)
		{
			super(context);
		}

		/**
		 * Each paragraph is a node of type 2 that takes the style, with one text child.
		 */
		void paragraph(MSVDocumentNode root, MSVStyle style, String text)
		{
			MSVDocumentNode p = root.AppendChild(2);
			p.SetStyle(style);
			p.AppendChild(1).SetText(text);
		}

		public MSVDocumentNode GetAboutDocument()
		{
			MSVDocumentNode root = MSVDocumentNode.Create(0);
			paragraph(root, getTitleStyle(), "Viewer");
			paragraph(root, getTextStyle(), "A dictionary viewer");
			paragraph(root, getRegInfoStyle(), "Registered");
			paragraph(root, getCopyrightStyle(), "Copyright");
			return root;
		}

		public IMSVImage GetImage(String name, int width, int height)
		{
			return null;
		}

		public void DrawImage(Canvas canvas, Paint paint, int left, int top, IMSVImage img)
		{
		}
	}

	@Test
	public void documentOfItsStylesIsLaidOutWithTheThemesTextColour()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Applying with force true replaces the theme's text colour, so the expected colour is one
		// the factory can only get from the theme.
		activity.getTheme().applyStyle(android.R.style.TextAppearance_Large_Inverse, true);
		TypedValue value = new TypedValue();
		assertTrue(activity.getTheme().resolveAttribute(android.R.attr.textColor, value, true));
		// The attribute resolves to a colour state list; its default colour is what the text style
		// must hold.
		int themeColour = activity.getColorStateList(value.resourceId).getDefaultColor();

		Factory factory = new Factory(activity);
		assertEquals(themeColour, (int) factory.getTextStyle().textColor);

		ArticleView view = new ArticleView(activity, null);
		view.setImageDrawer(factory);
		activity.setContentView(view, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setDocument(factory.GetAboutDocument());
		// Idling runs layout so the view's height is final.
		shadowOf(Looper.getMainLooper()).idle();
		MSVDocView dv = view.getDocView();
		// With wrap-content height, the view is exactly as tall as the document.
		assertEquals(dv.DocHeightInPixels(), view.getHeight());
		// title and registration centred, text and copyright at the left
		String text = dv.ExtractText(0, dv.DocumentLength(), false);
		int[] x = new int[4], y = new int[4];
		String[] starts = { "Viewer", "A dictionary", "Registered", "Copyright" };
		for (int i = 0; i < 4; ++i)
		{
			x[i] = dv.DocOffsetToPoint(text.indexOf(starts[i])).x;
			y[i] = dv.DocOffsetToPoint(text.indexOf(starts[i])).y;
			// Paragraphs must stack top to bottom in order.
			assertTrue(i == 0 || y[i] > y[i - 1]);
		}
		assertEquals(0, x[1]);
		assertTrue(x[3] > 0 && x[3] < 10);
		assertTrue(x[0] > 100 && x[2] > 100);
	}
}
