/*
 * Declares the key handler an ArticleView passes onKeyDown to, with the view given so the handler
 * can reach its document view and open links or words.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/**
 * What an ArticleView does with a key; false leaves the key to the view's default handling.
 */
public interface IArticleViewKeyHandler {
	boolean onKeyDown(int keyCode, KeyEvent event, ArticleView view);
}
