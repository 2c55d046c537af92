/*
 * Style record whose mask marks the groups it defines; fields of undefined groups keep whatever
 * values they hold and are ignored. MergeWith fills missing groups from another style.
 * MSVDocumentNode.GetMergedStyle uses it to resolve inheritance nearest-first. BasicStyle gives a
 * fully defined base to merge under the rest.
 */
package com.fenlerel.asnView;

/**
 * A set of style fields; mask says which groups of them are defined. Lengths (margins, paddings,
 * indent) are in tenths of an em, borders in pixels, colours 0xRRGGBB.
 * Mask bits: 0x1 indent, 0x2 margins, 0x4 alignment, 0x8 borders and border colour, 0x10 font
 * size, 0x20 vertical align, 0x40 font style, 0x80 typeface, 0x200 text colour, 0x400 back
 * colour, 0x800 line spacing, 0x1000 font variant, 0x2000 text decoration, 0x4000 padding,
 * 0x8000 list style.
 */
public class MSVStyle
{
	public int fontStyle, fontSize, fontTypeface, fontVariant, alignment;
	public int leftMargin, rightMargin, topMargin, bottomMargin;
	public int leftBorder, rightBorder, topBorder, bottomBorder;
	public int leftPadding, rightPadding, topPadding, bottomPadding;
	public int indent, lineSpacing, verticalAlign, listStyle, textDecoration;
	public long textColor, backColor, borderColor;
	public int mask;

	/**
	 * Every group defined: font size 1, black text on white, all else 0.
	 */
	public static MSVStyle BasicStyle()
	{
		MSVStyle style = new MSVStyle();
		style.fontSize = 1;
		style.textColor = 0x000000;
		style.backColor = 0xffffff;
		// 0xfeff sets every group bit listed above; 0x100 has no group and stays clear.
		style.mask = 0xfeff;
		return style;
	}

	public void Empty()
	{
		// Only the mask is cleared; the field values stay but count as undefined until a merge
		// overwrites them.
		mask = 0;
	}

	/**
	 * Fills in what this style lacks: each group selected by nDefinition that other defines and
	 * this does not is copied from other.
	 */
	public void MergeWith(MSVStyle other, int nDefinition)
	{
		// Groups this style already has are never overwritten, so the first style merged wins.
		// Example: mask 0x10, other's mask 0x14 and nDefinition 0xffff give nGroups 0x4, so only
		// alignment is copied and the mask becomes 0x14.
		int nGroups = nDefinition & other.mask & ~mask;
		if ((nGroups & 0x1) != 0)
			indent = other.indent;
		if ((nGroups & 0x2) != 0)
		{
			leftMargin = other.leftMargin;
			rightMargin = other.rightMargin;
			topMargin = other.topMargin;
			bottomMargin = other.bottomMargin;
		}
		if ((nGroups & 0x4) != 0)
			alignment = other.alignment;
		if ((nGroups & 0x8) != 0)
		{
			leftBorder = other.leftBorder;
			rightBorder = other.rightBorder;
			topBorder = other.topBorder;
			bottomBorder = other.bottomBorder;
			borderColor = other.borderColor;
		}
		if ((nGroups & 0x10) != 0)
			fontSize = other.fontSize;
		if ((nGroups & 0x20) != 0)
			verticalAlign = other.verticalAlign;
		if ((nGroups & 0x40) != 0)
			fontStyle = other.fontStyle;
		if ((nGroups & 0x80) != 0)
			fontTypeface = other.fontTypeface;
		if ((nGroups & 0x200) != 0)
			textColor = other.textColor;
		if ((nGroups & 0x400) != 0)
			backColor = other.backColor;
		if ((nGroups & 0x800) != 0)
			lineSpacing = other.lineSpacing;
		if ((nGroups & 0x1000) != 0)
			fontVariant = other.fontVariant;
		if ((nGroups & 0x2000) != 0)
			textDecoration = other.textDecoration;
		if ((nGroups & 0x4000) != 0)
		{
			leftPadding = other.leftPadding;
			rightPadding = other.rightPadding;
			topPadding = other.topPadding;
			bottomPadding = other.bottomPadding;
		}
		if ((nGroups & 0x8000) != 0)
			listStyle = other.listStyle;
		// Only the copied groups are marked as defined, so a later merge from a farther ancestor
		// cannot replace them.
		mask |= nGroups;
	}
}
