/*
 * Walks the characters of a text frame line by line and hands each styled run to a callback
 * instead of drawing it. The constructor sets up a TextIterator over the frame's content and
 * fetches the frame's block style. LayoutLines then steps through the frame's line list. It skips
 * earlier lines by advancing the iterator and passes later ones to LayoutLine, which places the
 * line by indent, alignment and line spacing and makes one callback per text run or embedded
 * object. The iterator is shared state, so characters are consumed strictly in line order.
 */
package com.fenlerel.asnView.tfutils;

import com.fenlerel.asnView.MSVDocViewInternal;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVFrame;
import com.fenlerel.asnView.MSVRect;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.asnView.MSVTextFrame;
import com.fenlerel.debug.DebugUtils;

public class TextFrameLayout
{

	public interface ITextLayout
	{
		/**
		 * For an embedded object the text is null, with offset and length 0, and the box has zero
		 * width.
		 */
		public void TextLayout(MSVStyle pStyle, MSVRect rgrcText, int iBaselineOffset, char[] pText, int iOffset, int nLength);
	}

	MSVTextFrame m_pFrame;

	MSVDocViewInternal m_pView;

	ITextLayout m_pCallback;

	TextIterator m_iterator;

	MSVStyle m_style;

	public TextFrameLayout(MSVTextFrame pFrame, MSVDocViewInternal pView, ITextLayout pCallback)
	{
		m_pFrame = pFrame;
		m_pView = pView;
		m_pCallback = pCallback;
		m_iterator = new TextIterator();
		// Init runs as the argument whatever the assertion does; failing is tolerated only for a
		// frame with no content.
		DebugUtils.Assert(m_iterator.Init(m_pFrame.Content(), m_pFrame.EndDocNode()) || (m_pFrame.ContentLength() == 0));
		m_style = new MSVStyle();
		MSVFrame.GetStyle(m_pFrame.Content(), m_style, 2053, m_pView);
	}

	/**
	 * Sums the offsets of the node and all its ancestors, with superscript positive and subscript
	 * negative. Each step is half the ascent rounded up; e.g. font height 15 and descent 4 give
	 * (11 + 1) / 2 = 6. As a side effect it leaves the view on the last font it selected.
	 */
	public static int CalcVOffset(MSVDocumentNode pElement, MSVDocViewInternal pView)
	{
		int iOffset = 0;

		// Calc vertical offset
		MSVDocumentNode pNode = pElement;
		while (pNode != null)
		{
			MSVStyle pStyle = pNode.GetStyle();
			// Only nodes whose style mask has bit 0x20 set take part.
			if ((pStyle != null) && (pStyle.mask & 0x20) != 0)
			{
				MSVStyle pCurrentStyle = new MSVStyle();
				switch (pStyle.verticalAlign)
				{
				case 0:
					break;

				// Superscript
				case 1:
					pCurrentStyle.Empty();
					pNode.GetMergedStyle(pCurrentStyle, 69840);
					pView.UseFont(pCurrentStyle.fontTypeface, pCurrentStyle.fontSize, pCurrentStyle.fontStyle, pCurrentStyle.fontVariant);
					iOffset += (pView.FontHeight() - pView.FontDescent() + 1) / 2;
					break;

				// Subscript
				case 2:
					pCurrentStyle.Empty();
					pNode.GetMergedStyle(pCurrentStyle, 69840);
					pView.UseFont(pCurrentStyle.fontTypeface, pCurrentStyle.fontSize, pCurrentStyle.fontStyle, pCurrentStyle.fontVariant);
					iOffset -= (pView.FontHeight() - pView.FontDescent() + 1) / 2;
					break;

				default:
					DebugUtils.Assert(false);
				}
			}
			pNode = pNode.Parent();
		}

		return iOffset;
	}

	public TextIterator Iterator()
	{
		return m_iterator;
	}

	/**
	 * tlx is the horizontal pen position and tly the line's top edge. The iterator must stand at
	 * the line's first character and is left after its last.
	 */
	void LayoutLine(int tlx, int tly, MSVTextFrame.TLine pLine, boolean fFirstLine)
	{
		// Layout the line
		int iLineHeight = pLine.nHeight;
		MSVStyle pStyle = m_style;
		int iLineWidth = pLine.nWidth;

		// The indent also shrinks the width used for alignment below, so a first line aligns
		// within the space left after its indent.
		if (fFirstLine && (pStyle.mask & 1) != 0)
		{
			tlx += m_pFrame.EmToPix(pStyle.indent);
			iLineWidth -= m_pFrame.EmToPix(pStyle.indent);
		}

		if ((pStyle.mask & 4) != 0)
		{
			// E.g. a client width of 300 and a line width of 200 shift the pen by 100 for right
			// alignment or by 50 for center.
			switch (pStyle.alignment)
			{
			// Right
			case 1:
				tlx += m_pFrame.ClientRect().getWidth() - iLineWidth;
				break;

			// Center
			case 2:
				tlx += (m_pFrame.ClientRect().getWidth() - iLineWidth) / 2;
				break;

			default:
				break;
			}
		}

		if ((pStyle.mask & 0x800) != 0)
		{
			// E.g. a line height of 30 gives 20 for case 1 and 15 for case 2. Only the reported
			// box shrinks; LayoutLines still advances by the full line height.
			switch (pStyle.lineSpacing)
			{
			case 1:
				iLineHeight = 2 * iLineHeight / 3;
				break;

			case 2:
				iLineHeight = iLineHeight >> 1;
				break;

			default:
				break;
			}
		}
		else
		{
			DebugUtils.Assert(false);
			iLineHeight = 2 * iLineHeight / 3;
		}

		// Layout the line
		MSVStyle pCurrentStyle = new MSVStyle();
		MSVDocumentNode pCurrentDocNode;
		int nTotalCount = pLine.nCharCount;
		int nCurrentOffset;
		int nCurrentCount;
		int nCurrentTextLength;
		MSVRect rgrcText = new MSVRect();
		// Each pass takes the rest of the current node, cut to what remains of the line; e.g. a
		// 10-character node at offset 4 with 3 characters left gives a run of 3.
		while (nTotalCount > 0)
		{
			pCurrentDocNode = m_iterator.Content();
			nCurrentOffset = m_iterator.ContentOffset();
			nCurrentTextLength = pCurrentDocNode.ContentLength() - nCurrentOffset;
			nCurrentCount = nCurrentTextLength;
			if (nCurrentCount > nTotalCount)
				nCurrentCount = nTotalCount;

			// Flush the text or embedded object
			if (pCurrentDocNode.Type() == 1)
			{
				// CalcVOffset switches fonts, so the run's own font is selected only after it.
				int iCurrentVOffset = pLine.nBaselineOffset + CalcVOffset(pCurrentDocNode, m_pView);

				pCurrentStyle.Empty();
				pCurrentDocNode.GetMergedStyle(pCurrentStyle, 131071);
				pCurrentStyle.MergeWith(m_pView.DefaultStyle(), 131071);
				m_pView.UseFont(pCurrentStyle.fontTypeface, pCurrentStyle.fontSize, pCurrentStyle.fontStyle, pCurrentStyle.fontVariant);

				// Render the text
				char[] szText = pCurrentDocNode.Text();
				int iWidth = m_pView.TextWidth(szText, nCurrentOffset, nCurrentCount);

				rgrcText.tlx = tlx;
				rgrcText.tly = tly;
				rgrcText.brx = tlx + iWidth;
				rgrcText.bry = tly + iLineHeight;
				m_pCallback.TextLayout(pCurrentStyle, rgrcText, iCurrentVOffset, szText, nCurrentOffset, nCurrentCount);

				tlx += iWidth;
			}
			else
			{
				int iCurrentVOffset = pLine.nBaselineOffset;
				if (pCurrentDocNode.ContentLength() != 0)
				{
					pCurrentStyle.Empty();
					pCurrentDocNode.GetMergedStyle(pCurrentStyle, 131071);
					pCurrentStyle.MergeWith(m_pView.DefaultStyle(), 131071);
					m_pView.UseFont(pCurrentStyle.fontTypeface, pCurrentStyle.fontSize, pCurrentStyle.fontStyle, pCurrentStyle.fontVariant);

					// The pen moves by the embedded frame's width, or by 0 if no frame exists for
					// the node.
					MSVFrame pEmbeddedElement = m_pFrame.FrameByNode(pCurrentDocNode);
					int nWidth = 0;
					if (pEmbeddedElement != null)
						nWidth = pEmbeddedElement.getWidth();

					rgrcText.tlx = tlx;
					rgrcText.tly = tly;
					rgrcText.brx = tlx;
					rgrcText.bry = tly + iLineHeight;
					m_pCallback.TextLayout(pCurrentStyle, rgrcText, iCurrentVOffset, null, 0, 0);

					tlx += nWidth;
				}
			}

			// Advance the iterator
			m_iterator.MoveForward(nCurrentCount);
			nTotalCount -= nCurrentCount;
		}
	}

	public void LayoutLines(int iFirstLine, int nLinesCount)
	{
		DebugUtils.Assert(iFirstLine < m_pFrame.LineCount());
		DebugUtils.Assert(iFirstLine + nLinesCount <= m_pFrame.LineCount());
		int iCurrentLine;

		// Calc left top corner
		MSVRect rgrcClient = m_pFrame.ClientRect();
		int tlx = rgrcClient.tlx;
		int tly = rgrcClient.tly;

		// Layout lines
		for (iCurrentLine = 0; iCurrentLine < nLinesCount + iFirstLine; iCurrentLine++)
		{
			MSVTextFrame.TLine pLine = (MSVTextFrame.TLine) m_pFrame.m_pLines.elementAt(iCurrentLine);
			if (iCurrentLine >= iFirstLine)
				LayoutLine(tlx, tly, pLine, (iCurrentLine == 0));
			else
				m_iterator.MoveForward(pLine.nCharCount);
			tly += pLine.nHeight;
		}
	}

}
