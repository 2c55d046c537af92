/*
 * Parses the "key=value&..." query of a dictionary URL into its four fields, which the accessors
 * then return. Parse resets every field first, so one parser can be reused.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads a query that QueryBuilder wrote: text (t), operation (o), article type (a) and index (i).
 */
public class QueryParser
{
	String _text;
	byte _operation;
	byte _articleType;
	int _index;

	/**
	 * False when a part is not "key=value" of the four keys, or a number or an escape does not
	 * parse. Fields that are absent get their defaults.
	 */
	public boolean Parse(String query)
	{
		_text = null;
		_operation = 0;
		_articleType = 0;
		// -1 marks a query without an index.
		_index = -1;
		try
		{
			// The limit -1 keeps empty parts, so an empty query or a trailing '&' yields an empty
			// part without '=' and makes the parse fail.
			for (String part : query.split("&", -1))
			{
				int i = part.indexOf('=');
				if (i < 0)
					return false;
				String key = part.substring(0, i);
				String value = part.substring(i + 1);
				if (key.equals("t"))
					_text = URLDecoder.decode(value, "UTF-8");
				else if (key.equals("o"))
					_operation = Byte.parseByte(value);
				else if (key.equals("a"))
					_articleType = Byte.parseByte(value);
				else if (key.equals("i"))
					_index = Integer.parseInt(value);
				else
					return false;
			}
		}
		catch (IllegalArgumentException | UnsupportedEncodingException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * The decoded text; null when the query has none.
	 */
	public String text()
	{
		return _text;
	}

	/**
	 * 0 shows, 1 plays, 2 looks a word up.
	 */
	public byte operation()
	{
		return _operation;
	}

	/**
	 * 0 a main article, 1 an additional article, 2 a word's audio.
	 */
	public byte articleType()
	{
		return _articleType;
	}

	/**
	 * -1 when the query has none.
	 */
	public int index()
	{
		return _index;
	}
}
