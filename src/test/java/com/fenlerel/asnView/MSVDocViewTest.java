package com.fenlerel.asnView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenlerel.BoolRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The layout engine through MSVDocView, on a context where every character is 10 px wide and
 * every font 20 px high with descent 5.
 */
public class MSVDocViewTest
{
	static class FixedContext implements IMSVGraphicContext
	{
		/**
		 * Each DrawText and DrawImage call is logged as text@x,y; text entries also carry the
		 * current colour in hex and the font style, so the assertions check placement and styling
		 * together.
		 */
		List<String> drawn = new ArrayList<String>();
		String cursor;
		long textColor;
		int fontStyle;

		public void BackupState() {}
		public int CharWidth(char ch) { return 10; }
		public void ClearRect(int x1, int y1, int x2, int y2) {}
		public boolean CombiningDiacriticalMarksSupport() { return true; }
		public void DrawCursor(int x, int y, int height) { cursor = x + "," + y + "," + height; }
		public void DrawImage(int x, int y, IMSVImage img) { drawn.add("img@" + x + "," + y); }
		public void DrawLine(int x1, int y1, int x2, int y2) {}
		public void DrawPoint(int x, int y) {}
		public void DrawRect(int left, int top, int right, int bottom) {}
		public void DrawText(char[] s, int start, int len, int x, int y)
		{
			drawn.add(new String(s, start, len) + "@" + x + "," + y + "/" + Long.toHexString(textColor) + "/" + fontStyle);
		}
		public int FontDescent() { return 5; }
		public int FontHeight() { return 20; }
		public long GetSelectionBackColor(long nTextColor, long nBackColor) { return 0; }
		public int GetSelectionDrawMode() { return 0; }
		public long GetSelectionTextColor(long nTextColor, long nBackColor) { return 0; }
		public void RestoreState() {}
		public void SetBrushColor(long c) {}
		public void SetClippingRect(int left, int top, int right, int bottom) {}
		public void SetPenColor(long c) {}
		public void SetTextColor(long c) { textColor = c; }
		public int TextWidth(char[] s, int start, int len) { return 10 * len; }
		public void UseFont(int family, int size, int style, int variant) { fontStyle = style; }
	}

	FixedContext ctx = new FixedContext();
	MSVDocView view;

	static MSVDocumentNode text(MSVDocumentNode parent, String s)
	{
		MSVDocumentNode n = parent.AppendChild(1);
		n.SetText(s);
		return n;
	}

	static MSVStyle style(int mask)
	{
		MSVStyle s = new MSVStyle();
		s.mask = mask;
		return s;
	}

	/**
	 * Offsets: "Hello big wide world " 0, link "go" 21 | list "one" 23, "two" 26, "six" 29 |
	 * table "ab" 32, "cdef" 34, "gh" 38, "ij" 40, break 42, "k" 43 | "re" 44, link "view" 46,
	 * anchor "sec", break 50, image 51; length 52.
	 */
	static MSVDocumentNode document()
	{
		MSVDocumentNode root = MSVDocumentNode.Create(0);
		MSVDocumentNode p1 = root.AppendChild(2);
		MSVStyle s = style(0x2 | 0x40 | 0x200);
		s.leftMargin = 10; // 20 px at font height 20
		s.topMargin = 5;
		s.fontStyle = 2;
		s.textColor = 0xff0000;
		p1.SetStyle(s);
		text(p1, "Hello big wide world ");
		MSVDocumentNode go = p1.AppendChild(7);
		go.SetAttribute(1, "next");
		s = style(0x200);
		s.textColor = 0x0000ff;
		go.SetStyle(s);
		text(go, "go");

		MSVDocumentNode list = root.AppendChild(8);
		s = style(0x8000);
		s.listStyle = 1;
		list.SetStyle(s);
		for (String w : new String[] { "one", "two", "six" })
			text(list.AppendChild(9), w);

		MSVDocumentNode table = root.AppendChild(4);
		MSVDocumentNode tr = table.AppendChild(5);
		text(tr.AppendChild(6), "ab");
		text(tr.AppendChild(6), "cdef");
		tr = table.AppendChild(5);
		text(tr.AppendChild(6), "gh");
		MSVDocumentNode td = tr.AppendChild(6);
		text(td, "ij");
		td.AppendChild(10);
		text(td, "k");

		MSVDocumentNode p2 = root.AppendChild(2);
		text(p2, "re");
		MSVDocumentNode review = p2.AppendChild(7);
		review.SetAttribute(1, "b");
		text(review, "view");
		p2.AppendChild(7).SetAttribute(2, "sec");
		p2.AppendChild(10);
		p2.AppendChild(13).SetAttribute(4, "img");
		return root;
	}

	@Before
	public void setUp()
	{
		final IMSVImage image = new IMSVImage()
		{
			public int getWidth() { return 30; }
			public int getHeight() { return 30; }
		};
		// The loader returns the 30 x 30 image only for the source "img" and null for any other,
		// on a 200 x 300 view.
		view = new MSVDocView(ctx, new MSVRect(0, 0, 200, 300), src -> "img".equals(src) ? image : null);
		assertTrue(view.SetDocument(document()));
	}

	static void assertRect(String expected, MSVFrame f)
	{
		assertEquals(expected, f.m_tlx + "," + f.m_tly + "-" + f.m_brx + "," + f.m_bry);
	}

	@Test
	public void laysOutParagraphListTableAndImage()
	{
		assertEquals(52, view.DocumentLength());
		// 225 is the bottom of the second paragraph: 170 px for the blocks above it plus its own
		// 55.
		assertEquals(225, view.DocHeightInPixels());
		MSVFrame p1 = view.m_pFrame.FirstChild();
		// Top margin 5 becomes 10 px on the same scale as the left margin, and two 20 px lines
		// fill 10 to 50.
		assertRect("0,0-200,50", p1);
		// the margins move the text frame; "world " does not fit 180 px after "Hello big wide "
		MSVFrame text1 = p1.FirstChild();
		assertRect("20,10-200,50", text1);
		assertEquals(15, text1.LineLength(0));
		assertEquals(8, text1.LineLength(1));

		// items: prefix columns "00. " for the list level and one more, 2 x 40 px
		MSVFrame list = p1.NextSibling();
		assertRect("0,50-200,110", list);
		assertRect("0,90-200,110", list.LastChild());
		assertRect("80,90-200,110", list.LastChild().FirstChild());

		// columns: 20 ("ab", "gh") and 40 ("cdef" is wider than "ij" + break + "k")
		MSVFrame table = list.NextSibling();
		// Width 60 is the sum of the two columns. Height 60 is the first row's 20 px plus the
		// second row's 40, since "ij", the break and "k" take two lines.
		assertRect("0,110-60,170", table);
		assertRect("20,110-60,130", table.FirstChild().LastChild());
		MSVFrame row = table.LastChild();
		assertRect("0,130-60,170", row);
		assertRect("0,130-20,170", row.FirstChild());
		assertRect("20,130-60,170", row.LastChild());

		// "review" + break, then the 30 x 30 image with its bottom on the second baseline
		MSVFrame p2 = table.NextSibling();
		assertRect("0,170-200,225", p2);
		assertRect("0,190-30,220", p2.FirstChild().FirstChild());

		view.Draw(view.Rect());
		// Each baseline is the line top + 20 - descent 5; for example "Hello" is at 10 + 15 = 25.
		// "1. " is 30 px wide, drawn at 50 so that it ends at the item text's 80 px edge, and "go"
		// follows "world " at 20 + 60 = 80.
		assertTrue(ctx.drawn.containsAll(Arrays.asList(
			"Hello big wide @20,25/ff0000/2", "world @20,45/ff0000/2", "go@80,45/ff/2",
			"1. @50,65/0/0", "2. @50,85/0/0", "3. @50,105/0/0", "one@80,65/0/0",
			"cdef@20,125/0/0", "k@20,165/0/0", "img@0,190")));
	}

	@Test
	public void answersTextLinkWordAnchorAndPointQueries()
	{
		// Offsets 44 to 51 are "review", then the break, which extracts as a newline, then the
		// image, which extracts as a space.
		assertEquals("review\n ", view.ExtractText(44, 8, false));
		assertEquals("go\n", view.ExtractText(21, 2, false) + view.ExtractText(42, 1, false));

		// (85, 35) falls inside "go", which spans 80 to 100 px across on the line from 30 to 50.
		// (25, 15) hits plain text on the first line.
		MSVDocView.TLink link = view.GetLinkByPoint(85, 35);
		assertEquals("next", link.szHref);
		assertEquals(21, link.nContentOffset);
		assertEquals(2, link.nContentLength);
		assertNull(view.GetLinkByPoint(25, 15));

		// a link does not end a word, a break does; a space is a delimiter
		MSVDocView.TSelection word = new MSVDocView.TSelection(0, 0);
		assertTrue(view.GetWordByDocOffset(47, word));
		assertEquals(44, word.nAnchorPos);
		assertEquals(50, word.nCursorPos);
		assertFalse(view.GetWordByDocOffset(5, word));

		assertEquals(50, view.getOffsetByAnchorName("sec"));
		assertEquals(-1, view.getOffsetByAnchorName("top"));

		// 'j' in the second row's second cell; below "gh" in the first cell, stretched to the
		// row's height, nothing exactly and 'h' loosely
		assertEquals(41, view.PointToDocOffset(35, 135, true));
		assertEquals(-1, view.PointToDocOffset(15, 160, true));
		assertEquals(39, view.PointToDocOffset(15, 160, false));
	}

	@Test
	public void indentedParagraphWithAWordAcrossNodesAnImageAndABreak()
	{
		// indent 2 em = 40 px: "x", break | "0123456789 re", link "view", image
		MSVDocumentNode root = MSVDocumentNode.Create(0);
		MSVDocumentNode p = root.AppendChild(2);
		MSVStyle s = style(0x1);
		s.indent = 2;
		p.SetStyle(s);
		text(p, "x");
		p.AppendChild(10);
		text(p, "0123456789 re");
		MSVDocumentNode link = p.AppendChild(7);
		link.SetAttribute(1, "b");
		s = style(0x200);
		s.textColor = 0x00ff00;
		link.SetStyle(s);
		text(link, "view");
		p.AppendChild(13).SetAttribute(4, "img");
		assertTrue(view.SetDocument(root));

		// only the first line is indented: the second takes the full 200 px
		MSVFrame frame = view.m_pFrame.FirstChild().FirstChild();
		assertEquals(2, frame.LineLength(0));
		assertEquals(18, frame.LineLength(1));

		// a word that starts inside a node goes on into the next one
		MSVDocView.TSelection word = new MSVDocView.TSelection(0, 0);
		assertTrue(view.GetWordByDocOffset(14, word));
		// Offsets are "x" 0, break 1, digits 2 to 11, space 12, "re" 13 and 14, "view" 15 to 18,
		// so the word runs from 13 up to 19.
		assertEquals(13, word.nAnchorPos);
		assertEquals(19, word.nCursorPos);

		// the image, drawn last, takes the paragraph's colour, not the link's before it
		view.Draw(view.Rect());
		assertEquals(0, ctx.textColor);
	}

	static void assertSelection(int cursor, int anchor, MSVDocView v)
	{
		assertEquals(cursor + "/" + anchor, v.Selection().nCursorPos + "/" + v.Selection().nAnchorPos);
	}

	@Test
	public void movesCursorSelectsLinksAndScrolls()
	{
		view.SetSelection(new MSVDocView.TSelection(10, 5), false);
		assertEquals(5, view.Selection().SelectionStart());
		// The caret is at offset 10: x 20 + 10 * 10 = 120, top 10, height 20, while the selection
		// starts at 5.
		assertEquals("120,10,20", ctx.cursor);
		assertTrue(view.MoveCursorRight(6, false)); // onto the second line
		// 10 + 6 = 16 is the second character of "world ", which begins the second line at 15: x
		// 20 + 10 = 30, top 30.
		assertEquals("30,30,20", ctx.cursor);
		assertTrue(view.MoveCursorRight(8, true)); // into the first list item
		// Extending by 8 takes the cursor from 16 to 24, the 'n' of "one" (which starts at 23),
		// drawn at 80 + 10 = 90 on the list's first line at 50; the anchor stays at 16.
		assertSelection(24, 16, view);
		assertEquals("90,50,20", ctx.cursor);
		assertTrue(view.MoveCursorLeft(2, false));
		assertSelection(22, 22, view);
		// down and up keep the column: into the list and back, then a line up in the paragraph
		view.MoveCursorDown(1, false);
		// Column x 90 maps to offset 24 in "one" below, and to offset (90 - 20) / 10 = 7 on the
		// paragraph's first line above.
		assertSelection(24, 24, view);
		view.MoveCursorUp(1, false);
		assertSelection(22, 22, view);
		view.MoveCursorUp(1, false);
		assertSelection(7, 7, view);
		view.MoveCursorDown(1, false);
		assertSelection(22, 22, view);

		BoolRef end = new BoolRef(false);
		// From 22 the next link is "go" (21 to 23) and then "view" (46 to 50); each is selected
		// with the anchor at its start and the cursor at its end.
		assertTrue(view.SelectNextLink(end));
		assertSelection(23, 21, view);
		assertTrue(view.SelectNextLink(end));
		assertSelection(50, 46, view);
		assertTrue(view.SelectPrevLink(end));
		assertSelection(23, 21, view);
		assertFalse(view.SelectPrevLink(end));
		assertTrue(end.value);

		view.SetSize(200, 100);
		// At 100 px high, MoveDown shifts the view by 20 px and the first line (10 to 30) is cut
		// off, so the first visible character is 15. View point (85, 15) then lands on document y
		// 35, the 'g' of "go" at 21.
		assertTrue(view.MoveDown(false, false));
		assertEquals(20, view.VisibleRectOffsetY());
		assertEquals(15, view.FirstVisibleCharOffset());
		assertEquals(21, view.PointToDocOffset(85, 15, true));
		assertTrue(view.MoveUp(false, false));
		assertEquals(0, view.VisibleRectOffsetY());
		assertFalse(view.MoveUp(false, false));

		// a move with no selection puts the caret at its new place
		view.MoveTo(0, 5, 5);
		assertEquals("70,10,20", ctx.cursor);
	}

	@Test
	public void styleSheetFindsStylesByNameAndBack()
	{
		MSVStyleSheet sheet = new MSVStyleSheet();
		MSVStyle bold = new MSVStyle(), italic = new MSVStyle(), bold2 = new MSVStyle();
		assertTrue(sheet.InsertStyle("b", bold));
		sheet.InsertStyle("i", italic);
		assertSame(bold, sheet.Style("b"));
		assertSame(italic, sheet.Style("i"));
		assertNull(sheet.Style("u"));
		assertEquals("i", sheet.Name(italic));
		assertNull(sheet.Name(new MSVStyle()));
		// Inserting under an existing name replaces what Style returns, yet Name still finds the
		// old bold object under "b".
		sheet.InsertStyle("b", bold2);
		assertSame(bold2, sheet.Style("b"));
		assertEquals("b", sheet.Name(bold));
	}
}
