package com.fenlerel.tdict.server;

/**
 * Makes the URLs of the audio server's three commands for one data set.
 */
public interface QueryBuilder
{
	/**
	 * The URL of the data set's word list.
	 */
	String buildQueryForList();

	/**
	 * The URL of a word's audio; format is the rest of the output format parameter, e.g. "=wav&".
	 */
	String buildQueryForSound(String format, String word);

	/**
	 * The URL of the data set's sort order.
	 */
	String buildQueryForStrCmp();
}
