/*
 * Keeps a document node tree and the frame tree laid out from it, and converts between flat
 * character offsets, document pixel points and screen points inside the view rectangle. The scroll
 * offset m_TopLeftPointOffset, the selection m_Selection and the cached cursor geometry
 * m_CursorInfo are shared by most methods: a selection or layout change must be followed by
 * CalcCursorInfo, then ScrollToMakeCursorVisible, then a redraw, and DrawCursor comes last because
 * redrawing clears the area. SetDocument must succeed before offsets, drawing or navigation return
 * anything useful. Many methods that select fonts bracket their work with BackupState and call
 * RestoreState only when the backup reported true. Cursor movement, page and link navigation, word
 * lookup and text extraction are all built on these offset and point conversions.
 */
package com.fenlerel.asnView;

import com.fenlerel.BoolRef;
import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVDocView {
	
	/**
	 * Results of IsPartlyVisible.
	 */
	public static final int EAboveScreen = 0,
							EBelowScreen = 1,
							ELRScreen = 2,
							EOnScreen = 3,
							ENoSelection = 4;
	
	public static class TCursorInfo {
		/**
		 * Coordinates are in document space, before the view origin is added and the scroll offset
		 * subtracted; nFrameOffset is the offset inside pFrame.
		 */
		int height, pointTlX, pointTlY, nFrameOffset;
		MSVFrame pFrame;
		public TCursorInfo() {
			
		}
		/**
		 * Copies every field; pFrame is shared with the source, not duplicated.
		 */
		public TCursorInfo(TCursorInfo ci) {
			height = ci.height;
			pointTlX = ci.pointTlX;
			pointTlY = ci.pointTlY;
			pFrame = ci.pFrame;
			nFrameOffset = ci.nFrameOffset;
		}
	}
	/**
	 * nCursorPos is the moving end and nAnchorPos the fixed end, and either may be larger; the
	 * helpers order them, so cursor 3 and anchor 8 give start 3, end 8 and length 5, the end being
	 * exclusive.
	 */
	public static class TSelection {
		public int nCursorPos, nAnchorPos;
		public TSelection(int nCursorPos, int nAnchorPos) {
			this.nCursorPos = nCursorPos;
			this.nAnchorPos = nAnchorPos;
		}
		public TSelection(TSelection sel) {
			nCursorPos = sel.nCursorPos;
			nAnchorPos = sel.nAnchorPos;
		}
		public int Length() {
			return nCursorPos > nAnchorPos ? nCursorPos - nAnchorPos : nAnchorPos - nCursorPos;
		}
		public int SelectionEnd() {
			return nCursorPos > nAnchorPos ? nCursorPos : nAnchorPos;
		}
		public int SelectionStart() {
			return nCursorPos < nAnchorPos ? nCursorPos : nAnchorPos;
		}
	}

    /**
     * Filled by GetLinkByDocOffset: the link's start offset, its length in characters, and two of
     * its attributes.
     */
    public static class TLink {
		public String szName,szHref;
		public int nContentOffset,nContentLength;
	}
	
	static char[] DELIMITERS_ARR = new char[] {' ', ',', '.', '(', ')', ';', '.', '!', '?', ':', '[', ']', '/', '"'};
	/**
	 * Pairs of inclusive bounds on char codes, read two at a time by IsWordDelimiter, so the array
	 * length must stay even.
	 */
	static int[] DELIMITERS_RANGES = new int[] {9632, 9727};

	/**
	 * Finds the maximal run of non-delimiters around pos; if doc[pos] is itself a delimiter, start
	 * stays pos and length 0. For "ab cd" with pos 4, the back scan stops at the space at index 2,
	 * so start is 3, the forward scan ends at 5, and length is 2. pos must be at least 0 and below
	 * doc.length.
	 */
	public static void GetWordByPos(int pos, char[] doc, IntRef startRef, IntRef lengthRef) {
		DebugUtils.Assert(pos < doc.length);
		lengthRef.value = 0;
		startRef.value = pos;
		if (!IsWordDelimiter(doc[pos])) {
			int start = pos;
			// When the word starts the array, start runs to -1 and the increment below brings it
			// back to 0.
			while (start >= 0 && !IsWordDelimiter(doc[start]))
				--start;
			++start;
			while (pos < doc.length && !IsWordDelimiter(doc[pos])) {
				++pos;
			}
			startRef.value = start;
			lengthRef.value = pos - start;
		}
	}

	public static boolean IsWordDelimiter(char c) {
		int i;
		for (i = 0; i < DELIMITERS_ARR.length; ++i)
			if (DELIMITERS_ARR[i] == c)
				return true;
		for (i = 0; i < DELIMITERS_RANGES.length; i += 2)
			if (c >= DELIMITERS_RANGES[i] && c <= DELIMITERS_RANGES[i + 1])
				return true;
		return false;
	}

	/**
	 * Receives cursor and drawing calls and clipping; it is never replaced after construction.
	 */
	IMSVGraphicContext m_pGraphicContext;
	MSVDocumentNode m_pDocument;
	/**
	 * Decides whether ClearContent and Free release m_pDocument or only drop the reference.
	 */
	boolean m_bOwnsDocument;
	/**
	 * Root of the frame tree; null until SetDocument succeeds and again after ClearContent or
	 * Free, and most methods check it first.
	 */
	MSVFrame m_pFrame;
	MSVDocViewInternal m_DocViewInternal;
	/**
	 * View area on the graphic context in screen coordinates; its width drives reflow.
	 */
	MSVRect m_Rect;
	/**
	 * Scroll offset: the document point shown at m_Rect's top-left corner, kept within [0, doc
	 * size minus view size] by the scroll methods.
	 */
	MSVPoint m_TopLeftPointOffset;
	TSelection m_Selection;
	/**
	 * Geometry for m_Selection.nCursorPos, used by DrawCursor and MoveCursorDown; it is stale
	 * until CalcCursorInfo runs again.
	 */
	TCursorInfo m_CursorInfo;
	MSVStyle m_defaultStyle;

	/**
	 * The rectangle is copied, so later changes to r do not move the view; there is no document
	 * yet.
	 */
	public MSVDocView(IMSVGraphicContext pContext, MSVRect r, IMSVImageLoader imageLoader) {
		m_pGraphicContext = pContext;
		m_Rect = new MSVRect(r);
		m_TopLeftPointOffset = new MSVPoint();
		m_DocViewInternal = new MSVDocViewInternal(m_pGraphicContext, this, imageLoader);
		m_Selection = new TSelection(0, 0);
		m_CursorInfo = new TCursorInfo();
		m_defaultStyle = MSVStyle.BasicStyle();
	}

	/**
	 * At the document end (offset equal to a non-zero length) the lookup uses the last character
	 * and shifts x by its width afterwards. When no frame holds the offset, as in an empty
	 * document, the cursor goes to the root frame's origin with the default font's height. Font
	 * selection changes the helper's state, so callers back it up around this call.
	 */
	void CalcCursorInfo(int nDocOffset, TCursorInfo pResult) {
		DebugUtils.Assert(nDocOffset <= DocumentLength());

		int nEffectiveDocOffset = nDocOffset;
		if (nDocOffset == DocumentLength() && DocumentLength() != 0)
			nEffectiveDocOffset = nDocOffset - 1;

		IntRef nFrameOffsetRef = new IntRef();
		// The incoming nFrameOffset is only a seed; it is overwritten with the offset inside the
		// found frame.
		nFrameOffsetRef.value = pResult.nFrameOffset;
		pResult.pFrame = GetFrameByOffset(nEffectiveDocOffset, nFrameOffsetRef);
		pResult.nFrameOffset = (int) nFrameOffsetRef.value;

		if (pResult.pFrame != null) {
			MSVPoint p = pResult.pFrame.GetPointFromOffset(m_DocViewInternal, pResult.nFrameOffset);
			pResult.pointTlX = p.x;
			pResult.pointTlY = p.y;

			// Reuses the same ref to receive the offset inside node n, which the end-of-document
			// step below needs to index n's text.
			MSVDocumentNode n = pResult.pFrame.GetDocNodeByOffset(pResult.nFrameOffset, nFrameOffsetRef);

			MSVStyle style = new MSVStyle();
			// The font comes from the node's resolved style, so the cursor height matches the text
			// it stands in.
			MSVFrame.GetStyle(n, style, 144, m_DocViewInternal);
			m_DocViewInternal.UseFont(style.fontTypeface, style.fontSize, style.fontStyle, style.fontVariant);
			pResult.height = m_DocViewInternal.FontHeight();

			// at the document end the cursor stands after the last character
			if (nEffectiveDocOffset + 1 == nDocOffset && n != null && n.Type() == 1)
			{
				pResult.pointTlX += m_DocViewInternal.CharWidth(
                        n.Text()[(int) nFrameOffsetRef.value]);
			}
		}
		else
		{
			// The fallback still needs a frame so that ScrollToMakeCursorVisible can read its
			// lines.
			pResult.pFrame = m_pFrame;
			pResult.pointTlX = 0;
			pResult.pointTlY = 0;
			m_DocViewInternal.UseFont(
                    m_defaultStyle.fontTypeface, m_defaultStyle.fontSize,
                    m_defaultStyle.fontStyle, m_defaultStyle.fontVariant);
			pResult.height = m_DocViewInternal.FontHeight();
		}
	}

	/**
	 * Frees the frame tree and, only when owned, the document, then resets scroll and selection;
	 * m_CursorInfo keeps its old values until CalcCursorInfo is called again.
	 */
	public void ClearContent() {
		if (m_pFrame != null)
		{
			m_pFrame.FreeMSVFrame();
			m_pFrame = null;
		}
		if (m_pDocument != null)
		{
			if(m_bOwnsDocument)
				m_pDocument.FreeMSVDocumentNode();
			m_pDocument = null;
		}
		m_TopLeftPointOffset.x = m_TopLeftPointOffset.y = 0;
		m_Selection.nAnchorPos = m_Selection.nCursorPos = 0;
	}
	
	int DefaultLineHeight() {
		m_DocViewInternal.UseFont(m_defaultStyle.fontTypeface, m_defaultStyle.fontSize, m_defaultStyle.fontStyle, m_defaultStyle.fontVariant);
		// Twice the default font height; with a 12 pixel font the result is 24. It is the scroll
		// step for frames without lines.
		return m_DocViewInternal.FontHeight() << 1;
	}

	public int DocHeightInPixels() {
		return m_pFrame != null ? m_pFrame.getHeight() : 0;
	}

	/**
	 * Result is in screen coordinates: a frame point (10, 200) with the view at (5, 20) and scroll
	 * y 150 becomes (15, 70).
	 */
	public MSVPoint DocOffsetToPoint(int nDocOffset) {
		DebugUtils.Assert(m_pFrame != null);
		MSVPoint p = m_pFrame.GetPointFromOffset(m_DocViewInternal, nDocOffset);
		p.x += m_Rect.tlx - VisibleRectOffsetX();
		p.y += m_Rect.tly - VisibleRectOffsetY();
		return p;
	}

	public int DocWidthInPixels() {
		return m_pFrame != null ? m_pFrame.getWidth() : 0;
	}

	public int DocumentLength() {
		return m_pFrame != null ? m_pFrame.ContentLength() : 0;
	}

	public void Draw(MSVRect r) {
		// Cursor is drawn after the redraw because Redraw clears its area first.
		Redraw(r);
		DrawCursor();
	}

	void DrawCursor() {
		// Converts the cached document point to the screen the same way DocOffsetToPoint does.
		m_pGraphicContext.DrawCursor(m_CursorInfo.pointTlX + m_Rect.tlx - VisibleRectOffsetX(),
                                     m_CursorInfo.pointTlY + m_Rect.tly - VisibleRectOffsetY(),
                                     m_CursorInfo.height);
	}

	public int EmToPix(int nEm, int nEmCoeff) {
		return MSVDocViewInternal.EmToPix(nEm, nEmCoeff);
	}

	/**
	 * Walks nodes in flow from the one holding nStartOffset, reading the first from its inner
	 * offset and later ones from 0, until nLength characters are consumed. A non-text node with
	 * content adds one character: a space for type 13, a newline otherwise. With bStyled,
	 * typefaces 1 and 3 are left out and typeface 2 gives one '?' per character. Returns "" when
	 * the offset is outside the document.
	 */
	public String ExtractText(int nStartOffset, int nLength, boolean bStyled) {
		IntRef nContentOffsetRef = new IntRef();
		MSVDocumentNode n = GetDocNodeByOffset(nStartOffset, nContentOffsetRef);
		int nContentOffset = (int) nContentOffsetRef.value;
		if (n == null) {
			return "";
		}

		StringBuffer szText = new StringBuffer();
		MSVStyle style = new MSVStyle();

		int nAdded = 0;
		// Passing null as the stop node lets the walk go past the root frame's end; nLength alone
		// ends it.
		for (; n != null && nLength > 0; n = MSVFrame.NextDocNode(n, null)) {
			if (n.Type() == 1) {
				if (bStyled) {
					MSVFrame.GetStyle(n, style, 128, m_DocViewInternal);
					switch (style.fontTypeface) {
					case 1:
					case 3:
						// text in these typefaces is skipped
						if(nLength < n.ContentLength())
							nLength = 0;
						else
							nLength -= n.ContentLength();
						break;
					case 2:
						for (int i = 0; nLength > 0 && i < n.ContentLength(); ++i) {
							szText.append('?');
							--nLength;
							++nAdded;
						}
						break;
					default: {
						String sz = n.ExtractText(nContentOffset, nLength);
						szText.append(sz);
						nAdded += sz.length();
						nLength -= sz.length();
						break;
					}
					}
				} else {
					String sz = n.ExtractText(nContentOffset, nLength);
					szText.append(sz);
					nAdded += sz.length();
					nLength -= sz.length();
				}
				nContentOffset = 0;
			} else if (n.ContentLength() > 0) {
				DebugUtils.Assert(n.ContentLength() > 0);
				DebugUtils.Assert(n.Type() == 10 
						|| n.Type() == 11
						|| n.Type() == 13);
				if(n.Type() == 13)
					szText.append(' ');
				else
					szText.append('\n');
				++nAdded;
				--nLength;
				nContentOffset = 0;
			}
		}
		return szText.toString();
	}

	/**
	 * Depth-first walk over the frame tree that keeps nDocOffset equal to the current frame's
	 * start offset. Containers, meaning frames with children and no lines, add the content nodes
	 * before their first child's content and then descend. Leaves that overlap the view skip
	 * leading lines and then test characters one by one. Returns 0 with no frame and -1 when no
	 * character point is in view.
	 */
	public int FirstVisibleCharOffset() {
		if (m_pFrame == null)
			return 0;

		boolean bStateBackuped = m_DocViewInternal.BackupState();
		MSVFrame pCurrent = m_pFrame;
		int nDocOffset = 0;
		MSVRect rc = new MSVRect(VisibleRectOffsetX(), VisibleRectOffsetY(), m_Rect.getWidth(), m_Rect.getHeight());
		while(pCurrent != null) {
			if(pCurrent.FirstChild() != null && pCurrent.LineCount() == 0) {
				MSVDocumentNode n = pCurrent.Content();
				// Content owned by the container itself comes before its first child in flow and
				// must be counted to keep offsets right.
				while(n != pCurrent.FirstChild().Content()) {
					nDocOffset += n.ContentLength();
					n = n.NextInFlow();
				}
				pCurrent = pCurrent.FirstChild();
			} else {
				MSVRect rcIsect = rc.Intersection(pCurrent.m_tlx, pCurrent.m_tly, pCurrent.m_brx, pCurrent.m_bry);
				if(rcIsect.getWidth() != 0 && rcIsect.getHeight() != 0) {
					int y = pCurrent.ClientRect().tly;
					int nFrameOffset = 0;
					for(int i = 0; i < pCurrent.LineCount(); ++i) {
						// Skips lines whose top lies above the view top: with line tops 0, 20 and
						// 40, lengths 10 and 12 for the first two, and rc.tly 35, scanning starts
						// at offset 22, the line at 40.
						if(!(rc.tly > y))
							break;
						y += pCurrent.LineHeight(i);
						nFrameOffset += pCurrent.LineLength(i);
					}
					for(; nFrameOffset < pCurrent.ContentLength(); ++nFrameOffset) {
						MSVPoint p = pCurrent.GetPointFromOffset(m_DocViewInternal, nFrameOffset);
						if(rc.IsInRect(p.x, p.y)) {
							if(bStateBackuped)
								m_DocViewInternal.RestoreState();
							return nDocOffset + nFrameOffset;
						}
					}
				}

				// Passes the whole leaf, then moves to the next sibling or climbs until an
				// ancestor has one; the climb ends the walk at the root.
				nDocOffset += pCurrent.ContentLength();
				do {
					if(pCurrent.NextSibling() != null) {
						pCurrent = pCurrent.NextSibling();
						break;
					}
					pCurrent = pCurrent.Parent();
				} while (pCurrent != null);
			}
		}

		if(bStateBackuped)
			m_DocViewInternal.RestoreState();
		return -1;
	}

	/**
	 * Releases the document (if owned) before the frame tree; unlike ClearContent it leaves scroll
	 * and selection as they are.
	 */
	public void Free() {
		if(m_pDocument != null && m_bOwnsDocument)
			m_pDocument.FreeMSVDocumentNode();
		m_pDocument = null;
		if (m_pFrame != null)
			m_pFrame.FreeMSVFrame();
		m_pFrame = null;
	}

	/**
	 * Looks in the node holding the offset first, then in each ancestor, and returns the nearest
	 * value found, or null.
	 */
	public String GetAttribute(int nContentOffset, int nName) {
		MSVDocumentNode p = GetDocNodeByOffset(nContentOffset, new IntRef());
		String szResult = null;
		for (; szResult == null && p != null;) {
			szResult = p.Attribute(nName);
			p = p.Parent();
		}
		return szResult;
	}

	public MSVStyle GetDefaultStyle() {
		return m_defaultStyle;
	}

	/**
	 * With a frame tree, finds the leaf frame and the offset inside it, then walks that frame's
	 * content nodes up to the root frame's end node. Without one, walks from the document root
	 * with no stop node. The first node longer than the remaining offset is returned, so
	 * zero-length nodes are passed: remaining 7 over lengths 5, 0 and 4 gives the third node at
	 * offset 2. On null the out parameter is left as it was.
	 */
	public MSVDocumentNode GetDocNodeByOffset(int nDocOffset, IntRef pFrameOffset) {
		MSVFrame pFrame;
		MSVDocumentNode pStopNode;
		MSVDocumentNode pResult = m_pDocument;

		if (m_pFrame != null) {
			pStopNode = m_pFrame.EndDocNode();
			IntRef nFrameOffsetRef = new IntRef(nDocOffset);
			pFrame = GetFrameByOffset(nDocOffset, nFrameOffsetRef);
			nDocOffset = (int) nFrameOffsetRef.value;
			if (pFrame == null)
				return null;
			pResult = pFrame.Content();
		} else
			pStopNode = null;

		while (true) {
			if (pResult == null)
				return null;

			if (nDocOffset < pResult.ContentLength()) {
				pFrameOffset.value = nDocOffset;
				return pResult;
			}

			nDocOffset -= pResult.ContentLength();
			pResult = MSVFrame.NextDocNode(pResult, pStopNode);
		}
	}

	MSVFrame GetFrameByOffset(int nDocOffset, IntRef pFrameOffset) {
		return m_pFrame == null ? null : m_pFrame.GetFrameByOffset(nDocOffset, pFrameOffset);
	}

	/**
	 * Climbs from the node at the offset to the nearest type 7 ancestor or self. The start is the
	 * offset, minus the position inside p, minus the nodes between the link and p. The length adds
	 * p, those nodes, and the nodes from the link's deepest last descendant back to p. Suppose
	 * flow link, A(3), B(4), C(2), with the offset 1 into B: start is offset-4, and length is
	 * 4+3+2 = 9.
	 */
	public TLink GetLinkByDocOffset(int nContentOffset) {
		MSVDocumentNode p;
		IntRef nRealOffsetRef = new IntRef();
		p = GetDocNodeByOffset(nContentOffset, nRealOffsetRef);
		if (p == null)
			return null;

		MSVDocumentNode pToCheck = p;
		do {
			if (pToCheck.Type() == 7) {
				TLink l = new TLink();
				l.nContentOffset = nContentOffset;
				l.nContentOffset -= (int) nRealOffsetRef.value;
				l.nContentLength = p.ContentLength();
				MSVDocumentNode q = p.PrevInFlow();
				while (q != pToCheck) {
					l.nContentOffset -= q.ContentLength();
					l.nContentLength += q.ContentLength();
					q = q.PrevInFlow();
				}
				q = pToCheck;
				while (q.LastChild() != null)
					q = q.LastChild();
				while (q != p) {
					l.nContentLength += q.ContentLength();
					q = q.PrevInFlow();
				}
				// Attribute 1 becomes szHref and attribute 2 szName; either may be null.
				l.szHref = pToCheck.Attribute(1);
				l.szName = pToCheck.Attribute(2);
				return l;
			}
			pToCheck = pToCheck.Parent();
		} while (pToCheck != null);

		return null;
	}

	public TLink GetLinkByPoint(int x, int y) {
		// Exact hit needed, so a click in empty space returns null rather than the nearest link.
		int nPointOffset = PointToDocOffset(x, y, true);
		if (nPointOffset == -1)
			return null;
		return GetLinkByDocOffset(nPointOffset);
	}

	/**
	 * Finds the word inside the text node at nAnchorPos, then extends it across neighbouring text
	 * nodes in flow until one contains a delimiter or a word-break node is met. Other non-text
	 * nodes are passed over. Sets sel from word start (anchor) to word end (cursor); false for
	 * non-text nodes or a delimiter.
	 */
	public boolean GetWordByDocOffset(int nAnchorPos, TSelection sel) {
		IntRef nContentOffsetRef = new IntRef();
		MSVDocumentNode n = GetDocNodeByOffset(nAnchorPos, nContentOffsetRef);
		if (n == null)
			return false;
		if (n.Type() != 1)
			return false;
		IntRef nStartPosRef = new IntRef(), nLengthRef = new IntRef();
		GetWordByPos((int) nContentOffsetRef.value, n.Text(), nStartPosRef, nLengthRef);
		// no word at this position
		if (nLengthRef.value == 0)
			return false;
		// Anchor 105, 5 characters into the node, word start 3 and length 4 give anchor 103 and
		// cursor 107.
		sel.nAnchorPos = nAnchorPos - (int) (nContentOffsetRef.value - nStartPosRef.value);
		sel.nCursorPos = sel.nAnchorPos + (int) nLengthRef.value;

		// the word may continue in the preceding text nodes
		if (nStartPosRef.value == 0) {
			MSVDocumentNode pAdjacent = n.PrevInFlow();
			while (pAdjacent != null) {
				if (pAdjacent.Type() == 1) {
					if (pAdjacent.ContentLength() != 0) {
						IntRef nPrevStartRef = new IntRef(), nPrevLengthRef = new IntRef();
						// Uses the last character of the previous node: a delimiter there gives
						// length 0, and 0 < length stops the walk; a node that is one word in full
						// lets the walk continue further back.
						GetWordByPos(pAdjacent.ContentLength() - 1, pAdjacent.Text(), nPrevStartRef, nPrevLengthRef);
						sel.nAnchorPos -= nPrevLengthRef.value;
						if (nPrevLengthRef.value < pAdjacent.ContentLength())
							break;
					}
				} else if (pAdjacent.IsWordBreak()) {
					break;
				}
				pAdjacent = pAdjacent.PrevInFlow();
			}
		}

		// the word may continue in the following text nodes
		if (n.ContentLength() == nStartPosRef.value + nLengthRef.value) {
			MSVDocumentNode pAdjacent = n.NextInFlow();
			while (pAdjacent != null) {
				if (pAdjacent.Type() == 1) {
					if (pAdjacent.ContentLength() != 0) {
						IntRef nNextStartRef = new IntRef(), nNextLengthRef = new IntRef();
						// Mirrors the backward walk, starting from each following node's first
						// character.
						GetWordByPos(0, pAdjacent.Text(), nNextStartRef, nNextLengthRef);
						sel.nCursorPos += nNextLengthRef.value;
						if (nNextLengthRef.value < pAdjacent.ContentLength())
							break;
					}
				} else if (pAdjacent.IsWordBreak()) {
					break;
				}
				pAdjacent = pAdjacent.NextInFlow();
			}
		}
		return sel.Length() != 0;
	}

	/**
	 * Reflows the tree at the view width, recomputes cursor geometry, scrolls to the cursor and
	 * clamps the vertical offset; it draws nothing. If reflow fails all content is cleared and
	 * false is returned; with no frame it returns true.
	 */
	public boolean Invalidate() {
		if (m_pFrame != null) {
			boolean bStateBackuped = m_DocViewInternal.BackupState();

			m_pFrame.SetSize(m_Rect.getWidth(), 0);
			if (!m_pFrame.Reflow(m_DocViewInternal)) {
				ClearContent();
				if (bStateBackuped)
					m_DocViewInternal.RestoreState();
				return false;
			}
			CalcCursorInfo(m_Selection.nCursorPos, m_CursorInfo);
			ScrollToMakeCursorVisible(m_CursorInfo);
			// With a document 500 high and a view 300 high the limit is 200, so 260 becomes 200; a
			// document 100 high gives -200, so 0.
			if (m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
				m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
				if (m_TopLeftPointOffset.y < 0)
					m_TopLeftPointOffset.y = 0;
			}
			if (bStateBackuped)
				m_DocViewInternal.RestoreState();
		}
		
		return true;
	}

	/**
	 * Tests the first and last selected characters against the view shrunk by 4 pixels per side,
	 * checking the top and bottom of each cursor. If neither is inside, the last character
	 * decides: wholly above the view, wholly below, or beside it horizontally.
	 */
	public int IsPartlyVisible(TSelection sel) {
		if(sel.Length() == 0)
			return ENoSelection;

		MSVRect rc = new MSVRect(VisibleRectOffsetX(), VisibleRectOffsetY(), m_Rect.getWidth(), m_Rect.getHeight());
		rc.tlx += 4;
		rc.tly += 4;
		rc.brx -= 4;
		rc.bry -= 4;
		
		TCursorInfo ci = new TCursorInfo();
		CalcCursorInfo(sel.SelectionStart(), ci);
		if(rc.IsInRect(ci.pointTlX, ci.pointTlY)
			|| rc.IsInRect(ci.pointTlX, ci.pointTlY + ci.height))
			return EOnScreen;
		// SelectionEnd is exclusive, so the last selected character is one before it.
		CalcCursorInfo(sel.SelectionEnd() - 1, ci);
		if(rc.IsInRect(ci.pointTlX, ci.pointTlY)
			|| rc.IsInRect(ci.pointTlX, ci.pointTlY + ci.height))
			return EOnScreen;

		if(ci.pointTlY + ci.height <= rc.tly)
			return EAboveScreen;
		if(ci.pointTlY >= rc.bry)
			return EBelowScreen;
		
		return ELRScreen;
	}
	
	/**
	 * Mirror of FirstVisibleCharOffset from the document end: descends into last children,
	 * subtracts each leaf's length to reach its start, drops trailing lines below the view bottom,
	 * then tests characters backward. With no frame DocumentLength is 0, the loop does not run,
	 * and -1 is returned.
	 */
	int LastVisibleCharOffset() {
		boolean bStateBackuped = m_DocViewInternal.BackupState();
		MSVFrame pCurrent = m_pFrame;
		int nDocOffset = DocumentLength();
		MSVRect rc = new MSVRect(VisibleRectOffsetX(), VisibleRectOffsetY(), m_Rect.getWidth(), m_Rect.getHeight());

		while(pCurrent != null) {
			if(pCurrent.LastChild() != null && pCurrent.LineCount() == 0) {
				pCurrent = pCurrent.LastChild();
				continue;
			}
			
			nDocOffset -= pCurrent.ContentLength();
			
			MSVRect rcIsect = rc.Intersection(pCurrent.m_tlx, pCurrent.m_tly, pCurrent.m_brx, pCurrent.m_bry);
			if(rcIsect.getWidth() != 0 && rcIsect.getHeight() != 0) {
				int nFrameOffset = pCurrent.ContentLength();
				int y = pCurrent.ClientRect().bry;
				int nLines = pCurrent.LineCount();
				while(nLines-- != 0) {
					// Drops lines from the bottom while the current bottom edge y is below the
					// view's bottom edge.
					if(!(rc.bry < y))
						break;
					y -= pCurrent.LineHeight(nLines);
					nFrameOffset -= pCurrent.LineLength(nLines);
				}
				// Post-decrement tests before stepping, so offsets from nFrameOffset-1 down to 0
				// are tried.
				while(nFrameOffset-- != 0) {
					MSVPoint p = pCurrent.GetPointFromOffset(m_DocViewInternal, nFrameOffset);
					if(rc.IsInRect(p.x, p.y)) {
						if(bStateBackuped)
							m_DocViewInternal.RestoreState();
						return nDocOffset + nFrameOffset;
					}
				}
			}

			for(;;) {
				if(pCurrent.PrevSibling() != null) {
					pCurrent = pCurrent.PrevSibling();
					break;
				}
				pCurrent = pCurrent.Parent();
				if(pCurrent == null)
					break;
				// On climbing, the parent's own content before its first child is subtracted,
				// undoing the count FirstVisibleCharOffset makes on descent.
				MSVDocumentNode n = pCurrent.Content();
				while(n != pCurrent.FirstChild().Content()) {
					nDocOffset -= n.ContentLength();
					n = n.NextInFlow();
				}
			}
		}

		if(bStateBackuped)
			m_DocViewInternal.RestoreState();
		return -1;
	}

	/**
	 * Returns the offset one line below nPosition, near the same x. Phase one steps right while
	 * the next character's top is above the current line's bottom; the first one that is not
	 * starts the next line, and its geometry is taken while the old x is kept. Phase two steps on
	 * while characters stay on that line and left of the old x. If the frame ends first the walk
	 * jumps to the lower neighbour's start; with none left it returns the document length.
	 */
	public int MoveCursorDown(int nPosition) {
		if (nPosition == DocumentLength())
			return nPosition;
		// The cached cursor is reused only when nPosition is the current cursor, saving a layout
		// query.
		TCursorInfo ci = new TCursorInfo(m_CursorInfo);
		if (nPosition != m_Selection.nCursorPos)
			CalcCursorInfo(nPosition, ci);
		IntRef nNextLineOffsetRef = new IntRef();
		MSVFrame pF = GetFrameByOffset(nPosition, nNextLineOffsetRef);
		int nFrameOffset = (int) nNextLineOffsetRef.value;
		// first walk to the start of the next line, then right while left of the old x
		boolean bCursorSet = false;
		while(true) {
			if(nFrameOffset + 1 < pF.ContentLength()) {
				MSVPoint p2 = pF.GetPointFromOffset(m_DocViewInternal, nFrameOffset + 1);
				if(!bCursorSet || p2.x <= ci.pointTlX) {
					if(p2.y < ci.pointTlY + ci.height) {
						++nPosition;
						++nFrameOffset;
						continue;
					}
					if(!bCursorSet) {
						// y and height now describe the new line, while x stays the target column.
						int nOldPos = ci.pointTlX;
						CalcCursorInfo(nPosition + 1, ci);
						ci.pointTlX = nOldPos;
						bCursorSet = true;
						++nPosition;
						++nFrameOffset;
						continue;
					}
				}
			}
			if(bCursorSet)
				break;
			// the next line is in a lower frame
			pF = pF.LowerNeighbour();
			if(pF == null)
				break;
			if(pF.ContentLength() != 0) {
				nPosition = pF.CalcDocumentOffset();
				int nOldPos = ci.pointTlX;
				CalcCursorInfo(nPosition, ci);
				ci.pointTlX = nOldPos;
				nFrameOffset = 0;
				bCursorSet = true;
			}
		}

		if(!bCursorSet)
			nPosition = DocumentLength();
		
		return nPosition;
	}

	/**
	 * Repeats the single-line step, collapses the selection unless shift is held, then does a full
	 * redraw if scrolling happened or repaints only the changed selection parts.
	 */
	public boolean MoveCursorDown(int nPositions, boolean bShiftPressed) {
		// Selection() returns the live object, so a copy is needed to keep the old range for the
		// partial redraw.
		TSelection oldSel = new TSelection(Selection());
		if (oldSel.nCursorPos == DocumentLength())
			return false;
		boolean bStateBackuped = m_DocViewInternal.BackupState();
		while (nPositions-- != 0) {
			oldSel.nCursorPos = MoveCursorDown(oldSel.nCursorPos);
		}
		if (!bShiftPressed)
			oldSel.nAnchorPos = oldSel.nCursorPos;

		TSelection oldPos = new TSelection(Selection());
		m_Selection = oldSel;
		CalcCursorInfo(m_Selection.nCursorPos, m_CursorInfo);
		// draw
		if (ScrollToMakeCursorVisible(m_CursorInfo))
			Redraw(Rect());
		else
			RedrawSelection(oldPos, Selection());
		DrawCursor();

		if (bStateBackuped)
			m_DocViewInternal.RestoreState();
		return true;
	}
	
	/**
	 * Clamps at the document start: cursor 3 moved 5 positions lands on 0. Returns false without
	 * changes when already at 0.
	 */
	public boolean MoveCursorLeft(int nPositions, boolean bShiftPressed) {
		TSelection oldSel = new TSelection(Selection());
		if (oldSel.nCursorPos == 0)
			return false;

		if(nPositions > oldSel.nCursorPos) {
			nPositions = oldSel.nCursorPos;
		}
		
		oldSel.nCursorPos -= nPositions;
		if (!bShiftPressed)
			oldSel.nAnchorPos = oldSel.nCursorPos;

		TSelection oldPos = new TSelection(Selection());
		m_Selection = oldSel;

		boolean bStateBackuped = m_DocViewInternal.BackupState();

		CalcCursorInfo(m_Selection.nCursorPos, m_CursorInfo);

		// draw
		if(ScrollToMakeCursorVisible(m_CursorInfo))
			Redraw(Rect());
		else
			RedrawSelection(oldPos, m_Selection);
		DrawCursor();

		if(bStateBackuped)
			m_DocViewInternal.RestoreState();

		return true;
	}

	public boolean MoveCursorRight(int nPositions, boolean bShiftPressed) {
		TSelection oldSel = new TSelection(Selection());
		if (oldSel.nCursorPos == DocumentLength())
			return false;

		// With length 50 and cursor 48, five positions are cut to 2, so the cursor ends on 50.
		if(oldSel.nCursorPos + nPositions > DocumentLength()) {
			nPositions = DocumentLength() - oldSel.nCursorPos;
		}
		
		oldSel.nCursorPos += nPositions;
		if (!bShiftPressed)
			oldSel.nAnchorPos = oldSel.nCursorPos;

		TSelection oldPos = new TSelection(Selection());
		m_Selection = oldSel;

		boolean bStateBackuped = m_DocViewInternal.BackupState();

		CalcCursorInfo(m_Selection.nCursorPos, m_CursorInfo);

		// draw
		if(ScrollToMakeCursorVisible(m_CursorInfo))
			Redraw(Rect());
		else
			RedrawSelection(oldPos, Selection());
		DrawCursor();

		if(bStateBackuped)
			m_DocViewInternal.RestoreState();

		return true;
	}

	/**
	 * Mirror of MoveCursorDown going up. Phase one steps left while the previous character's
	 * bottom, its y plus its font height, is below the cursor top; the first that ends above is on
	 * the previous line. Phase two goes on left while x stays at or right of the old x. Empty
	 * upper frames are passed by trying the next upper neighbour; with none the result is 0.
	 */
	public int MoveCursorUp(int nPosition) {
		if(nPosition == 0) return 0;

		TCursorInfo ci = new TCursorInfo();
		CalcCursorInfo(nPosition, ci);

		IntRef nNextLineOffsetRef = new IntRef();
		MSVFrame pF = GetFrameByOffset(nPosition, nNextLineOffsetRef);
		// At the document end no frame holds nPosition, so the last character's frame is used and
		// the offset moved one past it.
		if(pF == null) {
			pF = GetFrameByOffset(nPosition - 1, nNextLineOffsetRef);
			++nNextLineOffsetRef.value;
		}

		int nFrameOffset = (int) nNextLineOffsetRef.value;
		// first walk to the end of the previous line, then left while right of the old x
		boolean bCursorSet = false;
		while(true) {
			if(nFrameOffset != 0) {
				MSVPoint p2 = pF.GetPointFromOffset(m_DocViewInternal, nFrameOffset - 1);
				if(!bCursorSet || p2.x >= ci.pointTlX) {
					// The ref is reused as an out parameter here; nFrameOffset keeps the frame
					// offset separately.
					MSVDocumentNode n = pF.GetDocNodeByOffset(nFrameOffset - 1, nNextLineOffsetRef);
					MSVStyle style = new MSVStyle();
					MSVFrame.GetStyle(n, style, 144, m_DocViewInternal);
					m_DocViewInternal.UseFont(style.fontTypeface, style.fontSize, style.fontStyle, style.fontVariant);
					if(p2.y + m_DocViewInternal.FontHeight() > ci.pointTlY) {
						--nPosition;
						--nFrameOffset;
						continue;
					}
					if(!bCursorSet) {
						int nOldPos = ci.pointTlX;
						CalcCursorInfo(nPosition - 1, ci);
						ci.pointTlX = nOldPos;
						bCursorSet = true;
						--nPosition;
						--nFrameOffset;
						continue;
					}
				}
			}
			if(!bCursorSet) {
				// the previous line is in an upper frame
				pF = pF.UpperNeighbour();
				if(pF != null) {
					nPosition = pF.CalcDocumentOffset();
					nFrameOffset = pF.ContentLength();
					if(nFrameOffset != 0) {
						bCursorSet = true;
						// Lands on the upper frame's last character.
						nPosition = pF.CalcDocumentOffset() + nFrameOffset - 1;
						--nFrameOffset;
						int nOldPos = ci.pointTlX;
						CalcCursorInfo(nPosition, ci);
						ci.pointTlX = nOldPos;
					}
					continue;
				}
			}
			
			if(!bCursorSet)
				nPosition = 0;
			return nPosition;
		}
	}

	public boolean MoveCursorUp(int nPositions, boolean bShiftPressed) {
		TSelection oldSel = new TSelection(Selection());
		if(oldSel.nCursorPos == 0) return false;
		boolean bStateBackuped = m_DocViewInternal.BackupState();
		while (nPositions-- != 0) {
			oldSel.nCursorPos = MoveCursorUp(oldSel.nCursorPos);
		}
		if (!bShiftPressed)
			oldSel.nAnchorPos = oldSel.nCursorPos;

		TSelection oldPos = new TSelection(Selection());
		m_Selection = oldSel;
		CalcCursorInfo(m_Selection.nCursorPos, m_CursorInfo);
		// draw
		if (ScrollToMakeCursorVisible(m_CursorInfo))
			Redraw(Rect());
		else
			RedrawSelection(oldPos, Selection());
		DrawCursor();

		if (bStateBackuped)
			m_DocViewInternal.RestoreState();
		return true;
	}

	/**
	 * When bTreatLinks is set, selecting the next visible link takes priority. Otherwise the
	 * method scrolls down: by the next line's height, or by a page less one line when bCursorToo
	 * is set. Then links are tried again, and if nothing moved the view is sent to the document
	 * end. Returns whether anything changed.
	 */
	public boolean MoveDown(boolean bTreatLinks, boolean bCursorToo) {
		if (m_pFrame == null)
			return false;
		boolean bResult = false;
		boolean bStateBackuped = m_DocViewInternal.BackupState();
		BoolRef bLinks = new BoolRef(false);
		if (bTreatLinks && SelectNextLink(bLinks)) {
			if (bStateBackuped)
				m_DocViewInternal.RestoreState();
			return true;
		}

		int nVisibleRectOffsetY = VisibleRectOffsetY();
		// Bottom edge of the visible area in document coordinates.
		int y = nVisibleRectOffsetY + m_Rect.getHeight();
		int nPixelsToScroll = 0;
		MSVFrame pF = m_pFrame.GetFrameByY(y);
		if (pF != null) {
			if (pF.LineCount() != 0) {
				int nHeight = pF.ClientRect().tly;
				int nLine = 0;
				for (; nLine < pF.LineCount(); ++nLine) {
					nHeight += pF.LineHeight(nLine);
					// nHeight is the running bottom of each line, so this finds the line crossing
					// the view's bottom edge, or the last line.
					if (nHeight >= y)
						break;
				}
				if (nLine == pF.LineCount())
					--nLine;
				if (bCursorToo)
					nPixelsToScroll = pF.LineHeight(nLine);
				else if (nLine < pF.LineCount() - 1) {
					++nLine;
					nPixelsToScroll = pF.LineHeight(nLine);
				} else {
					// The visible line is the frame's last, so the next leaf with height is found
					// by skipping zero-height frames and descending into first children.
					pF = pF.NextInFlow();
					while (pF != null) {
						while (pF != null && pF.getHeight() == 0)
							pF = pF.NextInFlow();
						if (pF == null || pF.FirstChild() == null)
							break;
						pF = pF.FirstChild();
					}
					if (pF != null) {
						if (pF.LineCount() == 0)
							nPixelsToScroll = DefaultLineHeight();
						else
							nPixelsToScroll = pF.LineHeight(0);
					}
				}
			} else {
				nPixelsToScroll = DefaultLineHeight();
			}
			// A view 300 high with a 20 pixel line scrolls 280, so that line stays in view.
			if (nPixelsToScroll != 0 && bCursorToo)
				nPixelsToScroll = m_Rect.getHeight() - nPixelsToScroll;
		}

		if (nPixelsToScroll != 0)
			bResult = ScrollVert(-nPixelsToScroll) != 0;

		if (bTreatLinks && SelectNextLink(bLinks)) {
			if (bStateBackuped)
				m_DocViewInternal.RestoreState();
			return true;
		}
		if (!bResult && DocHeightInPixels() > m_Rect.getHeight()) {
			if (VisibleRectOffsetY() + m_Rect.getHeight() < DocHeightInPixels()) {
				// The negative amount asks for more than the remaining distance, and ScrollVert
				// clamps it to the end.
				bResult = ScrollVert(VisibleRectOffsetY() - DocHeightInPixels()) != 0;
			}
		}

		if (Selection().Length() != 0) {
			// cannot scroll further and no more links -> collapse the selection to the cursor
			if (!bResult && bLinks.value) {
				TSelection sel = new TSelection(m_Selection);
				sel.nAnchorPos = sel.nCursorPos;
				SetSelection(sel, false);
				bResult = true;
			}
		}

		if (bStateBackuped)
			m_DocViewInternal.RestoreState();
		return bResult;
	}

	/**
	 * Puts the point of docOffset at the view's top, clamped so the view stays within the
	 * document, then redraws all; the selection is left as it is. Offset 0 resets both axes.
	 */
	public void MoveTo(int docOffset) {
		if(m_pFrame != null) {
			boolean bStateBackuped = m_DocViewInternal.BackupState();
			
			if (docOffset != 0) {
				MSVPoint p = m_pFrame.GetPointFromOffset(m_DocViewInternal, docOffset);
				m_TopLeftPointOffset.y = p.y;
				if(m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
					m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
					if(m_TopLeftPointOffset.y < 0)
						m_TopLeftPointOffset.y = 0;
				}
				if(m_pFrame.getWidth() == m_Rect.getWidth())
					m_TopLeftPointOffset.x = 0;
			} else
				m_TopLeftPointOffset.x = m_TopLeftPointOffset.y = 0;
			Redraw(m_Rect);
			DrawCursor();
			
			if(bStateBackuped)
				m_DocViewInternal.RestoreState();
		}
	}

	/**
	 * Like the single-argument MoveTo, but also scrolls horizontally when the point is outside the
	 * view, and sets the selection. The view scrolls to the cursor only when the selection is
	 * non-empty.
	 */
	public void MoveTo(int docOffset, int nCursorPos, int nAnchorPos) {
		if(m_pFrame != null) {
			boolean bStateBackuped = m_DocViewInternal.BackupState();
			
			if (docOffset != 0) {
				MSVPoint p = m_pFrame.GetPointFromOffset(m_DocViewInternal, docOffset);
				m_TopLeftPointOffset.y = p.y;
				if(m_TopLeftPointOffset.x > p.x || p.x > m_TopLeftPointOffset.x + m_Rect.getWidth()) {
					m_TopLeftPointOffset.x = p.x;
					if(m_TopLeftPointOffset.x > m_pFrame.getWidth() - m_Rect.getWidth())
						m_TopLeftPointOffset.x = m_pFrame.getWidth() - m_Rect.getWidth();
				}
				if(m_pFrame.getWidth() == m_Rect.getWidth())
					m_TopLeftPointOffset.x = 0;
			} else
				m_TopLeftPointOffset.x = m_TopLeftPointOffset.y = 0;

			DebugUtils.Assert(nCursorPos <= DocumentLength());
			DebugUtils.Assert(nAnchorPos <= DocumentLength());
			m_Selection.nAnchorPos = nAnchorPos;
			m_Selection.nCursorPos = nCursorPos;

			CalcCursorInfo(nCursorPos, m_CursorInfo);
			if(nAnchorPos != nCursorPos)
				ScrollToMakeCursorVisible(m_CursorInfo);

			Redraw(m_Rect);
			DrawCursor();
			
			if(bStateBackuped)
				m_DocViewInternal.RestoreState();
		}
	}

	/**
	 * Mirror of MoveDown toward the document start, using the frame at the view's top edge.
	 * Without bCursorToo it scrolls by that line's height; with it, by a page less the following
	 * line's height. The view is sent to the top if nothing else moved.
	 */
	public boolean MoveUp(boolean bTreatLinks, boolean bCursorToo) {
		if(m_pFrame == null)
			return false;

		boolean bStateBackuped;
		boolean bResult = false;
		bStateBackuped = m_DocViewInternal.BackupState();

		BoolRef bLinks = new BoolRef(false);
		if (bTreatLinks && SelectPrevLink(bLinks)) {
			if (bStateBackuped)
				m_DocViewInternal.RestoreState();
			return true;
		}

		int y = VisibleRectOffsetY();
		int nPixelsToScroll = 0;
		MSVFrame pF = m_pFrame.GetFrameByY(y);
		if (pF != null) {
			if(pF.LineCount() != 0) {
				int nHeight = pF.ClientRect().tly;
				int nLine = 0;
				for (; nLine < pF.LineCount(); ++nLine) {
					nHeight += pF.LineHeight(nLine);
					if (nHeight >= y)
						break;
				}
				if (nLine == pF.LineCount())
					--nLine;
				if (!bCursorToo)
					nPixelsToScroll = pF.LineHeight(nLine);
				else if (nLine < pF.LineCount() - 1) {
					++nLine;
					nPixelsToScroll = pF.LineHeight(nLine);
				} else {
					pF = pF.NextInFlow();
					while (pF != null) {
						while (pF != null && pF.getHeight() == 0)
							pF = pF.NextInFlow();
						if (pF == null || pF.FirstChild() == null)
							break;
						pF = pF.FirstChild();
					}
					if (pF != null) {
						if (pF.LineCount() == 0)
							nPixelsToScroll = DefaultLineHeight();
						else
							nPixelsToScroll = pF.LineHeight(0);
					}
				}
			} else {
				nPixelsToScroll = DefaultLineHeight();
			}
			if(nPixelsToScroll != 0 && bCursorToo)
				nPixelsToScroll = m_Rect.getHeight() - nPixelsToScroll;
		}
		
		if(nPixelsToScroll != 0)
			bResult = ScrollVert(nPixelsToScroll) != 0;

		if (bTreatLinks && SelectPrevLink(bLinks)) {
			if (bStateBackuped)
				m_DocViewInternal.RestoreState();
			return true;
		}
		// Passing the current offset makes ScrollVert move the view to y 0.
		if(!bResult && VisibleRectOffsetY() != 0)
			bResult = ScrollVert(VisibleRectOffsetY()) != 0;

		if (Selection().Length() != 0) {
			// cannot scroll further and no more links -> collapse the selection to the cursor
			if(!bResult && bLinks.value) {
				TSelection sel = new TSelection(m_Selection);
				sel.nAnchorPos = sel.nCursorPos;
				SetSelection(sel, false);
				bResult = true;
			}
		}
		if(bStateBackuped)
			m_DocViewInternal.RestoreState();

		return bResult;
	}

	public int PixToEm(int nPix, int nEmCoeff) {
		return MSVDocViewInternal.PixToEm(nPix, nEmCoeff);
	}

	/**
	 * x and y are screen coordinates; they are shifted into document space, a frame and node
	 * offset are found by point, and the result is the frame's offset plus the lengths of nodes
	 * before the hit node. View at (10, 20) with scroll y 100 maps (15, 50) to (5, 130). Returns 0
	 * with no frame and -1 when nothing is hit.
	 */
	public int PointToDocOffset(int x, int y, boolean bExact) {
		if(m_pFrame == null)
			return 0;

		boolean bStateBackuped;
		bStateBackuped = m_DocViewInternal.BackupState();

		int xx = VisibleRectOffsetX() + x;
		int yy = VisibleRectOffsetY() + y;

		x = xx - m_Rect.tlx;
		y = yy - m_Rect.tly;
		DebugUtils.Assert(m_pFrame != null);
		MSVFrame.ContentOffsetFromPointResult r = new MSVFrame.ContentOffsetFromPointResult();
		MSVFrame pFrame = m_pFrame.ContentOffsetFromPoint(m_DocViewInternal, x, y, r, bExact);
		if (pFrame == null) {
			if (bStateBackuped)
				m_DocViewInternal.RestoreState();
			return -1;
		}

		int nFrameOffset = pFrame.CalcDocumentOffset();
		MSVDocumentNode n = pFrame.Content();
		for (; n != r.content; n = MSVFrame.NextDocNode(n, null))
			nFrameOffset += n.ContentLength();

		if (bStateBackuped)
			m_DocViewInternal.RestoreState();

		return nFrameOffset + r.offset;
	}

	public MSVRect Rect() {
		return m_Rect;
	}
	
	/**
	 * For each frame the selection spans, repaints a band from the line holding the current start
	 * through the line where the remaining length runs out, 1 pixel wider on each side.
	 * nDocOffsetRef is the start inside the current frame and is 0 once a frame's lines are used
	 * up.
	 */
	void Redraw(TSelection sel) {
		if(sel.Length() == 0) return;
		IntRef nDocOffsetRef = new IntRef();
		MSVFrame pF = GetFrameByOffset(sel.SelectionStart(), nDocOffsetRef);
		int nRemainingLength = sel.Length();
		while(nRemainingLength > 0) {
			DebugUtils.Assert(pF != null);
			MSVRect rc = pF.ClientRect();
			int x = m_Rect.tlx - VisibleRectOffsetX() + rc.tlx;
			int y = m_Rect.tly - VisibleRectOffsetY() + rc.tly;
			int height = 0;
			int width = rc.getWidth();
			
			// widen the redrawn area by one pixel on each side
			x -= 1;
			width += 2;
			
			//find offset of frame line that contains to right selection part
			for(int i = 0; i < pF.LineCount(); ++i) {
				// A line whose length reaches the offset contains it. With lengths 10 and 10,
				// offset 12 and remaining 5, the first line is skipped (offset becomes 2) and only
				// the second is repainted.
				if(pF.LineLength(i) >= nDocOffsetRef.value) {
					height += pF.LineHeight(i);
					if(nRemainingLength >= pF.LineLength(i) - nDocOffsetRef.value)
					{
						nRemainingLength -= pF.LineLength(i) - nDocOffsetRef.value;
						nDocOffsetRef.value = 0;
					} else {
						nRemainingLength = 0;
						break;
					}
				} else {
					nDocOffsetRef.value -= pF.LineLength(i);
					y += pF.LineHeight(i);
				}	
			}

			Redraw(new MSVRect(x, y, width, height));

			pF = pF.NextInFlow();
		}
	}

	/**
	 * rDoc is in screen coordinates; only its overlap with the view is cleared, and the frame tree
	 * draws the matching document area. Screen (30, 40) with the view at (10, 20) and scroll y 100
	 * is document (20, 120).
	 */
	public void Redraw(MSVRect rDoc) {
		boolean bStateBackuped = m_DocViewInternal.BackupState();

		MSVRect rView = rDoc.Intersection(m_Rect.tlx, m_Rect.tly, m_Rect.brx, m_Rect.bry);

		m_pGraphicContext.SetClippingRect(rView.tlx, rView.tly, rView.brx, rView.bry);
		m_pGraphicContext.ClearRect(rView.tlx, rView.tly, rView.brx, rView.bry);

		int x = rDoc.tlx - m_Rect.tlx + VisibleRectOffsetX();
		int y = rDoc.tly - m_Rect.tly + VisibleRectOffsetY();
		
		if(m_pFrame != null) {
			m_pFrame.Draw(new MSVRect(x, y, rDoc.getWidth(), rDoc.getHeight()), m_DocViewInternal);
		}
		if(bStateBackuped)
			m_DocViewInternal.RestoreState();
	}

	/**
	 * For overlapping or touching ranges only the start difference and the end difference are
	 * repainted: old [5,10) and new [5,14) repaint nothing at the start and [10,14) at the end.
	 * Disjoint ranges are repainted whole.
	 */
	void RedrawSelection(TSelection oldPos, TSelection newPos) {
		// overlapping selections: redraw only the parts that changed at both ends

		if(oldPos.SelectionEnd() >= newPos.SelectionStart()
		   && newPos.SelectionEnd() >= oldPos.SelectionStart())
		{
			TSelection sel = new TSelection(oldPos.SelectionStart(), newPos.SelectionStart());
			Redraw(sel);
			sel.nAnchorPos = oldPos.SelectionEnd();
			sel.nCursorPos = newPos.SelectionEnd();
			Redraw(sel);
		} else {
			Redraw(oldPos);
			Redraw(newPos);
		}
	}

	/**
	 * Positive amounts move the view toward the left edge. The amount is clamped to the scrollable
	 * range, and the amount actually applied is returned. Document width 800, view 300 and x 450
	 * with -100 becomes -50, leaving x at 500. Returns 0 without drawing when the document is
	 * narrower than the view.
	 */
	public int ScrollHor(int nPixelsToScroll) {
		if (DocWidthInPixels() < m_Rect.getWidth())
			return 0;

		if (nPixelsToScroll < 0) {
			if (m_TopLeftPointOffset.x - nPixelsToScroll > DocWidthInPixels() - m_Rect.getWidth())
				nPixelsToScroll = m_Rect.getWidth() + m_TopLeftPointOffset.x - DocWidthInPixels();
		} else {
			if (m_TopLeftPointOffset.x - nPixelsToScroll < 0)
				nPixelsToScroll = m_TopLeftPointOffset.x;
		}
		m_TopLeftPointOffset.x -= nPixelsToScroll;
		if (nPixelsToScroll == 0)
			return 0;

		boolean bStateBackuped = m_DocViewInternal.BackupState();

		Redraw(m_Rect);
		DrawCursor();

		if (bStateBackuped)
			m_DocViewInternal.RestoreState();

		return nPixelsToScroll;
	}

	public void ScrollHorTo(int x) {
		// Converts the target offset into a relative amount, so the view lands on x when it is in
		// range.
		ScrollHor(VisibleRectOffsetX() - x);
	}

	/**
	 * First resets an axis to 0 where the document fits the view. Then it finds the cursor's line
	 * top t and height h, and shifts the offset so the cursor x and the whole line are inside the
	 * view, clamped to the document. It draws nothing; callers redraw when true is returned.
	 * ci.pFrame must be set.
	 */
	public boolean ScrollToMakeCursorVisible(TCursorInfo ci) {
		boolean bScrolled = false;
		if(this.m_TopLeftPointOffset.y != 0
		   && DocHeightInPixels() <= Rect().getHeight())
		{
			this.m_TopLeftPointOffset.y = 0;
			bScrolled = true;
		}
		if(this.m_TopLeftPointOffset.x != 0
		   && DocWidthInPixels() <= Rect().getWidth())
		{
			this.m_TopLeftPointOffset.x = 0;
			bScrolled = true;
		}
		
		MSVRect rc = new MSVRect(VisibleRectOffsetX(), VisibleRectOffsetY(), m_Rect.getWidth(), m_Rect.getHeight());
		MSVFrame pF = ci.pFrame;

		int h = ci.height;
		int l = 0;
		int t = pF.ClientRect().tly;
		for(int i = 0; i < pF.LineCount(); ++i)
		{
			h = pF.LineHeight(i);
			l += pF.LineLength(i);
			// Breaks when the running length passes the offset, so an offset exactly at a line end
			// belongs to the next line; without lines h stays ci.height.
			if(l > ci.nFrameOffset)
				break;
			t += h;
		}
		if(ci.pointTlX > rc.brx) {
			this.m_TopLeftPointOffset.x += ci.pointTlX - rc.brx;
			bScrolled = true;
		} else if(ci.pointTlX < rc.tlx) {
			this.m_TopLeftPointOffset.x += ci.pointTlX - rc.tlx;
			bScrolled = true;
		}
		// View top 100 and height 300 give a bottom of 400, so a line at 390 of height 20 moves
		// the offset down by 10.
		if(t + h > rc.bry) {
			this.m_TopLeftPointOffset.y += t + h - rc.bry;
			if(this.m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
				this.m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
				if(this.m_TopLeftPointOffset.y < 0)
					this.m_TopLeftPointOffset.y = 0;
			}
			bScrolled = true;
		} else if(t < rc.tly) {
			this.m_TopLeftPointOffset.y += t - rc.tly;
			if(this.m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
				this.m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
				if(this.m_TopLeftPointOffset.y < 0)
					this.m_TopLeftPointOffset.y = 0;
			}
			bScrolled = true;
		}

		return bScrolled;
	}

	/**
	 * Positive amounts move the view toward the document top. Document 1000, view 400 and y 550
	 * with -100 is cut to -50, leaving y 600. The amount applied is returned, and 0 when the
	 * document is shorter than the view.
	 */
	public int ScrollVert(int nPixelsToScroll) {
		if (DocHeightInPixels() < m_Rect.getHeight())
			return 0;

		if (nPixelsToScroll < 0) {
			if (m_TopLeftPointOffset.y - nPixelsToScroll > DocHeightInPixels() - m_Rect.getHeight())
				nPixelsToScroll = m_Rect.getHeight() + m_TopLeftPointOffset.y - DocHeightInPixels();
		} else {
			if (m_TopLeftPointOffset.y - nPixelsToScroll < 0)
				nPixelsToScroll = m_TopLeftPointOffset.y;
		}
		m_TopLeftPointOffset.y -= nPixelsToScroll;
		// Keeps the offset in range even when it was out of range before the call.
		if(m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
			m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
			if(m_TopLeftPointOffset.y < 0)
				m_TopLeftPointOffset.y = 0;
		}
		if (nPixelsToScroll == 0)
			return 0;

		boolean bStateBackuped = m_DocViewInternal.BackupState();

		Redraw(m_Rect);
		DrawCursor();

		if (bStateBackuped)
			m_DocViewInternal.RestoreState();

		return nPixelsToScroll;
	}

	public void ScrollVertTo(int y) {
		// The offset ends at y, within the clamped range.
		ScrollVert(VisibleRectOffsetY() - y);
	}

	/**
	 * Searches forward for a link that overlaps the view, whose bottom is taken from the last
	 * visible character's line. The search starts at the current selection's end when the
	 * selection is partly visible, or at the first visible character. The found link becomes the
	 * selection, anchor at its start and cursor at its end, after scrolling to its last character.
	 * endReached is set when the flow runs out of nodes.
	 */
	public boolean SelectNextLink(BoolRef endReached)
	{
		boolean bStateBackuped = m_DocViewInternal.BackupState();

		int nLastVisibleChar = LastVisibleCharOffset();
		if (nLastVisibleChar == -1) {
			if (bStateBackuped)
				m_DocViewInternal.RestoreState();
			return false;
		}

		endReached.value = false;

		TCursorInfo ci0 = new TCursorInfo();
		CalcCursorInfo(nLastVisibleChar, ci0);
		MSVRect rc = new MSVRect();
		rc.tlx = VisibleRectOffsetX();
		rc.tly = VisibleRectOffsetY();
		rc.brx = m_Rect.brx;
		rc.bry = ci0.pointTlY + ci0.height;
		TSelection sel = Selection();
		int nCurrentPos, nSelStart;
		int nStartPos = FirstVisibleCharOffset();
		if(sel.Length() != 0 && (nCurrentPos = sel.SelectionEnd()) > nStartPos 
				&& (nSelStart = sel.SelectionStart()) <= LastVisibleCharOffset()) {
			int nVisibility = IsPartlyVisible(sel);
			// A selection classified below the view is searched from its start, so its own link
			// can be found again.
			if(nVisibility != EOnScreen
				&& nVisibility != ELRScreen
				&& nVisibility != EAboveScreen)
				nCurrentPos = nSelStart;
		} else
			nCurrentPos = nStartPos;

		TCursorInfo ci1 = new TCursorInfo();
		TCursorInfo ci2 = new TCursorInfo();

		IntRef nContentOffsetRef = new IntRef();
		MSVDocumentNode n = GetDocNodeByOffset(nCurrentPos, nContentOffsetRef);
		while(nCurrentPos < nLastVisibleChar) {
			// check if the link is visible
			if(n.IsLink()) {
				TLink l = GetLinkByDocOffset(nCurrentPos);
				DebugUtils.Assert(l != null);
				CalcCursorInfo(l.nContentOffset, ci1);
				// The link's last character decides the vertical overlap and the scroll target.
				CalcCursorInfo(l.nContentOffset + l.nContentLength - 1, ci2);
				if(ci1.pointTlY < rc.bry && ci2.pointTlY + ci2.height > rc.tly) {
					// well, the link should be at least partially visible
					int x = ci1.pointTlX, x2 = ci2.pointTlX;
					if(x > x2) {x2 = x; x = ci2.pointTlX;}
					if(x < rc.BottomRight().x && x2 > rc.TopLeft().x) {
						TSelection rExtendedSelection = new TSelection(l.nContentOffset + l.nContentLength, l.nContentOffset);
						boolean bScrolled = ScrollToMakeCursorVisible(ci2);
						SetSelection(rExtendedSelection, false);
						if(bScrolled) {
							Redraw(Rect());
							DrawCursor();
						}
						if(bStateBackuped)
							m_DocViewInternal.RestoreState();
						return true;
					}
				} else if(ci1.pointTlY >= rc.bry)
					break;
			}
			// The first node may be entered mid-way, so only its remainder is added; later nodes
			// add their full length.
			nCurrentPos += n.ContentLength() - nContentOffsetRef.value;
			nContentOffsetRef.value = 0;
			n = n.NextInFlow();
		}

		if (n == null)
			endReached.value = true;

		if (bStateBackuped)
			m_DocViewInternal.RestoreState();

		return false;
	}

	/**
	 * Mirror of SelectNextLink going backward from the last visible character, or from just before
	 * the current selection when it is visible. A selection classified above the view starts from
	 * its last character. Scrolling targets the link's first character, and the search stops once
	 * a link ends above the view.
	 */
	public boolean SelectPrevLink(BoolRef endReached)
	{
		boolean bStateBackuped = m_DocViewInternal.BackupState();

		endReached.value = false;
		int nStartPos = FirstVisibleCharOffset(), nEndPos;
		if(nStartPos == -1) {
			if (bStateBackuped)
				m_DocViewInternal.RestoreState();
			return false;
		}

		CalcCursorInfo(nStartPos, new TCursorInfo());
		MSVRect rc = new MSVRect(VisibleRectOffsetX(), VisibleRectOffsetY(), m_Rect.getWidth(), m_Rect.getHeight());
		TCursorInfo ci1 = new TCursorInfo();
		TCursorInfo ci2 = new TCursorInfo();

		TSelection sel = Selection();
		nEndPos = LastVisibleCharOffset();

		if(nEndPos == -1) {
			if (bStateBackuped)
				m_DocViewInternal.RestoreState();
			return false;
		}
		if(sel.Length() > 0) {
			int nStart = sel.SelectionStart();
			int nEnd = sel.SelectionEnd();
			// if the current selection is at least partially visible. Start from it
			if(nEnd > FirstVisibleCharOffset() && nStart <= nEndPos) {
				int nVisibility = IsPartlyVisible(sel);
				if(nVisibility != EOnScreen
					&& nVisibility != ELRScreen
					&& nVisibility != EBelowScreen)
					nEndPos = nEnd - 1;
				else if(nStart > 0)
					nEndPos = nStart - 1;
			}
		}

		IntRef nContentOffsetRef = new IntRef();
		MSVDocumentNode n = GetDocNodeByOffset(nEndPos, nContentOffsetRef);
		// nCurrentPos is the start offset of node n and moves back by each earlier node's length.
		int nCurrentPos = nEndPos - (int) nContentOffsetRef.value;
		while(nCurrentPos >= nStartPos) {
			// check if the link is visible
			if(n.IsLink()) {
				TLink l = GetLinkByDocOffset(nCurrentPos);
				CalcCursorInfo(l.nContentOffset, ci1);
				CalcCursorInfo(l.nContentOffset + l.nContentLength - 1, ci2);
				if(ci1.pointTlY < rc.bry && ci2.pointTlY + ci2.height > rc.tly) {
					// well, the link should be at least partially visible
					int x = ci1.pointTlX, x2 = ci2.pointTlX;
					if(x > x2)
					{
						x2 = x;
						x = ci2.pointTlX;
					}
					if(x < rc.brx && x2 > rc.tlx) {
						TSelection rExtendedSelection = new TSelection(l.nContentOffset + l.nContentLength, l.nContentOffset);
						boolean bScrolled = ScrollToMakeCursorVisible(ci1);
						SetSelection(rExtendedSelection, false);
						if (bScrolled) {
							Redraw(m_Rect);
							DrawCursor();
						}
						if (bStateBackuped)
							m_DocViewInternal.RestoreState();

						return true;
					}
				} else if(ci2.pointTlY + ci2.height <= rc.tly)
					break;
			}
			n = n.PrevInFlow();
			if(n == null)
				break;
			nCurrentPos -= n.ContentLength();
		}

		if (n == null)
			endReached.value = true;
		if (bStateBackuped)
			m_DocViewInternal.RestoreState();
		return false;
	}
	
	public TSelection Selection() {
		return m_Selection;
	}

	/**
	 * Moves the cursor and, unless bCreateSelection is set, the anchor too. It scrolls if needed
	 * and repaints the full view or only the changed part. Positions beyond the document return
	 * false and change nothing.
	 */
	public boolean SetCursorPos(int nPosition, boolean bCreateSelection) {
		boolean bResult = false;
		if(m_pDocument == null)
			return false;
		boolean bStateBackuped = m_DocViewInternal.BackupState();
		do {
			if (nPosition > DocumentLength())
				break;
			TSelection oldPos = new TSelection(m_Selection);
			if (!bCreateSelection)
				m_Selection.nAnchorPos = nPosition;
			m_Selection.nCursorPos = nPosition;
			CalcCursorInfo(nPosition, m_CursorInfo);
			if (ScrollToMakeCursorVisible(m_CursorInfo))
				Redraw(Rect());
			else
				RedrawSelection(oldPos, m_Selection);
			DrawCursor();
			bResult = true;
		} while(false);
		if(bStateBackuped)
			m_DocViewInternal.RestoreState();
		return bResult;
	}

	public void SetDefaultStyle(MSVStyle rDefStyle) {
		m_defaultStyle = rDefStyle;
	}

	public boolean SetDocument(MSVDocumentNode pDocument) {
		return SetDocument(pDocument, true);
	}

	/**
	 * The old content is freed first. When the view width is 0 the frame gets a fixed size without
	 * reflow; otherwise a failed reflow clears everything and returns false. The ownership flag is
	 * set before building, so a failure frees pDocument when it is owned.
	 */
	public boolean SetDocument(MSVDocumentNode pDocument, boolean bOwnsDocument) {
		ClearContent();
		m_pDocument = pDocument;
		m_bOwnsDocument = bOwnsDocument;
		m_pFrame = new MSVFrameFactory().BuildFrame(pDocument);
		if (m_pFrame == null) {
			ClearContent();
			return false;
		}
		
		boolean bStateBackuped = m_DocViewInternal.BackupState();

		if(m_Rect.getWidth() != 0) {
			m_pFrame.SetSize(m_Rect.getWidth(), 0);
			if(!m_pFrame.Reflow(m_DocViewInternal)) {
				if(bStateBackuped)
					m_DocViewInternal.RestoreState();
				ClearContent();
				return false;
			}
		} else
			m_pFrame.SetSize(1000, 1000);

		m_Selection.nAnchorPos = m_Selection.nCursorPos = 0;
		CalcCursorInfo(0, m_CursorInfo);

		if (bStateBackuped)
			m_DocViewInternal.RestoreState();

		return true;
	}

	public void SetPosition(int x, int y) {
		// Moves only the view's screen position, with no redraw.
		m_Rect.SetPosition(x, y);
	}

	/**
	 * Copies the values into m_Selection, so the caller's object is not kept. When scrollIntoView
	 * is set and the cursor frame is known, a scroll leads to a full redraw; otherwise only the
	 * changed part is repainted.
	 */
	public void SetSelection(TSelection rc, boolean scrollIntoView) {
		boolean bStateBackuped = m_DocViewInternal.BackupState();
		// both ends must lie within the document
		DebugUtils.Assert(rc.nAnchorPos <= DocumentLength());
		DebugUtils.Assert(rc.nCursorPos <= DocumentLength());

		TSelection oldPos = new TSelection(m_Selection);
		m_Selection.nAnchorPos = rc.nAnchorPos;
		m_Selection.nCursorPos = rc.nCursorPos;
		CalcCursorInfo(rc.nCursorPos, m_CursorInfo);
		if (scrollIntoView) {
			if(m_CursorInfo.pFrame == null
					|| !ScrollToMakeCursorVisible(m_CursorInfo))
				RedrawSelection(oldPos, rc);
			else
				Redraw(Rect());
		} else
			RedrawSelection(oldPos, rc);
		DrawCursor();

		if(bStateBackuped)
			m_DocViewInternal.RestoreState();
	}

	public void SetSize(int dx, int dy) {
		// Compared before resizing; only a new non-zero width needs a reflow, while a height
		// change only re-scrolls to the cursor without redrawing.
		boolean invalidate = dx != m_Rect.getWidth() && dx != 0;
		m_Rect.SetSize(dx, dy);
		if(invalidate)
			Invalidate();
		else if(m_pFrame != null) {
			boolean bStateBackuped = m_DocViewInternal.BackupState();

			ScrollToMakeCursorVisible(m_CursorInfo);
			if(bStateBackuped)
				m_DocViewInternal.RestoreState();
		}
	}

	public int VisibleRectOffsetX() {
		return m_TopLeftPointOffset.x;
	}
	public int VisibleRectOffsetY() {
		return m_TopLeftPointOffset.y;
	}
	/**
	 * Returns the start offset of the first type 7 node whose attribute 2 equals szName, or -1.
	 */
	public int getOffsetByAnchorName(String szName) {
		MSVDocumentNode p = m_pDocument;
		int nOffset = 0;

		// The offset sums the lengths of every node before the match in flow; szName must be
		// non-null because equals is called on it.
		while(p != null) {
			if(p.Type() == 7 && p.Attribute(2) != null
					  && szName.equals(p.Attribute(2)))
				break;
			nOffset += p.ContentLength();
			p = p.NextInFlow();
		}

		if(p == null)
			return -1;

		return nOffset;
	}

	public int getTopLeftX() {
		// Screen position of the view, not the scroll offset.
		return m_Rect.tlx;
	}

	public int getTopLeftY() {
		return m_Rect.tly;
	}
	
	public void setImageLoader(IMSVImageLoader loader)
	{
		// Forwarded to the helper that the frames use for layout and drawing.
		m_DocViewInternal.setImageLoader(loader);
	}
}
