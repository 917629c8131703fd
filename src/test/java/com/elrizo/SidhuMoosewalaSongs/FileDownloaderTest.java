/*
 * Robolectric tests for the FileDownloader intent service, run against a JDK HttpServer on a free
 * loopback port. Each request is an intent whose extras name the source URL and the target path.
 * The service downloads on the test thread and reports through local broadcasts, which a receiver
 * collects in order. Helpers serve fixed responses while recording the Accept header, run one
 * fresh service per intent, and filter the collected broadcasts by action.
 */
package com.elrizo.SidhuMoosewalaSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String EXTRA = "com.elrizo.SidhuMoosewalaSongs.extra.";
	private static final String FROM = EXTRA + "FROM_URI";
	private static final String TO = EXTRA + "TO_PATH";
	private static final String BROADCAST = "com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.";
	private static final String CANCEL = "com.elrizo.SidhuMoosewalaSongs.FileDownloader.action.CANCEL";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<String>());
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;
	private File dir;
	/**
	 * Set by the test thread and read by the cancel handler on a server thread, hence volatile.
	 */
	private volatile FileDownloader running;

	@Before
	public void setUp() throws IOException {
		dir = new File(context.getCacheDir(), "dl");
		// mkdirs returns false if the directory already exists, so this also checks that each test
		// starts from a fresh directory.
		assertTrue(dir.mkdirs());
		// Port 0 lets the system pick a free port, which is read back through getAddress when
		// building URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		IntentFilter filter = new IntentFilter();
		// An intent matches only if every one of its categories is in the filter, so the default
		// category is added to let broadcasts carrying it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
			filter.addAction(BROADCAST + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		server.stop(0);
	}

	@Test
	public void downloadsFilesAndBroadcastsProgress() throws Exception {
		byte[] song = bytes(3000, 7);
		byte[] other = bytes(5000, 13);
		String songUrl = serve("/song.mp3", 200, "audio/mpeg", song);
		String otherUrl = serve("/other.bin", 200, "application/octet-stream", other);
		File songFile = new File(dir, "song.mp3");
		File otherFile = new File(dir, "other.bin");

		for (String url : new String[] {songUrl, otherUrl}) {
			File to = url.equals(songUrl) ? songFile : otherFile;
			// The Accept header extra is sent on the request and text/html is refused. The custom
			// extra must come back unchanged on every broadcast for that download.
			run(request(url, to).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")))
				.putExtra("custom", "tag " + url));
		}

		assertArrayEquals(song, Files.readAllBytes(songFile.toPath()));
		assertArrayEquals(other, Files.readAllBytes(otherFile.toPath()));
		assertEquals(Arrays.asList("audio/*", "audio/*"), acceptHeaders);
		// Each of the three stages is broadcast once per download, in request order, so index 0
		// belongs to the song and index 1 to the other file.
		for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED"}) {
			List<Intent> sent = broadcasts(name);
			assertEquals(name, 2, sent.size());
			for (int i = 0; i < 2; i++) {
				String url = i == 0 ? songUrl : otherUrl;
				assertEquals(name, "tag " + url, sent.get(i).getStringExtra("custom"));
				assertEquals(name, url, sent.get(i).getStringExtra(FROM));
			}
		}
		assertEquals(songFile.getAbsolutePath(), broadcasts("DOWNLOADING").get(0).getStringExtra(TO));
		assertEquals(otherFile.getAbsolutePath(), broadcasts("DOWNLOADED").get(1).getStringExtra(TO));
		// The other file's single progress broadcast reports 5000 of 5000 bytes.
		Intent progress = broadcasts("PROGRESS").get(1);
		assertEquals(other.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", -1));
		assertEquals(other.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", -1));
	}

	@Test
	public void directoryTargetGetsGuessedFileName() throws Exception {
		byte[] song = bytes(2000, 3);
		String url = serve("/song.mp3", 200, "audio/mpeg", song);

		// Passing the directory itself as the target makes the service choose a file name inside
		// it.
		run(request(url, dir));

		// URLUtil.guessFileName names the file after the URL.
		File guessed = new File(dir, "song.mp3");
		assertArrayEquals(song, Files.readAllBytes(guessed.toPath()));
		assertEquals(guessed.getAbsolutePath(), broadcasts("DOWNLOADED").get(0).getStringExtra(TO));
	}

	@Test
	public void existingFileIsKeptWithoutOverwrite() throws Exception {
		String url = serve("/song.mp3", 200, "audio/mpeg", bytes(2000, 3));
		File existing = new File(dir, "song.mp3");
		Files.write(existing.toPath(), "old".getBytes("UTF-8"));

		// With overwrite off and the file present, no request is made (no Accept header is
		// recorded) and nothing is written. DOWNLOADED is sent for the existing path with no
		// DOWNLOADING before it.
		run(request(url, existing).putExtra(EXTRA + "OVERWRITE", false));

		assertEquals("old", new String(Files.readAllBytes(existing.toPath()), "UTF-8"));
		assertTrue(acceptHeaders.isEmpty());
		assertEquals(existing.getAbsolutePath(), broadcasts("DOWNLOADED").get(0).getStringExtra(TO));
		assertTrue(broadcasts("DOWNLOADING").isEmpty());
	}

	@Test
	public void httpErrorAndUnacceptableTypeGiveErrorAndNoFile() throws Exception {
		String missing = serve("/missing.mp3", 404, "text/plain", "not found".getBytes("UTF-8"));
		// This type carries a charset parameter, yet the text/html entry still rejects it.
		String page = serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));

		for (String url : new String[] {missing, page}) {
			received.clear();
			File to = new File(dir, "out.mp3");
			run(request(url, to)
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));

			List<Intent> errors = broadcasts("ERROR");
			assertEquals(url, 1, errors.size());
			assertFalse(url, errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
			assertTrue(url, broadcasts("DOWNLOADED").isEmpty());
			assertFalse(url, to.exists());
		}
	}

	@Test
	public void requestWithoutSourceGivesInvalidParametersError() {
		// Only the target extra is given, so the missing source URL yields the invalid-parameters
		// message.
		run(new Intent(context, FileDownloader.class).putExtra(TO, new File(dir, "x.mp3").getPath()));

		List<Intent> errors = broadcasts("ERROR");
		assertEquals(1, errors.size());
		assertEquals(context.getString(R.string.error_invalid_parameters),
			errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void cancelMidDownloadRemovesPartialFile() throws Exception {
		final byte[] big = bytes(3 * 1024 * 1024, 5);
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/big.mp3";
		server.createContext("/big.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, big.length);
			// The cancel arrives after the headers are sent but before any body byte. It goes
			// through the running instance with start id 2 and names the same URL, so it targets
			// this download.
			running.onStartCommand(new Intent(CANCEL).putExtra(FROM, url), 0, 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(big);
			} catch (IOException clientHungUp) {
				// expected: the client stops reading after the cancel
			}
		});
		File to = new File(dir, "big.mp3");
		IntentServiceController<FileDownloader> controller =
			Robolectric.buildIntentService(FileDownloader.class, request(url, to)).create();
		// Stored before handleIntent so the handler thread can reach the instance once the request
		// arrives.
		running = controller.get();

		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		// A cancel must broadcast CANCELLED, never DOWNLOADED, and remove what was written so far.
		assertFalse(broadcasts("CANCELLED").isEmpty());
		assertTrue(broadcasts("DOWNLOADED").isEmpty());
		assertFalse(to.exists());
		controller.destroy();
	}

	/**
	 * Registers a handler that records the request's Accept header and answers with the given
	 * status, content type and exact body length; returns the full loopback URL.
	 */
	private String serve(String path, final int status, final String type, final byte[] body) {
		server.createContext(path, exchange -> {
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent request(String url, File to) {
		return new Intent(context, FileDownloader.class).putExtra(FROM, url).putExtra(TO, to.getPath());
	}

	private void run(Intent intent) {
		// A fresh service per intent: handleIntent runs the download synchronously on the test
		// thread, and idling the main looper then delivers the queued local broadcasts.
		Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> broadcasts(String name) {
		List<Intent> matching = new ArrayList<>();
		for (Intent intent : received) {
			if ((BROADCAST + name).equals(intent.getAction())) {
				matching.add(intent);
			}
		}
		return matching;
	}

	/**
	 * Fills each byte with (i + 1) * seed cut to 8 bits, so seed 7 gives 7, 14, 21, and at i = 36
	 * the value 259 wraps to 3.
	 */
	private static byte[] bytes(int length, int seed) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (i * seed + seed);
		}
		return data;
	}
}
