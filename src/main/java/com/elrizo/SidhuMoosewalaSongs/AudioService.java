/*
 * Holds the last playlist that was loaded or expanded in one static volatile field; both callbacks
 * simply replace it, whichever runs last wins.
 */
package com.elrizo.SidhuMoosewalaSongs;

/**
 * The player's side of the playlist manager: it keeps the playlist the player is to use. Nothing
 * else of a player is here.
 */
public final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
