/*
 * Keeps the per-URI cache entries in insertion order and holds their count at capacity. obtain
 * adds a missing entry, then calls dropLowestPriority until the map fits; each dropped entry's
 * downloaded file is deleted and reported to the DeleteListener. Setters create entries on demand,
 * while the getters never add one. merge folds in a map read from another file, and write and read
 * serialize the whole map with DataOutputStream and DataInputStream.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI to CacheItem, oldest first. Past its capacity it drops the entry with the
 * lowest priority, oldest first, and deletes its file. The service changes it on the main thread
 * while the saver writes it on a worker thread, hence the synchronized methods.
 */
public class AudioCacheMap {

	interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean deleted);
	}

	/**
	 * With capacity 0, obtain never drops the entry it is adding, so this map still keeps one
	 * entry: adding "y" after "x" drops "x" and keeps "y".
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * setStatus copies this into a local and calls it after leaving the lock; null means nobody is
	 * told.
	 */
	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;

	private final int capacity;
	/**
	 * Insertion order makes priority ties in dropLowestPriority fall on the oldest entry and makes
	 * write emit the oldest entry first; setting a field on an existing key does not move it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/** The entry for fromUri, added when missing. */
	private CacheItem obtain(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
			// The new entry is never a candidate for dropping, so the loop stops once the map fits
			// or only the new entry is left.
			while (items.size() > capacity && dropLowestPriority(fromUri)) {
			}
		}
		return item;
	}

	/**
	 * Picks the first entry with the strictly lowest priority, skipping keep. Among equal
	 * priorities the oldest wins: with first=0, high=1, second=0 and keep=third, first is dropped.
	 * Returns false when keep is the only entry.
	 */
	private boolean dropLowestPriority(String keep) {
		Map.Entry<String, CacheItem> lowest = null;
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(keep)
					&& (lowest == null || entry.getValue().priority < lowest.getValue().priority)) {
				lowest = entry;
			}
		}
		if (lowest == null) {
			return false;
		}
		items.remove(lowest.getKey());
		CacheItem item = lowest.getValue();
		// Only a downloaded entry with a known path owns a file; other entries are removed without
		// a listener call.
		if (item.downloaded && item.path.length() > 0) {
			// deleted is false when File.delete fails, for example when the file is already gone;
			// the entry is removed either way.
			boolean deleted = new File(item.path).delete();
			if (deleteListener != null) {
				deleteListener.onDeleted(lowest.getKey(), item.path, deleted);
			}
		}
		return true;
	}

	synchronized void setPriority(String fromUri, int priority) {
		obtain(fromUri).priority = priority;
	}

	/**
	 * The two calls take the lock separately, so another thread can act between them; the listener
	 * fires after the priority is already set.
	 */
	void setPriorityAndStatus(String fromUri, int priority, CacheItem.Status status) {
		setPriority(fromUri, priority);
		setStatus(fromUri, status);
	}

	void setStatus(String fromUri, CacheItem.Status status) {
		// Only the write is locked; the listener runs outside the monitor, so it can call back
		// into this map without holding the lock.
		synchronized (this) {
			obtain(fromUri).status = status;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	synchronized void setDownloaded(String fromUri, boolean downloaded) {
		obtain(fromUri).downloaded = downloaded;
	}

	synchronized void setPath(String fromUri, String path) {
		obtain(fromUri).path = path;
	}

	/** The path kept for fromUri, "" when none. */
	synchronized String getPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.path : "";
	}

	/** The file name of the path kept for fromUri, "" when none. */
	String getFileName(String fromUri) {
		return new File(getPath(fromUri)).getName();
	}

	/**
	 * A path in the cache folder, named from the URI's last segment behind its hash so that two
	 * URIs with the same last segment get two files.
	 */
	String createPath(String fromUri) {
		String segment = Uri.parse(fromUri).getLastPathSegment();
		// The name is the hex of the whole URI's hashCode, then "_" and the last segment, as in
		// "<hex>_a.mp3"; a URI with no path segments gets "audio".
		String name = Integer.toHexString(fromUri.hashCode()) + "_" + (segment != null ? segment : "audio");
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/** The audio cache folder: the app's own folder on external storage. */
	String getDirectory() {
		// Built from the external storage root and this class's Java package, so no Context is
		// needed; nothing here creates the folder.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
	}

	/** The entry for fromUri, a blank item when none. */
	synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The blank item is a new object on each call and is never added, so changes to it do not
		// reach the map.
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	/** True for an entry marked downloaded. */
	synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.downloaded;
	}

	/**
	 * Adds the other map's entries: those missing here, and downloaded ones that replace entries
	 * not downloaded here.
	 */
	void merge(AudioCacheMap other) {
		// Both monitors are held so that neither map changes mid-merge; obtain may still drop
		// entries when the merge goes past capacity, including entries merged a moment earlier.
		synchronized (other) {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
					CacheItem from = entry.getValue();
					CacheItem item = items.get(entry.getKey());
					// Missing here: copied whatever it is. Here not downloaded but downloaded
					// there: all four fields are overwritten. Downloaded here: kept as it is.
					if (item == null || (!item.downloaded && from.downloaded)) {
						// obtain rather than put, so the capacity limit applies; an existing item
						// is reused and overwritten.
						item = obtain(entry.getKey());
						item.path = from.path;
						item.downloaded = from.downloaded;
						item.priority = from.priority;
						item.status = from.status;
					}
				}
			}
		}
	}

	/** Writes the entries, oldest first, in the format read reads. */
	synchronized void write(OutputStream outputStream) throws IOException {
		DataOutputStream out = new DataOutputStream(outputStream);
		// Layout is an int count, then for each entry: key, path, downloaded flag, priority int
		// and status name. writeUTF throws UTFDataFormatException for a string over 65535 encoded
		// bytes.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeInt(item.priority);
			out.writeUTF(item.status.name());
		}
		// Flushes but does not close, because the caller owns the stream.
		out.flush();
	}

	/** Reads what write wrote into a new map of the given capacity. */
	static AudioCacheMap read(InputStream inputStream, int capacity) throws IOException {
		DataInputStream in = new DataInputStream(inputStream);
		// No DeleteListener: if the stream holds more entries than capacity, older downloaded
		// entries are dropped during reading and their files are deleted without anyone being
		// told.
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		// A zero or negative count reads nothing; a stream that ends early throws EOFException,
		// for example a one-byte file that cannot supply the four bytes readInt needs.
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = map.obtain(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.priority = in.readInt();
			try {
				// An unknown status name becomes an IOException, so callers treat it like any
				// unreadable file.
				item.status = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
		}
		return map;
	}
}
