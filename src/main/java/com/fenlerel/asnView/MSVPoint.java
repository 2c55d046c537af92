/*
 * A pixel point; the default constructor leaves it at 0, 0.
 */
package com.fenlerel.asnView;

/**
 * A point in pixels.
 */
public class MSVPoint
{
	public int x, y;

	public MSVPoint()
	{
	}

	public MSVPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
