/*
 * Reads the cache file named in the request, on an IntentService worker thread, into a fresh map,
 * registers it with AudioCacheService under that name, and broadcasts the outcome with the
 * request's extras.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache map registered under that name; replies LOADED,
 * FILE_NOT_FOUND, or ERROR when it can't be read.
 */
public class AudioCacheLoader extends AudioCacheTask {

	public AudioCacheLoader() {
		// false: this worker is not started as a foreground service, so onCreate posts no
		// notification.
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		try {
			AudioCacheService.putCacheMap(fileName, readCacheMap(fileName));
			reply("LOADED", intent);
		} catch (FileNotFoundException e) {
			reply("FILE_NOT_FOUND", intent);
		} catch (IOException e) {
			e.printStackTrace();
			reply("ERROR", intent);
		}
	}
}
