/*
 * Robolectric tests for the Audioplayer_1587640521_615e308611_PlaylistManager intent service,
 * driven by calling onHandleIntent directly on a fresh instance and then idling the main looper.
 * The service keeps a static current playlist, which it also hands to AudioService.playlist. It
 * keeps its status where readStatus finds it and announces each step by local broadcast. A
 * receiver turns each broadcast into its action name plus any status, and assertStatus checks both
 * the stored status and that list, then clears it. Saved playlists are app files named by the
 * FILENAME extra.
 */
package com.elrizo.SidhuMoosewalaSongs;

import static com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist service: expanding, saving and loading the current playlist, and its status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.";
	private static final String BROADCAST = PREFIX + "broadcast.";
	private static final String EXTRA = "com.elrizo.SidhuMoosewalaSongs.PlaylistManager.extra.";
	private static final long HOUR = 3600000L;

	private Application context;
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// Strips the common prefix and appends the STATUS extra when present, so a failed
			// expansion is recorded as "ERROR ERROR_EXPANDING".
			broadcasts.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
		}
	};

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Both are static and so outlive a test; clearing them keeps one test's playlist from
		// showing up in the next.
		setCurrentPlaylist(null);
		AudioService.playlist = null;
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	@Test
	public void expandFillsCurrentPlaylistFromArrays() {
		Playlist start = new Playlist(new Playlist.PlaylistLoader(), context);
		start.id = "favourites";
		setCurrentPlaylist(start);

		// The four extras are framework string arrays of unequal length. One track is built per
		// file entry, and a shorter array leaves the missing fields empty, as in "Home Fax|||QQ".
		handle(expandIntent());

		assertStatus(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");
		assertEquals("favourites", getCurrentPlaylist().id);
		// The id survives expansion, and the same object becomes the player's playlist.
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		// Files has 8 entries, titles 4, descriptions 3 and track types 8.
		assertArrayEquals(new String[] {"Home|Home|Work|AIM", "Mobile|Work|Other|Windows Live",
				"Work|Other|Custom|Yahoo", "Work Fax|Custom||Skype", "Home Fax|||QQ",
				"Pager|||Google Talk", "Other|||ICQ", "Custom|||Jabber"}, tracks(getCurrentPlaylist()));
	}

	@Test
	public void expandSavesWhenAskedAndFailsWithoutPlaylist() {
		// There is no current playlist yet, so expansion fails and reports through the ERROR
		// broadcast.
		handle(expandIntent());
		assertStatus(PlaylistStatus.ERROR_EXPANDING, "ERROR ERROR_EXPANDING");

		setCurrentPlaylist(new Playlist(new Playlist.PlaylistLoader(), context));
		// SAVE_AFTER_EXPANDING makes a save under FILENAME follow the expansion. That gives both
		// broadcasts in that order and leaves SAVED as the stored status.
		handle(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded"));
		assertStatus(PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertTrue(context.getFileStreamPath("expanded").length() > 0);
	}

	@Test
	public void saveThenLoadGivesTheSameTracksBack() {
		Playlist saved = playlist();
		handle(saveIntent("mine"));
		assertStatus(PlaylistStatus.SAVED, "PLAYLIST_SAVED");

		setCurrentPlaylist(null);
		// A load with no age limit ends FRESH and brings back the id and the same tracks in the
		// same order.
		handle(createLoadIntent(context, "mine"));

		assertStatus(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
		assertEquals("mine", getCurrentPlaylist().id);
		assertArrayEquals(tracks(saved), tracks(getCurrentPlaylist()));
		assertSame(getCurrentPlaylist(), AudioService.playlist);
	}

	@Test
	public void loadRejectsPlaylistOlderThanMaxAge() throws Exception {
		savedPlaylist("old");
		// Overwriting the first eight bytes with a time two hours back relies on the file starting
		// with its save time as a long. Against a one-hour MAX_AGE_MILLISECS that is stale, so
		// nothing is loaded.
		try (RandomAccessFile file = new RandomAccessFile(context.getFileStreamPath("old"), "rw")) {
			file.writeLong(System.currentTimeMillis() - 2 * HOUR);
		}
		handle(createLoadIntent(context, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", HOUR));

		assertStatus(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED STALE");
		assertNull(getCurrentPlaylist());
		assertNull(AudioService.playlist);
	}

	@Test
	public void loadReportsMissingEmptyAndUnreadableFiles() throws Exception {
		handle(createLoadIntent(context, "missing"));
		assertStatus(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");

		// An empty name is reported through ERROR, unlike the missing file, which gets
		// PLAYLIST_NOT_LOADED with NOT_FOUND.
		handle(createLoadIntent(context, ""));
		assertStatus(PlaylistStatus.ERROR_LOADING, "ERROR ERROR_LOADING");

		// Three bytes are too few to hold the leading long, so reading fails; this case is
		// reported through PLAYLIST_NOT_LOADED rather than ERROR.
		try (FileOutputStream out = context.openFileOutput("truncated", Context.MODE_PRIVATE)) {
			out.write(new byte[] {1, 2, 3});
		}
		handle(createLoadIntent(context, "truncated"));
		assertStatus(PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED ERROR_LOADING");
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void cancelBeforeLoadDropsThePlaylist() {
		savedPlaylist("mine");
		Audioplayer_1587640521_615e308611_PlaylistManager service = service(null);

		// The cancel reaches onStartCommand on the same instance before the load runs, so the load
		// sees it at once and leaves no current playlist.
		service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		service.onHandleIntent(createLoadIntent(context, "mine"));
		shadowOf(Looper.getMainLooper()).idle();

		assertStatus(PlaylistStatus.CANCELLED_LOADING, "ERROR CANCELLED_LOADING");
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void saveWithoutPlaylistFails() {
		handle(saveIntent("none"));
		assertStatus(PlaylistStatus.ERROR_SAVING, "ERROR ERROR_SAVING");
		// A failed save must not create the file.
		assertFalse(context.getFileStreamPath("none").exists());
	}

	@Test
	public void helpersReportThePersistedStatus() {
		assertEquals(PlaylistStatus.UNKNOWN, readStatus(context));
		for (PlaylistStatus status : PlaylistStatus.values()) {
			// The preferences file is named PREFIX without its trailing dot and holds the enum
			// name under STATUS; with nothing stored, readStatus gives UNKNOWN.
			context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
					.edit().putString("STATUS", status.name()).commit();
			boolean expanding = status == PlaylistStatus.EXPANDING;
			assertEquals(status, readStatus(context));
			// isExpanding matches only EXPANDING, and the two combined helpers add LOADING or
			// SAVING respectively.
			assertEquals(expanding, isExpanding(context));
			assertEquals(expanding || status == PlaylistStatus.LOADING, isLoadingOrExpanding(context));
			assertEquals(expanding || status == PlaylistStatus.SAVING, isSavingOrExpanding(context));
		}
	}

	/** Sets a current playlist of two tracks. */
	private Playlist playlist() {
		Playlist playlist = new Playlist(new Playlist.PlaylistLoader(), context);
		playlist.id = "mine";
		playlist.tracks.add(new Playlist.Track("one.mp3", "One", "First", "audio"));
		playlist.tracks.add(new Playlist.Track("two.mp3", "Two", "", "stream"));
		setCurrentPlaylist(playlist);
		return playlist;
	}

	/** Saves a playlist to the file and leaves no current playlist. */
	private void savedPlaylist(String filename) {
		playlist();
		handle(saveIntent(filename));
		assertStatus(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
		setCurrentPlaylist(null);
	}

	private Intent expandIntent() {
		return new Intent(PREFIX + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
				.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
	}

	private static Intent saveIntent(String filename) {
		return new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", filename);
	}

	/** Hands the intent to a new service, as its worker thread would, and delivers the broadcasts. */
	private void handle(Intent intent) {
		// onHandleIntent runs on the test thread rather than the service's worker, so the whole
		// step finishes before idle delivers its broadcasts.
		service(intent).onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The intent given only becomes the service's start intent; handle passes it again to
	 * onHandleIntent, and the cancel test passes null.
	 */
	private static Audioplayer_1587640521_615e308611_PlaylistManager service(Intent intent) {
		return Robolectric.buildIntentService(Audioplayer_1587640521_615e308611_PlaylistManager.class, intent)
				.create().get();
	}

	/** Checks the persisted status and the broadcasts since the last check. */
	private void assertStatus(PlaylistStatus status, String... expectedBroadcasts) {
		assertEquals(status, readStatus(context));
		assertEquals(Arrays.asList(expectedBroadcasts), broadcasts);
		broadcasts.clear();
	}

	private static String[] tracks(Playlist playlist) {
		String[] result = new String[playlist.tracks.size()];
		for (int i = 0; i < result.length; i++) {
			Playlist.Track track = playlist.tracks.get(i);
			// Joins file, title, description and track type with "|" so that whole playlists
			// compare as string arrays.
			result[i] = track.file + "|" + track.title + "|" + track.description + "|" + track.trackType;
		}
		return result;
	}
}
