/*
 * Adapter between the frames and their view. It forwards font, measuring and drawing calls to the
 * graphic context, and reads the default style and the selection from the view. It also converts
 * between pixels and tenths of an em. It keeps context state backups from nesting: only the first
 * BackupState reaches the context, and later ones do nothing until RestoreState clears the flag.
 */
package com.fenlerel.asnView;

/**
 * What the frames see of their view: the graphic context's font and drawing calls, the view's
 * default style and selection, and the image loader.
 */
public class MSVDocViewInternal
{
	IMSVGraphicContext m_pContext;
	MSVDocView m_pView;
	IMSVImageLoader m_imageLoader;
	/**
	 * True from a backup that reached the context until RestoreState; while it is set, further
	 * BackupState calls do nothing.
	 */
	boolean m_bStateBackuped;

	public MSVDocViewInternal(IMSVGraphicContext pContext, MSVDocView pView, IMSVImageLoader imageLoader)
	{
		m_pContext = pContext;
		m_pView = pView;
		m_imageLoader = imageLoader;
	}

	/**
	 * nEm is in tenths of an em; nEmCoeff is the font height in pixels.
	 */
	public static int EmToPix(int nEm, int nEmCoeff)
	{
		// Truncates toward zero; for example, 15 tenths with a 20-pixel font gives 15 * 20 / 10 =
		// 30 pixels.
		return nEm * nEmCoeff / 10;
	}

	/**
	 * Inverse of EmToPix and also truncating: 30 pixels at coefficient 20 give 15. nEmCoeff must
	 * not be 0, or the division throws ArithmeticException.
	 */
	public static int PixToEm(int nPix, int nEmCoeff)
	{
		return nPix * 10 / nEmCoeff;
	}

	/**
	 * Backs the context's state up for the outermost caller only, who gets true and restores it.
	 */
	public boolean BackupState()
	{
		// A caller that gets false must not call RestoreState, or it would drop the outer caller's
		// backup too early.
		if (m_bStateBackuped)
			return false;
		m_pContext.BackupState();
		m_bStateBackuped = true;
		return true;
	}

	public void RestoreState()
	{
		// Clears the flag so that the next BackupState saves again.
		m_pContext.RestoreState();
		m_bStateBackuped = false;
	}

	public MSVStyle DefaultStyle()
	{
		return m_pView.GetDefaultStyle();
	}

	/**
	 * The loader's image for source; null without a loader.
	 */
	public IMSVImage GetImage(String source) throws Exception
	{
		return m_imageLoader == null ? null : m_imageLoader.GetImage(source);
	}

	public void setImageLoader(IMSVImageLoader imageLoader)
	{
		m_imageLoader = imageLoader;
	}

	public boolean hasSelection()
	{
		// A selection of zero length counts as no selection.
		return m_pView.Selection().Length() != 0;
	}

	public int selectionStart()
	{
		return m_pView.Selection().SelectionStart();
	}

	public int selectionEnd()
	{
		return m_pView.Selection().SelectionEnd();
	}

	public void UseFont(int nFamily, int nSize, int nStyle, int nVariant)
	{
		m_pContext.UseFont(nFamily, nSize, nStyle, nVariant);
	}

	public int FontHeight()
	{
		return m_pContext.FontHeight();
	}

	public int FontDescent()
	{
		return m_pContext.FontDescent();
	}

	public int TextWidth(char[] szText, int nStart, int nTextlen)
	{
		return m_pContext.TextWidth(szText, nStart, nTextlen);
	}

	public int CharWidth(char ch)
	{
		return m_pContext.CharWidth(ch);
	}

	public void DrawText(char[] szText, int nStart, int nTextlen, int x, int y)
	{
		m_pContext.DrawText(szText, nStart, nTextlen, x, y);
	}

	public void DrawLine(int x1, int y1, int x2, int y2)
	{
		m_pContext.DrawLine(x1, y1, x2, y2);
	}

	public void DrawRect(int left, int top, int right, int bottom)
	{
		m_pContext.DrawRect(left, top, right, bottom);
	}

	public void DrawImage(int nLeft, int nTop, IMSVImage img)
	{
		m_pContext.DrawImage(nLeft, nTop, img);
	}

	public void SetPenColor(long nColor)
	{
		m_pContext.SetPenColor(nColor);
	}

	public void SetBrushColor(long nColor)
	{
		m_pContext.SetBrushColor(nColor);
	}

	public void SetTextColor(long nColor)
	{
		m_pContext.SetTextColor(nColor);
	}

	public int GetSelectionDrawMode()
	{
		return m_pContext.GetSelectionDrawMode();
	}

	public long GetSelectionBackColor(long nTextColor, long nBackColor)
	{
		return m_pContext.GetSelectionBackColor(nTextColor, nBackColor);
	}

	public long GetSelectionTextColor(long nTextColor, long nBackColor)
	{
		return m_pContext.GetSelectionTextColor(nTextColor, nBackColor);
	}
}
