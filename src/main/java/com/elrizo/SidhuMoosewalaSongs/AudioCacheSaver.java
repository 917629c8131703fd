/*
 * Writes the in-memory cache map registered with AudioCacheService under the request's file name
 * into the app's private file of that name, on a worker thread, then broadcasts the outcome.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name; replies SAVED,
 * or ERROR.
 */
public class AudioCacheSaver extends AudioCacheTask {

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		try {
			if (cacheMap == null) {
				// A missing map takes the same ERROR path as a failed write.
				throw new IOException("No cache map named " + fileName);
			}
			writeCacheMap(fileName, cacheMap);
			reply("SAVED", intent);
		} catch (IOException e) {
			e.printStackTrace();
			reply("ERROR", intent);
		}
	}
}
