/*
 * Maps an object node's source string to the image the layout places.
 */
package com.fenlerel.asnView;

/**
 * Gives the image of an object node's source (attribute 4); null when there is none.
 */
public interface IMSVImageLoader
{
	public IMSVImage GetImage(String source) throws Exception;
}
