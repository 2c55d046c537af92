/*
 * Looks up a word's EWordState in a sorted word list, first from an in-memory window of the list
 * and only falling back to a file search when that window cannot decide. Both constructors build
 * one comparator from the code map, which orders the cache and also guides the file search.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.msdict.dictionary.DictionaryException;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;
import com.fenlerel.tdict.base.TDictException;

import java.io.File;
import java.io.IOException;

public class TDictWordListCache
{
	protected WordListCache _wordsCache; 
	protected WordListFile	_wordsFile;
	
	public TDictWordListCache(WordListFile wordsFile, byte[] codeMapMem)
	throws IOException, TDictException, DictionaryException
	{
		StrComparatorV2 strcmp = new StrComparatorV2(codeMapMem);
		_wordsCache = new WordListCache(strcmp);
		_wordsFile = wordsFile;
	}
	
	public TDictWordListCache(File wordListFile, byte[] codeMapMem)
	throws IOException, TDictException, DictionaryException
	{
		StrComparatorV2 strcmp = new StrComparatorV2(codeMapMem);
		_wordsCache = new WordListCache(strcmp);
		_wordsFile = new WordListFile(wordListFile);
	}
	
	public MSTalkingDictionaryManager.EWordState hasWord(String word)
	{
		WordListCache.IsCachedResponse res = _wordsCache.isCached(word);
		
		// A file search is needed only when the cache is empty or the word lies outside its first
		// and last entries; a word inside that range but absent is reported missing without
		// reading the file.
		if (!res._bSearchInFile)
			return res._state;
		
		// Also reloads the window around this word, so nearby lookups afterwards stay in memory.
		return _wordsCache.fillCacheWith(_wordsFile, word);
	}
}
