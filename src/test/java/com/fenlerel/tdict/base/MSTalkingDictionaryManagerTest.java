/*
 * Runs MSTalkingDictionaryManager against audio served by StandInServer. It covers loading the
 * word list from the server and then from disk, building the server base from a system property,
 * downloading, playing and caching a word, and searching a long list read from the cache. The
 * Engine subclass turns worker-thread callbacks into queue entries, with OK standing for success.
 * next waits up to 10 s for one entry, so each manager call is paired with exactly one report.
 * cacheFolder gives the folder under the engine's audio storage path, so tests can check or
 * pre-fill its files.
 */
package com.fenlerel.tdict.base;

import static com.fenlerel.tdict.base.MSTalkingDictionaryManager.EWordState.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.local.MSPlayerAndroid;
import com.fenlerel.tdict.server.QBuilderByPath;
import com.fenlerel.tdict.server.WordListFile;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/**
 * The talking dictionary against the stand-in audio server: word lists, word states and spoken words.
 */
@RunWith(RobolectricTestRunner.class)
public class MSTalkingDictionaryManagerTest
{
	/**
	 * Queues cannot hold null, so success is this shared instance, checked with assertSame.
	 */
	static final Throwable OK = new Throwable("no error");

	/** Hands the talking dictionary's reports, which come on worker threads, to the test. */
	static class Engine extends MSDictEngineBase
	{
		/**
		 * Filled from worker threads and drained by next; a blocking queue lets the test wait
		 * without polling.
		 */
		final BlockingQueue<Throwable> lists = new LinkedBlockingQueue<Throwable>();
		final BlockingQueue<Throwable> plays = new LinkedBlockingQueue<Throwable>();

		Engine()
		{
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public void audioWordListInitFinished(Throwable exception)
		{
			lists.add(exception == null ? OK : exception);
		}

		@Override
		public void audioPlayingFinished(Throwable exception)
		{
			plays.add(exception == null ? OK : exception);
		}
	}

	HttpServer server;
	String path;
	Engine engine;

	@Before
	public void setUp() throws Exception
	{
		server = StandInServer.start(0, new File("stubs/data"));
		path = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/playN?db=sample";
		engine = new Engine();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	static Throwable next(BlockingQueue<Throwable> reports) throws InterruptedException
	{
		Throwable t = reports.poll(10, TimeUnit.SECONDS);
		assertNotNull("no report", t);
		return t;
	}

	/** The cache folder of a data set, as the talking dictionary derives it. */
	String cacheFolder(String dataSetPath)
	{
		return engine.getStoragePathForAudio() +
				FileSystemCache.cacheFolder(new QBuilderByPath(dataSetPath).buildQueryForList()).replace("..", ".");
	}

	/** The sample list: apple, cat twice, dog; the server's order puts capitals with small letters. */
	static void assertSampleStates(MSTalkingDictionaryManager m)
	{
		assertEquals(E_WordSingle, m.hasWord("apple"));
		// Upper case still finds both cat entries.
		assertEquals(E_WordMultiple, m.hasWord("CAT"));
		assertEquals(E_WordSingle, m.hasWord("dog"));
		assertEquals(E_WordMissing, m.hasWord("house"));
		// aardvark and zebra fall before and after the whole list, covering both ends of the
		// search.
		assertEquals(E_WordMissing, m.hasWord("aardvark"));
		assertEquals(E_WordMissing, m.hasWord("zebra"));
	}

	@Test
	public void listComesFromTheServerThenFromTheCache() throws Exception
	{
		MSTalkingDictionaryManager m = new MSTalkingDictionaryManager();
		m.mainDictionaryChanged(engine, path);
		// The list arrives asynchronously, so states are checked only after its report.
		assertSame(OK, next(engine.lists));
		assertSampleStates(m);

		server.stop(0);
		MSTalkingDictionaryManager cached = new MSTalkingDictionaryManager();
		// With the server stopped, the list comes from the cached file and is there without
		// waiting for a report.
		cached.mainDictionaryChanged(engine, path);
		assertSampleStates(cached);
	}

	@Test
	public void propertiesReachTheServerBase() throws Exception
	{
		// Sets the server base; the finally clears it so other tests use the default.
		System.setProperty("tdict.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/");
		try
		{
			MSTalkingDictionaryManager m = new MSTalkingDictionaryManager();
			// Names the dictionary by its properties and "sample" instead of a path.
			m.mainDictionaryChanged(engine, "(c) Sample", (short)1, (short)0, (short)0, (short)0, 0, "sample");
			assertSame(OK, next(engine.lists));
			assertSampleStates(m);
		}
		finally
		{
			System.clearProperty("tdict.server");
		}
	}

	@Test
	public void sayWordDownloadsPlaysAndCaches() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MSTalkingDictionaryManager m = new MSTalkingDictionaryManager();
		m.mainDictionaryChanged(engine, path);
		next(engine.lists);
		m.sayWord(engine, "cat");
		// With no player set, sayWord reports a TDictException with code 1.
		assertEquals(1, ((TDictException)next(engine.plays)).getCode());

		m.setPlayer(new MSPlayerAndroid());
		m.sayWord(engine, "cat");
		assertSame(OK, next(engine.plays));
		// the player is released when the word has been said
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowMainLooper().idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// The downloaded file must be stored byte for byte in the cache under wavs.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/audio/sample/cat.wav").toPath()),
				Files.readAllBytes(new File(cacheFolder(path), "wavs/cat.wav").toPath()));
		// house is not in the list, so the report has code 8 and a message naming the word.
		m.sayWord(engine, "house");
		TDictException e = (TDictException)next(engine.plays);
		assertEquals(8, e.getCode());
		assertEquals("No audio for the word house.", e.getMessage());

		server.stop(0);
		// Served from the cache although the server is down.
		m.sayWord(engine, "cat");
		assertSame(OK, next(engine.plays));
		m.sayWord(engine, "dog");
		// 3 (no connection) or 4 (a kept-alive connection that gives no response)
		assertTrue(next(engine.plays) instanceof TDictException);
	}

	@Test
	public void lastWordOfAListLongerThanTheWindowIsFound() throws Exception
	{
		// The list for "long" is written straight into the cache as 300 lines, w000 to w299, so
		// the manager reads it from there.
		String longList = path.replace("sample", "long");
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < 300; i++)
			words.append(String.format("w%03d\n", i));
		new File(cacheFolder(longList)).mkdirs();
		Files.write(new File(WordListFile.getFullName(cacheFolder(longList))).toPath(), words.toString().getBytes());

		MSTalkingDictionaryManager m = new MSTalkingDictionaryManager();
		m.mainDictionaryChanged(engine, longList);
		// w299 is checked both before and after w000, so finding it does not depend on an earlier
		// lookup; w300, just past the end, is missing.
		assertEquals(E_WordSingle, m.hasWord("w299"));
		assertEquals(E_WordSingle, m.hasWord("w000"));
		assertEquals(E_WordSingle, m.hasWord("w299"));
		assertEquals(E_WordMissing, m.hasWord("w300"));
	}
}
