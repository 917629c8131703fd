/*
 * Declares what a bound client of the audio cache service can do. Clients change the priority,
 * status and flag of entries keyed by source URI, start or queue downloads, delete cached files,
 * save the cache under a file name, and query items and paths. All status changes go to the single
 * listener set through setStatusListener.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.app.PendingIntent;

/**
 * The calls a client bound to AudioCacheService can make.
 */
public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}

	/** The listener that hears every status change of the current cache. */
	void setStatusListener(StatusListener listener);

	void save(String fileName);

	void setItemPriority(String fromUri, int priority);

	void setItemPriorityStatus(String fromUri, int priority, CacheItem.Status status);

	void setItemStatus(String fromUri, CacheItem.Status status);

	void setItemFlag(String fromUri, boolean flag);

	boolean download(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

	boolean queueDownload(String fileURI);

	boolean deleteCachedFile(String fromUri);

	String getCacheDirectory();

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);
}
