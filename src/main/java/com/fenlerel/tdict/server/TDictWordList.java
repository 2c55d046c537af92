/*
 * Tracks which words the server can pronounce by loading a word list per dictionary, from a disk
 * cache or else from the server on a background thread. _initialize derives the cache folder from
 * the list query. A cached list becomes a TDictWordListCache at once, or marks the list empty. A
 * missing list starts getListFromServer, which fetches string-comparison data, then the list,
 * writes it to the cache and hands it to listReceived. _thread doubles as the busy flag. Results
 * go to the engine's audioWordListInitFinished, but a list loaded from cache reports only
 * failures, never success.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryException;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;
import com.fenlerel.tdict.base.TDictException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class TDictWordList
{
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	
	public MSTalkingDictionaryManager.EWordState hasWord(String pWord)
	{
		MSTalkingDictionaryManager.EWordState res = MSTalkingDictionaryManager.EWordState.E_WordMissing;
		// E_WordMissing while downloading or when the server has no words. E_WordSingle when idle
		// with no cache, such as before any list has loaded.
		if (!isProcessing() && !_bListIsEmpty)
		{
			if (_cache == null) 
			{
				res = MSTalkingDictionaryManager.EWordState.E_WordSingle;
			}
			else
			{
				res = _cache.hasWord(pWord); 
			}
		}
		return res;
	}
	
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	public void initialize(MSDictEngineBase pCallback,
            String pServerURI)
	{
		_initialize(pCallback, new QBuilderByPath(pServerURI));
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	

	public void initialize(MSDictEngineBase pCallback,
            String copyright, short majorVer, short minorVer, short flags, 
            short langSource, int langTarget, String iso)
	{
		_initialize(pCallback, 
				new QBuilderByProps(copyright, iso, majorVer, minorVer, flags, langSource, langTarget));
	}
	
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	
	protected void _initialize(MSDictEngineBase callback, QueryBuilder pBuilder)
	{
		try {
			// Same base path as CGITalkingDict's wav cache, which adds wavs/ below it.
			String cacheInput = callback.getStoragePathForAudio() + FileSystemCache.cacheFolder(pBuilder.buildQueryForList());
			cacheInput = cacheInput.replace("..", ".");
			
			// create the directory for the wordlist
	        File cacheDir = new File(cacheInput);
	        cacheDir.mkdirs();
	
	        WordListFile fileCache = null;
	        try {
	        	// A FileNotFoundException means no cached list and selects the download branch
	        	// below.
	        	fileCache = new WordListFile(cacheInput);
	        } catch (FileNotFoundException e1) {
				// ok, just do nothing
			}
	        
	        // Built from the same folder. Its data goes into the cache when a list is on disk, and
	        // it is reset before a download.
	        StrCmpData strCmpData = new StrCmpData(cacheInput);
	        
	        if (fileCache != null) { 
	        	// we found something in the cache
	        	if (fileCache.isEmpty()) {
	        		// an empty word list is by default a "correct" (or not, let the caller deal with it) response
	        		_bListIsEmpty = true;
	        	} else {
	        		_cache = new TDictWordListCache(fileCache, strCmpData.get());
	        	}
	        } else {
	        	// we have no cache, try to get the word list from the server
				_callback = callback;
				// reset the string comparmizon function data
				strCmpData.reset();
				// ask the server for the string comparmization function and word list
	        	getListFromServer(pBuilder, strCmpData, WordListFile.getFullName(cacheInput));
	        }
		} catch (IOException ex) {
			// only on cache read/write failure
			callback.audioWordListInitFinished(ex);
		} catch (TDictException ex) {
			// Errors in this method reach the callback synchronously on the caller's thread,
			// unlike download errors.
			callback.audioWordListInitFinished(ex);
		} catch (DictionaryException ex) {
			callback.audioWordListInitFinished(ex);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	void getListFromServer(QueryBuilder pQueryBuilder, StrCmpData pCompareData, String pFileName)
	{
		// Only one download may run at a time; listReceived clears _thread again.
		DebugUtils.Assert(_thread == null);

		class Operation implements Runnable
		{
			private QueryBuilder	_queryBuilder;
			private StrCmpData 		_strCmpData;
			private String			_fileName;
			
			Operation(QueryBuilder pQB, StrCmpData pStr, String fileName)
			{
				_queryBuilder = pQB;
				_strCmpData = pStr;
				_fileName = fileName;
			}
			
			public void run()
			{
				Throwable throwable = null;
				String	csByName = "";
				byte[]	strCmpCode = null;

				// Removes any earlier list file before fetching, so the old list is gone whatever
				// the outcome.
				new File(_fileName).delete();
				
				try
				{
					// The string-comparison step is optional. A non-null response of another type
					// is skipped and strCmpCode stays null. Only a null type or an IOException
					// aborts before the list request.
					String strCmpQuery = _queryBuilder.buildQueryForStrCmp();
					{
						URL strCmpUrl = new URL(strCmpQuery);
						URLConnection connection = strCmpUrl.openConnection();

						int nTimeout = 3000;
						connection.setConnectTimeout(nTimeout);

						connection.connect();
						
						ResponseContentType rc = 
								new ResponseContentType(connection.getContentType());
						if (!rc.isNull())
						{
						    if (rc.isStrCmpData())
							{
								InputStream inputStream = connection.getInputStream();
						        
						      //we will reuse buffer through iterations
						        byte buffer[] = new byte [1024];

						        ByteArrayOutputStream w = new ByteArrayOutputStream();
						        
						        // save a header in front of the received data
						        byte[] header = {'S', 'O', 'R', 'T', 'R', 'S', 'C', 'S'};
						        // The stored data always starts with these 8 header bytes,
						        // followed by what the server sent.
						        w.write(header);
						        
						        int readBytes = 0;
						        while(readBytes != -1)
						        {
						            readBytes = inputStream.read(buffer); //read from inputStream to buffer
						            if(readBytes != -1)
						                w.write(buffer, 0, readBytes); //write readBytes from buffer to outputStream
						        }
						        inputStream.close();
						        strCmpCode = w.toByteArray();
						        
						        // now check the name of the srting comparmisation function
						        csByName = new String(strCmpCode,8,8);
						        DebugUtils.Assert("SORTRSCS".compareTo(csByName) != 0);
						        
						        _strCmpData.set(strCmpCode);
							}
						}
						else
						{
							// no response
							listReceived(null, null, new TDictException(4));
							// Returns so listReceived is not called a second time at the end.
							return;
						}
					}
				}
				catch (IOException ex)
				{
					listReceived(null, null, ex);
					return;
				}
				
				
				String query = _queryBuilder.buildQueryForList();
				InputStream inputStream = null;
    			File fileReceived = null;
				
				try
				{
					{
						Throwable connectionThrowable = null;

						URL url = new URL(query);
						URLConnection connection = url.openConnection();

						int nTimeout = 3000;
						connection.setConnectTimeout(nTimeout);

						try
						{
							connection.connect();
							// Assumes an empty list until an audio list arrives. Only that branch
							// clears the flag, so an empty-list response or any later error leaves
							// it true.
							_bListIsEmpty = true;
							ResponseContentType rc = 
									new ResponseContentType(connection.getContentType());
							if (!rc.isNull())
							{
							    if (rc.isAudioWordList())
							    {
							    	inputStream = connection.getInputStream();

							        fileReceived = readResponse(inputStream, _fileName);

							        _bListIsEmpty = false;
							    }
							    else
							    {
								    if (rc.isEmptyWordList())
								    {
									   // generate an empty file in the cache
									   WordListFile.writeEmptyFile(_fileName);
								    }
								    else
								    {
								    	if (rc.isPlain())
								    	{
								    		// processError always throws, and the catch below
								    		// turns that into the reported error.
								    		rc.processError(connection);
								    	}
								    	else
								    	{
								    		// Code 5 marks a response type that is neither a list,
								    		// an empty list nor plain text.
								    		connectionThrowable = new TDictException(5);
								    	}
								    }
							    }
							}
							else
							{
								// no response
								connectionThrowable = new TDictException(4);
							}
						}
						catch (IOException e)
						{
							// Connection failures report code 7 here, while CGITalkingDict uses
							// code 3.
							connectionThrowable = new TDictException(7, e.getMessage());
						}
						catch (TDictException e)
						{
							connectionThrowable = e;
						}
						finally
						{
							if (inputStream != null)
							{
								// If close throws, the outer catch reports code 7 instead of any
								// earlier error.
								inputStream.close();
								inputStream = null;
							}
						}
						throwable = connectionThrowable;
					}
				}
				catch (IOException e)
				{
					throwable = new TDictException(7, e.getMessage());
				}
				finally
				{
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (IOException e)
						{
							try
							{
								throw new TDictException(7, e.getMessage());
							}
							catch (TDictException e1)
							{
								throwable = e1;
							}
						}
					}
				}
				// Runs on the download thread. fileReceived is null unless an audio list was
				// saved.
				listReceived(fileReceived, strCmpCode, throwable);
			}
		}
		
		_thread = new Thread(new Operation(pQueryBuilder, pCompareData, pFileName));
		// send the request to the server with lowest priority
		_thread.setPriority(Thread.MIN_PRIORITY);
		_thread.start();
		
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	boolean isProcessing()
	{
		return _thread != null;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	void listReceived(File file, byte[] byFileData, Throwable throwable)
	{
		// Cleared first so hasWord stops treating the list as busy.
		_thread = null;

		// create a cache with the inputstream we got
		if (file != null && throwable == null) {
			try {
				// Built only when a file arrived without error. Failures while building it are
				// reported like download errors.
				_cache = new TDictWordListCache(file, byFileData);
			} catch (IOException e) {
				throwable = e;
			} catch (DictionaryException e) {
				throwable = e;
			} catch (TDictException e) {
				throwable = e;
			}
		}

		// notify the caller that the word list has been initialized
		if (_callback != null)
		{
			// throwable is null on success. An empty-list response also reports success but
			// creates no cache.
			_callback.audioWordListInitFinished(throwable);
		}
	}


	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

	File readResponse(InputStream inputStream, String filename) throws IOException {
		File receivedFile = new File(filename);
		
		// Creates or overwrites filename. The output is closed even if a read fails; the input is
		// closed here only on success, otherwise by the caller's finally.
		FileOutputStream outStream = new FileOutputStream(receivedFile);
		try {
			byte[] b = new byte[4096];
			int read = 0;
			while (read != -1) {
			    read = inputStream.read(b, 0, b.length);
			    if (read != -1) {
			    	outStream.write(b, 0, read);
			    }
			}
		} finally {
			outStream.close();
		}
		inputStream.close();		
		return receivedFile;
	}
	
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	protected TDictWordListCache 	_cache;
	protected MSDictEngineBase      	_callback;
	/**
	 * Set true by an empty cached list or an empty or failed download, and never reset to false by
	 * _initialize.
	 */
	protected boolean		     	_bListIsEmpty = false;
	/**
	 * Non-null while a download thread runs; hasWord reads it through isProcessing.
	 */
	protected Thread 				_thread;
}
