/*
 * Character cursor over document nodes. Init sets the range and the first position, and
 * MoveForward advances by a count across node boundaries. Content, ContentOffset and
 * DocumentOffset report where it stands. Node lengths come from ContentLength, so line breaks,
 * breaks and objects count one character each.
 */
package com.fenlerel.asnView.tfutils;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVFrame;

/**
 * Walks the characters of a range of document nodes in pre-order, skipping nodes without
 * content; past the last character Content() is null.
 */
public class TextIterator
{
	MSVDocumentNode m_pEnd;
	MSVDocumentNode m_pContent;
	int m_nContentOffset;
	int m_nDocumentOffset;

	/**
	 * Stands on the first character of [pStart, pEnd); pEnd is exclusive, null for the document's
	 * end. False when the range has no character.
	 */
	public boolean Init(MSVDocumentNode pStart, MSVDocumentNode pEnd)
	{
		m_pEnd = pEnd;
		m_pContent = pStart;
		m_nContentOffset = 0;
		// Moving by 0 skips leading nodes of length 0, such as paragraphs, so the iterator stands
		// on a real character.
		MoveForward(0);
		// Zeroed here so that a reused iterator counts from this start.
		m_nDocumentOffset = 0;
		return m_pContent != null;
	}

	public void MoveForward(int nCount)
	{
		m_nDocumentOffset += nCount;
		m_nContentOffset += nCount;
		// The offset may run past several nodes. Example: node lengths 3, 0 and 5, standing at
		// offset 2, moving by 2. The offset becomes 4, which leaves 1 past the first node and
		// still 1 past the empty one, so it stops at offset 1 of the third node.
		while (m_pContent != null && m_nContentOffset >= m_pContent.ContentLength())
		{
			m_nContentOffset -= m_pContent.ContentLength();
			m_pContent = MSVFrame.NextDocNode(m_pContent, m_pEnd);
		}
		if (m_pContent == null)
			m_nContentOffset = 0;
	}

	public MSVDocumentNode Content()
	{
		return m_pContent;
	}

	public int ContentOffset()
	{
		return m_nContentOffset;
	}

	/**
	 * Characters moved over since Init.
	 */
	public int DocumentOffset()
	{
		return m_nDocumentOffset;
	}
}
