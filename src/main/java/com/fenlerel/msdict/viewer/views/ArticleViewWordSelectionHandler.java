/*
 * Moves a keyboard selection among an article's links and lookup words, and opens what is
 * selected. onKeyDown picks a start offset and direction from the key and the current selection.
 * itemFrom then scans the document one character at a time for a link with an href, or a word
 * whose dictionary attribute is not empty. The result becomes the view's selection, scrolled into
 * view.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.asnView.MSVDocView;

/**
 * The default keys of an ArticleView: the DPAD moves a selection over the article's links and
 * words (right and left to the next or previous one, down and up to the one on the next or
 * previous line), scrolling to keep it in view; DPAD centre or Enter opens the link or looks
 * the word up. With nothing selected, a DPAD key selects the first one in view. Words whose
 * dictionary (attribute 3) is "" are not offered, as on touch.
 */
public class ArticleViewWordSelectionHandler implements IArticleViewKeyHandler {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event, ArticleView view) {
		MSVDocView docView = view.getDocView();
		MSVDocView.TSelection sel = docView.Selection();
		MSVDocView.TSelection next;
		// Checked before the DPAD switch, so the open keys never move the selection.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			if (sel.Length() == 0) {
				return false;
			}
			MSVDocView.TLink link = docView.GetLinkByDocOffset(sel.SelectionStart());
			if (link != null && link.szHref != null) {
				view.openLink(link.szHref);
			} else {
				// Not a link: the selected text goes to openWord with attribute 3 taken at the
				// selection's start.
				view.openWord(docView.ExtractText(sel.SelectionStart(), sel.Length(), false),
						docView.GetAttribute(sel.SelectionStart(), 3));
			}
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
			break;
		default:
			return false;
		}
		if (sel.Length() == 0) {
			// With nothing selected, the search starts at the first visible character, or at 0
			// when the view reports a negative offset.
			next = itemFrom(docView, Math.max(docView.FirstVisibleCharOffset(), 0), 1);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// SelectionEnd is one past the item, so the search starts just after it; left starts
			// one before SelectionStart so it does not find the same item again.
			next = itemFrom(docView, sel.SelectionEnd(), 1);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			next = itemFrom(docView, sel.SelectionStart() - 1, -1);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// Down moves from the item's last character to the line below and searches forward; up
			// moves from its start to the line above and searches back.
			next = itemFrom(docView, docView.MoveCursorDown(sel.SelectionEnd() - 1), 1);
		} else {
			next = itemFrom(docView, docView.MoveCursorUp(sel.SelectionStart()), -1);
		}
		if (next == null) {
			return false;
		}
		docView.SetSelection(next, true);
		return true;
	}

	/**
	 * The link or offered word at pos or the first one after it (step 1) or before it (step -1),
	 * null when there is none; a link's selection has its cursor at the link's end.
	 */
	static MSVDocView.TSelection itemFrom(MSVDocView docView, int pos, int step) {
		// Each offset is tried for a link before a word, so a word inside a link is never selected
		// on its own.
		for (; pos >= 0 && pos < docView.DocumentLength(); pos += step) {
			MSVDocView.TLink link = docView.GetLinkByDocOffset(pos);
			if (link != null && link.szHref != null) {
				// Built as (end, start), so a link at offset 10 of length 4 gives (14, 10).
				return new MSVDocView.TSelection(link.nContentOffset + link.nContentLength,
						link.nContentOffset);
			}
			MSVDocView.TSelection word = new MSVDocView.TSelection(0, 0);
			// An empty dict attribute marks text not offered for lookup, while a null one still
			// is. GetWordByDocOffset fills word when the offset lies inside a word.
			if (!"".equals(docView.GetAttribute(pos, 3)) && docView.GetWordByDocOffset(pos, word)) {
				return word;
			}
		}
		return null;
	}
}
