/*
 * Downloads one URI into one file, blocking the calling thread. Non-2xx HTTP statuses and listed
 * MIME types are rejected before the file is opened. It then reports the content length and copies
 * in 8 KB reads, calling the listener after each chunk and once at the end. A listener that
 * returns true stops the copy, and the file is deleted.
 */
package com.elrizo.SidhuMoosewalaSongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URI to a file on the calling thread, reporting progress to a listener.
 */
final class DownloadScheduler {

	interface Listener {
		/** Bytes to receive between two onProgress calls. */
		int getChunkSize();

		/** @return true to stop the download and remove the partial file */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long bytes);
	}

	private DownloadScheduler() {
	}

	/**
	 * @throws IOException on an HTTP status that is not a success or an unacceptable MIME type,
	 *                     before any file is written
	 */
	static void download(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
		URLConnection connection = new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			if (connection instanceof HttpURLConnection) {
				// getResponseCode sends the request, so the Accept header has to be set before
				// this call.
				int status = ((HttpURLConnection) connection).getResponseCode();
				if (status < 200 || status > 299) {
					throw new IOException("HTTP status " + status + " for " + fromUri);
				}
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the set must hold
				// lower-case types without parameters.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
				}
			}
			// getContentLength gives -1 when the server sends no length, and it cannot express
			// lengths above Integer.MAX_VALUE.
			listener.setTotalBytes(connection.getContentLength());

			boolean stopped;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				// Example with a chunk size of 100: the first read of 8192 bytes reaches the 100
				// threshold, onProgress(8192) runs, and the next threshold becomes 8292, so in
				// practice there is one call per read.
				long nextProgress = listener.getChunkSize();
				int count;
				stopped = false;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					if (progressBytes >= nextProgress) {
						stopped = listener.onProgress(progressBytes);
						nextProgress = progressBytes + listener.getChunkSize();
					}
				}
				// A final report with the full count, unless the listener already stopped the
				// copy; returning true here still deletes the complete file.
				if (!stopped) {
					stopped = listener.onProgress(progressBytes);
				}
			} finally {
				in.close();
				out.close();
			}
			if (stopped) {
				// The delete result is ignored, and the method returns normally after a stop, so
				// the caller learns of the stop only from its own onProgress answer.
				toFile.delete();
			}
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}
}
