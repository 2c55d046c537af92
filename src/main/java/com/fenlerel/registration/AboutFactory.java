package com.fenlerel.registration;

import android.content.Context;
import android.content.res.TypedArray;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.viewer.views.ArticleView;

/**
 * Base for about-screen factories. Subclasses supply the document and its images, and the style
 * helpers here give them shared formatting.
 */
public abstract class AboutFactory implements ArticleView.ImageDrawer
{
	//-------------------------------------------------------------------------
	public AboutFactory(Context inContext)
	{
		// The theme's text color is read once here and reused by getTextStyle. The TypedArray is
		// recycled right after, as the Android API requires.
		TypedArray attrs = inContext.getTheme().obtainStyledAttributes(
				new int[] {android.R.attr.textColor, 0, 0});
		// If the theme defines no text color, 0xffffff is used instead.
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
		titleStyle.mask = 70;
		return titleStyle;
	}
	//-------------------------------------------------------------------------
	protected MSVStyle	getTextStyle()
	{
		MSVStyle textStyle = MSVStyle.BasicStyle();
		// Body text takes the theme color captured in the constructor, so it follows the active
		// theme.
		textStyle.textColor = _defaultTextColor;
		textStyle.mask = 512;
		return textStyle;
	}
	//-------------------------------------------------------------------------
	protected MSVStyle	getRegInfoStyle()
	{
		MSVStyle RegInfoStyle = MSVStyle.BasicStyle();
		RegInfoStyle.alignment = 2;
		RegInfoStyle.leftMargin = 2;
		RegInfoStyle.rightMargin = 2;
		RegInfoStyle.topMargin = 2;
		RegInfoStyle.bottomMargin = 5;
		RegInfoStyle.lineSpacing = 0;
		RegInfoStyle.mask = 2054;
		return RegInfoStyle;
	}
	//-------------------------------------------------------------------------
	protected MSVStyle	getCopyrightStyle()
	{
		MSVStyle RegInfoStyle = MSVStyle.BasicStyle();
		RegInfoStyle.leftMargin = 2;
		RegInfoStyle.rightMargin = 2;
		RegInfoStyle.rightMargin = 2;
		RegInfoStyle.topMargin = 2;
		RegInfoStyle.mask = 2;
		return RegInfoStyle;
	}
	//-------------------------------------------------------------------------
	int _defaultTextColor;
	//-------------------------------------------------------------------------
}
