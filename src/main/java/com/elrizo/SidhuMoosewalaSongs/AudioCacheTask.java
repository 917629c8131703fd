/*
 * Base class for the IntentService workers that read, write or update cache files off the main
 * thread. Each subclass handles one request in onHandleIntent, uses readCacheMap and writeCacheMap
 * on the app's private files, and finishes with reply. reply broadcasts locally with the request's
 * extras copied in, so the receiver knows which file or URI the answer is about. Foreground
 * workers post a notification in onCreate, before any request is handled.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: the cache file in the app's
 * files, and the reply broadcast "<class name>.broadcast.<result>" that carries the request's
 * extras back to AudioCacheService, or CANCELLED when the service was stopped first.
 */
abstract class AudioCacheTask extends IntentService {
	static final String EXTRA_FILENAME = "com.elrizo.SidhuMoosewalaSongs.extra.FILENAME";

	/**
	 * Set in onDestroy on the main thread and read in reply on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/** True for a task started with startForegroundService, which must go to the foreground. */
	private final boolean foreground;

	AudioCacheTask(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (foreground) {
			// Done first, because a service started with startForegroundService must call
			// startForeground soon after starting or the system stops it.
			startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/** @throws java.io.FileNotFoundException when there is no such file */
	final AudioCacheMap readCacheMap(String fileName) throws IOException {
		InputStream in = openFileInput(fileName);
		try {
			// The capacity comes from the service's default, so a file holding more entries loses
			// its lowest-priority ones while loading.
			return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
		} finally {
			in.close();
		}
	}

	final void writeCacheMap(String fileName, AudioCacheMap cacheMap) throws IOException {
		// MODE_PRIVATE replaces the file's previous contents rather than appending.
		OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
		try {
			cacheMap.write(out);
		} finally {
			out.close();
		}
	}

	final void reply(String result, Intent request) {
		// Example: AudioCacheSaver replying SAVED sends
		// "com.elrizo.SidhuMoosewalaSongs.AudioCacheSaver.broadcast.SAVED", or
		// ".broadcast.CANCELLED" once onDestroy has run. A receiver's filter must include
		// CATEGORY_DEFAULT, because every category of an intent has to match.
		Intent reply = new Intent(getClass().getName() + ".broadcast." + (cancelled ? "CANCELLED" : result))
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
