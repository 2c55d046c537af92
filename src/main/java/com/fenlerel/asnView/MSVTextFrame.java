/*
 * Lays out a run of document nodes as wrapped lines of text and inline object frames, then draws
 * them and maps between points and content offsets. Reflow walks the nodes from m_pDocumentNode to
 * EndDocNode, cuts text at the positions NextWord returns, records each line as a TLine in
 * m_pLines, sizes the client rectangle and places child frames. Redraw, ContentOffsetFromPoint and
 * GetPointFromOffset each build a TextFrameLayout over chosen lines with a callback (TextDrawer,
 * OffsetPeeker or PointPeeker) that receives every laid-out run. All of these read m_pLines, so
 * Reflow must run before them. CalcWidths measures minimum and maximum widths separately.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.tfutils.TextFrameLayout;
import com.fenlerel.asnView.tfutils.TextIterator;
import com.fenlerel.debug.DebugUtils;

import java.util.Vector;

public class MSVTextFrame extends MSVFrame {

	/**
	 * One TLine per laid-out line, top to bottom; Reflow clears and rebuilds it, and it stays null
	 * until the first Reflow, so LineCount and its callers need Reflow first.
	 */
	public Vector /*TLine[]*/ m_pLines;
	
	MSVTextFrame(MSVDocumentNode pDocNode)
	{
		super(pDocNode);
	}

	public static MSVTextFrame Create(MSVDocumentNode pDocNode)
	{
		return new MSVTextFrame(pDocNode);
	}
	
	/**
	 * Adds to pLine as many characters of pStr[nPos, nPos+nLen) as fit below nMaxWidth and returns
	 * that count. A run that fits whole is measured in one call; otherwise characters are added
	 * one by one until the next would reach the limit. Example: line width 90, limit 100, 4-pixel
	 * characters, run of 5: 110 overflows, so 94 and 98 are accepted, 102 stops it, and 2 is
	 * returned.
	 */
	int AppendToLine(MSVDocViewInternal pView, char pStr[], int nPos,
		int nLen, TLine pLine, int nMaxWidth)
	{
		int nWidth = pView.TextWidth(pStr, nPos, nLen);
		if (pLine.nWidth + nWidth > nMaxWidth) {
			int i = nPos, nNumericPos = nPos + nLen;
			for (; i != nNumericPos; i++) {
				int charwidth = pView.CharWidth(pStr[i]); 
				if (pLine.nWidth + charwidth >= nMaxWidth) {
					break;
				}
				pLine.nWidth += charwidth;
				pLine.nCharCount++;
			}
			return i - nPos;
		}

		pLine.nWidth += nWidth;
		pLine.nCharCount += nLen;

		return nLen;
	}

	/**
	 * Adds this frame's text widths onto the caller's accumulators: the minimum is the widest
	 * piece that cannot wrap, the maximum is the sum of all pieces, as if the text sat on one
	 * line. A text node's tail without a break carries into the next node, so a word split across
	 * nodes is measured as one piece.
	 */
	public void CalcWidths(MSVDocViewInternal pView, IntRef nMinWidth,
		IntRef nMaxWidth)
	{
		CalcEmCoeff(pView);

		// The base class result comes first; the values computed below are added to it with +=,
		// not assigned.
		super.CalcWidths(pView, nMinWidth, nMaxWidth);
		MSVDocumentNode pCurrentNode = m_pDocumentNode;
		MSVDocumentNode pDoc = EndDocNode();
		MSVStyle Style = new MSVStyle();
		GetStyle(pCurrentNode, Style, 1, pView);

		int nNeedNoWrapWidth = 0;
		int nMinWidth_ = 0;
		int nMaxWidth_ = 0;

		// text indent
		if ((Style.mask & 1) != 0 && Style.indent > 0) {
			int nIndentWidth = EmToPix(Style.indent);
			nMinWidth_ = nMaxWidth_ = nIndentWidth;
		}

		while (pCurrentNode != null) {
			if (pCurrentNode.Type() == 1) { // text node
				// Clears the previous node's style so only this node's merged font fields are used
				// for measuring.
				Style.Empty();
				GetStyle(pCurrentNode, Style, 69840, pView);
				pView.UseFont(Style.fontTypeface, Style.fontSize,
					Style.fontStyle, Style.fontVariant);

				int nNodeLen = pCurrentNode.ContentLength();
				char pContent[] = pCurrentNode.Text();
				int nContentOffset = 0;
				while (nNodeLen != 0) {
					int iPos = NextWord(pContent, nContentOffset);
					// No break left in this node: the remainder stays pending so it joins the
					// start of the next node until a word-break node or the next word end flushes
					// it.
					if (iPos == -1) {
						nNeedNoWrapWidth += pView.TextWidth(pContent,
							nContentOffset, nNodeLen);
						break;
					}
					int nWordWidth = pView.TextWidth(pContent,
						nContentOffset, iPos - nContentOffset);
					// A finished word, including its trailing space or punctuation, may raise the
					// minimum and always adds to the maximum.
					nNeedNoWrapWidth += nWordWidth;
					if (nMinWidth_ < nNeedNoWrapWidth) {
						nMinWidth_ = nNeedNoWrapWidth;
					}
					nMaxWidth_ += nNeedNoWrapWidth;

					// move to the next word
					nNodeLen -= iPos - nContentOffset;
					nContentOffset = iPos;
					nNeedNoWrapWidth = 0;

				}

			} else if (pCurrentNode.IsWordBreak()) {
				if (nMinWidth_ < nNeedNoWrapWidth) {
					nMinWidth_ = nNeedNoWrapWidth;
				}
				nMaxWidth_ += nNeedNoWrapWidth;
				nNeedNoWrapWidth = 0;
			}

			pCurrentNode = NextDocNode(pCurrentNode, pDoc);
		}

		// Flushes the piece still pending when the walk ends.
		if(nMinWidth_ < nNeedNoWrapWidth){ 
			nMinWidth_ = nNeedNoWrapWidth; 
		} 

		nMaxWidth_ += nNeedNoWrapWidth;

		nMinWidth.value += nMinWidth_;
		nMaxWidth.value += nMaxWidth_;
	}

	/**
	 * Maps a point to a content node and offset stored in result, returning the frame that
	 * answered or null. Child frames containing the point answer first. Otherwise one line is
	 * chosen from y and laid out with OffsetPeeker; with no hit, strict mode gives null and
	 * non-strict mode gives the end of that line.
	 */
	public MSVFrame ContentOffsetFromPoint(MSVDocViewInternal pView, int x,
		int y, ContentOffsetFromPointResult result, boolean bStrict)
	{
		MSVRect ClientRect = ClientRect();
		if (bStrict && !ClientRect.IsInRect(x, y))
			return null;

		{ // checking children

			MSVFrame pChildFrame = FirstChild();
			while (pChildFrame != null) {

				if (pChildFrame.IsInRect(x, y)) {

					return pChildFrame.ContentOffsetFromPoint(pView, x, y,
						result, bStrict);
				}

				pChildFrame = pChildFrame.NextSibling();
			}
		}

		// A frame with no lines can only mean offset 0 of its own content.
		if (LineCount() == 0) { // frame have zero length ..
			DebugUtils.Assert(ContentLength() == 0);
			result.content = Content();
			result.offset = 0;
			return this;
		}

		int nLastLine;

		if (ClientRect.bry >= y) {
			// if y points below the last line 
			// then put the offset to the last line 
			// else find the currently pointed line 
			int tly = ClientRect.tly;
			for (nLastLine = 0; nLastLine < LineCount(); nLastLine++) {
				tly += ((TLine) m_pLines.elementAt(nLastLine)).nHeight;

				if (tly >= y) { // found
					break;
				}
			}

		} else {
			nLastLine = LineCount() - 1;
		}
		OffsetPeeker pPeeker = new OffsetPeeker(pView, x, y, bStrict);
		TextFrameLayout layout = new TextFrameLayout(this, pView, pPeeker);

		// The peeker must hold the layout's iterator before LayoutLines, because it reads the
		// current node and offset during each callback.
		pPeeker.SetIterator(layout.Iterator());

		layout.LayoutLines(nLastLine, 1);
		if (pPeeker.GetResult()) {

			result.content = pPeeker.Content();
			result.offset = pPeeker.ContentOffset();
			return this;
		}

		if (bStrict) {
			return null;
		}

		TextIterator iter = new TextIterator();
		iter.Init(Content(), null);
		for (int i = 0; i <= nLastLine; i++) {
			iter.MoveForward(LineLength(i));
		}

		result.content = iter.Content();
		result.offset = iter.ContentOffset();

		return this;
	}

	/**
	 * Linear search of the children for the one whose content is this exact node, compared by
	 * reference; null when none matches. Reflow uses it to recognise object nodes.
	 */
	public MSVFrame FrameByNode(MSVDocumentNode pDocumentNode)
	{
		MSVFrame pChild = FirstChild();
		while (pChild != null && pChild.Content() != pDocumentNode) {
			pChild = pChild.NextSibling();
		}
		return pChild;
	}

	public void FreeMSVFrame()
	{
	}

	/**
	 * A text frame resolves every offset within its length to itself, with the offset passed back
	 * unchanged.
	 */
	public MSVFrame GetFrameByOffset(int offset, IntRef rest)
	{
		DebugUtils.Assert(offset <= ContentLength());
		rest.value = offset;
		return this;
	}

	/**
	 * Offsets at or beyond the content length, and offsets no line contains, give the client
	 * rectangle's bottom-right corner.
	 */
	public MSVPoint GetPointFromOffset(MSVDocViewInternal pView, int nOffset)
	{

		if (nOffset >= ContentLength()) {
			return ClientRect().BottomRight();
		}

		MSVPoint point = ClientRect().BottomRight();

		PointPeeker pPeeker = new PointPeeker(nOffset, pView);
		TextFrameLayout layout = new TextFrameLayout(this, pView, pPeeker);
		pPeeker.SetIterator(layout.Iterator());

		for (int i = 0; i < LineCount(); i++) {
			TLine pLine = (TLine) m_pLines.elementAt(i);

			if (pLine.nCharCount > nOffset) {
				layout.LayoutLines(i, 1);
				// The stored coordinates are copied whether or not a run matched; the return value
				// is not checked here.
				pPeeker.GetResult(point);
				break;
			}

			nOffset -= pLine.nCharCount;
		}
		return point;

	}

	public int LineCount()
	{
		return m_pLines.size();
	}

	public int LineHeight(int nLine)
	{
		DebugUtils.Assert(nLine < LineCount());
		return ((TLine) m_pLines.elementAt(nLine)).nHeight;
	}

	public int LineLength(int nLine)
	{
		DebugUtils.Assert(nLine < LineCount());
		return ((TLine) m_pLines.elementAt(nLine)).nCharCount;
	}

	/**
	 * Returns the index where the next word starts, or -1 if the text ends first. A space ends the
	 * word and belongs to it; after a period, comma or the other listed punctuation the word ends
	 * at the next ordinary character. Examples from 0: "ab cd" gives 3, "a,b" gives 2, "ab" gives
	 * -1. The break inside the switch leaves only the switch.
	 */
	int NextWord(char[] str, int nPos)
	{
		int len = str.length;
		boolean bPunct = false;
		while (nPos < len) {
			switch (str[nPos]) {
			case '.':
			case ',':
			case 0x3001:
				bPunct = true;
				break;
			case ' ':
				// skip spaces;
				return nPos + 1;
			default:
				if (bPunct) {
					return nPos;
				}
			}
			nPos++;
		}
		return -1;

	}

	void Redraw(MSVRect rc, MSVDocViewInternal pView)
	{
		super.Redraw(rc, pView);
		if (LineCount() == 0) {
			return;
		}
		
		//perform selection calculations for each frame
        IntRef nSelStart = new IntRef();
        IntRef nSelEnd = new IntRef();

        Selection(pView, nSelStart, nSelEnd);
		
		// Without a selection both ends equal the content length, so the length is 0 and no
		// highlight is drawn.
		TextDrawer pPeeker = new TextDrawer((int)nSelStart.value,
			(int)(nSelEnd.value - nSelStart.value), pView);
		TextFrameLayout layout = new TextFrameLayout(this, pView, pPeeker);
		pPeeker.SetIterator(layout.Iterator());

		int tly = ClientRect().tly;

		int nStartLine = 0;
		for (nStartLine = 0; nStartLine < LineCount(); nStartLine++) {
			TLine pLine = (TLine) m_pLines.elementAt(nStartLine);

			if (pLine.nHeight + tly > rc.tly) {
				break;
			}
			tly += pLine.nHeight;
		}

		int nNumOfLines = 0;
		for (nNumOfLines = 0; nNumOfLines + nStartLine < LineCount(); nNumOfLines++) {
			TLine pLine = (TLine) m_pLines.elementAt(nStartLine
				+ nNumOfLines);
			tly += pLine.nHeight;

			if (tly >= rc.bry) {
				nNumOfLines++;
				break;
			}
		}
		if (nStartLine < LineCount()) {
			layout.LayoutLines(nStartLine, nNumOfLines);
		}
	}

	/**
	 * Rebuilds m_pLines, recomputes m_nContentLength and the client size, then places child
	 * frames. A failing child Reflow returns false at once, leaving the lines partly built.
	 */
	public boolean Reflow(MSVDocViewInternal pView)
	{
		CalcEmCoeff(pView);

		if (m_pLines != null) {
			m_pLines.removeAllElements();
		} else {
			m_pLines = new Vector/*<TLine>*/();
		}
		m_nContentLength = 0;
		MSVDocumentNode pCurrentNode = m_pDocumentNode;
		MSVDocumentNode pDoc = EndDocNode();

		// line is the line being filled; line_past_it is a copy of it at the last break point, so
		// on overflow the part up to that point is committed and what follows stays in line.
		TLine line = new TLine();
		TLine line_past_it = new TLine();

		MSVStyle Style = new MSVStyle();
		GetStyle(pCurrentNode, Style, 2049, pView);
		int nFirstLineIndent = 0;
		int nIndentWidth = 0;

		// text indent
		if ((Style.mask & 1) != 0) {

			nFirstLineIndent = EmToPix(Style.indent);

			nIndentWidth = nFirstLineIndent;
		}

		int nSpacing = 0;
		// line spacing
		if((Style.mask & 0x800) != 0){
			nSpacing = Style.lineSpacing;
		}

		MSVRect ClientRect = ClientRect();

		int nTextColWidth = ClientRect.getWidth();

		while (pCurrentNode != null) {

			m_nContentLength += pCurrentNode.ContentLength();

			if (pCurrentNode.ContentLength() != 0) {

				// Grows the line so its baseline fits this font's ascent and its bottom fits the
				// descent, shifted by the vertical offset; lines only grow. Example: baseline 10,
				// height 13, font height 16 and descent 4: ascent 12 gives height 15 and baseline
				// 12, then descent 4 exceeds 3 below, giving height 16.
				int iVOffset = TextFrameLayout.CalcVOffset(pCurrentNode, pView);

				Style.Empty();
				GetStyle(pCurrentNode, Style, 69840, pView);

				pView.UseFont(Style.fontTypeface, Style.fontSize, Style.fontStyle, Style.fontVariant);

				//align current line to current font baseline
				int nCurrentFontBelow = pView.FontDescent();
				int nCurrentFontAbove = pView.FontHeight() - pView.FontDescent();

				nCurrentFontBelow += iVOffset;
				nCurrentFontAbove -= iVOffset;

				if (nCurrentFontAbove > 0 && nCurrentFontAbove > line.nBaselineOffset) {
					line.nHeight = line.nHeight - line.nBaselineOffset
						+ nCurrentFontAbove;
					line.nBaselineOffset = nCurrentFontAbove;
				}

				if (nCurrentFontBelow > 0 && nCurrentFontBelow > line.nHeight - line.nBaselineOffset) {
					DebugUtils.Assert(line.nHeight >= line.nBaselineOffset);

					line.nHeight = nCurrentFontBelow + line.nBaselineOffset;
				}

			}

			MSVDocumentNode pNextNode = NextDocNode(pCurrentNode, pDoc);

			// The line is committed even when empty, and the next line starts with the metrics of
			// the font last selected.
			if (pCurrentNode.Type() == 10) { // line break node

				line.nCharCount += pCurrentNode.ContentLength();
				// the line is added even when it is empty
				m_pLines.addElement(line);
				nFirstLineIndent = 0;

				line = new TLine();
				line.nCharCount = 0;
				line.nWidth = 0;
				line.nHeight = pView.FontHeight();
				line.nBaselineOffset = pView.FontHeight() - pView.FontDescent();

				line_past_it.nCharCount = 0;
				line_past_it.nWidth = 0;

			} else if (FrameByNode(pCurrentNode) != null ) {
				// object node
				DebugUtils.Assert(pCurrentNode.Type() == 13);
				MSVFrame pFrame = FrameByNode(pCurrentNode);

				if (!pFrame.Reflow(pView)) {
					return false;
				}

				if (line.nCharCount != 0
					&& line.nWidth + pFrame.getWidth() > nTextColWidth - nFirstLineIndent) {

					line_past_it.Set(line);
					m_pLines.addElement(line_past_it);
					line_past_it = new TLine();
					nFirstLineIndent = 0;

					line.nCharCount = 0;
					line.nWidth = 0;
					line.nHeight = pView.FontHeight();
					line.nBaselineOffset = pView.FontHeight()
						- pView.FontDescent();
				}

				if (pFrame.getHeight() > line.nBaselineOffset) {
					// expand the line
					line.nHeight = pFrame.getHeight()
						+ (line.nHeight - line.nBaselineOffset);
					line.nBaselineOffset = pFrame.getHeight();
				}

				line.nCharCount += pCurrentNode.ContentLength();
				line.nWidth += pFrame.getWidth();
				line_past_it.Set(line);
			} else if (pCurrentNode.Type() == 1
				&& pCurrentNode.Text() != null) { // text node

				char[] str = pCurrentNode.Text();
				int nLen = str.length;
				int nPos = 0;
				while (true) {
					int iNextWord = NextWord(str, nPos);
					// The piece to place is the word with its trailing separator, or the rest of
					// the text when no break remains.
					int nCount = nLen - nPos;
					if (iNextWord != -1) {
						nCount = iNextWord - nPos;
					}
					int nAppendedLength = AppendToLine(pView, str, nPos,
						nCount, line, nTextColWidth - nFirstLineIndent);
					if (nAppendedLength == nCount) {

						if (iNextWord != -1) {
							line_past_it.Set(line);
							nPos = iNextWord;
						} else {
							nPos = nLen;
						}

					} else { // line width overflow

						// With no break point yet, the line's contents are committed as they are,
						// splitting the word; if nothing fit at all, one character is forced with
						// its own width as the limit so each pass makes progress.
						if (line_past_it.nCharCount == 0) {
							if (line.nCharCount == 0) {

								// too long word
								nAppendedLength = AppendToLine(pView, str, nPos,
									1, line,
									pView.TextWidth(str, nPos, 1));
							}
							line_past_it.Set(line);
						}

						m_pLines.addElement(line_past_it);

						// Whatever followed the break point stays on the new line; with 0
						// appended, nPos does not move and the word is retried on the new line.
						line.nCharCount -= line_past_it.nCharCount;
						line.nWidth -= line_past_it.nWidth;

						nFirstLineIndent = 0;
						line_past_it = new TLine();
						nPos += nAppendedLength;
					}

					if (nPos >= nLen) {
						break;
					}

				}
			} else {
				// other nodes just count their characters
				line.nCharCount += pCurrentNode.ContentLength();
			}

			pCurrentNode = pNextNode;
		}

		// add the last unfinished line
		if (line.nCharCount != 0 || line.nHeight != 0) {
			m_pLines.addElement(line);
		}

		// set the max width of the frame
		int cx = ClientRect.getWidth();
		int cy = 0;
		{
			int i = 0;
			for (int n = m_pLines.size(); i < n; i++) {
				TLine pLine = (TLine) m_pLines.elementAt(i);

				switch (nSpacing) {
				case 1: // 1.5 line spacing
					pLine.nHeight = pLine.nHeight + (pLine.nHeight >> 1);
					break;
				case 2: // double line spacing
					pLine.nHeight <<= 1;
					break;
				default:
					break;
				}

				cy += pLine.nHeight;
				cx = cx > pLine.nWidth + nIndentWidth ? cx : pLine.nWidth
					+ nIndentWidth;
				nIndentWidth = 0;
			}
		}
		SetClientWidth(cx);
		SetClientHeight(cy);

		// Objects are placed in a pass over all lines after the line metrics are final.
		if (FirstChild() != null) {
			ObjectLayout pObjectLayout = new ObjectLayout(this);
			TextFrameLayout layout = new TextFrameLayout(this, pView,
				pObjectLayout);
			pObjectLayout.SetIterator(layout.Iterator());
			layout.LayoutLines(0, m_pLines.size());
		}
		return true;
	}

	/**
	 * Converts the view's selection into offsets relative to this frame by summing the lengths of
	 * everything before it: preceding siblings and, at each parent, the nodes from the parent's
	 * content up to the child's. Example: 100 characters before, selection 90 to 130, gives 0 to
	 * 30. Text before the frame beyond the selection end gives an empty range at the content
	 * length.
	 */
	void Selection(MSVDocViewInternal view, IntRef iStart, IntRef iEnd)
	{
		if (!view.hasSelection()) {
			iStart.value = iEnd.value = ContentLength();
			return;
		}

		long nSelectionStart = view.selectionStart();
		long nSelectionEnd = view.selectionEnd();

		int iPrevsTextSize = 0;

		MSVFrame pPrev = this;

		for (;;) {
			if (pPrev.PrevSibling() != null) {
				pPrev = pPrev.PrevSibling();

				iPrevsTextSize += pPrev.ContentLength();
				if (iPrevsTextSize > nSelectionEnd) {
					iStart.value = ContentLength();
					iEnd.value = ContentLength();
					return;
				}
			} else {
				MSVFrame pParent = pPrev.Parent();
				if (pParent == null) {
					break;
				}

				for (MSVDocumentNode pLPNode = pParent.Content(); pLPNode != pPrev.Content(); pLPNode = pLPNode
					.NextInFlow()) {
					iPrevsTextSize += pLPNode.ContentLength();
					if (iPrevsTextSize > nSelectionEnd) {
						iStart.value = ContentLength();
						iEnd.value = ContentLength();
						return;
					}
				}
				pPrev = pParent;
			}
		}
		if (iPrevsTextSize < nSelectionStart) {
			iStart.value = nSelectionStart - iPrevsTextSize;
		} else {
			iStart.value = 0;
		}

		iEnd.value = nSelectionEnd - iPrevsTextSize;
	}

	void SetLastNode(MSVDocumentNode p)
	{
	}

	/**
	 * Metrics of one laid-out line: distance from top to baseline, total height, pixel width and
	 * character count; Set copies all four.
	 */
	public static class TLine {
		public int nBaselineOffset;
		public int nHeight;
		public int nWidth;
		public int nCharCount;

		public void Set(TLine line)
		{
			nHeight = line.nHeight;
			nWidth = line.nWidth;
			nCharCount = line.nCharCount;
			nBaselineOffset = line.nBaselineOffset;
		}
	}

	/**
	 * Layout callback that draws each run: colors, text, decorations inherited from ancestor
	 * styles, then the selection in the view's draw mode.
	 */
	class TextDrawer implements TextFrameLayout.ITextLayout {
		int m_nSelStart, m_nSelLength;

		MSVDocViewInternal m_pView;

		TextIterator m_pIterator;

		public TextDrawer(int nSelStart, int nSelLength, MSVDocViewInternal pView)
		{
			m_nSelStart = nSelStart;
			m_nSelLength = nSelLength;

			m_pView = pView;

		}

		/**
		 * Returns the line's offset from the baseline, with positive values downward. Example:
		 * font height 15, descent 3: underline +2, overline -12, line-through -4.
		 */
		int DecorationOffset(int nStyle)
		{
			switch (nStyle) {
			case 1: // underline
				return 1 + m_pView.FontDescent() / 2;
			case 2: // overline
				return m_pView.FontDescent() - m_pView.FontHeight();
			case 4: // line-through
				return (m_pView.FontDescent() - m_pView.FontHeight()) / 3;
			default:
				return 0;
			}

		}

		public void SetIterator(TextIterator pIterator)
		{
			m_pIterator = pIterator;
		}

		/**
		 * Walks up from the current node; the first node whose own style sets a decoration
		 * including this bit supplies its merged text color as the pen color. Nodes setting other
		 * decorations do not stop the search.
		 */
		boolean SetPenColor(int dwDecorationStyle)
		{

			MSVDocumentNode pParentNode = m_pIterator.Content();
			MSVStyle pStyle;
			while (pParentNode != null) {
				pStyle = pParentNode.GetStyle();
				if (pStyle != null
					&& (pStyle.mask & 0x2000) != 0) { // text decoration is set
					if ((pStyle.textDecoration & dwDecorationStyle) != 0) {

						MSVStyle Style = new MSVStyle();
						pParentNode.GetMergedStyle(Style, 512);

						m_pView.SetPenColor(Style.textColor);
						return true;
					}
				}
				pParentNode = pParentNode.Parent();
			}
			return false;
		}

		public void TextLayout(MSVStyle pStyle, MSVRect r, int nTextBaseline,
			char[] buffer, int nOffset, int nLength)
		{
			int tlx = r.tlx;
			int ty = r.tly + nTextBaseline; //baseline point of char

			m_pView.SetTextColor(pStyle.textColor);
			m_pView.SetBrushColor(pStyle.backColor);

			// A null buffer is a run with no text, so only the selection frame below can be drawn
			// for it.
			if (buffer != null) {
				m_pView.DrawText(buffer, nOffset, nLength, tlx, ty);
				// underline
				if (SetPenColor(1)) {
					int nDecoration = DecorationOffset(1);

					int iBaseLine = nTextBaseline + nDecoration;

					m_pView.DrawLine(r.tlx, r.tly + iBaseLine, r.brx, r.tly
						+ iBaseLine);
				}

				// overline
				if (SetPenColor(2)) {

					int nDecoration = DecorationOffset(2);

					int iBaseLine = nTextBaseline + nDecoration;

					m_pView.DrawLine(r.tlx, r.tly + iBaseLine, r.brx, r.tly
						+ iBaseLine);

				}

				// line-through
				if (SetPenColor(4)) {


					int nDecoration = DecorationOffset(4);
					int iBaseLine = nTextBaseline + nDecoration;

					m_pView.DrawLine(r.tlx, r.tly + iBaseLine, r.brx, r.tly
						+ iBaseLine);

				}

			}

			// if a selection is set
			if (m_nSelLength != 0) {

				int nSelectionStart = m_nSelStart;
				int nSelectionEnd = m_nSelStart + m_nSelLength;

				// Clips the selection to this run. Example: run at offset 10 of length 5,
				// selection 8 to 13: start 10, end 13, so 3 characters from the run's first.
				if (nSelectionEnd > m_pIterator.DocumentOffset() + nLength)
					nSelectionEnd = m_pIterator.DocumentOffset() + nLength;

				if (nSelectionStart < m_pIterator.DocumentOffset())
					nSelectionStart = m_pIterator.DocumentOffset();

				if (nSelectionStart < nSelectionEnd
					&& nSelectionStart >= m_pIterator.DocumentOffset()
					&& nSelectionStart < m_pIterator.DocumentOffset() + nLength) {

					int nSelectionLen = nSelectionEnd - nSelectionStart;
					int nStartSelection = nSelectionStart
						- m_pIterator.DocumentOffset();

					//first part of text is drawn, get SELECTION cursor pos
					int selTextWidth = 0;
					int txtLeftPos = r.tlx;

					if (buffer != null) {
						// The width of the prefix up to and including the first selected
						// character, minus that character, gives the x where the selection starts.
						txtLeftPos = (txtLeftPos
							+ m_pView
							.TextWidth(buffer, nOffset, nStartSelection + 1) - m_pView
							.CharWidth(buffer[nOffset + nStartSelection]));
						selTextWidth = m_pView.TextWidth(buffer, nOffset
							+ nStartSelection, nSelectionLen);
					}

					long nSelectionTextColor = m_pView.GetSelectionTextColor(
						pStyle.textColor, pStyle.backColor);
					long nSelectionBackColor = m_pView.GetSelectionBackColor(
						pStyle.textColor, pStyle.backColor);
					int nSelDrawMode = m_pView.GetSelectionDrawMode();

					// Bit 4 fills the box, bit 2 outlines it, and bit 1 redraws the selected text
					// in the selection color.
					if ((nSelDrawMode & 4) != 0) { // filled frame
						m_pView.SetBrushColor(nSelectionBackColor);

						if ((nSelDrawMode & 2) != 0) { // solid frame
							m_pView.SetPenColor(nSelectionBackColor);
						} else {
							m_pView.SetPenColor(pStyle.backColor);
						}
						m_pView.DrawRect(txtLeftPos, r.tly, txtLeftPos + selTextWidth,
							r.tly + r.getHeight());
					} else if ((nSelDrawMode & 2) != 0) { // solid frame
						m_pView.SetPenColor(nSelectionBackColor);

						int width = 1;
						int height = 1;

						int x2 = txtLeftPos - width;
						int x3 = txtLeftPos + selTextWidth;
						int y1 = r.tly;
						int y2 = r.tly + r.getHeight();
						m_pView.DrawLine(x2, y1, x3 + width, y1);
						m_pView.DrawLine(x2, y2, x3 + width, y2);

						// The side edges are drawn only in the runs where the selection starts and
						// ends, so a selection across several runs forms one outline.
						if (m_pIterator.DocumentOffset() <= m_nSelStart) {
							m_pView.DrawLine(x2, y1, x2, y2 + height);
						}

						if (m_pIterator.DocumentOffset() + nLength >= m_nSelStart
							+ m_nSelLength) {
							m_pView.DrawLine(x3, y1, x3, y2 + height);
						}
					}

					if ((nSelDrawMode & 1) != 0) { // selected text
						if (buffer != null) {
							m_pView.SetTextColor(nSelectionTextColor);

							m_pView.DrawText(buffer, nOffset + nStartSelection,
								nSelectionLen, txtLeftPos, r.tly
								+ nTextBaseline);
						}
					}

				}
			}

		}

	}

	/**
	 * Layout callback that finds the screen point of one frame-relative offset; only the first run
	 * reaching that offset is used.
	 */
	class PointPeeker implements TextFrameLayout.ITextLayout {
		int m_nContentOffset;

		boolean m_bResult;

		int m_pointResultX, m_pointResultY;

		TextIterator m_pIterator;

		MSVDocViewInternal m_pView;

		public PointPeeker(int nOffset, MSVDocViewInternal pView)
		{
			m_pView = pView;
			m_nContentOffset = nOffset;
			m_bResult = false;
		}

		public boolean GetResult(MSVPoint point)
		{
			point.x = m_pointResultX;
			point.y = m_pointResultY;
			return m_bResult;
		}

		public void SetIterator(TextIterator pIterator)
		{
			m_pIterator = pIterator;
		}

		public void TextLayout(MSVStyle pStyle, MSVRect r, int nTextBaseline,
			char[] buffer, int nOffset, int nLength)
		{
			if (m_bResult
				|| m_pIterator.DocumentOffset() + nLength < m_nContentOffset) {
				return;
			}

			m_bResult = true;
			m_pointResultX = r.tlx;
			m_pointResultY = r.tly;
			m_pointResultY += nTextBaseline;

			//move Y to frames' bottom
			m_pointResultY += m_pView.FontDescent();
			// y = run top + baseline - ascent, the top of the text at this font.
			m_pointResultY -= m_pView.FontHeight(); //here the point is at frames' top

			// Example: run at offset 4, target 7: x moves right by the width of the 3 characters
			// before the target.
			if (m_pIterator.DocumentOffset() < m_nContentOffset) {
				int size = m_nContentOffset - m_pIterator.DocumentOffset();

				if (buffer != null) {
					m_pointResultX += m_pView.TextWidth(buffer, nOffset,
						size);
				}
			}
		}

	}

	/**
	 * Callback that moves the child frame belonging to each run's node so its bottom sits on the
	 * baseline; runs whose node has no child frame are ignored. SetIterator must come before
	 * layout.
	 */
	private static class ObjectLayout implements TextFrameLayout.ITextLayout {
		private MSVTextFrame m_pFrame;

		private TextIterator m_pIterator;

		public ObjectLayout(MSVTextFrame pFrame)
		{
			m_pFrame = pFrame;
			m_pIterator = null;
		}

		public void LayoutObject(MSVPoint pointLT, int nTextBaseline)
		{
			DebugUtils.Assert(m_pIterator != null);
			MSVFrame pObjectFrame = m_pFrame.FrameByNode(m_pIterator
				.Content());
			// move the objects to position
			if (pObjectFrame != null) {
				int tly = pointLT.y
					+ (nTextBaseline - pObjectFrame.getHeight());
				pObjectFrame.SetPosition(pointLT.x, tly);
			}
		}

		public void SetIterator(TextIterator iter)
		{
			m_pIterator = iter;
		}

		public void TextLayout(MSVStyle pStyle, MSVRect r, int nTextBaseline,
			char[] buffer, int nOffset, int nLength)
		{
			LayoutObject(r.TopLeft(), nTextBaseline);

		}

	}

	/**
	 * Callback that hit-tests one line for x. Strict mode skips runs starting right of the point;
	 * the first run that matches fixes the result.
	 */
	class OffsetPeeker implements TextFrameLayout.ITextLayout {
		MSVDocumentNode m_pContent;

		int m_nContentOffset;

		boolean m_bResult = false;

		int m_pointX, m_pointY;

		boolean m_bStrict;

		TextIterator m_pIterator;

		MSVDocViewInternal m_pView;

		public OffsetPeeker(MSVDocViewInternal pView, int pointX, int pointY,
			boolean bStrict)
		{
			m_pointX = pointX;
			m_pointY = pointY;
			m_bStrict = bStrict;
			m_pView = pView;
		}

		public MSVDocumentNode Content()
		{
			return m_pContent;
		}

		public int ContentOffset()
		{
			return m_nContentOffset;
		}

		boolean GetResult()
		{
			return m_bResult;
		}

		public void SetIterator(TextIterator iter)
		{
			m_pIterator = iter;
		}

		public void TextLayout(MSVStyle pStyle, MSVRect r, int nTextBaseline,
			char[] buffer, int nOffset, int nLength)
		{
			if (!m_bResult && (!m_bStrict || m_pointX >= r.tlx)) { // hittest the
				// line
				if (buffer != null) {

					// Shortens the run until the point lies past its end, recording each new
					// length as the offset. Example: 10-pixel characters, run left 0, length 3, x
					// 15: offsets 2 then 1, and it stops since 15 > 10, giving the character under
					// x. With x 35 nothing matches and a later run can.
					while (nLength > 0) {
						int nWidth = m_pView.TextWidth(buffer, nOffset, nLength);
						if (m_pointX > r.tlx + nWidth) {
							break;
						}
						nLength--;
						m_bResult = true;

						m_nContentOffset = m_pIterator.ContentOffset() + nLength;
						m_pContent = m_pIterator.Content();
					}

				}

			}

		}

	}

}
