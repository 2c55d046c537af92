/*
 * Builds one play query URL from a dictionary's properties and passes it to QBuilderByPath as its
 * path. Only the two string properties are escaped; the numbers are appended in decimal.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.msdict.viewer.BuildConfiguration;

/**
 * Builds server queries from a dictionary's properties: the play command on the audio server's
 * base (BuildConfiguration.TDICT_SERVER, or the system property "tdict.server" when set), with the
 * properties as its parameters.
 */
public class QBuilderByProps extends QBuilderByPath
{
	public QBuilderByProps(String copyright, String iso, short majorVer, short minorVer, short flags,
			short langSource, int langTarget)
	{
		super(System.getProperty("tdict.server", BuildConfiguration.TDICT_SERVER) + "playN?iso=" + escape(iso) +
				"&copyright=" + escape(copyright) + "&majorVer=" + majorVer + "&minorVer=" + minorVer +
				"&flags=" + flags + "&langSource=" + langSource + "&langTarget=" + langTarget);
	}

	private static String escape(String s)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
			com.fenlerel.msdict.dictionary.v2.url.QueryBuilder.EscapeChar(s.charAt(i), b);
		return b.toString();
	}
}
