/*
 * Checked exception for dictionary data that cannot be used, such as a code map that is too short.
 */
package com.fenlerel.msdict.dictionary;

/**
 * A dictionary's data cannot be used as it came.
 */
public class DictionaryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DictionaryException(String message)
	{
		super(message);
	}
}
