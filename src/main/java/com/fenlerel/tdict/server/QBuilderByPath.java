/*
 * Builds server queries from one server URI that contains the playN? command. The list and
 * string-compare queries swap in another command, and the sound query appends the output format
 * and the escaped word.
 */
package com.fenlerel.tdict.server;

public class QBuilderByPath implements QueryBuilder
{
    public QBuilderByPath(String inServerURI)
    {
        _ServerURI = inServerURI;
    }
    
    public String buildQueryForList()
    {
        // If the URI lacks playN?, replace leaves it unchanged, and the list query equals the base
        // URI.
        return _ServerURI.replace(S_CMD_GETAUDIO, S_CMD_GETLIST);
    }
    
    public String buildQueryForSound(String inAudioFormat, String word)
    {
        // Each character is escaped by the URL QueryBuilder, so characters such as spaces or & in
        // the word cannot break the query.
        StringBuffer w = new StringBuffer();
        for (int i = 0; i < word.length(); i++) {
            com.fenlerel.msdict.dictionary.v2.url.QueryBuilder.EscapeChar(word.charAt(i), w);
        }
        // With inAudioFormat "=wav&" and word "cat" this yields <uri>&outFmt=wav&wordId=cat.
        return _ServerURI +
                "&" + S_OUT_FORMAT + inAudioFormat +
                S_WORD_ID + "=" + w.toString();
    }
    
    public String buildQueryForStrCmp()
    {
        return _ServerURI.replace(S_CMD_GETAUDIO, S_CMD_GETSTRCMP);
    }
    
    ///////////////////////////////////////////////////////////////////////////

    private static final String S_CMD_GETAUDIO = "playN?";
    private static final String S_CMD_GETSTRCMP = "strcmpN?";
    private static final String S_CMD_GETLIST = "audiolistN?";    
    private static final String S_OUT_FORMAT = "outFmt";
    private static final String S_WORD_ID = "wordId";
    
    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    
    protected String		_ServerURI;
}
