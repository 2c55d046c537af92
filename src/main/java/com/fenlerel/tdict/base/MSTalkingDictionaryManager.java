/*
 * Routes pronunciation requests to the current talking dictionary and answers word lookups from a
 * shared word list. When the main dictionary changes, one of the two mainDictionaryChanged
 * overloads builds a new CGITalkingDict, by path or by dictionary properties, and re-initializes
 * the word list the same way. sayWord and setPlayer forward to that dictionary only when one
 * exists. A replacement dictionary starts with no player, so setPlayer has to be called again
 * after each change. Otherwise sayWord reports error code 1 through the callback.
 */
package com.fenlerel.tdict.base;

import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.server.CGITalkingDict;
import com.fenlerel.tdict.server.TDictWordList;

//Decides which dictionary should read the word

public class MSTalkingDictionaryManager 
{
	/**
	 * Result of a word lookup. The word list also returns E_WordSingle when no list is busy or
	 * empty but no cache exists yet, for example before any list has loaded.
	 */
	public enum EWordState
	{
		E_WordMissing,	// Word was not found
		E_WordSingle,	// Word was found only once
		E_WordMultiple	// Word was found more than once
	};

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	public void downloadDictionary()
	{
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
        
    public EWordState hasWord(String word)
    {
        EWordState res = EWordState.E_WordMissing;
        if (_wordList != null) {
            // Delegates entirely. While the list is still downloading, or the server reported an
            // empty list, the answer is E_WordMissing.
            return _wordList.hasWord(word);	
        }

        return res;
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public void mainDictionaryChanged(MSDictEngineBase callback,
                                      String dictPath)
    {
        // The path overload of searchForDictionary always returns a new instance, so no null check
        // is needed. Building it empties that dictionary's wav cache folder.
        _talkingDictionary = CGITalkingDict.searchForDictionary(callback, dictPath);
        _wordList.initialize(callback, dictPath);
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public void mainDictionaryChanged(MSDictEngineBase callback,
                                      String copyright, short majorVer, short minorVer, 
                                      short flags, short langSource, int langTarget, String iso)
    {
        // Cleared first, so a null result would leave no dictionary from the previous main
        // dictionary. As shown, the factory always returns a new instance.
        _talkingDictionary = null;
        CGITalkingDict dict = CGITalkingDict.searchForDictionary(callback,
                copyright, majorVer, minorVer, flags, langSource, langTarget, iso);
        if (dict != null) {
            _talkingDictionary = dict;
        }
        // The word list gets the same properties, so both build the same list query and therefore
        // share one cache folder; the wav files live in its wavs/ subfolder.
        _wordList.initialize(callback, copyright, majorVer, minorVer, flags, langSource, langTarget, iso);
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public void sayWord(MSDictEngineBase callback,
    					String word)
    {
    	if (_talkingDictionary != null)
    	{
    		try
    		{
    			// Either plays a cached file and reports completion at once, or starts a
    			// background download that reports later through the callback.
    			_talkingDictionary.sayWord(callback, word);
    		}
    		catch(TDictException ex)
    		{ 	// inform, that saying the word has finished
        		// Errors raised before playback starts, such as no player being set or a word that
        		// resolves outside the cache, reach the callback here instead of the caller.
        		callback.audioPlayingFinished(ex);
    		}
    	}
    }
    
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    public void setPlayer(MSPlayerInterface player)
    {
    	if (_talkingDictionary != null)
    	{
    		// The player is held only by the current dictionary, so it is lost when
    		// mainDictionaryChanged replaces it.
    		_talkingDictionary.setPlayer(player);
    	}
    }
    
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    protected TDictInterface	_talkingDictionary;
    /**
     * Created once and re-initialized on every dictionary change rather than replaced.
     */
    protected TDictWordList		_wordList = new TDictWordList();
}
