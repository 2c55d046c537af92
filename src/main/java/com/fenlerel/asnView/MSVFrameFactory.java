/*
 * Turns a document tree into frames by recursive descent. Each block child gets a frame from
 * CreateBlockFrame and then gets its own children the same way, while consecutive inline children
 * share one text frame. Object nodes anywhere below an inline child become image frames inside
 * that text frame; other nodes below inline children get no frames of their own.
 */
package com.fenlerel.asnView;

/**
 * Builds the frame tree of a document: a frame for each block node, and one text frame for each
 * run of inline children (types 1, 3, 7, 10, 11, 13) that holds an image frame for each object
 * node in the run.
 */
public class MSVFrameFactory
{
	/**
	 * The root frame, or null without a document.
	 */
	public MSVFrame BuildFrame(MSVDocumentNode pRoot)
	{
		if (pRoot == null)
			return null;
		MSVFrame pFrame = CreateBlockFrame(pRoot);
		AddChildren(pFrame, pRoot);
		return pFrame;
	}

	static boolean IsInline(MSVDocumentNode pNode)
	{
		switch (pNode.Type())
		{
		case 1:
		case 3:
		case 7:
		case 10:
		case 11:
		case 13:
			return true;
		default:
			return false;
		}
	}

	static MSVFrame CreateBlockFrame(MSVDocumentNode pNode)
	{
		switch (pNode.Type())
		{
		case 4:
			return MSVTableFrame.Create(pNode);
		case 5:
			return new MSVTableRowFrame(pNode);
		case 9:
			return MSVListItemFrame.Create(pNode);
		default:
			// Every other block type, including the document root, paragraphs, lists and cells,
			// gets a plain frame.
			return MSVFrame.CreateFrame(pNode);
		}
	}

	/**
	 * A text frame's content is the first node of its run; its range ends at the next frame's
	 * node (MSVFrame.EndDocNode).
	 */
	void AddChildren(MSVFrame pFrame, MSVDocumentNode pNode)
	{
		MSVTextFrame pTextFrame = null;
		for (MSVDocumentNode pChild = pNode.FirstChild(); pChild != null; pChild = pChild.NextSibling())
		{
			if (IsInline(pChild))
			{
				if (pTextFrame == null)
				{
					pTextFrame = MSVTextFrame.Create(pChild);
					pFrame.AddChild(pTextFrame);
				}
				AddObjectFrames(pTextFrame, pChild);
			}
			else
			{
				// A block ends the current inline run, so inline children after it start a new
				// text frame; children [text, table, text] give a text frame, a table frame and a
				// second text frame.
				pTextFrame = null;
				MSVFrame pBlock = CreateBlockFrame(pChild);
				pFrame.AddChild(pBlock);
				AddChildren(pBlock, pChild);
			}
		}
	}

	void AddObjectFrames(MSVTextFrame pTextFrame, MSVDocumentNode pNode)
	{
		// The recursion covers the inline node's whole subtree, so an object inside a link or a
		// style node still gets its frame.
		if (pNode.Type() == 13)
			pTextFrame.AddChild(MSVImageFrame.CreateImageFrame(pNode));
		for (MSVDocumentNode pChild = pNode.FirstChild(); pChild != null; pChild = pChild.NextSibling())
			AddObjectFrames(pTextFrame, pChild);
	}
}
