/*
 * Lays out a table row: it places the cells left to right from the client area's left edge,
 * reflows each one, then stretches all of them to the tallest. The row's content length is its own
 * node's length plus every cell's.
 */
package com.fenlerel.asnView;

/**
 * A table row: its cells side by side, each keeping the width its table gave it, all as tall as
 * the tallest.
 */
public class MSVTableRowFrame extends MSVFrame
{
	MSVTableRowFrame(MSVDocumentNode pContent)
	{
		super(pContent);
	}

	public boolean Reflow(MSVDocViewInternal pView)
	{
		CalcEmCoeff(pView);
		MSVRect rectClient = ClientRect();
		int nLeft = rectClient.tlx;
		int nHeight = 0;
		m_nContentLength = Content().ContentLength();
		for (MSVFrame pCell = FirstChild(); pCell != null; pCell = pCell.NextSibling())
		{
			pCell.SetPosition(nLeft, rectClient.tly);
			// A cell that fails stops the row at once and makes the row fail; later cells stay
			// where they were.
			if (!pCell.Reflow(pView))
				return false;
			nLeft += pCell.getWidth();
			if (nHeight < pCell.getHeight())
				nHeight = pCell.getHeight();
			m_nContentLength += pCell.ContentLength();
		}
		// Equal heights make the row read as a horizontal layout (see ContentOffsetFromPoint).
		for (MSVFrame pCell = FirstChild(); pCell != null; pCell = pCell.NextSibling())
			pCell.SetSize(pCell.getWidth(), nHeight);
		SetClientWidth(nLeft - rectClient.tlx);
		SetClientHeight(nHeight);
		return true;
	}
}
