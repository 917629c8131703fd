/*
 * Records a download that finished for a cache file other than the open one. It takes the map
 * registered for that file name; if none is registered, it reads the file, or starts an empty map
 * when no file exists, and registers the result with AudioCacheService. It then marks the URI
 * downloaded at the given path and rewrites the whole file.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for another cache file than the open one: marks KEY downloaded at
 * PATH in the map of AUDIO_CACHE_FILENAME, loading it from its file when not in memory, and saves
 * that file; replies SAVED, or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheTask {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.elrizo.SidhuMoosewalaSongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.elrizo.SidhuMoosewalaSongs.extra.KEY");
		String path = intent.getStringExtra("com.elrizo.SidhuMoosewalaSongs.extra.PATH");
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null) {
				try {
					// A file that exists but cannot be read throws IOException and replies ERROR;
					// only a missing file falls back to an empty map.
					cacheMap = readCacheMap(fileName);
				} catch (FileNotFoundException e) {
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				// Registered so that the next request for this file name finds the updated map in
				// memory.
				AudioCacheService.putCacheMap(fileName, cacheMap);
			}
			cacheMap.setDownloaded(key, true);
			cacheMap.setPath(key, path);
			writeCacheMap(fileName, cacheMap);
			reply("SAVED", intent);
		} catch (IOException e) {
			e.printStackTrace();
			reply("ERROR", intent);
		}
	}
}
