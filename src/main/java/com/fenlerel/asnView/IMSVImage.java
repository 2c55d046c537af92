/*
 * Size of an image, which is all the layout reads when it places one.
 */
package com.fenlerel.asnView;

/**
 * An image that the layout places in a document: only its size matters to the layout.
 */
public interface IMSVImage
{
	public int getWidth();

	public int getHeight();
}
