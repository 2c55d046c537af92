/*
 * Sizes the columns of a table frame whose children are rows and whose rows' children are cells,
 * then lays it out through the base frame. Reflow counts columns as the length of the longest row.
 * For each column it gathers the largest minimum and maximum widths of the cells at that position
 * across all rows, clamps them to the available width, and writes the result into every cell of
 * that column before the base Reflow runs.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVTableFrame extends MSVFrame
{
	class TColumnInfo
	{
		int nMinWidth;
		int nContentLength;
	}

	MSVTableFrame(MSVDocumentNode pContent)
	{
		super(pContent);
	}

	public static MSVTableFrame Create(MSVDocumentNode pContent)
	{
		return new MSVTableFrame(pContent);
	}

	/**
	 * pl and pr serve as scratch for each cell's CalcWidths and are overwritten with the column
	 * maxima at the end. Rows too short to reach iColumn add nothing, so a column no row reaches
	 * yields 0 and 0.
	 */
	void CalcColumnWidths(int iColumn, MSVDocViewInternal pView, IntRef pl, IntRef pr)
	{
		MSVFrame pRow = FirstChild();
		long lMaxMinWidth = 0;
		long lMaxMaxWidth = 0;
		while (pRow != null)
		{
			// Node type 5 is a table row
			DebugUtils.Assert(pRow.Content().Type() == 5);

			int iColumnNo = 0;
			MSVFrame pCell = pRow.FirstChild();
			while (pCell != null)
			{
				// Node type 6 is a table cell
				DebugUtils.Assert(pCell.Content().Type() == 6);

				if (iColumnNo == iColumn)
				{
					pCell.CalcWidths(pView, pl, pr);

					if (pl.value > lMaxMinWidth)
						lMaxMinWidth = pl.value;
					if (pr.value > lMaxMaxWidth)
						lMaxMaxWidth = pr.value;

					break;
				}

				iColumnNo++;
				pCell = pCell.NextSibling();
			}

			pRow = pRow.NextSibling();
		}

		pl.value = lMaxMinWidth;
		pr.value = lMaxMaxWidth;
	}

	int ColumnsCount()
	{
		int nMaxColumnCount = 0;
		MSVFrame pRow = FirstChild();
		while (pRow != null)
		{
			int iColumnCount = 0;
			MSVFrame pCell = pRow.FirstChild();
			while (pCell != null)
			{
				iColumnCount++;
				pCell = pCell.NextSibling();
			}

			if (nMaxColumnCount < iColumnCount)
				nMaxColumnCount = iColumnCount;
			pRow = pRow.NextSibling();
		}
		return nMaxColumnCount;
	}

	public boolean Reflow(MSVDocViewInternal pView)
	{
		CalcEmCoeff(pView);

		MSVRect rgrcClient = ClientRect();
		int nColumnCount = ColumnsCount();
		int iAvailableWidth = rgrcClient.getWidth();
		// The limit applies to each column, not to their sum; e.g. a 600-pixel client with two or
		// more columns lets each column take at most 400.
		if (nColumnCount > 1)
			iAvailableWidth = 2 * iAvailableWidth / 3;

		IntRef pMinWidths = new IntRef();
		IntRef pMaxWidths = new IntRef();
		for (int iColumn = 0; iColumn < nColumnCount; iColumn++)
		{
			CalcColumnWidths(iColumn, pView, pMinWidths, pMaxWidths);

			if ((int) pMinWidths.value > iAvailableWidth)
				pMinWidths.value = iAvailableWidth;
			// The width is the widest content clamped to the limit, but never below the widest
			// minimum, which was clamped first; e.g. min 50, max 500, limit 400 gives 400, and min
			// 450 is cut to 400 too.
			int iWidth = (int) (pMaxWidths.value < iAvailableWidth ? pMaxWidths.value : iAvailableWidth);
			if (iWidth < pMinWidths.value)
				iWidth = (int) pMinWidths.value;

			SetColumnWidth(iColumn, iWidth);
		}

		SetClientWidth(0);
		return super.Reflow(pView);
	}

	/**
	 * Only the width changes and each cell keeps its height; rows without that column are left
	 * untouched.
	 */
	void SetColumnWidth(int iColumn, int iWidth)
	{
		MSVFrame pRow = FirstChild();
		while (pRow != null)
		{
			int iColumnNo = 0;
			MSVFrame pCell = pRow.FirstChild();
			while (pCell != null)
			{
				DebugUtils.Assert(pCell.Content().Type() == 6);
				if (iColumnNo == iColumn)
				{
					pCell.SetSize(iWidth, pCell.getHeight());
					break;
				}
				iColumnNo++;
				pCell = pCell.NextSibling();
			}
			pRow = pRow.NextSibling();
		}
	}

}
