/*
 * A leaf frame whose size comes from an image that the view loads from a string attribute of its
 * document node. GetImage caches the image. Reflow clears the cache, reloads the image and sizes
 * the client area to it. Redraw paints the base border and background, then the image at the
 * client top-left, then a selection highlight when the frame's start offset lies in the selection.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;

public class MSVImageFrame extends MSVFrame {
    IMSVImage m_pImage;

    protected MSVImageFrame(MSVDocumentNode pContent) {
        super(pContent);
        m_pImage = null;
    }

    public static MSVImageFrame CreateImageFrame(MSVDocumentNode pDocNode) {
        return new MSVImageFrame(pDocNode);
    }

    /**
     * The image width is added on top of the base result (children plus insets); a missing image
     * adds 0.
     */
    public void CalcWidths(MSVDocViewInternal pView, IntRef nMinWidth, IntRef nMaxWidth) {
        super.CalcWidths(pView, nMinWidth, nMaxWidth);
        int nImageWidth = 0;
        if (GetImage(pView) != null) {
            nImageWidth = GetImage(pView).getWidth();
        }
        nMinWidth.value += nImageWidth;
        nMaxWidth.value += nImageWidth;
    }

    public void FreeMSVFrame() {
        m_pImage = null;
    }

    /**
     * Returns the cached image when present. A failed or absent load leaves it null, so every
     * later call tries again.
     */
    IMSVImage GetImage(MSVDocViewInternal pView) {
        if (m_pImage != null) {
            return m_pImage;
        }
        String strURL = Content().Attribute((byte) 4);
        if (strURL != null) {
            try {
                m_pImage = pView.GetImage(strURL);
            } catch (Exception e) { // the image stays null if it cannot be loaded
            }
        }
        return m_pImage;
    }

    void Redraw(MSVRect Rect, MSVDocViewInternal pView) {
        super.Redraw(Rect, pView);
        MSVRect Intersection = ClientRect();
        pView.DrawImage(Intersection.tlx, Intersection.tly, GetImage(pView));
        if (pView.hasSelection()) {
            int nOffset = CalcDocumentOffset();
            // Only the frame's first offset is tested, against a range that includes the start and
            // excludes the end.
            if (nOffset >= pView.selectionStart() && nOffset < pView.selectionEnd()) {
                MSVStyle mergedStyle = new MSVStyle();
                GetStyle(mergedStyle, 1536, pView);
                int nSelectionMode = pView.GetSelectionDrawMode();
                long nSelectionColor = pView.GetSelectionBackColor(
                        mergedStyle.textColor, mergedStyle.backColor);
                // Two bits of the draw mode choose the look: 4 or 6 fill the box, 2 outlines it,
                // and 0 draws nothing.
                switch (nSelectionMode & 6) {
                    case 4:
                    case 6:
                        pView.SetPenColor(nSelectionColor);
                        pView.SetBrushColor(nSelectionColor);
                        pView.DrawRect(m_tlx, m_tly, m_brx, m_bry);
                        break;

                    case 2:
                        pView.SetPenColor(nSelectionColor);
                        pView.DrawLine(m_tlx, m_tly, m_brx, m_tly);
                        pView.DrawLine(m_tlx, m_bry, m_brx, m_bry);
                        pView.DrawLine(m_tlx, m_tly, m_tlx, m_bry);
                        pView.DrawLine(m_brx, m_tly, m_brx, m_bry);
                        break;
                }
            }
        }
    }

    public boolean Reflow(MSVDocViewInternal pView) {
        CalcEmCoeff(pView);
        // Clearing the cache forces a fresh load on every reflow. Each SetClient call keeps the
        // other dimension, so their order does not matter.
        m_pImage = null;
        IMSVImage pImage = GetImage(pView);
        if (pImage != null) {
            SetClientHeight(pImage.getHeight());
            SetClientWidth(pImage.getWidth());
        } else {
            SetClientHeight(0);
            SetClientWidth(0);
        }
        m_nContentLength = Content().ContentLength();
        return true;
    }
}
