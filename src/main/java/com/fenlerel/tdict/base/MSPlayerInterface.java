/*
 * Declares the player the talking dictionary plays through, either a finished file or a file
 * written while it plays, with each step able to fail with TDictException.
 */
package com.fenlerel.tdict.base;

/**
 * Plays audio files: a whole file at once, or one written piece by piece between startPlaying and
 * stopPlaying.
 */
public interface MSPlayerInterface
{
	void playFile(String filename) throws TDictException;

	/**
	 * Begins a file to be played that writeBuffer fills and stopPlaying ends.
	 */
	void startPlaying(String filename) throws TDictException;

	void writeBuffer(byte[] buffer, int size) throws TDictException;

	void stopPlaying() throws TDictException;
}
