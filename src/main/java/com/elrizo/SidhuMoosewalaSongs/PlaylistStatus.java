/*
 * The request states the playlist manager persists, grouped into the load, expand and save phases,
 * with UNKNOWN as the first constant.
 */
package com.elrizo.SidhuMoosewalaSongs;

/**
 * The status the playlist manager persists for its last request.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
