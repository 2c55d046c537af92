/*
 * Doubly linked tree of document nodes, built top-down with AppendChild; each node keeps its
 * parent, first and last child and both siblings. Text, style and attributes sit on the node
 * itself. Styles are resolved by walking up the parent chain, and NextInFlow and PrevInFlow walk
 * the whole tree in pre-order. ContentLength gives the character count that TextIterator uses to
 * compute offsets.
 */
package com.fenlerel.asnView;

import java.util.HashMap;

/**
 * A node of a document tree. Types: 0 document root, 1 text, 2 paragraph, 3 inline style,
 * 4 table, 5 table row, 6 table cell, 7 link (attribute 1 href, 2 anchor name), 8 list, 9 list
 * item, 10 line break, 11 break, 13 embedded object (attribute 4 image source); attribute 3 is
 * the dictionary of the words below a node. Text nodes count their characters, types 10, 11 and
 * 13 one character each, all others none.
 */
public class MSVDocumentNode
{
	int m_nType;
	char[] m_text;
	MSVStyle m_style;
	HashMap<Integer, String> m_attributes;
	/**
	 * Sibling links go both ways, and m_pLastChild lets AppendChild add at the end without walking
	 * the child list.
	 */
	MSVDocumentNode m_pParent, m_pFirstChild, m_pLastChild, m_pPrevSibling, m_pNextSibling;

	MSVDocumentNode(int nType)
	{
		m_nType = nType;
	}

	public static MSVDocumentNode Create(int nType)
	{
		return new MSVDocumentNode(nType);
	}

	/**
	 * Adds a new node of the given type after the last child and returns it.
	 */
	public MSVDocumentNode AppendChild(int nType)
	{
		MSVDocumentNode pChild = new MSVDocumentNode(nType);
		// With no last child the list is empty, so the new node also becomes the first child.
		pChild.m_pParent = this;
		if (m_pLastChild == null)
			m_pFirstChild = pChild;
		else
		{
			pChild.m_pPrevSibling = m_pLastChild;
			m_pLastChild.m_pNextSibling = pChild;
		}
		m_pLastChild = pChild;
		return pChild;
	}

	public int Type()
	{
		return m_nType;
	}

	public void SetText(String text)
	{
		m_text = text.toCharArray();
	}

	public char[] Text()
	{
		return m_text;
	}

	public int ContentLength()
	{
		switch (m_nType)
		{
		case 1:
			// A text node whose text was never set counts 0 characters.
			return m_text == null ? 0 : m_text.length;
		case 10:
		case 11:
		case 13:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * Up to nLength characters of the text from nOffset; "" for a node without text.
	 */
	public String ExtractText(int nOffset, int nLength)
	{
		if (m_text == null)
			return "";
		// The end is clamped to the text's length: with 5 characters, offset 2 and length 10 give
		// the 3 characters starting at 2.
		int nEnd = Math.min(m_text.length, nOffset + nLength);
		return new String(m_text, nOffset, nEnd - nOffset);
	}

	public void SetStyle(MSVStyle style)
	{
		m_style = style;
	}

	public MSVStyle GetStyle()
	{
		return m_style;
	}

	/**
	 * Fills outStyle from this node's style, then from each ancestor's: the nearest definition of a
	 * group wins.
	 */
	public void GetMergedStyle(MSVStyle outStyle, int nDefinition)
	{
		// The walk starts at this node, so its own groups are set first and MergeWith only fills
		// groups still missing from the ancestors. outStyle must come in empty (see Empty()), or
		// the groups it already holds beat every node's.
		for (MSVDocumentNode p = this; p != null; p = p.m_pParent)
		{
			if (p.m_style != null)
				outStyle.MergeWith(p.m_style, nDefinition);
		}
	}

	public void SetAttribute(int nName, String value)
	{
		// The map is created on the first attribute, so a node without attributes carries no map.
		if (m_attributes == null)
			m_attributes = new HashMap<Integer, String>();
		m_attributes.put(nName, value);
	}

	public String Attribute(int nName)
	{
		return m_attributes == null ? null : m_attributes.get(nName);
	}

	public MSVDocumentNode Parent()
	{
		return m_pParent;
	}

	public MSVDocumentNode FirstChild()
	{
		return m_pFirstChild;
	}

	public MSVDocumentNode LastChild()
	{
		return m_pLastChild;
	}

	public MSVDocumentNode NextSibling()
	{
		return m_pNextSibling;
	}

	public MSVDocumentNode PrevSibling()
	{
		return m_pPrevSibling;
	}

	/**
	 * Pre-order successor over the whole tree: the first child, else the next sibling of the
	 * nearest ancestor-or-self that has one; null after the last node.
	 */
	public MSVDocumentNode NextInFlow()
	{
		if (m_pFirstChild != null)
			return m_pFirstChild;
		// The walk climbs from this node, so after the last node of a subtree it resumes at the
		// nearest ancestor's next sibling; for example, the last text of a paragraph is followed
		// by the paragraph's next sibling.
		for (MSVDocumentNode p = this; p != null; p = p.m_pParent)
		{
			if (p.m_pNextSibling != null)
				return p.m_pNextSibling;
		}
		return null;
	}

	/**
	 * Reverse of NextInFlow: the deepest last descendant of the previous sibling, else the parent.
	 */
	public MSVDocumentNode PrevInFlow()
	{
		MSVDocumentNode p = m_pPrevSibling;
		// Without a previous sibling the parent comes first, because pre-order visits a parent
		// before its children.
		if (p == null)
			return m_pParent;
		while (p.m_pLastChild != null)
			p = p.m_pLastChild;
		return p;
	}

	/**
	 * Every node but text, inline style and link ends a word.
	 */
	public boolean IsWordBreak()
	{
		return m_nType != 1 && m_nType != 3 && m_nType != 7;
	}

	/**
	 * True when this node or an ancestor is a link: a type 7 node with an href. An anchor that
	 * only has a name is no link.
	 */
	public boolean IsLink()
	{
		for (MSVDocumentNode p = this; p != null; p = p.m_pParent)
		{
			// The search stops at the nearest type 7 node, so an anchor that has only a name,
			// nested inside a link, hides the outer link.
			if (p.m_nType == 7)
				return p.Attribute(1) != null;
		}
		return false;
	}

	/**
	 * Unlinks this node and its whole subtree.
	 */
	public void FreeMSVDocumentNode()
	{
		// The next sibling is read before the child is freed, because freeing clears the child's
		// links.
		MSVDocumentNode pChild = m_pFirstChild;
		while (pChild != null)
		{
			MSVDocumentNode pNext = pChild.m_pNextSibling;
			pChild.FreeMSVDocumentNode();
			pChild = pNext;
		}
		m_pParent = m_pFirstChild = m_pLastChild = m_pPrevSibling = m_pNextSibling = null;
		m_text = null;
		m_style = null;
		m_attributes = null;
	}
}
