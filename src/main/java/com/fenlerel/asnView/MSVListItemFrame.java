package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

/**
 * Lays out a list item's children to the right of one prefix column per enclosing list level plus
 * one, and draws a bullet or a right-aligned number in the last column.
 */
public class MSVListItemFrame extends MSVFrame
{
	static final String NUMBER_SUFFIX = ". ";

	static final char[] MAX_STR_VALUE = { '0', '0', '0', '0', '0', '.', ' ' };
	static final char[] m_szPrefix = { '\u2022', ' ' };

	int m_listIndex;

	protected MSVListItemFrame(MSVDocumentNode pContent)
	{
		super(pContent);
	}

	public static MSVListItemFrame Create(MSVDocumentNode pContent)
	{
		return new MSVListItemFrame(pContent);
	}

	/**
	 * The prefix columns are added to both the minimum and the maximum width, so neither can drop
	 * below them.
	 */
	public void CalcWidths(MSVDocViewInternal pView, IntRef pl, IntRef pr)
	{
		super.CalcWidths(pView, pl, pr);

		// Add the width of prefixes
		long lWidth = (NestingLevel() + 1) * PrefixWidth(pView);
		pl.value += lWidth;
		pr.value += lWidth;
	}

	/**
	 * Counts every ancestor of type 8, including the item's own content node if it has that type.
	 */
	int NestingLevel()
	{
		MSVDocumentNode pContent = Content();
		int nRet = 0;
		while (pContent != null)
		{
			// Node type 8 is a list
			if (pContent.Type() == 8)
				nRet++;
			pContent = pContent.Parent();
		}
		return nRet;
	}

	int PrefixWidth(MSVDocViewInternal pView)
	{
		MSVStyle pStyle = new MSVStyle();
		GetStyle(pStyle, 102608, pView);
		pView.UseFont(pStyle.fontTypeface, pStyle.fontSize, pStyle.fontStyle, pStyle.fontVariant);
		int nRet;
		// List style 0 is a bullet list
		if (pStyle.listStyle == 0)
			nRet = pView.TextWidth(m_szPrefix, 0, m_szPrefix.length);
		else
		{
			// Measured on zero digits rather than the real number, so all items with indices in
			// the same band reserve the same width: two digits for the one-based numbers up to 99,
			// three up to 999, five otherwise.
			if (m_listIndex < 99)
				nRet = pView.TextWidth(MAX_STR_VALUE, 3, MAX_STR_VALUE.length - 3);
			else if (m_listIndex < 999)
				nRet = pView.TextWidth(MAX_STR_VALUE, 2, MAX_STR_VALUE.length - 2);
			else
				nRet = pView.TextWidth(MAX_STR_VALUE, 0, MAX_STR_VALUE.length);
		}
		return nRet;
	}

	void Redraw(MSVRect rgrc, MSVDocViewInternal pView)
	{
		super.Redraw(rgrc, pView);

		// Draw the prefix
		MSVStyle pStyle = new MSVStyle();
		GetStyle(pStyle, 103120, pView);
		DebugUtils.Assert((pStyle.mask & 0x200) != 0);

		pView.SetTextColor(pStyle.textColor);
		pView.UseFont(pStyle.fontTypeface, pStyle.fontSize, pStyle.fontStyle, pStyle.fontVariant);

		MSVRect rgrcClient = ClientRect();

		int tlx = rgrcClient.tlx;
		int tly = rgrcClient.tly;

		int iPrefixWidth = PrefixWidth(pView);
		// Skips the outer levels' columns; the number is then right-aligned within the remaining
		// column.
		tlx += NestingLevel() * iPrefixWidth;
		tly += (pView.FontHeight() - pView.FontDescent());

		if (pStyle.listStyle == 0)
			pView.DrawText(m_szPrefix, 0, m_szPrefix.length, tlx, tly);
		else
		{
			StringBuffer sNumber = new StringBuffer((NUMBER_SUFFIX.length() + 5));
			// Displayed numbers are one-based: index 4 is drawn as "5. ".
			sNumber.append(m_listIndex + 1);
			sNumber.append(NUMBER_SUFFIX);
			char[] pText = new char[sNumber.length()];
			sNumber.getChars(0, sNumber.length(), pText, 0);
			tlx += (iPrefixWidth - pView.TextWidth(pText, 0, pText.length));
			pView.DrawText(pText, 0, pText.length, tlx, tly);
		}
	}

	public boolean Reflow(MSVDocViewInternal pView)
	{
		CalcEmCoeff(pView);

		MSVFrame pChild = FirstChild();

		MSVRect rgrcClient = ClientRect();
		// E.g. nesting level 1 with a 12-pixel prefix gives a 24-pixel inset; the client width
		// is then the inset plus the widest child.
		int iRightInset = (NestingLevel() + 1) * PrefixWidth(pView);
		int iMaxFrameWidth = rgrcClient.getWidth() - iRightInset;
		m_nContentLength = Content().ContentLength();

		int currTop = 0;
		while (pChild != null)
		{
			pChild.SetPosition(rgrcClient.tlx + iRightInset, rgrcClient.tly + currTop);
			pChild.SetSize(rgrcClient.getWidth() - iRightInset, pChild.getHeight());
			if (!pChild.Reflow(pView))
				return false;
			currTop += pChild.getHeight();
			if (iMaxFrameWidth < pChild.getWidth())
				iMaxFrameWidth = pChild.getWidth();
			m_nContentLength += pChild.ContentLength();
			pChild = pChild.NextSibling();
		}

		SetClientWidth(iRightInset + iMaxFrameWidth);
		SetClientHeight(currTop);

		return true;
	}

	public void SetItemIndex(int nIndex)
	{
		m_listIndex = nIndex;
	}

}
