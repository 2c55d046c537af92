/*
 * Plays wav audio with Android's MediaPlayer, either from an existing file or by first streaming
 * bytes into a file. The streaming path needs startPlaying, then any number of writeBuffer calls,
 * then stopPlaying, which closes the file and plays it. The two fields carry the open file between
 * these calls. Every IOException is rethrown as a TDictException with code 3 and the original
 * message.
 */
package com.fenlerel.tdict.local;

import android.media.MediaPlayer;

import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.TDictException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MSPlayerAndroid implements MSPlayerInterface
{
    public void playFile(String filename) throws TDictException
    {
        // Created outside the try so the catch can release it when setup fails.
        MediaPlayer mp = new MediaPlayer();
        try
        {
            File audio = new File(filename);
            // MediaPlayer.start() returns as soon as playback begins, so this method returns
            // before the audio ends; the player is released when the audio ends.
            FileInputStream in = new FileInputStream(audio);
            try
            {
                mp.setDataSource(in.getFD());
            }
            finally
            {
                // MediaPlayer keeps its own reference to the descriptor after setDataSource, so
                // the stream can be closed right away.
                in.close();
            }
            mp.setOnCompletionListener(MediaPlayer::release);
            // prepare() is synchronous, so decoding setup happens on the calling thread before
            // start().
            mp.prepare();
            mp.start();
        }
        catch (IOException ex)
        {
            mp.release();
            throw new TDictException(3, ex.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    public void startPlaying(String filename) throws TDictException
    {
        try
        {
            _tmpFile = new File(filename);
            // deleteOnExit removes the file only when the virtual machine exits normally, so it
            // stays readable for the playFile call in stopPlaying.
            _tmpFile.deleteOnExit();
            // Creates or truncates the file; everything written until stopPlaying becomes the
            // audio that is played.
            _outStream = new FileOutputStream(_tmpFile);
        }
        catch (IOException e)
        {
            throw new TDictException(3, e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    public void stopPlaying() throws TDictException
    {
        try
        {
            // Requires a prior successful startPlaying; otherwise _outStream is null or already
            // closed.
            _outStream.close();
        }
        catch (IOException e)
        {
            throw new TDictException(3, e.getMessage());
        }
        // Plays the file just written. playFile returns once playback starts, so stopPlaying does
        // not wait for the audio to end.
        playFile(_tmpFile.getAbsolutePath());
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    public void writeBuffer(byte[] buffer, int size) throws TDictException
    {
        try
        {
            // Writes the first size bytes of buffer, so size must be between 0 and buffer.length.
            _outStream.write(buffer, 0, size);
        }
        catch (IOException e)
        {
            throw new TDictException(3, e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    protected FileOutputStream  _outStream;
    protected File              _tmpFile;
}
