/*
 * Pixel rectangle stored as its two corners. Width and height are derived from the corners, so
 * SetSize and SetPosition move the bottom-right corner to keep them right.
 */
package com.fenlerel.asnView;

/**
 * A rectangle in pixels by its top-left and bottom-right corners; the bottom-right corner lies
 * just outside it, so width is brx - tlx.
 */
public class MSVRect
{
	public int tlx, tly, brx, bry;

	public MSVRect()
	{
	}

	public MSVRect(MSVRect r)
	{
		tlx = r.tlx;
		tly = r.tly;
		brx = r.brx;
		bry = r.bry;
	}

	/**
	 * Width and height are added to the top-left corner; for example, (10, 20, 30, 40) gives brx
	 * 40 and bry 60.
	 */
	public MSVRect(int x, int y, int width, int height)
	{
		tlx = x;
		tly = y;
		SetSize(width, height);
	}

	public int getWidth()
	{
		return brx - tlx;
	}

	public int getHeight()
	{
		return bry - tly;
	}

	public void SetSize(int width, int height)
	{
		brx = tlx + width;
		bry = tly + height;
	}

	/**
	 * Moves the rectangle and keeps its size.
	 */
	public void SetPosition(int x, int y)
	{
		// The size is read before the corner moves, because getWidth and getHeight are computed
		// from both corners.
		int width = getWidth();
		int height = getHeight();
		tlx = x;
		tly = y;
		SetSize(width, height);
	}

	/**
	 * The common part of this rectangle and the given one; when they do not meet, a rectangle of
	 * zero width or height.
	 */
	public MSVRect Intersection(int left, int top, int right, int bottom)
	{
		MSVRect r = new MSVRect();
		r.tlx = Math.max(tlx, left);
		r.tly = Math.max(tly, top);
		// Taking the larger of the far edge and the near edge keeps width and height at 0 or more;
		// for example, x ranges 0..10 and 20..30 give tlx 20 and brx 20.
		r.brx = Math.max(r.tlx, Math.min(brx, right));
		r.bry = Math.max(r.tly, Math.min(bry, bottom));
		return r;
	}

	/**
	 * Edges are inclusive on all four sides.
	 */
	public boolean IsInRect(int x, int y)
	{
		return tlx <= x && x <= brx && tly <= y && y <= bry;
	}

	public MSVPoint TopLeft()
	{
		return new MSVPoint(tlx, tly);
	}

	public MSVPoint BottomRight()
	{
		return new MSVPoint(brx, bry);
	}
}
