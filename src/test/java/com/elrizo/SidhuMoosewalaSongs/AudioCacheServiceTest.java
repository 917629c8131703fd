/*
 * Robolectric tests for the audio cache service, its workers and AudioCacheMap, run against a
 * local HTTP server that serves SONG for paths ending in .mp3 and a 404 otherwise. Each test
 * creates a fresh service and sends commands through onStartCommand. drain then runs every
 * IntentService that was started and idles the main looper, so broadcasts are recorded in events
 * as short strings. The last tests call AudioCacheMap directly to check eviction and merge rules.
 */
package com.elrizo.SidhuMoosewalaSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix for building extra keys and action names; recorded events keep only the part after
	 * it.
	 */
	private static final String P = "com.elrizo.SidhuMoosewalaSongs.";
	private static final String FROM_URI = P + "extra.FROM_URI";
	private static final String FILENAME = P + "extra.FILENAME";
	private static final byte[] SONG = "song bytes".getBytes();

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Status broadcasts carry the URI under extra.FILE next to extra.STATUS, the others
			// under FROM_URI, giving events such as "AudioCache.broadcast.STATUS_CHANGE QUEUED
			// <uri>".
			String status = intent.getStringExtra(P + "extra.STATUS");
			String uri = intent.getStringExtra(status != null ? P + "extra.FILE" : FROM_URI);
			String file = intent.getStringExtra(FILENAME);
			events.add(intent.getAction().substring(P.length()) + (status != null ? " " + status : "")
					+ (uri != null ? " " + uri : "") + (file != null ? " " + file : ""));
		}
	};
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// The cache folder is on external storage, so the service runs with that storage reported
		// as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask background work runs inline on the calling thread; idling the looper in drain
		// then delivers onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 picks a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().endsWith(".mp3");
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Content-Type is audio/mpeg in both cases, so a missing file fails only on the 404
			// status; a length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
			if (found) {
				exchange.getResponseBody().write(SONG);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// The updater's own reply action is recorded directly; the loader's and saver's reply
		// actions are not in the filter.
		filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
		// Needed because reply adds CATEGORY_DEFAULT, and a filter must hold every category an
		// intent carries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
		startService();
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives a test: take this test's receivers off it.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
		controller.destroy();
		server.stop(0);
	}

	private void startService() {
		// Only create() is called; commands go through onStartCommand directly in command().
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	private void command(String action, String extra, String value) {
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(extra, value), 0, 1);
		drain();
	}

	/** Runs every service started so far, as Android would, and delivers the broadcasts. */
	@SuppressWarnings("unchecked")
	private void drain() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		// Each started intent is run once by its own worker class, and the looper is idled after
		// each, so its reply and any services the reply leads to are handled in turn.
		while ((next = shadowOf(context).getNextStartedService()) != null) {
			try {
				Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
				Robolectric.buildIntentService(type, next).create().handleIntent();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Writes SONG to the service's own path for the URI and marks the entry DOWNLOADED at priority
	 * 5 with its flag and path set, as a finished download would.
	 */
	private String cacheItem(String name) throws Exception {
		String uri = base + name;
		String path = service.cacheMap.createPath(uri);
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), SONG);
		service.setItemPriorityStatus(uri, 5, CacheItem.Status.DOWNLOADED);
		service.setItemFlag(uri, true);
		service.cacheMap.setPath(uri, path);
		return uri;
	}

	@Test
	public void downloadsIntoTheCacheFolderOnce() throws Exception {
		String a = base + "a.mp3";
		String b = base + "b.mp3";
		assertTrue(service.queueDownload(a));
		// One URI goes through the API and one through the DOWNLOAD action, so both ways in are
		// covered.
		command("DOWNLOAD", FROM_URI, b);
		// The download notification was the last one used for the foreground, and the foreground
		// was left by the end.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).isForegroundStopped());

		for (String uri : new String[]{a, b}) {
			// For each URI the statuses must arrive in order: QUEUED, then DOWNLOADING, then
			// DOWNLOADED.
			assertTrue(events.indexOf("AudioCache.broadcast.STATUS_CHANGE QUEUED " + uri)
					< events.indexOf("AudioCache.broadcast.STATUS_CHANGE DOWNLOADING " + uri));
			assertTrue(events.indexOf("AudioCache.broadcast.STATUS_CHANGE DOWNLOADING " + uri)
					< events.indexOf("AudioCache.broadcast.STATUS_CHANGE DOWNLOADED " + uri));
			assertTrue(events.contains("AudioCache.broadcast.DOWNLOADED " + uri));
			assertTrue(service.isCached(uri));
			File file = new File(service.getFilePath(uri));
			assertEquals(service.getCacheDirectory(), file.getParent());
			assertEquals(file.getName(), service.getFileName(uri));
			assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		}
		// Two different URIs must map to two different files.
		assertNotEquals(service.getFilePath(a), service.getFilePath(b));

		events.clear();
		// Queuing a URI that is already cached is accepted, answered with ALREADY_IN_CACHE, and
		// leaves the item READY.
		assertTrue(service.queueDownload(a));
		drain();
		assertTrue(events.contains("AudioCache.broadcast.ALREADY_IN_CACHE " + a));
		assertEquals(CacheItem.Status.READY, service.getItem(a).status);
		assertFalse(service.queueDownload(""));
		// Nothing was queued, so nothing holds the download notification.
		assertTrue(shadowOf(service).isForegroundStopped());

		// The cached file is overwritten with other bytes, so the download with overwriteExisting
		// true has to fetch SONG over it.
		Files.write(new File(service.getFilePath(a)).toPath(), "old".getBytes());
		assertTrue(service.download(a, true, false, null));
		drain();
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
	}

	@Test
	public void failedDownloadIsMarkedError() {
		// The server answers 404 for any path that does not end in .mp3.
		String missing = base + "missing.ogg";
		service.queueDownload(missing);
		drain();
		assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
		assertFalse(service.isCached(missing));
		// ERROR is the last broadcast, after any status changes.
		assertTrue(events.get(events.size() - 1).startsWith("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void deleteRemovesTheFileAndKeepsTheItemReady() throws Exception {
		String uri = cacheItem("a.mp3");
		String path = service.getFilePath(uri);
		// DELETE removes the file and clears the cached mark but keeps the entry, back at READY.
		command("DELETE", FROM_URI, uri);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		assertTrue(events.contains("AudioCache.broadcast.DELETED " + uri));
	}

	@Test
	public void savedCacheIsLoadedBackByAFreshService() throws Exception {
		String uri = cacheItem("a.mp3");
		String path = service.getFilePath(uri);
		// SAVE_CACHE leads to AudioCacheSaver; drain runs it, and the service then reports SAVED
		// with the file name.
		command("SAVE_CACHE", FILENAME, "songs");
		assertTrue(events.contains("AudioCache.broadcast.SAVED songs"));
		assertTrue(context.getFileStreamPath("songs").exists());

		controller.destroy();
		// Clears the map registered in memory under "songs", so the load below has to read the
		// file.
		AudioCacheService.putCacheMap("songs", null);
		startService();
		assertFalse(service.hasItem(uri));
		service.openCache("songs", false);
		command("LOAD_CACHE", FILENAME, "songs");
		assertTrue(events.contains("AudioCache.broadcast.LOADED songs"));
		assertTrue(service.isCached(uri));
		assertEquals(path, service.getFilePath(uri));
		// Priority 5 from cacheItem survives the round trip through write and read.
		assertEquals(5, service.getItem(uri).priority);
	}

	@Test
	public void loadingAMissingOrUnreadableCacheIsAnError() throws Exception {
		// A missing file and a one-byte file that cannot supply the four bytes readInt needs each
		// produce exactly one ERROR broadcast.
		command("LOAD_CACHE", FILENAME, "none");
		assertEquals(1, events.size());
		assertTrue(events.get(0).startsWith("AudioCache.broadcast.ERROR"));

		try (OutputStream out = context.openFileOutput("broken", 0)) {
			out.write(1);
		}
		command("LOAD_CACHE", FILENAME, "broken");
		assertEquals(2, events.size());
		assertTrue(events.get(1).startsWith("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void mergeAndDeleteLoadAbsorbsTheOtherCacheFile() throws Exception {
		String kept = cacheItem("a.mp3");
		// A second cache file, written with AudioCacheMap.write, holding one downloaded entry.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setDownloaded(base + "b.mp3", true);
		try (OutputStream out = new FileOutputStream(context.getFileStreamPath("old"))) {
			other.write(out);
		}
		Intent load = new Intent(context, AudioCacheLoader.class).putExtra(FILENAME, "old")
				.putExtra(P + "extra.MERGE_AND_DELETE", true);
		Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
		drain();
		assertTrue(events.contains("AudioCache.broadcast.LOADED old"));
		// Both the existing entry and the merged one are cached, the old file is gone, and a
		// notfound_ preference is set for its name.
		assertTrue(service.isCached(kept));
		assertTrue(service.isCached(base + "b.mp3"));
		assertFalse(context.getFileStreamPath("old").exists());
		assertTrue(context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String uri = base + "a.mp3";
		service.openCache("first", false);
		drain();
		// A download is queued for "first", and "second" is opened before it runs; the finished
		// download must then be recorded in "first" through AudioCacheUpdater rather than in the
		// open map.
		service.queueDownload(uri);
		service.openCache("second", false);
		drain();
		assertFalse(service.hasItem(uri));
		assertTrue(events.contains("AudioCacheUpdater.broadcast.SAVED " + uri));
		assertTrue(events.contains("AudioCache.broadcast.DOWNLOADED " + uri));

		// Drops the in-memory "first", so reopening it reads the file the updater saved.
		AudioCacheService.putCacheMap("first", null);
		service.openCache("first", false);
		drain();
		assertTrue(service.isCached(uri));
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
	}

	@Test
	public void boundClientHearsStatusChanges() {
		// The binder hands back the service itself, used here only through AudioCacheApi.
		AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		List<String> heard = new ArrayList<>();
		api.setStatusListener((uri, status) -> heard.add(uri + " " + status));
		api.setItemPriorityStatus("u", 3, CacheItem.Status.QUEUED);
		api.setItemStatus("u", CacheItem.Status.CANCELLED);
		// The listener hears both changes in order, and the first call created the item.
		assertEquals("[u QUEUED, u CANCELLED]", heard.toString());
		assertTrue(api.hasItem("u"));
		assertEquals(3, api.getItem("u").priority);
		assertFalse(api.hasItem("v"));
	}

	@Test
	public void fullMapDropsTheLowestPriorityOldestFirstWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 3. first (downloaded, with a file, priority 0), high=1 and second=0 fill the
		// map. Adding third makes four entries, and the oldest lowest entry other than third is
		// first, so first is dropped and its file deleted. Adding fourth then drops second, which
		// has no file, so the listener is not called again.
		AudioCacheMap map = new AudioCacheMap(3, (uri, path, ok) -> deleted.add(uri + " " + ok));
		File file = File.createTempFile("song", ".mp3");
		map.setDownloaded("first", true);
		map.setPath("first", file.getPath());
		map.setPriority("high", 1);
		map.setPriority("second", 0);
		map.setPriority("third", 0);
		assertEquals("[first true]", deleted.toString());
		assertFalse(file.exists());
		map.setPriority("fourth", 0);
		assertFalse(map.contains("second"));
		assertTrue(map.contains("high") && map.contains("third") && map.contains("fourth"));
		assertEquals(1, deleted.size());
	}

	@Test
	public void mergeTakesMissingAndDownloadedEntries() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		AudioCacheMap other = new AudioCacheMap(10, null);
		// "both" is not downloaded here but is downloaded there, so it is replaced; "kept" is
		// downloaded here, so it stays; "new" is missing here, so it is copied even though it is
		// not downloaded.
		map.setPath("both", "mine");
		map.setDownloaded("kept", true);
		map.setPath("kept", "mine");
		other.setDownloaded("both", true);
		other.setPath("both", "theirs");
		other.setPath("kept", "theirs");
		other.setPath("new", "theirs");
		map.merge(other);
		assertEquals("theirs", map.getPath("both"));
		assertTrue(map.isCached("both"));
		assertEquals("mine", map.getPath("kept"));
		assertEquals("theirs", map.getPath("new"));
	}
}
