/*
 * Carries a numeric error code alongside the message, so callers can branch on getCode rather than
 * parse text. The one-argument constructor builds a generic message from the code.
 */
package com.fenlerel.tdict.base;

/**
 * A failure of the talking dictionary. Codes: 1 no player set, 3 file or stream failure, 4 no or
 * unexpected server response, 5 unexpected list response, 7 list download failed, 8 the server's
 * error text (the message).
 */
public class TDictException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TDictException(int code)
	{
		// Code 7, for example, gives the message "Talking dictionary error 7".
		this(code, "Talking dictionary error " + code);
	}

	public TDictException(int code, String message)
	{
		super(message);
		_code = code;
	}

	public int getCode()
	{
		return _code;
	}

	private final int _code;
}
