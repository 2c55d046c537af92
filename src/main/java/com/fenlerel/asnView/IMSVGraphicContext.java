/*
 * Drawing surface contract for the layout engine: it measures text in the current font, draws
 * text, lines, rectangles and images, and supplies selection colours. Metrics such as FontHeight
 * and TextWidth depend on the last UseFont call, so a font must be chosen before its text is
 * measured.
 */
package com.fenlerel.asnView;

/**
 * What the layout engine needs of a drawing surface: fonts and their metrics, drawing and colours.
 * Colours are 0xRRGGBB.
 */
public interface IMSVGraphicContext
{
	/**
	 * Paired with RestoreState; MSVDocViewInternal makes sure only one backup is pending at a
	 * time.
	 */
	public void BackupState();

	public int CharWidth(char ch);

	public void ClearRect(int x1, int y1, int x2, int y2);

	public boolean CombiningDiacriticalMarksSupport();

	public void DrawCursor(int x, int y, int height);

	public void DrawImage(int nLeft, int nTop, IMSVImage img);

	public void DrawLine(int x1, int y1, int x2, int y2);

	public void DrawPoint(int x, int y);

	public void DrawRect(int left, int top, int right, int bottom);

	public void DrawText(char[] szText, int nStart, int nTextlen, int nLeft, int y);

	public int FontDescent();

	public int FontHeight();

	public long GetSelectionBackColor(long nTextColor, long nBackColor);

	public int GetSelectionDrawMode();

	public long GetSelectionTextColor(long nTextColor, long nBackColor);

	public void RestoreState();

	public void SetBrushColor(long nColor);

	public void SetClippingRect(int left, int top, int right, int bottom);

	public void SetPenColor(long nColor);

	public void SetTextColor(long nColor);

	public int TextWidth(char[] szText, int nStart, int nTextlen);

	public void UseFont(int nFamily, int nSize, int nStyle, int nVariant);
}
