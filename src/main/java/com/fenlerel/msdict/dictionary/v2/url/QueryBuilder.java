/*
 * Builds the query part of a URL that QueryParser reads back. Each setter fills one field, and
 * toString writes the set fields with the text percent-escaped. Unset fields hold null and are
 * left out.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import java.nio.charset.StandardCharsets;

/**
 * Writes the query of an article, list or audio URL: "t=<text>&o=<operation>&a=<article
 * type>&i=<index>", in that order, with only the fields that were set.
 */
public class QueryBuilder
{
	static final String HEX = "0123456789ABCDEF";

	/**
	 * The fields are boxed so that null can mark a field that was never set.
	 */
	String _text;
	Byte _operation;
	Byte _articleType;
	Integer _index;

	public void setText(String text)
	{
		_text = text;
	}

	public void setOperation(byte operation)
	{
		_operation = operation;
	}

	public void setArticleType(byte articleType)
	{
		_articleType = articleType;
	}

	public void setIndex(int index)
	{
		_index = index;
	}

	/**
	 * ASCII letters, digits and "-._~" stay; any other char becomes %XX of each of its UTF-8 bytes,
	 * so a word cannot add a parameter, a '?' or a '#'.
	 */
	public static void EscapeChar(char c, StringBuffer out)
	{
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0)
			out.append(c);
		else
			for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8))
				out.append('%').append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
	}

	static void append(StringBuffer out, String key, Object value)
	{
		// The '&' goes only between fields: o 0, a 0 and i 5 alone give "o=0&a=0&i=5".
		if (value != null)
			out.append(out.length() == 0 ? "" : "&").append(key).append('=').append(value);
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		if (_text != null)
		{
			out.append("t=");
			for (int i = 0; i < _text.length(); i++)
				EscapeChar(_text.charAt(i), out);
		}
		append(out, "o", _operation);
		append(out, "a", _articleType);
		append(out, "i", _index);
		return out.toString();
	}
}
