/*
 * Keeps a name-to-style map as a 17-bucket hash table of singly linked chains. InsertStyle pushes
 * each entry onto the head of its bucket, and Style walks that one bucket comparing names. Name
 * scans every bucket for an entry holding the very same style object, and Reset, also reached
 * through FreeStylesheet, empties all buckets.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

public class MSVStyleSheet
{

	/*
	 * Styles' names are mapped to pointers to a style structures
	 */
	class TEntry
	{
		String name;
		MSVStyle style;
		TEntry pnext;
	};

	TEntry[] m_hash;

	static final int hash_size = 17;

	public MSVStyleSheet()
	{
		m_hash = new TEntry[hash_size];
	}

	private int Index(String name)
	{
		DebugUtils.Assert(name != null);

		int h = name.hashCode();
		// Java's % keeps the dividend's sign, so a negative hash gives a remainder in -16..0,
		// which is negated; e.g. -20 gives -3, hence bucket 3.
		return h < 0 ? -(h % hash_size) : h % hash_size;
	}

	public void FreeStylesheet()
	{
		Reset();
	}

	public boolean InsertStyle(String name, MSVStyle pstyle)
	{
		TEntry pentry = new TEntry();
		pentry.style = pstyle;
		pentry.name = name;

		int index = Index(pentry.name);
		// Duplicate names are not checked: the newest entry goes in front, so Style returns it
		// before any older one.
		pentry.pnext = m_hash[index];
		m_hash[index] = pentry;

		return true;
	}

	public String Name(MSVStyle pstyle)
	{
		if (pstyle != null)
		{
			TEntry pentry;
			for (int idx = 0; idx < hash_size; idx++)
			{
				for (pentry = m_hash[idx]; pentry != null; pentry = pentry.pnext)
				{
					// Matches by reference, not by equal contents.
					if (pstyle == pentry.style)
					{
						return pentry.name;
					}
				}
			}
		}
		return null;
	}

	void Reset()
	{
		for (int i = 0; i < hash_size; i++)
		{
			TEntry pentry;
			for (pentry = m_hash[i]; pentry != null;)
			{
				pentry.name = null;
				TEntry pnext = pentry.pnext;
				pentry.pnext = null;
				pentry = pnext;
			}
			m_hash[i] = null;
		}
	}

	public MSVStyle Style(String name)
	{
		TEntry pentry;
		int index = Index(name);
		for (pentry = m_hash[index]; pentry != null; pentry = pentry.pnext)
		{
			if (name.equals(pentry.name))
			{
				return pentry.style;
			}
		}

		return null;
	}

};
