/*
 * Holds a playlist's header fields and track list, plus two helpers that produce Playlist objects.
 * PlaylistLoader reads or writes a playlist as one DataInputStream record in an app file, and
 * PlaylistExpander builds one from parallel string arrays. Both keep a volatile state that another
 * thread can set to CANCELLED. Their loops check it once per track and stop early, and the state
 * then stays CANCELLED.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the settings the player uses them with.
 */
public class Playlist {

	static final class Track {
		final String file;
		final String title;
		final String description;
		final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	String id;
	String name;
	String accountName;
	int favoritesPolicy;
	boolean filterLocalFiles;
	int playlistOrderPolicy;
	final List<Track> tracks = new ArrayList<>();

	/**
	 * Private, so other code gets playlists only through the loader, the expander or the copy
	 * constructor.
	 */
	private Playlist() {
	}

	/**
	 * The playlist the loader read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// Copies the header fields and shares the loader's immutable Track objects.
		Playlist loaded = loader.playlist;
		id = loaded.id;
		name = loaded.name;
		accountName = loaded.accountName;
		favoritesPolicy = loaded.favoritesPolicy;
		filterLocalFiles = loaded.filterLocalFiles;
		playlistOrderPolicy = loaded.playlistOrderPolicy;
		tracks.addAll(loaded.tracks);
	}

	/**
	 * Saves a playlist to, or loads one from, the app's file of the given name, with the time it
	 * was saved.
	 */
	static final class PlaylistLoader {
		enum LoaderState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * volatile so that a CANCELLED set from another thread is seen by the loop in load.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in wall-clock milliseconds. */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
			this(new Playlist());
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException                   when it can't be read; the state is then FAILED
		 */
		void load(Context context, String filename) throws IOException {
			// Set before the file is opened, and openFileInput is outside the try, so a missing
			// file throws FileNotFoundException with the state still RUNNING.
			state = LoaderState.RUNNING;
			InputStream inputStream = context.openFileInput(filename);
			try {
				DataInputStream in = new DataInputStream(inputStream);
				Playlist loaded = new Playlist();
				// The field order must match save exactly: timestamp, three header strings, int,
				// boolean, int, then the track count and four strings per track.
				timestamp = in.readLong();
				loaded.id = in.readUTF();
				loaded.name = in.readUTF();
				loaded.accountName = in.readUTF();
				loaded.favoritesPolicy = in.readInt();
				loaded.filterLocalFiles = in.readBoolean();
				loaded.playlistOrderPolicy = in.readInt();
				// A cancel stops reading between tracks; the partial list is still stored as the
				// playlist, and the state stays CANCELLED.
				for (int i = in.readInt(); i > 0 && !isCancelled(); i--) {
					loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = loaded;
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} finally {
				inputStream.close();
			}
			// A cancel during the read wins over success, so the state reads CANCELLED.
			if (!isCancelled()) {
				state = LoaderState.FINISHED;
			}
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			OutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				DataOutputStream out = new DataOutputStream(outputStream);
				// Stored both in the loader and at the head of the file, so after a load the
				// timestamp field gives the time of the last save.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				// text writes "" for a null header string, so a playlist saved with null comes
				// back with ""; track strings are written as they are, and a null one throws
				// NullPointerException.
				out.writeUTF(text(playlist.id));
				out.writeUTF(text(playlist.name));
				out.writeUTF(text(playlist.accountName));
				out.writeInt(playlist.favoritesPolicy);
				out.writeBoolean(playlist.filterLocalFiles);
				out.writeInt(playlist.playlistOrderPolicy);
				out.writeInt(playlist.tracks.size());
				for (Track track : playlist.tracks) {
					out.writeUTF(track.file);
					out.writeUTF(track.title);
					out.writeUTF(track.description);
					out.writeUTF(track.trackType);
				}
				out.flush();
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} finally {
				outputStream.close();
			}
			// Unlike load, save does not check for cancellation, so success always ends in
			// FINISHED.
			state = LoaderState.FINISHED;
		}

		private static String text(String value) {
			return value != null ? value : "";
		}
	}

	/**
	 * Builds a playlist from four parallel arrays: one track for each file.
	 */
	static final class PlaylistExpander {
		enum ExpanderState {
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		/**
		 * volatile because cancel may be called from another thread while expand runs.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;
		/**
		 * Set by the caller before expand, which copies them into the playlist it builds.
		 */
		String accountName;
		int favoritesPolicy;
		boolean filterLocalFiles;
		int playlistOrderPolicy;
		private final String id;
		private final String name;
		private Playlist playlist;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * A title, description or track type missing for a file is empty.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpanderState.RUNNING;
			Playlist expanded = new Playlist();
			expanded.id = id;
			expanded.name = name;
			expanded.accountName = accountName;
			expanded.favoritesPolicy = favoritesPolicy;
			expanded.filterLocalFiles = filterLocalFiles;
			expanded.playlistOrderPolicy = playlistOrderPolicy;
			// files sets the track count; shorter title, description or type arrays fill in "",
			// longer ones are cut off. Example: three files and one title give titles t0, "" and
			// "".
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				expanded.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			// After a cancel, any earlier playlist stays in place, but getPlaylist hides it.
			if (!isCancelled()) {
				playlist = expanded;
				state = ExpanderState.FINISHED;
			}
			return this;
		}

		private static String at(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		/**
		 * The expanded playlist, or null when nothing was expanded or the expander was cancelled.
		 */
		Playlist getPlaylist() {
			// An empty track list also counts as nothing, so expanding zero files gives null.
			return isCancelled() || playlist == null || playlist.tracks.isEmpty() ? null : playlist;
		}

		void cancel() {
			// A later expand sets RUNNING again, so a cancelled expander can be run once more.
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
