/*
 * Wraps an Android Bitmap as an image the layout can place. The bitmap can be set or replaced
 * later, and getWidth and getHeight always report the current one.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.asnView.IMSVImage;

/**
 * An image of an article as a Bitmap; its size is the bitmap's, 0 x 0 while there is none.
 */
public class BitmapMSVImage implements IMSVImage
{
  private Bitmap _bitmap;

  public BitmapMSVImage(Bitmap bitmap)
  {
    _bitmap = bitmap;
  }

  public Bitmap getBitmap()
  {
    return _bitmap;
  }

  public void setBitmap(Bitmap bitmap)
  {
    _bitmap = bitmap;
  }

  public int getWidth()
  {
    return _bitmap == null ? 0 : _bitmap.getWidth();
  }

  public int getHeight()
  {
    return _bitmap == null ? 0 : _bitmap.getHeight();
  }
}
