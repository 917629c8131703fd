/*
 * An AsyncTask that deletes each given path on a background thread and gives the combined result
 * to the listener on the main thread.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells the listener on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface Listener {
		/** @param okDeleted true when every file was deleted */
		void onComplete(boolean okDeleted);
	}

	private final Listener listener;

	FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean okDeleted = true;
		for (String path : paths) {
			// &= rather than && so every file is tried even after one fails; an empty path list
			// yields true.
			okDeleted &= new File(path).delete();
		}
		return okDeleted;
	}

	@Override
	protected void onPostExecute(Boolean okDeleted) {
		listener.onComplete(okDeleted);
	}
}
