/*
 * Tells audio URLs from other URLs by parsing their query with QueryParser.
 */
package com.fenlerel.msdict.dictionary.v2.url;

/**
 * Questions about a whole URL, whose query is the text after its last '?'.
 */
public class Query
{
	/**
	 * True when the query of source parses and asks for a word's audio (article type 2).
	 */
	public static boolean isAudioQuery(String source)
	{
		QueryParser qp = new QueryParser();
		// Without a '?', lastIndexOf gives -1 and the whole string is parsed as the query.
		return qp.Parse(source.substring(source.lastIndexOf('?') + 1)) && (qp.articleType() == 2);
	}
}
