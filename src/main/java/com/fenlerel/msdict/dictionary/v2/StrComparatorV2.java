/*
 * Compares dictionary keys through a weight table that the constructor reads once from a code map.
 * Strcmp then compares weights byte by byte and falls back to length.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

/**
 * Compares byte strings in a dictionary's sort order. The code map gives each byte value its sort
 * weight; strings compare weight by weight, and a proper prefix sorts first. Without a code map
 * the order is that of the unsigned bytes.
 */
public class StrComparatorV2
{
	/**
	 * The 8 bytes "SORTRSCS", then the 8-byte name of the order, then the weights.
	 */
	static final int HEADER_LENGTH = 16;
	static final int CODE_MAP_LENGTH = 256;

	/* null: byte order */
	int[] _weights;

	/**
	 * codeMapMem may be null when the server sent no order.
	 */
	public StrComparatorV2(byte[] codeMapMem) throws DictionaryException
	{
		if (codeMapMem != null)
		{
			// The map needs 272 bytes, the header plus one weight per byte value; a shorter one is
			// refused instead of being read past its end.
			if (codeMapMem.length < HEADER_LENGTH + CODE_MAP_LENGTH)
				throw new DictionaryException("Code map too short: " + codeMapMem.length + " bytes.");
			_weights = new int[CODE_MAP_LENGTH];
			for (int i = 0; i < CODE_MAP_LENGTH; i++)
				_weights[i] = codeMapMem[HEADER_LENGTH + i] & 0xff;
		}
	}

	int weight(byte b)
	{
		// Java bytes are signed, so the byte is masked to 0..255 before indexing; without the
		// mask, 0x80 would index -128.
		return _weights == null ? (b & 0xff) : _weights[b & 0xff];
	}

	/**
	 * Negative, zero or positive as s1 sorts before, with or after s2. The two flags are taken for
	 * the callers' sake and change nothing.
	 */
	public int Strcmp(byte[] s1, byte[] s2, boolean bFlag1, boolean bFlag2)
	{
		int n = Math.min(s1.length, s2.length);
		for (int i = 0; i < n; i++)
		{
			int d = weight(s1[i]) - weight(s2[i]);
			if (d != 0)
				return d;
		}
		// When one string is a prefix of the other, the shorter sorts first; for example, "ab"
		// against "abc" gives 2 - 3 = -1.
		return s1.length - s2.length;
	}
}
