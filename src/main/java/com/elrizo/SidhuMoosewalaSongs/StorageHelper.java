/*
 * A single check of external storage; MEDIA_MOUNTED means readable and writable, unlike the
 * read-only mounted state.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.os.Environment;

final class StorageHelper {

	private StorageHelper() {
	}

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
