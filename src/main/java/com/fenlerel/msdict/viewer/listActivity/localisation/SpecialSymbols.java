/*
 * Marks each Private Use Area character of a text with a span that swaps in the given typeface
 * while measuring and drawing. All other characters keep the view's own font. makeSpannable adds a
 * fresh SymbolSpan for each such character.
 */
package com.fenlerel.msdict.viewer.listActivity.localisation;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Shows the symbol characters of a text in the symbol typeface. Symbol characters are those of
 * the Unicode Private Use Area, U+E000 to U+F8FF, where symbol fonts put their glyphs.
 */
public class SpecialSymbols {

	/**
	 * Sets a typeface on the text it spans (TypefaceSpan takes a Typeface only from API 28).
	 */
	static class SymbolSpan extends MetricAffectingSpan {
		private Typeface typeface;

		SymbolSpan(Typeface typeface) {
			this.typeface = typeface;
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			paint.setTypeface(typeface);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			// Setting the typeface here as well makes layout measure the glyphs in the font they
			// are drawn in.
			paint.setTypeface(typeface);
		}
	}

	public static Spannable makeSpannable(String text, Typeface symbols) {
		SpannableString str = new SpannableString(text);
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch >= '\uE000' && ch <= '\uF8FF') {
				// Exclusive at both ends, so text typed next to a symbol does not take its
				// typeface.
				str.setSpan(new SymbolSpan(symbols), i, i + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return str;
	}
}
