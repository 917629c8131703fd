/*
 * Background service that downloads one URI per queued intent to a file or directory and reports
 * each stage as a local broadcast. onHandleIntent reads the extras on the worker thread and calls
 * downloadFile. That method resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING
 * and hands the transfer to DownloadScheduler with a ProgressListener that broadcasts PROGRESS.
 * onHandleIntent then sends CANCELLED, DOWNLOADED, or ERROR for bad extras, and downloadFile sends
 * ERROR itself on IOException. Cancel requests arrive through onStartCommand on the main thread
 * and set volatile flags that the worker reads.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, either untouched when it exists and overwrite is false, or after
	 * DownloadScheduler.download returns. Returns null when either argument is null or an
	 * IOException was reported; a file name that cannot be guessed throws instead.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			// A directory target gets a file name guessed by URLUtil from the URI. A null guess aborts with
			// IllegalArgumentException.
			if (toFile.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, fileName);
			}

			// Nothing is fetched or broadcast here, so onHandleIntent reports DOWNLOADED for the
			// existing file unless the service was cancelled.
			if (!overwrite && toFile.exists()) {
				return toFile;
			}

			// The lock is not reference counted, so the single release in finally frees it. If
			// acquire throws UnsupportedOperationException the download still proceeds, and the
			// isHeld check skips the release.
			WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
				WifiManager.WIFI_MODE_FULL,
				"Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				Intent downloadingIntent = new Intent()
					.setAction("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.DOWNLOADING")
					.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					downloadingIntent.putExtras(intent.getExtras());
				}
				// These puts follow the copied extras, so TO_PATH carries the resolved absolute
				// path, including any guessed file name, rather than the requested one.
				downloadingIntent
					.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.FROM_URI", fromUri)
					.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.TO_PATH", toFile.getAbsolutePath());
				broadcastManager.sendBroadcast(downloadingIntent);
				// The listener is kept in a field so that onStartCommand and onDestroy can raise
				// its cancelled flag while the scheduler runs.
				progressListener = new ProgressListener(fromUri, new Intent(intent));
				DownloadScheduler.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				sendErrorBroadcast(fromUri, e.getMessage(), intent);
			} finally {
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		ProgressListener progressListener = this.progressListener;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// url and timestamp are kept in fields so that a cancel request can be matched against the
		// job in progress; overwrite defaults to true when the extra is absent.
		url = workIntent.getStringExtra("com.elrizo.SidhuMoosewalaSongs.extra.FROM_URI");
		timestamp = workIntent.getLongExtra("com.elrizo.SidhuMoosewalaSongs.extra.TIMESTAMP", 0L);
		String toPath = workIntent.getStringExtra("com.elrizo.SidhuMoosewalaSongs.extra.TO_PATH");
		String acceptHeader = workIntent.getStringExtra("com.elrizo.SidhuMoosewalaSongs.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = workIntent.getStringArrayListExtra("com.elrizo.SidhuMoosewalaSongs.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = workIntent.getBooleanExtra("com.elrizo.SidhuMoosewalaSongs.extra.OVERWRITE", true);
		if (url == null || toPath == null) {
			sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), workIntent);
		} else {
			File downloadFile = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, workIntent);
			// cancelled is checked before the result, so a cancelled job reports CANCELLED even if
			// downloadFile returned a file.
			if (cancelled) {
				sendCancelledBroadcast(url, workIntent);
			} else if (downloadFile != null) {
				Intent downloadedIntent = new Intent()
					.setAction("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.DOWNLOADED")
					.addCategory(Intent.CATEGORY_DEFAULT);
				if (workIntent != null) {
					downloadedIntent.putExtras(workIntent.getExtras());
				}
				downloadedIntent
					.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.FROM_URI", url)
					.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.TO_PATH", downloadFile.getAbsolutePath());
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.elrizo.SidhuMoosewalaSongs.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.elrizo.SidhuMoosewalaSongs.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.elrizo.SidhuMoosewalaSongs.extra.TIMESTAMP", 0L);
				boolean ok = true;
				// A cancel stamped earlier than the running job is ignored, and a zero on either
				// side skips the check. Example: with the running job stamped 200, a cancel
				// stamped 150 gives ok false, while one stamped 250 or 0 keeps ok true.
				if (timestamp != 0L && this.timestamp != 0L && timestamp < this.timestamp) {
					ok = false;
				}
				// A null FROM_URI cancels whatever is running. Otherwise the URI must be
				// non-empty, equal the running url and pass the timestamp check, so an empty
				// string never cancels.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && ok)) {
					cancelled = true;
					ProgressListener progressListener = this.progressListener;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					sendCancelledBroadcast(url, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendCancelledBroadcast(String fromUri, Intent intent) {
		Intent cancelledIntent = new Intent()
			.setAction("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.CANCELLED")
			.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			cancelledIntent.putExtras(intent.getExtras());
		}
		cancelledIntent.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	private void sendErrorBroadcast(String fromUri, String error, Intent intent) {
		Intent errorIntent = new Intent()
			.setAction("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			errorIntent.putExtras(intent.getExtras());
		}
		errorIntent
			.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.FROM_URI", fromUri)
			.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	volatile ProgressListener progressListener;
	private volatile String url;
	private volatile long timestamp;

	/**
	 * Callback given to DownloadScheduler: it receives the total size, supplies the chunk size,
	 * and on each progress report broadcasts PROGRESS and returns its own cancelled flag.
	 */
	final class ProgressListener implements DownloadScheduler.Listener {

		ProgressListener(String fromUri, Intent intent) {
			this.url = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize() {
			// The chunk size is five percent of the total but never below 2 MiB. Example: a
			// 104,857,600-byte total gives 5,242,880, while a total of 0 (before setTotalBytes)
			// gives 2,097,152.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent progressIntent = new Intent()
					.setAction("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.PROGRESS")
					.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					progressIntent.putExtras(intent.getExtras());
				}
				progressIntent
					.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.FROM_URI", url)
					.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.PROGRESS_BYTES", progressBytes)
					.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(progressIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			this.totalBytes = bytes;
		}

		volatile boolean cancelled;
		private long totalBytes;
		private String url;
		private Intent intent;
	}
}
