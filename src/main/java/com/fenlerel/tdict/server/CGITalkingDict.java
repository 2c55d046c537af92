/*
 * Pronounces words using audio fetched over HTTP and kept as wav files in a per-dictionary cache
 * folder. The constructor picks a QueryBuilder, by path or by dictionary properties. It yields
 * both the list query, which names the cache folder, and the sound query for each word. sayWord
 * plays a cached file directly through the player given to setPlayer. Otherwise it starts a
 * low-priority thread that downloads the wav and streams it into the player, which writes it to
 * the cache path and plays it. That thread reports the outcome through the callback remembered by
 * sayWord. Constructing an instance clears the wav cache, so cached sounds last only as long as
 * one instance.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CGITalkingDict implements TDictInterface
{
    ///
    private static String getWavCachePath(String storageForAudioPath, QueryBuilder qBuilder)
    {
        // The folder name comes from the list query, so one dictionary always maps to the same
        // folder. The replace collapses each ".." pair to one dot, turning "a..b" into "a.b".
        String cacheFolder = FileSystemCache.cacheFolder(qBuilder.buildQueryForList());
        String path = storageForAudioPath + cacheFolder;
        path = path.replace("..", ".");

        // Uses the same base path TDictWordList computes for its word list, with wavs/ appended.
        path = path + "wavs/";
        return path;
    }

    ///
    private static boolean isInsideFolder(File file, String folder)
    {
        try
        {
            // Both paths are canonicalized so ".." segments and symlinks in the word are resolved
            // before comparing. The trailing separator stops a sibling such as /x/wavs2/a.wav from
            // matching the base /x/wavs.
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            // If either path cannot be resolved, the file counts as outside and sayWord refuses it
            // with code 3.
            return false;
        }
    }

    ///
    private static void initWavCache(String storageForAudioPath, QueryBuilder qBuilder)
    {
        String path = getWavCachePath(storageForAudioPath, qBuilder);

        // Drops sounds cached under an earlier instance, then recreates the folder so downloads
        // have somewhere to go.
        FileSystemCache.clear(path);

        File cacheDir = new File(path);
        cacheDir.mkdirs();
    }

    ///
    public static CGITalkingDict searchForDictionary(MSDictEngineBase callback,
                                                     String dataSetPath)
    {
        // Always returns a new instance, never null.
        return new CGITalkingDict(callback, dataSetPath);
    }

    ///
    public static CGITalkingDict searchForDictionary(MSDictEngineBase callback,
                                                     String copyright, short majorVer, short minorVer, short flags, short langSource,
                                                     int langTarget, String iso)
    {
        return new CGITalkingDict(callback, copyright, majorVer, minorVer, flags, langSource,
                langTarget, iso);
    }

    ///
    public CGITalkingDict(MSDictEngineBase callback, String dataSetPath)
    {
        _qBuilder = new QBuilderByPath(dataSetPath);

        // Construction touches the file system: the wav cache is emptied every time a dictionary
        // is created.
        String path = callback.getStoragePathForAudio();
        initWavCache(path, _qBuilder);
    }

    ///
    public CGITalkingDict(MSDictEngineBase callback,String copyright, short majorVer, short minorVer, short flags, short langSource, int langTarget, String iso)
    {
        _qBuilder = new QBuilderByProps(copyright, iso, majorVer, minorVer, flags, langSource,
                langTarget);

        String path = callback.getStoragePathForAudio();
        initWavCache(path, _qBuilder);

    }

    ///
    void playSoundFromServer(String pURL, String filePath)
    {
        class Operation implements Runnable
        {
            String _query;
            String _fileName;

            Operation(String query, String fileName)
            {
                _query = query;
                _fileName = fileName;
            }

            public void run()
            {
                InputStream inStream = null;
                TDictException dictException = null;
                try
                {
                    URL url = new URL(_query);
                    URLConnection connection = url.openConnection();
                    // The 3000 ms limit applies to connecting only; reads use the connection's
                    // default.
                    int nTimeout = 3000;
                    connection.setConnectTimeout(nTimeout);

                    connection.connect();

                    // The content type decides the outcome. A null type, or anything other than
                    // wav or plain text, fails with code 4. processError always throws, so only a
                    // wav response continues past this block.
                    ResponseContentType rc = new ResponseContentType(connection.getContentType());
                    if (rc.isNull())
                    {
                        throw new TDictException(4);
                    }
                    if (!rc.isWAV())
                    {
                        if (!rc.isPlain())
                        {
                            throw new TDictException(4);
                        }
                        // a plain text response carries the server's error message
                        rc.processError(connection);
                    }

                    // Get the input stream from the connection
                    inStream = connection.getInputStream();

                    // Create the output stream to write the data to the file
                    byte[] b = new byte[4096];
                    int read = 0;
                    // _fileName is the cache file path, so a completed download stays cached and
                    // later calls play it directly.
                    mPlayer.startPlaying(_fileName);
                    try
                    {
                        // Bytes are forwarded chunk by chunk as they arrive, up to 4096 at a time.
                        while (read != -1)
                        {
                            read = inStream.read(b);
                            if (read != -1)
                            {
                                mPlayer.writeBuffer(b, read);
                            }
                        }
                    }
                    finally
                    {
                        // In finally so the file is closed even when a read fails partway;
                        // stopPlaying then plays whatever was written.
                        mPlayer.stopPlaying();
                    }
                }
                catch (IOException e)
                {
                    dictException = new TDictException(3, e.getMessage());
                }
                catch (TDictException e)
                {
                    dictException = e;
                }
                finally
                {
                    if (inStream != null)
                    {
                        try
                        {
                            inStream.close();
                        }
                        catch (IOException e)
                        {
                            // A close failure replaces any earlier error as the reported one.
                            dictException = new TDictException(3, e.getMessage());
                        }
                    }
                }
                // Called with null on success, so the callback hears from this thread whether or
                // not playback succeeded.
                playingFinished(dictException);
            }
        }

        // Each call starts a new thread and overwrites _thread; earlier downloads keep running.
        _thread = new Thread(new Operation(pURL, filePath));
        _thread.setPriority(Thread.MIN_PRIORITY);
        _thread.start();
    }

    ///
    void playingFinished(Throwable exception)
    {
        // Runs on the download thread, so the callback is invoked off the caller's thread.
        _thread = null;
        if (_callback != null)
        {
            // we forward the error to the client
            _callback.audioPlayingFinished(exception);
        }
    }

    ///
    public void sayWord(MSDictEngineBase callback, String word) throws TDictException
    {
        // remember the given callback
        _callback = callback;

        // Checked before any file work, so a missing player fails at once with code 1.
        if (mPlayer == null) {
            throw new TDictException(1);
        }

        // try to load the word from cache
        String cacheDir = getWavCachePath(callback.getStoragePathForAudio(), _qBuilder);
        // The word becomes the file name, so "cat" maps to <cacheDir>cat.wav.
        String path = cacheDir + word;
        String fileName = path + ".wav";

        File wavFile = new File(fileName);
        // A word containing path parts such as "../" resolves outside the cache folder and is
        // refused with code 3, reporting the file name.
        if (!isInsideFolder(wavFile, cacheDir))
        {
            throw new TDictException(3, fileName);
        }
        // A cached file is started and completion is reported at once, even though playback goes
        // on after playFile returns.
        if (wavFile.exists())
        {
            // we found a .wav in the cache
            mPlayer.playFile(wavFile.getAbsolutePath());
            
            if (callback != null) {
                callback.audioPlayingFinished(null);
            }
        }
        else
        {
            // The builder appends this after outFmt, giving "...&outFmt=wav&wordId=cat". The
            // download goes to fileName, so the next sayWord for the word finds it in the cache.
            String command = _qBuilder.buildQueryForSound("=wav&", word);
            playSoundFromServer(command, fileName);
        }
    }

    @Override
    public void setPlayer(MSPlayerInterface player)
    {
    	// Must be called before sayWord, on every new instance.
    	mPlayer = player;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    protected Thread                _thread;
    /**
     * Set by sayWord and read by the download thread when it finishes.
     */
    protected MSDictEngineBase       _callback;
    protected MSPlayerInterface      mPlayer = null;
    /**
     * Chosen once in the constructor; it fixes both the cache folder and the sound queries.
     */
    protected QueryBuilder          _qBuilder;
}
