/*
 * Declares what the engine needs from a talking dictionary: a player to play through and words to
 * say, with each word's end reported back to the MSDictEngineBase callback.
 */
package com.fenlerel.tdict.base;

import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;

/**
 * A talking dictionary: says words through the player it is given.
 */
public interface TDictInterface
{
	/**
	 * Plays the word, or starts fetching it; the end is reported to callback.audioPlayingFinished.
	 */
	void sayWord(MSDictEngineBase callback, String word) throws TDictException;

	void setPlayer(MSPlayerInterface player);
}
