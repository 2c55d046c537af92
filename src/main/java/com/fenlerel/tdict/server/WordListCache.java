package com.fenlerel.tdict.server;

import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.IOException;

/**
 * Holds SIZEOF_CACHE consecutive words of the list file with their states, sorted by the
 * StrComparatorV2 order, so lookups can binary-search them.
 */
class WordListCache
{
	private final static int SIZEOF_CACHE = 256;
	
	public WordListCache(StrComparatorV2 strcmp)
	{
		_strCmp = strcmp;
		
		// Every slot gets an empty entry, so a null _word in slot 0 marks a cache that was never
		// loaded.
		_wordsList = new DataType[SIZEOF_CACHE];
		for (int i = 0; i < SIZEOF_CACHE; i++)
			_wordsList[i] = new DataType();		
	}
	
	
	/**
	 * Reloads the window around word and returns its state. Where the window starts depends on
	 * where word lies: before the cache keeps up to 230 earlier words, after it keeps 25 earlier
	 * words (256 / 10), and a first load puts 128 earlier words before it.
	 */
	public MSTalkingDictionaryManager.EWordState fillCacheWith(WordListFile wordsFile, String word)
	{
		WordListFile.FindWordResult res = wordsFile.findWord(word, _strCmp);
		if (res._nNearestPos == -1)
			//  words file is empty
			return MSTalkingDictionaryManager.EWordState.E_WordMissing;
		
         long nCachePos = -1;

        if(_wordsList[0]._word != null)
        {
	        if (_strCmp.Strcmp(word.getBytes(), _wordsList[0]._word.getBytes(), false, false) < 0)
	        {
	            //  words file is not empty
	            if(res._nNearestPos < 230)
	            	nCachePos = 0; 
	            else
	                //  we have more than 230 words before - let's show the first 230 words
	                nCachePos = res._nNearestPos - 230;
	        }
	            
	        if (_strCmp.Strcmp(word.getBytes(), _wordsList[SIZEOF_CACHE - 1]._word.getBytes(), false, false) > 0)
	        {
	            if(res._nNearestPos < SIZEOF_CACHE / 10)
	                //  we have less than 25 words before - let's show the first 256 words
	                nCachePos = 0;
	            else
	                //  we have more than 25 words before - let's show the previous 25 words and the following 231
	                nCachePos = res._nNearestPos - SIZEOF_CACHE / 10;
	        }
	
	        DebugUtils.Assert(nCachePos != -1);
        }
        else
        {
        	if(res._nNearestPos < SIZEOF_CACHE / 2)
                //  we have less than 128 words before - let's show the first 256 words
                nCachePos = 0;
            else
                //  for all other words - let's show the previous 128 words and the following 128
                nCachePos = res._nNearestPos - SIZEOF_CACHE / 2;
        }

        // Keeps the window from running past the last word. For example, with 1000 words a start
        // of 900 becomes 1000 - 256 = 744; a list shorter than the window starts at 0.
        if(nCachePos + SIZEOF_CACHE >= wordsFile._nWordsCount)
        	//  we are too close to the end of the file - show the last 256 words
            nCachePos = Math.max(0, wordsFile._nWordsCount - SIZEOF_CACHE);
        
        try
		{
			wordsFile.getWords(nCachePos, SIZEOF_CACHE, _wordsList);
		}
		catch (IOException e)
		{
			return MSTalkingDictionaryManager.EWordState.E_WordMissing;
		}
        
        // The found position is turned into a slot of the new window. For example, position 500
        // with window start 372 gives slot 128.
        if(res._nFoundPos != -1)
        {
        	DebugUtils.Assert((res._nFoundPos - nCachePos >= 0) && (res._nFoundPos - nCachePos < _wordsList.length));
        	return _wordsList[(int)(res._nFoundPos - nCachePos)]._state;
        }
        else
        	//  that word is not in the file
        	return MSTalkingDictionaryManager.EWordState.E_WordMissing;
	}
	
	/**
	 * Checks only the loaded window. _bSearchInFile is true when the cache is empty or word sorts
	 * outside the first and last cached words.
	 */
	public IsCachedResponse isCached(String word)
	{
		if(_wordsList[0]._word == null)
			//	cache is empty. we must fill it first
			return new IsCachedResponse(MSTalkingDictionaryManager.EWordState.E_WordMissing, true);
		
		if(_strCmp.Strcmp(word.getBytes(), _wordsList[0]._word.getBytes(), false, false) < 0)
			//	the requested word is before what's in the cache. we must search in the file
			return new IsCachedResponse(MSTalkingDictionaryManager.EWordState.E_WordMissing, true);
		else 
			if(_strCmp.Strcmp(word.getBytes(), _wordsList[0]._word.getBytes(), false, false) == 0)
				return new IsCachedResponse(_wordsList[0]._state, false);
		
		if(_strCmp.Strcmp(word.getBytes(), _wordsList[SIZEOF_CACHE - 1]._word.getBytes(), false, false) > 0)
			return new IsCachedResponse(MSTalkingDictionaryManager.EWordState.E_WordMissing, true);
		else
			if(_strCmp.Strcmp(word.getBytes(), _wordsList[SIZEOF_CACHE - 1]._word.getBytes(), false, false) == 0)
				return new IsCachedResponse(_wordsList[SIZEOF_CACHE - 1]._state, false);
		
		// search for the word in _wordsList (binary search)
        int first = 1;
        // Slots 0 and SIZEOF_CACHE - 1 were already compared, so the search covers slots 1 to
        // SIZEOF_CACHE - 2 only.
        int last = SIZEOF_CACHE - 2;
        int middle;
        int relation;

        while (first <= last)
        {
        	middle = (first + last) / 2;
        	relation = _strCmp.Strcmp(word.getBytes(), _wordsList[middle]._word.getBytes(), false, false);
            if (relation < 0)
                //  middle word is greater - search the lower part
                last = middle - 1;
            else
                if (relation > 0)
                    //  middle word is lower - search the greater part
                    first = middle + 1;
                else
                    //  we found the word
                    return new IsCachedResponse(_wordsList[middle]._state, false);
        }

        // we're still here so we didn't find the word
		return new IsCachedResponse(MSTalkingDictionaryManager.EWordState.E_WordMissing, false);
	}
	
	
	
	/**
	 * _state is meaningful only when _bSearchInFile is false.
	 */
	class IsCachedResponse
	{
		IsCachedResponse(MSTalkingDictionaryManager.EWordState state, boolean bSearchInFile)
		{
			_state = state;
			_bSearchInFile = bSearchInFile;
		}
		
		MSTalkingDictionaryManager.EWordState _state;
		boolean _bSearchInFile;
	}
	
	
	protected class DataType
	{
		String _word;
		MSTalkingDictionaryManager.EWordState _state;
	}
	
	protected StrComparatorV2 _strCmp;
	protected DataType[] _wordsList;
}
