/*
 * Lays out, paints and hit-tests a tree of rectangular frames, each tied to a document node, and
 * maps between character offsets, document nodes and screen points. AddChild builds the parent,
 * child and sibling links. Reflow stacks children top to bottom inside the client rect (the box
 * minus margin, border and padding) and sums content lengths, which the offset lookups
 * (GetFrameByOffset, GetDocNodeByOffset, GetPointFromOffset, CalcDocumentOffset) depend on.
 * EmToPix scales by a coefficient that stays 0 until CalcEmCoeff runs, so Reflow and CalcWidths
 * call it first. Draw clips recursively and calls Redraw for borders and background.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVFrame {
    /**
     * The frame's own node length plus the lengths of all children, set by Reflow; it is 0 until
     * the first reflow.
     */
    int m_nContentLength;

    /**
     * Box corners in view pixels. Width and height are always derived as bottom-right minus
     * top-left, so moving the top-left without calling SetSize changes the size.
     */
    public int m_bry;
    public int m_brx;
    public int m_tly;
    public int m_tlx;
    /**
     * Font height from the last CalcEmCoeff call; EmToPix uses it to turn em values from the style
     * into pixels.
     */
    int m_nEmCoeff;
    /**
     * Tree links: AddChild keeps the children in a doubly linked sibling list with first and last
     * pointers on the parent.
     */
    MSVFrame m_pPrevSibling;
    MSVDocumentNode m_pDocumentNode;
    MSVFrame m_pLastChild;
    MSVFrame m_pFirstChild;
    MSVFrame m_pNextSibling;
    MSVFrame m_pParent;

    /**
     * Filled only when ContentOffsetFromPoint reaches a frame with no children.
     */
    public static class ContentOffsetFromPointResult {
        MSVDocumentNode content;
        int offset;
    }

    /**
     * All corners start at 0, so width and height start at 0 until SetSize or Reflow runs.
     */
    protected MSVFrame(MSVDocumentNode pContent) {
        m_pDocumentNode = pContent;
        m_tlx = 0;
        m_tly = 0;
        m_brx = 0;
        m_bry = 0;
        m_nEmCoeff = 0;
    }

    public static MSVFrame CreateFrame(MSVDocumentNode pDocNode)
    {
        return new MSVFrame(pDocNode);
    }

    /**
     * The same merge as the instance GetStyle, for a node that has no frame: first the node's
     * merged style, then the view default, both with the same nDefinition.
     */
    public static void GetStyle(MSVDocumentNode pDocNode, MSVStyle outStyle, int nDefinition,
            MSVDocViewInternal pView) {
        pDocNode.GetMergedStyle(outStyle, nDefinition);
        outStyle.MergeWith(pView.DefaultStyle(), nDefinition);
    }

    /**
     * Returns the pre-order successor of node, bounded by contentEnd. A node with children yields
     * its first child. A leaf climbs through parents until some ancestor-or-self has a next
     * sibling. For example, if a leaf is the last child of P and P's next sibling is Q, the result
     * is Q.
     */
    public static MSVDocumentNode NextDocNode(MSVDocumentNode node,
            MSVDocumentNode contentEnd) {
        MSVDocumentNode nextNode;
        if (node.FirstChild() == null) {
            nextNode = node;
            while (nextNode != contentEnd)
                if (nextNode.NextSibling() != null) {
                    nextNode = nextNode.NextSibling();
                    break;
                } else {
                    nextNode = nextNode.Parent();
                }
        } else {
            nextNode = node.FirstChild();
        }
        // Reaching the bound counts as past the end, so contentEnd itself is never returned.
        if (nextNode == contentEnd) {
            return null;
        }
        return nextNode;
    }

    /**
     * Appends at the end of the child list. The assert only checks that the frame has no parent
     * yet; its sibling links are not reset.
     */
    public void AddChild(MSVFrame frame) {
        DebugUtils.Assert(frame.m_pParent == null);
        frame.m_pParent = this;

        if (m_pFirstChild == null) {
            m_pFirstChild = frame;
            m_pLastChild = frame;
        } else {
            frame.m_pPrevSibling = m_pLastChild;
            m_pLastChild.m_pNextSibling = frame;
            m_pLastChild = frame;
        }
    }

    /**
     * Offset of this frame's first character from the root frame, found by recursing up the
     * parents. Example: the parent has length 10 and its children have lengths 4 and 6. These sum
     * to the parent's length, so the second child's offset is 4 plus the parent's offset. If the
     * parent had length 12, its own node would hold extra characters, so the parent's document
     * nodes are walked in flow up to this frame's node instead.
     */
    public int CalcDocumentOffset() {
        MSVFrame pParent = Parent();
        if (pParent == null) {
            return 0;
        }
        int nSiblingsLen = 0;
        MSVFrame pSibling = pParent.FirstChild();
        // The do-while is safe because the parent has at least this frame as a child.
        do {
            // calc the total number of characters in all sibling frames
            nSiblingsLen += pSibling.ContentLength();
            pSibling = pSibling.NextSibling();
        } while (pSibling != null);
        int nOffset = 0;
        // if we consume all of our parent's content
        if (pParent.ContentLength() == nSiblingsLen) {
            // sum the lengths of the sibling frames before this one
            pSibling = pParent.FirstChild();
            while (pSibling != this) {
                nOffset += pSibling.ContentLength();
                pSibling = pSibling.NextSibling();
            }
        } else {
            // otherwise walk the parent's document nodes up to our content
            MSVDocumentNode pCurrent = pParent.Content();
            while (pCurrent != Content()) {
                nOffset += pCurrent.ContentLength();
                pCurrent = pCurrent.NextInFlow();
            }
        }
        // get our parent's offset and bump up the result with nOffset
        return pParent.CalcDocumentOffset() + nOffset;
    }

    /**
     * Side effect: the view's current font is switched to this frame's merged font before its
     * height is read.
     */
    void CalcEmCoeff(MSVDocViewInternal pView) {
        MSVStyle mergedStyle = new MSVStyle();
        GetStyle(mergedStyle, 69840, pView);
        pView.UseFont(mergedStyle.fontTypeface, mergedStyle.fontSize,
                      mergedStyle.fontStyle, mergedStyle.fontVariant);
        m_nEmCoeff = pView.FontHeight();
    }

    /**
     * Horizontal margin, border and padding in pixels, each counted only when its style mask bit
     * is set. Margins and padding are em values converted by EmToPix; borders are raw pixels,
     * asserted to be at most 3. A negative total, for example from negative margins, is clamped to
     * 0.
     */
    protected long CalcExtraWidth(MSVDocViewInternal pView) {
        long nExtraWidth = 0;
        CalcEmCoeff(pView);
        MSVStyle Style = m_pDocumentNode.GetStyle();
        if (Style != null) {
            if ((Style.mask & 2) != 0) {
                nExtraWidth += EmToPix(Style.leftMargin);
                nExtraWidth += EmToPix(Style.rightMargin);
            }
            if ((Style.mask & 8) != 0) {
                DebugUtils.Assert(Style.leftBorder <= 3);
                nExtraWidth += Style.leftBorder;
                DebugUtils.Assert(Style.rightBorder <= 3);
                nExtraWidth += Style.rightBorder;
            }
            if ((Style.mask & 0x4000) != 0) {
                nExtraWidth += EmToPix(Style.leftPadding);
                nExtraWidth += EmToPix(Style.rightPadding);
            }
        }
        return (nExtraWidth < 0) ? 0 : nExtraWidth;
    }

    /**
     * Min and max are each the largest value over all children, plus this frame's horizontal
     * insets. Example: children (30,80) and (50,60) give (50,80); with 10 pixels of insets the
     * result is (60,90). A frame with no children reports only its insets.
     */
    public void CalcWidths(MSVDocViewInternal pView,
            IntRef nMinWidth, IntRef nMaxWidth) {
        CalcEmCoeff(pView);
        nMinWidth.value = 0;
        nMaxWidth.value = 0;
        MSVFrame pChild = m_pFirstChild;
        // The same holders are reused, and each child's call overwrites them.
        IntRef nMinimum = new IntRef();
        IntRef nMaximum = new IntRef();
        while (pChild != null) {
            pChild.CalcWidths(pView, nMinimum, nMaximum);
            if (nMinWidth.value < nMinimum.value) {
                nMinWidth.value = nMinimum.value;
            }
            if (nMaxWidth.value < nMaximum.value) {
                nMaxWidth.value = nMaximum.value;
            }
            pChild = pChild.NextSibling();
        }
        long nExtraWidth = CalcExtraWidth(pView);
        nMinWidth.value += nExtraWidth;
        nMaxWidth.value += nExtraWidth;
    }

    /**
     * Shrinks the box by margin, then border, then padding on each side, each gated by its mask
     * bit. Example: a box 100 pixels wide with a left border of 2 and a right border of 3 gives
     * left + 2 and width 95. Negative sizes are clamped to 0, but left and top are not clamped.
     */
    public MSVRect ClientRect() {
        int left = m_tlx;
        int top = m_tly;
        int width = getWidth();
        int height = getHeight();
        MSVStyle Style = m_pDocumentNode.GetStyle();
        if (Style != null) {
            if ((Style.mask & 2) != 0) {
                width -= EmToPix(Style.leftMargin) + EmToPix(Style.rightMargin);
                height -= EmToPix(Style.topMargin) + EmToPix(Style.bottomMargin);
                left += EmToPix(Style.leftMargin);
                top += EmToPix(Style.topMargin);
            }
            if ((Style.mask & 8) != 0) {
                DebugUtils.Assert(Style.leftBorder <= 3);
                DebugUtils.Assert(Style.rightBorder <= 3);
                DebugUtils.Assert(Style.topBorder <= 3);
                DebugUtils.Assert(Style.bottomBorder <= 3);
                left += Style.leftBorder;
                width -= (Style.leftBorder + Style.rightBorder);
                top += Style.topBorder;
                height -= (Style.topBorder + Style.bottomBorder);
            }
            if ((Style.mask & 0x4000) != 0) {
                width -= EmToPix(Style.leftPadding) + EmToPix(Style.rightPadding);
                height -= EmToPix(Style.topPadding) + EmToPix(Style.bottomPadding);
                left += EmToPix(Style.leftPadding);
                top += EmToPix(Style.topPadding);
            }
        }
        if (height < 0) {
            height = 0;
        }
        if (width < 0) {
            width = 0;
        }
        return new MSVRect(left, top, width, height);
    }

    public MSVDocumentNode Content() {
        return m_pDocumentNode;
    }

    public int ContentLength() {
        return m_nContentLength;
    }

    /**
     * Descends to a leaf frame for the point. Without bLooseMatch there is no hit test, so the
     * nearest child is followed even when the point lies outside. With bLooseMatch, null is
     * returned as soon as the point is outside a client rect on the path.
     */
    public MSVFrame ContentOffsetFromPoint(MSVDocViewInternal pView,
            int x, int y, ContentOffsetFromPointResult outResult,
            boolean bLooseMatch) {
        // account for margin, border and padding
        if (!bLooseMatch || ClientRect().IsInRect(x, y)) {
            MSVFrame p = FirstChild();
            if (p == null) {
                outResult.content = Content();
                outResult.offset = 0; // could do better, an approx of the offset,
                              // but not now.
                return this;
            }
            // Direction is guessed from the first child: if it is as tall as this frame, the
            // children are taken as a row. The first child whose right edge (or bottom edge) lies
            // past the point is chosen, otherwise the last child.
            boolean bLayoutHoriz = p.getHeight() == getHeight();
            if (bLayoutHoriz) {
                while (p != LastChild()) {
                    if (p.m_brx > x) {
                        break;
                    }
                    p = p.NextSibling();
                }
            } else {
                while (p != LastChild()) {
                    if (p.m_bry > y) {
                        break;
                    }
                    p = p.NextSibling();
                }
            }
            return p.ContentOffsetFromPoint(pView, x, y, outResult, bLooseMatch);
        }
        return null;
    }

    /**
     * Children draw after the parent's Redraw, so they paint over its background. They receive the
     * clipped rect, so an empty intersection prunes the whole subtree.
     */
    public void Draw(MSVRect Rect, MSVDocViewInternal pView) {
        MSVRect Intersection = Rect.Intersection(m_tlx, m_tly, m_brx, m_bry);
        if (Intersection.getWidth() != 0 && Intersection.getHeight() != 0) {
            Redraw(Intersection, pView);
            MSVFrame pChild = m_pFirstChild;
            while (pChild != null) {
                pChild.Draw(Intersection, pView);
                pChild = pChild.m_pNextSibling;
            }
        }
    }

    public int EmToPix(int nEm) {
        return MSVDocViewInternal.EmToPix(nEm, m_nEmCoeff);
    }

    /**
     * The document node of the first frame after this subtree: the next sibling of this frame or
     * of the nearest ancestor that has one. Returns null at the end of the tree.
     * GetDocNodeByOffset uses it as the exclusive bound for NextDocNode.
     */
    public MSVDocumentNode EndDocNode() {
        MSVFrame pFrame = this;
        while (pFrame.NextSibling() == null) {
            pFrame = pFrame.Parent();
            if (pFrame == null) {
                return null;
            }
        }
        return pFrame.NextSibling().m_pDocumentNode;
    }

    public MSVFrame FirstChild() {
        return m_pFirstChild;
    }

    public void FreeMSVFrame() {
        MSVFrame pChild = m_pFirstChild;
        while (pChild != null) {
            // The next sibling is read before recursing, because the child's call clears its own
            // m_pNextSibling.
            MSVFrame pNext = pChild.m_pNextSibling;
            pChild.FreeMSVFrame();
            pChild = pNext;
        }
        m_pParent = null;
        m_pFirstChild = null;
        m_pLastChild = null;
        m_pPrevSibling = null;
        m_pNextSibling = null;
        m_pDocumentNode = null;
    }

    /**
     * Finds the frame holding the offset, then walks document nodes in pre-order from that frame's
     * node, subtracting lengths until the remainder falls inside one node. Example: a remainder of
     * 7 over nodes of length 3 and 5 gives the second node with 4 in ppOffset. Returns null when
     * the offset is past this frame or the nodes run out before EndDocNode.
     */
    public MSVDocumentNode GetDocNodeByOffset(int nOffset, IntRef ppOffset) {
        MSVDocumentNode pContentEnd = EndDocNode();
        IntRef nRelativeOffset = new IntRef();
        nRelativeOffset.value = nOffset;
        MSVFrame pFrame = GetFrameByOffset(nOffset, nRelativeOffset);

        if (pFrame != null) {
            int nOffset1 = (int) nRelativeOffset.value;
            MSVDocumentNode pDocNode = pFrame.Content();
            while (pDocNode != null) {
                if (nOffset1 < pDocNode.ContentLength()) {
                    ppOffset.value = nOffset1;
                    return pDocNode;
                }
                nOffset1 -= pDocNode.ContentLength();
                pDocNode = NextDocNode(pDocNode, pContentEnd);
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the deepest frame whose cumulative child lengths cover nOffset, with the offset
     * relative to that frame in ppOffset. Example: children of lengths 4 and 6 with offset 5 give
     * the second child, relative offset 1. An offset equal to or past ContentLength yields null.
     */
    public MSVFrame GetFrameByOffset(int nOffset, IntRef ppOffset) {
        if (ContentLength() > nOffset) {
            ppOffset.value = nOffset;
            for (MSVFrame pChild = FirstChild(); pChild != null; pChild = pChild.NextSibling()) {
                if (nOffset < pChild.ContentLength()) {
                    return pChild.GetFrameByOffset(nOffset, ppOffset);
                }
                nOffset -= pChild.ContentLength();
            }
            return this;
        }
        return null;
    }

    /**
     * Starts with this frame and its following siblings. On a vertical match it records the frame
     * and descends; otherwise it moves to the next sibling, so the deepest match is returned. Both
     * edges are inclusive, so a y on a shared edge picks the earlier sibling. Returns null if
     * nothing matches.
     */
    public MSVFrame GetFrameByY(int nYPos) {
        MSVFrame pResult = null;
        MSVFrame pFrame = this;
        while (pFrame != null) {
            if (pFrame.m_tly <= nYPos && nYPos <= pFrame.m_bry) {
                pResult = pFrame;
                pFrame = pFrame.FirstChild();
            } else {
                pFrame = pFrame.NextSibling();
            }
        }
        return pResult;
    }

    /**
     * A leaf frame maps every offset to its top-left corner. Offsets past all children map to the
     * bottom-right of the client rect.
     */
    public MSVPoint GetPointFromOffset(MSVDocViewInternal pView, int nOffset) {
        MSVFrame pChild = FirstChild();
        if (pChild != null) {
            // an offset inside this frame's own content before the first child maps to the top-left corner
            MSVDocumentNode pCurrent = Content();
            while (pCurrent != pChild.Content()) {
                if (nOffset < pCurrent.ContentLength()) {
                    return new MSVPoint(m_tlx, m_tly);
                }
                nOffset -= pCurrent.ContentLength();
                pCurrent = pCurrent.NextInFlow();
            }

            // The remainder is relative to the first child here, after the own-content prefix has
            // been subtracted.
            do {
                if (pChild.ContentLength() > nOffset) {
                    return pChild.GetPointFromOffset(pView, nOffset);
                }
                nOffset -= pChild.ContentLength();
                pChild = pChild.NextSibling();
            } while (pChild != null);
            return ClientRect().BottomRight();
        }
        return new MSVPoint(m_tlx, m_tly);
    }

    public void GetStyle(MSVStyle outStyle, int nDefinition, MSVDocViewInternal pView) {
        Content().GetMergedStyle(outStyle, nDefinition);
        outStyle.MergeWith(pView.DefaultStyle(), nDefinition);
    }

    /**
     * Both edges are inclusive, unlike the half-open width computed by getWidth.
     */
    public boolean IsInRect(int x, int y) {
        return m_tlx <= x && x <= m_brx && m_tly <= y && y <= m_bry;
    }

    public MSVFrame LastChild() {
        return m_pLastChild;
    }

    public int LineCount() {
        return 0;
    }

    public int LineHeight(int nLine) {
        // The assert flags calls on a frame type without lines; the return value is only a
        // fallback.
        DebugUtils.Assert(false);
        return ClientRect().getHeight();
    }

    public int LineLength(int nLine) {
        DebugUtils.Assert(false);
        return ContentLength();
    }

    /**
     * Climbs to the nearest ancestor-or-self with a next sibling that is not beside it in a row
     * (same top and nonzero height); row neighbours are skipped because the frame below lies under
     * the whole row. It then descends to a leaf. Stacked children, where the last child starts
     * lower than the parent, lead to the first child. In a row, the last child whose left edge is
     * left of this frame's right edge is taken.
     */
    public MSVFrame LowerNeighbour() {
        for (MSVFrame p = this; p != null; p = p.Parent()) {
            if (p.NextSibling() != null) {
                if (p.getHeight() != 0
                        && p.NextSibling().m_tly == p.m_tly) {
                    DebugUtils.Assert(p.NextSibling().m_tlx > p.m_tlx);
                    DebugUtils.Assert(p.Parent().m_tly == p.m_tly);
                } else {
                    MSVFrame pNeighbor = p.NextSibling();
                    while (pNeighbor.FirstChild() != null) {
                        if (pNeighbor.LastChild().m_tly > pNeighbor.m_tly) {
                            pNeighbor = pNeighbor.FirstChild();
                        } else {
                            // horizontal layout, find the child closest to us from the right
                            for (pNeighbor = pNeighbor.FirstChild();
                                 pNeighbor.NextSibling() != null
                                         && pNeighbor.NextSibling().m_tlx < m_brx;
                                 pNeighbor = pNeighbor.NextSibling()) {
                            }
                        }
                    }
                    return pNeighbor;
                }
            }
        }
        return null;
    }

    /**
     * Pre-order successor over frames: the first child, else the next sibling of this frame or the
     * nearest ancestor that has one. Returns null after the last frame.
     */
    public MSVFrame NextInFlow() {
        MSVFrame p;
        if (FirstChild() == null) {
            p = this;
            while (p != null) {
                if (p.NextSibling() != null) {
                    p = p.NextSibling();
                    break;
                } else {
                    p = p.Parent();
                }
            }
        } else {
            p = FirstChild();
        }
        return p;
    }

    public MSVFrame NextSibling() {
        return m_pNextSibling;
    }

    public MSVFrame Parent() {
        return m_pParent;
    }

    /**
     * Reverse of NextInFlow: the deepest last descendant of the previous sibling, else the parent.
     */
    public MSVFrame PrevInFlow() {
        MSVFrame p = PrevSibling();
        if (p != null) {
            while (p.LastChild() != null) {
                p = p.LastChild();
            }
        } else {
            p = Parent();
        }
        return p;
    }

    public MSVFrame PrevSibling() {
        return m_pPrevSibling;
    }

    /**
     * Margins inset the outer box, borders are filled in the border colour, and the background
     * fills inside the borders. Padding is not inset here, so the background also covers the
     * padding. Only the background is clipped to rect.
     */
    void Redraw(MSVRect rect, MSVDocViewInternal pView) {
        MSVStyle Style = m_pDocumentNode.GetStyle();
        if (Style != null) {
            int x1 = m_tlx;
            int y1 = m_tly;
            int x2 = m_brx;
            int y2 = m_bry;
            x1 += EmToPix(Style.leftMargin);
            y1 += EmToPix(Style.topMargin);
            x2 -= EmToPix(Style.rightMargin);
            y2 -= EmToPix(Style.bottomMargin);
            // the top and bottom borders span the full width, the background sits inside all borders
            int nInnerLeft = x1;
            int nInnerRight = x2;
            if ((Style.mask & 8) != 0) {
                pView.SetPenColor(Style.borderColor);
                pView.SetBrushColor(Style.borderColor);
                if (Style.leftBorder != 0) {
                    pView.DrawRect(x1, y1, x1 + Style.leftBorder, y2);
                    nInnerLeft += Style.leftBorder;
                }
                if (Style.rightBorder != 0) {
                    pView.DrawRect(x2 - Style.rightBorder, y1, x2, y2);
                    nInnerRight -= Style.rightBorder;
                }
                if (Style.topBorder != 0) {
                    pView.DrawRect(x1, y1, x2, y1 + Style.topBorder);
                    y1 += Style.topBorder;
                }
                if (Style.bottomBorder != 0) {
                    pView.DrawRect(x1, y2 - Style.bottomBorder, x2, y2);
                    y2 -= Style.bottomBorder;
                }
            }
            if ((Style.mask & 0x400) != 0) {
                pView.SetPenColor(Style.backColor);
                pView.SetBrushColor(Style.backColor);
                MSVRect Intersection = rect.Intersection(nInnerLeft, y1, nInnerRight, y2);
                pView.DrawRect(Intersection.tlx, Intersection.tly, Intersection.brx, Intersection.bry);
            }
        }
    }

    /**
     * CalcEmCoeff runs before ClientRect so that the insets use this frame's font. Each child is
     * placed at the client left edge, below the previous children, and given the client width. A
     * failed child reflow aborts at once and leaves later children unplaced. Example: child
     * heights 20 and 30 give a client height of 50, and the width grows to the widest child.
     */
    public boolean Reflow(MSVDocViewInternal pView) {
        CalcEmCoeff(pView);
        MSVFrame pChild = m_pFirstChild;
        MSVRect rectClient = ClientRect();
        int nFixedWidth = rectClient.getWidth();
        int nHeightSoFar = 0;
        int nListItemIndex = 0;
        m_nContentLength = Content().ContentLength();
        while (pChild != null) {
            pChild.SetPosition(rectClient.tlx, rectClient.tly + nHeightSoFar);
            // The child keeps its old height until its own Reflow recomputes it.
            pChild.SetSize(rectClient.getWidth(), pChild.getHeight());
            // number list items in order
            if (pChild.Content().Type() == 9) {
                ((MSVListItemFrame)pChild).SetItemIndex(nListItemIndex);
                ++nListItemIndex;
            }
            if (!pChild.Reflow(pView)) {
                return false;
            }
            nHeightSoFar += pChild.getHeight();
            if (nFixedWidth < pChild.getWidth()) {
                nFixedWidth = pChild.getWidth();
            }
            m_nContentLength += pChild.ContentLength();
            pChild = pChild.m_pNextSibling;
        }
        SetClientWidth(nFixedWidth);
        SetClientHeight(nHeightSoFar);
        return true;
    }

    /**
     * Inverse of the height part of ClientRect: it adds the vertical insets to the client height
     * and keeps the current width. There is no clamping.
     */
    public void SetClientHeight(int nClientHeight) {
        int nTotalHeight = nClientHeight;
        MSVStyle Style = m_pDocumentNode.GetStyle();
        if (Style != null) {
            if ((Style.mask & 2) != 0) {
                nTotalHeight += EmToPix(Style.topMargin);
                nTotalHeight += EmToPix(Style.bottomMargin);
            }
            if ((Style.mask & 8) != 0) {
                DebugUtils.Assert(Style.topBorder <= 3);
                DebugUtils.Assert(Style.bottomBorder <= 3);
                nTotalHeight += (Style.topBorder + Style.bottomBorder);
            }
            if ((Style.mask & 0x4000) != 0) {
                nTotalHeight += EmToPix(Style.topPadding);
                nTotalHeight += EmToPix(Style.bottomPadding);
            }
        }
        SetSize(getWidth(), nTotalHeight);
    }

    /**
     * Adds the horizontal insets to the client width and keeps the current height.
     */
    public void SetClientWidth(int nClientWidth) {
        int nTotalWidth = nClientWidth;
        MSVStyle Style = m_pDocumentNode.GetStyle();
        if (Style != null) {
            if ((Style.mask & 2) != 0) {
                nTotalWidth += EmToPix(Style.leftMargin);
                nTotalWidth += EmToPix(Style.rightMargin);
            }
            if ((Style.mask & 8) != 0) {
                DebugUtils.Assert(Style.leftBorder <= 3);
                DebugUtils.Assert(Style.rightBorder <= 3);
                nTotalWidth += (Style.leftBorder + Style.rightBorder);
            }
            if ((Style.mask & 0x4000) != 0) {
                nTotalWidth += EmToPix(Style.leftPadding);
                nTotalWidth += EmToPix(Style.rightPadding);
            }
        }
        SetSize(nTotalWidth, getHeight());
    }

    public void SetPosition(int x, int y) {
        // The size is captured before moving, because it is derived from the corners.
        int cx = getWidth();
        int cy = getHeight();
        m_tlx = x;
        m_tly = y;
        SetSize(cx, cy);
    }

    public void SetSize(int cx, int cy) {
        m_brx = m_tlx + cx;
        m_bry = m_tly + cy;
    }

    /**
     * Mirror of LowerNeighbour using the previous sibling. Stacked children lead to the last
     * child; in a row, the last child starting left of this frame's right edge is taken.
     */
    public MSVFrame UpperNeighbour()
    {
        for (MSVFrame p = this ; p != null ; p = p.Parent())
        {
            if (p.PrevSibling() != null)
            {
                if (p.PrevSibling().getHeight() == 0 || p.PrevSibling().m_tly != p.m_tly)
                {
                    MSVFrame pNeighbor = p.PrevSibling();
                    while (pNeighbor.LastChild() != null)
                    {
                        if (pNeighbor.LastChild().m_tly > pNeighbor.m_tly)
                            pNeighbor = pNeighbor.LastChild();
                        else
                        {
                            // horizontal layout, find the child closest to us from the left
                            for ( pNeighbor = pNeighbor.FirstChild() ;
                                 pNeighbor.NextSibling() != null && pNeighbor.NextSibling().m_tlx < m_brx ;
                                 pNeighbor = pNeighbor.NextSibling())
                                ;
                        }
                    }
                    return pNeighbor;
                }
                else
                {
                    DebugUtils.Assert(p.PrevSibling().m_tlx < p.m_tlx);
                    DebugUtils.Assert(p.Parent().m_tly == p.m_tly);
                }
            }
        }
        return null;
    }

    public int getHeight()
    {
        return m_bry - m_tly;
    }
    public int getWidth() {
        return m_brx - m_tlx;
    }
}
