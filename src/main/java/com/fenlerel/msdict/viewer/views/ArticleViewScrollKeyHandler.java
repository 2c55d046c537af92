/*
 * Handles keys for an ArticleView when words are not selectable. Up and down scroll the document
 * view, and centre or Enter follows the link under the current selection. Keys it does not handle
 * return false so the view's default handling takes them.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.asnView.MSVDocView;

/**
 * The keys of an ArticleView with word selection off: DPAD down and up scroll, stopping at the
 * links they bring into view (the document view selects them); DPAD centre or Enter opens the
 * selected link.
 */
public class ArticleViewScrollKeyHandler implements IArticleViewKeyHandler {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event, ArticleView view) {
		MSVDocView docView = view.getDocView();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return docView.MoveDown(true, false);
		case KeyEvent.KEYCODE_DPAD_UP:
			return docView.MoveUp(true, false);
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			MSVDocView.TSelection sel = docView.Selection();
			// An empty selection holds no link; otherwise the link is taken at the selection's
			// start offset.
			MSVDocView.TLink link = sel.Length() == 0 ? null
					: docView.GetLinkByDocOffset(sel.SelectionStart());
			// A link without an href, such as an anchor with only a name, is not followed.
			if (link == null || link.szHref == null) {
				return false;
			}
			view.openLink(link.szHref);
			return true;
		default:
			return false;
		}
	}
}
