/*
 * A plain mutable record for one cache entry; AudioCacheMap changes its fields under its own lock
 * and serializes them one by one in write and read.
 */
package com.elrizo.SidhuMoosewalaSongs;

/**
 * What the audio cache keeps for one URI.
 */
public class CacheItem {

	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/** Where the file is, or is to be, downloaded; "" when not known. */
	public String path = "";
	public boolean downloaded;
	/** The entry with the lowest priority is the first dropped when the cache is full. */
	public int priority;
	public Status status = Status.READY;

	static CacheItem empty() {
		return new CacheItem();
	}
}
