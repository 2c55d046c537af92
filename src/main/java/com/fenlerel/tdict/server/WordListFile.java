/*
 * Indexes a newline-separated UTF-8 word file in one streaming pass, keeping for each distinct
 * word only its starting byte offset, plus a bit for words repeated on adjacent lines. Later calls
 * open the file with RandomAccessFile to read a span of words: findWord uses this for a binary
 * search, and getWords uses it to fill a display window with words and their single or multiple
 * states. Every offset and count comes from that first pass, so the file must not change
 * afterwards.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager.EWordState;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;

/**
 * A cached audio word list: the server's list as it came, UTF-8, one word a line, in the
 * StrComparatorV2 order. A word on two or more lines in a row is E_WordMultiple, once
 * E_WordSingle. Positions count distinct words; only their file offsets are kept in memory, and
 * the words are read from the file when asked for.
 */
public class WordListFile
{
	/**
	 * Found by findWord: the position where the word is or would be (-1: the list is empty), and
	 * its position when it is there (else -1).
	 */
	public static class FindWordResult
	{
		public long _nNearestPos = -1;
		public long _nFoundPos = -1;
	}

	/**
	 * The number of distinct words.
	 */
	public int _nWordsCount;

	/**
	 * The list cached in cacheFolder; FileNotFoundException when there is none.
	 */
	public WordListFile(String cacheFolder) throws IOException
	{
		this(new File(getFullName(cacheFolder)));
	}

	public WordListFile(File file) throws IOException
	{
		_file = file;
		// one pass: where each distinct word starts, and which words are on more lines in a row
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try
		{
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			byte[] last = null;
			long offset = 0, start = 0;
			// offset is the index of the byte just read, and the loop makes one more pass for the
			// -1 end marker, so a last line with no trailing newline is still flushed as a word.
			for (int b = 0; b != -1; offset++)
			{
				b = in.read();
				if (b != '\n' && b != -1)
					line.write(b);
				else
				{
					byte[] word = line.toByteArray();
					// Empty lines are skipped without resetting last, so the lines "a", "", "a"
					// still count as one word marked multiple.
					if (word.length > 0)
					{
						if (Arrays.equals(word, last))
							_multiple.set(_nWordsCount - 1);
						else
							setStart(_nWordsCount++, start);
						last = word;
					}
					line.reset();
					// The next line begins right after this newline; for "ab\ncd" the newline is
					// at offset 2, so "cd" starts at 3.
					start = offset + 1;
				}
			}
			// The extra entry after the last word lets read get any span's byte length as
			// _starts[to] - _starts[from], even when to equals _nWordsCount.
			setStart(_nWordsCount, file.length());
		}
		finally
		{
			in.close();
		}
	}

	public static String getFullName(String cacheFolder)
	{
		return new File(cacheFolder, "wordlist").getPath();
	}

	/**
	 * Writes a list without words.
	 */
	public static void writeEmptyFile(String fileName) throws IOException
	{
		new FileOutputStream(fileName).close();
	}

	public boolean isEmpty()
	{
		return _nWordsCount == 0;
	}

	/**
	 * Binary search in strCmp's order. A list that cannot be read is taken as empty.
	 */
	public FindWordResult findWord(String word, StrComparatorV2 strCmp)
	{
		FindWordResult res = new FindWordResult();
		if (isEmpty())
			return res;
		int first = 0, last = _nWordsCount - 1;
		try
		{
			while (first <= last)
			{
				int middle = (first + last) / 2;
				int relation = strCmp.Strcmp(word.getBytes(), read(middle, middle + 1)[0].getBytes(), false, false);
				if (relation == 0)
				{
					res._nFoundPos = middle;
					// On a hit, first is set to the hit so nearest equals found. On a miss the
					// loop ends with first past last, at the insertion point: searching "b" in [a,
					// c] probes a (first becomes 1), then c (last becomes 0), and leaves 1.
					first = middle;
					break;
				}
				if (relation < 0)
					last = middle - 1;
				else
					first = middle + 1;
			}
		}
		catch (IOException e)
		{
			return new FindWordResult();
		}
		res._nNearestPos = first;
		return res;
	}

	/**
	 * Fills count entries with the words from pos on and their states. Entries past the list's end
	 * repeat its last word, so a window longer than the list stays in order.
	 */
	public void getWords(long pos, int count, WordListCache.DataType[] words) throws IOException
	{
		// The span is clipped to the list's end. With 5 words, pos 3 and count 4, words 3 and 4
		// are read, and entries 2 and 3 both repeat word 4 with its state.
		String[] read = read((int)pos, (int)Math.min(pos + count, _nWordsCount));
		for (int i = 0; i < count; i++)
		{
			int k = Math.min(i, read.length - 1);
			words[i]._word = read[k];
			words[i]._state = _multiple.get((int)pos + k) ? EWordState.E_WordMultiple : EWordState.E_WordSingle;
		}
	}

	/**
	 * The distinct words from position from to before position to, read in one piece.
	 */
	String[] read(int from, int to) throws IOException
	{
		byte[] bytes = new byte[(int)(_starts[to] - _starts[from])];
		RandomAccessFile f = new RandomAccessFile(_file, "r");
		try
		{
			f.seek(_starts[from]);
			f.readFully(bytes);
		}
		finally
		{
			f.close();
		}
		String[] words = new String[to - from];
		int n = 0;
		// Empty and repeated adjacent lines are dropped here just as the constructor dropped them,
		// so each distinct word fills one slot of the to - from entries.
		for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n"))
			if (line.length() > 0 && (n == 0 || !line.equals(words[n - 1])))
				words[n++] = line;
		return words;
	}

	private void setStart(int i, long start)
	{
		if (i == _starts.length)
			_starts = Arrays.copyOf(_starts, 2 * i);
		_starts[i] = start;
	}

	private final File _file;
	/* where each distinct word starts in the file, then the file's length */
	private long[] _starts = new long[16];
	private final BitSet _multiple = new BitSet();
}
