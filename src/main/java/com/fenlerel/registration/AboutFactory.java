/*
 * Abstract base for building an about screen as a document tree. Subclasses supply the document
 * and named images for the article view's image drawer, and the protected helpers return preset
 * styles built on MSVStyle.BasicStyle(). The constructor reads the theme's text color once, and
 * only the text style uses it.
 */
package com.fenlerel.registration;

import android.content.Context;
import android.content.res.TypedArray;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.viewer.views.ArticleView;

public abstract class AboutFactory implements ArticleView.ImageDrawer
{
	//-------------------------------------------------------------------------
	public AboutFactory(Context inContext)
	{
		// Only the first requested attribute, the theme's text color, is read below; recycle()
		// must follow so the TypedArray goes back to the framework pool.
		TypedArray attrs = inContext.getTheme().obtainStyledAttributes(
				new int[] {android.R.attr.textColor, 0, 0});
		// Falls back to 0xffffff when the theme defines no text color.
		_defaultTextColor = attrs.getColor(attrs.getIndex(0), 0xffffff);
		attrs.recycle();
	}
	//-------------------------------------------------------------------------
	public abstract MSVDocumentNode GetAboutDocument();
	//-------------------------------------------------------------------------
	public abstract IMSVImage GetImage(String name, int width, int height) throws Exception;
	//-------------------------------------------------------------------------
	protected MSVStyle	getTitleStyle()
	{
		MSVStyle titleStyle = MSVStyle.BasicStyle();
		titleStyle.fontStyle = 2;
		titleStyle.alignment = 2;
		titleStyle.leftMargin = 2;
		titleStyle.rightMargin = 2;
		titleStyle.topMargin = 2;
		titleStyle.bottomMargin = 2;
		// The mask is set together with the fields above, so change both when editing a style.
		titleStyle.mask = 70;
		return titleStyle;
	}
	//-------------------------------------------------------------------------
	protected MSVStyle	getTextStyle()
	{
		MSVStyle textStyle = MSVStyle.BasicStyle();
		// Uses the color captured in the constructor, so text follows the theme that was active
		// when the factory was built, not the current one.
		textStyle.textColor = _defaultTextColor;
		textStyle.mask = 512;
		return textStyle;
	}
	//-------------------------------------------------------------------------
	protected MSVStyle	getRegInfoStyle()
	{
		MSVStyle regInfoStyle = MSVStyle.BasicStyle();
		regInfoStyle.alignment = 2;
		regInfoStyle.leftMargin = 2;
		regInfoStyle.rightMargin = 2;
		regInfoStyle.topMargin = 2;
		regInfoStyle.bottomMargin = 5;
		regInfoStyle.lineSpacing = 0;
		regInfoStyle.mask = 2054;
		return regInfoStyle;
	}
	//-------------------------------------------------------------------------
	protected MSVStyle	getCopyrightStyle()
	{
		MSVStyle copyrightStyle = MSVStyle.BasicStyle();
		copyrightStyle.leftMargin = 2;
		copyrightStyle.rightMargin = 2;
		copyrightStyle.rightMargin = 2;
		copyrightStyle.topMargin = 2;
		copyrightStyle.mask = 2;
		return copyrightStyle;
	}
	//-------------------------------------------------------------------------
	int _defaultTextColor;
	//-------------------------------------------------------------------------
}
