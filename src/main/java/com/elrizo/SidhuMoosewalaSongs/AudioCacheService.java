/*
 * Runs an Android service that keeps an in-memory map from audio URIs to cached local files. It
 * hands downloads, cache saves, cache loads and cross-file updates to separate worker services,
 * then listens for their local broadcasts to update that map. Calls arrive through the bound
 * AudioCacheApi methods or through onStartCommand actions: download queues a FileDownloader
 * request, and FileDownloaderReceiver later moves the item to DOWNLOADING, DOWNLOADED, CANCELLED
 * or ERROR. A static name-to-map registry lets the service and the saver and loader share maps by
 * cache file name. pendingSaveName, pendingLoadName and queuedFileName track the outstanding save
 * and load, lastChangeTime against lastSaveTime decides whether a save is due, and activeDownloads
 * with pendingDownloads decides when the foreground download notification is removed.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio file cache service. Keeps a map of cached downloads and saves/loads it
 * to persistent storage.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Action to save the cache
     * With "com.elrizo.SidhuMoosewalaSongs.extra.FILENAME"
     */
    private static final String ACTION_SAVE_CACHE="com.elrizo.SidhuMoosewalaSongs.AudioCache.action.SAVE_CACHE";
    /**
     * Action handled in onStartCommand that starts a loader for EXTRA_FILENAME, falling back to
     * currentFileName when the extra is missing or empty.
     */
    private static final String ACTION_LOAD_CACHE="com.elrizo.SidhuMoosewalaSongs.AudioCache.action.LOAD_CACHE";
    /**
     * Action handled in onStartCommand that reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY
     * and EXTRA_AUTOPLAY_INTENT and passes them to download.
     */
    private static final String ACTION_DOWNLOAD="com.elrizo.SidhuMoosewalaSongs.AudioCache.action.DOWNLOAD";
    /**
     * Cache file name that download stamps on each downloader request. FileDownloaderReceiver
     * reads it back to decide whether an event belongs to the current cache file and, if not,
     * which file the updater must change.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME ="com.elrizo.SidhuMoosewalaSongs.extra.AUDIO_CACHE_FILENAME";

    /**
     * If this is set, then only perform the action if it's been changed since the last save
     * Used in ACTION_SAVE_CACHE
     */
    private final static String EXTRA_ONLY_IF_CHANGED ="com.elrizo.SidhuMoosewalaSongs.extra.ONLY_IF_CHANGED";

    /**
     * If this is set, then set autoplay after file download
     * Used in ACTION_DOWNLOAD
     */
    private final static String EXTRA_AUTOPLAY ="com.elrizo.SidhuMoosewalaSongs.extra.AUTOPLAY";

    /**
     * Optional intent to send after file download, to start autoplay
     */
    private final static String EXTRA_AUTOPLAY_INTENT ="com.elrizo.SidhuMoosewalaSongs.extra.AUTOPLAY_INTENT";

    /** If set, download over any existing file. Used in ACTION_DOWNLOAD */
    private final static String EXTRA_OVERWRITE ="com.elrizo.SidhuMoosewalaSongs.extra.OVERWRITE";

    /**
     * Delete a cached file (URI in EXTRA_FROM_URI)
     */
    private final static String ACTION_DELETE = "com.elrizo.SidhuMoosewalaSongs.AudioCache.action.DELETE";

    /** Name of cache file to be saved (saver) or loaded (loader). If empty, use the current name */
    private final static String EXTRA_FILENAME ="com.elrizo.SidhuMoosewalaSongs.extra.FILENAME";

    /** Set by the loader when a loaded cache is to be merged into the current one and deleted */
    private final static String EXTRA_MERGE_AND_DELETE ="com.elrizo.SidhuMoosewalaSongs.extra.MERGE_AND_DELETE";

    /** Key (URI) and path sent back by the updater */
    private final static String EXTRA_KEY ="com.elrizo.SidhuMoosewalaSongs.extra.KEY";
    private final static String EXTRA_PATH ="com.elrizo.SidhuMoosewalaSongs.extra.PATH";
    
    /** Broadcast on status change (i.e. setItemStatus) */
    private static final String BROADCAST_STATUS_CHANGE ="com.elrizo.SidhuMoosewalaSongs.AudioCache.broadcast.STATUS_CHANGE";
    
    /** File already in cache (i.e. downloaded) */
    private static final String BROADCAST_ALREADY_IN_CACHE ="com.elrizo.SidhuMoosewalaSongs.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent by broadcastDownloaded with the source URI and local path, both when a download for
     * this service completes and when the updater reports a save for another cache file.
     */
    private static final String BROADCAST_DOWNLOADED ="com.elrizo.SidhuMoosewalaSongs.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent from FileDownloaderReceiver when the downloader reports it has started on a URI that
     * concerns this service.
     */
    private static final String BROADCAST_DOWNLOADING ="com.elrizo.SidhuMoosewalaSongs.AudioCache.broadcast.DOWNLOADING";

    /** Broadcast when cache file loaded */
    private static final String BROADCAST_LOADED ="com.elrizo.SidhuMoosewalaSongs.AudioCache.broadcast.LOADED";

    /** Broadcast when cache file saved */
    private static final String BROADCAST_SAVED ="com.elrizo.SidhuMoosewalaSongs.AudioCache.broadcast.SAVED";

    /** Broadcast when a save or load is cancelled */
    private static final String BROADCAST_CANCELLED ="com.elrizo.SidhuMoosewalaSongs.AudioCache.broadcast.CANCELLED";

    /** Broadcast when a cached file is deleted */
    private static final String BROADCAST_DELETED="com.elrizo.SidhuMoosewalaSongs.AudioCache.broadcast.DELETED";

    /** Broadcast on error */
    private static final String BROADCAST_ERROR="com.elrizo.SidhuMoosewalaSongs.AudioCache.broadcast.ERROR";

    /** File the broadcast refers to, if applicable */
    private static final String EXTRA_FILE ="com.elrizo.SidhuMoosewalaSongs.extra.FILE";

    /**
     * Human-readable message carried on BROADCAST_ERROR; broadcastError sends none, so the extra
     * can be absent.
     */
    private static final String EXTRA_ERROR_MESSAGE ="com.elrizo.SidhuMoosewalaSongs.extra.ERROR_MESSAGE";
    /**
     * Status enum name, from CacheItem.Status.name(), carried on BROADCAST_STATUS_CHANGE.
     */
    private static final String EXTRA_STATUS ="com.elrizo.SidhuMoosewalaSongs.extra.STATUS";
    /**
     * Source URI that keys cache entries; it is read from incoming action intents and downloader
     * broadcasts and echoed on outgoing ones.
     */
    private static final String EXTRA_FROM_URI ="com.elrizo.SidhuMoosewalaSongs.extra.FROM_URI";
    /**
     * Local destination path of a download, built by cacheMap.createPath and sent with download,
     * delete and already-in-cache broadcasts.
     */
    private static final String EXTRA_TO_PATH ="com.elrizo.SidhuMoosewalaSongs.extra.TO_PATH";

    /** Notification channel for download notifications */
    static final String CHANNEL_ID = "audio_cache";

    /** Local broadcast manager */
    LocalBroadcastManager localBroadcaster;

    /** Current cache file to save/load. This is normally set once and thereafter the current name is used
     * Saves are done only if there are some changes */
    String currentFileName ="";
    /**
     * Name of the save currently running, or empty. startSaver drops a request for the same name,
     * and the saver receiver acts only on results whose name matches it, then clears it.
     */
    private String pendingSaveName;
    /**
     * Name of the load currently running, or empty. startLoader skips a repeat request for it, and
     * the loader's cancel, not-found and error results are matched against it.
     */
    private String pendingLoadName;
    /** Cache file name to load after the current save completes */
    private String queuedFileName ="";

    /**
     * URIs queued by download or reported as downloading and not yet finished. The set is null
     * when empty, and every removal site resets it to null after the last entry goes. isPending
     * reads it to turn away duplicate requests and to decide whether a result should lower
     * activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads holding the foreground notification. Each place that lowers it clamps it
     * at 0, saves if changed, and stops the foreground state when it reaches 0.
     */
    private int activeDownloads;
    /**
     * Wall-clock time of the last status change or load. hasChanged compares it with lastSaveTime,
     * so a save is due when a change came after the last confirmed save.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the pending name, not when a save starts. A
     * cancelled or failed save therefore leaves the cache counted as changed.
     */
    private long lastSaveTime;

    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates modify the same
     * builder instead of creating a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate; used to create the channel and to post progress updates under the same
     * id that startForeground used.
     */
    private NotificationManager notificationManager;

    /**
     * Each receiver is registered with the local broadcast manager in onCreate and unregistered
     * and nulled in onDestroy. The null checks in onCreate keep any of them from being registered
     * twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Map of AudioCacheMaps to support saving and loading between multiple files
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Default cache size
     * @return
     */
    static int getDefaultCacheSize() {
        // Capacity handed to each AudioCacheMap this class builds.
        return 1024;
    }

    /**
     * Add a map to cacheMaps
     * @param fileName
     * @param cacheMap
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. The registry is created on first use as a
        // ConcurrentHashMap, so lookups and updates from more than one thread need no extra
        // locking. ConcurrentHashMap rejects null values, so a null map is turned into a removal
        // of that name.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Records in shared preferences that a cache file name should be treated as gone. It is called
     * when a merge-and-delete load either finds no file or has merged and removed it. Null or
     * empty names are skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // The flag is stored under "notfound_" plus the cache file name in the
            // "AudioCacheService" preferences, opened in private mode. apply writes it in the
            // background.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Get a map from cacheMaps
     * @param fileName
     * @return
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for a null or empty name, before the registry exists, or when no map is
        // registered under the name. openCache treats that null as the signal to start a load.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Show foreground notification for file downloads
     * @param notification
     */
    private void showForeground(Notification notification) {
        // The count is raised together with each foreground notification posted for a queued
        // download, and the receivers lower it when such a download ends.
        ++activeDownloads;
        // Every download reuses the same notification id, so one ongoing notification is shown,
        // and later progress updates replace it.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * On item deleted callback. Broadcast delete notice or error
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            // Called by the cache map after it tries to remove a file. Success sends
            // BROADCAST_DELETED with the URI and path; failure sends an error whose message names
            // the path.
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,toPath));
            }
        }
    };

    /** Current in-memory cache entries */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Single status callback for a bound client. statusListener forwards each status change to it
     * after the local broadcast; setting a new one replaces the old, and null turns callbacks off.
     */
    private AudioCacheApi.StatusListener listener;
    //---- AudioCacheApi methods -------------------------------

    /**
     * Set the bound client's status listener
     */
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Save the cache to the given filename
     */
    public final void save(String fileName){
        // Uses the live cacheMap. startSaver drops the call when the name is empty or a save under
        // that name is already running.
        startSaver(fileName, cacheMap);
    }

    /**
     * Set an item's priority
     * @param fromUri
     * @param priority
     */
    public final void setItemPriority(String fromUri, int priority) {
        // This setter and the ones below do nothing once onDestroy has nulled cacheMap.
        if (cacheMap != null) {
            cacheMap.setPriority(fromUri, priority);
        }
    }

    /**
     * Set an item's priority and status
     * @param fromUri   URI used to access the file
     * @param priority
     * @param status
     */
    public final void setItemPriorityStatus(String fromUri, int priority, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setPriorityAndStatus(fromUri, priority, status);
        }
    }

    /**
     * Set an item's status
     * @param fromUri
     * @param status
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Set the downloaded flag for a given URI
     * @param fromUri
     * @param flag
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            // Only the downloaded flag changes here and the status is left as is, unlike the
            // delete and download-complete paths, which set both.
            cacheMap.setDownloaded(fromUri, flag);
        }
    }

    /**
     * Open a cache file
     */
    final void openCache(String fileName, boolean mergeExisting) {
        // If no map is registered under the name, a fresh empty map becomes current and is
        // registered before the loader starts, so the load result can find it by name. Otherwise
        // the registered map is reused, its listeners are pointed at this service, and, when
        // mergeExisting is set, the current entries are merged into it.
        AudioCacheMap existingEntries = getCacheMap(fileName);
        if (existingEntries == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            //load from persistent storage
            startLoader(fileName);
        } else {
            //File has been loaded. So use entries as is.
            existingEntries.deleteListener = deleteListener;
            existingEntries.statusListener = statusListener;
            //merge with the prev entries
            if (mergeExisting && cacheMap != null && existingEntries != cacheMap) {
                existingEntries.merge(cacheMap);
            }
            cacheMap = existingEntries;
        }
        // currentFileName changes in both branches. Downloader events stamped with the new name
        // count as current from here on, even while the load is still running.
        currentFileName = fileName;
    }

    /**
     * Queue up a file download (if not already downloaded or pending)
     * If autoplay is set then once the download completes, autoplay the sound
     * @param fromUri      Url to download
     * @param overwriteExisting If true then download file over any existing resource
     * @param autoplay      If true then autoplay the file once the download is complete
     * @param autoplayIntent Optional intent to send after download completes to start autoplay
     * @return true if queued up (or already downloaded), false if error
     */
    public final boolean download(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in pendingDownloads returns true at once, so a repeated request neither
        // starts a second download nor raises activeDownloads again.
        if (isPending(fromUri)) {
            //already queued up
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached entry counts only if its file still exists; it is then
            // set READY and reported as already in cache. A cached entry whose file is gone falls
            // through to a fresh download.
            if (!overwriteExisting && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // When storage is unavailable nothing is queued and the method returns false.
            if (StorageHelper.isAvailable()) {
                // Only a queued download raises activeDownloads and starts the foreground
                // notification. The count comes down only in the receivers, for a URI that is
                // pending or belongs to the current cache file. The notification is removed when
                // the count reaches 0.
                showForeground(getNotificationBuilder().setContentText("").build());
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created before the destination path is built; mkdirs
                // returning false because the directory already exists does not stop the download.
                new File(cacheMap.getDirectory()).mkdirs();
                // The path is stored in the map first, and the intent reads it back from the map.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamped with the cache file current at request time. If the current file changes
                // before completion, the receiver sees a different name and hands the result to
                // the updater.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloadIntent.putExtra("com.elrizo.SidhuMoosewalaSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, overwriteExisting);
                //Don't accept an HTML page instead of audio
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.elrizo.SidhuMoosewalaSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Recording the URI as pending lets the completion receivers lower activeDownloads
                // for it even if the current cache file has changed in the meantime.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached for a null or empty URI, when onDestroy has nulled the map, or when storage is
        // unavailable.
        return false;
    }

    /**
     * Built once and reused. The notification is ongoing and alerts only once, so repeated
     * progress updates do not re-alert, and it posts to the low-importance channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Add fromUri to pending downloads
     * @param fromUri
     */
    private void addPendingDownload(String fromUri) {
        // Created on demand as an ArraySet. The receivers set it back to null when it empties, so
        // each add needs this null check.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Return the cache directory (if set)
     * @return
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Queue up a file download (if not already downloaded)
     * @param fileURI   URI to the file to download
     * @return                   true if queued up (or already downloaded), false if error
     */
    public final boolean queueDownload(String fileURI) {
        // Shorthand for download with no overwrite, no autoplay and no autoplay intent.
        return download(fileURI,false,false,null);
    }

    /**
     * Delete an existing cache file
     * @param fromUri URI used to access the file
     * @return true if the file was cached
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // The result says only whether the URI was cached while storage was available. The actual
        // file removal runs later in FileDeleteTask and reports its outcome through broadcasts.
        boolean rval=false;
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0) {
            if (StorageHelper.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // FileDeleteTask reports through onComplete. The entry is cleared and
                            // BROADCAST_DELETED is sent only on success; otherwise an error naming
                            // the path is broadcast.
                            FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.Listener() {
                                @Override
                                public void onComplete(boolean okDeleted) {
                                    if (okDeleted) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            delete.execute(new String[]{path});
                        }
                        else {
                            //Path doesn't exist but it should be removed
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    // Set true for any cached URI, including one with an empty path, where nothing
                    // is changed.
                    rval=true;
                }
            }
        }
        return rval;
    }
    /**
     * Get an item from the cache map
     * @param fromUri  URI to a file
     * @return      requested item, if found, blank entry otherwise
     */
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Check whether an item is in the cache map
     * @param fromUri URI of file
     * @return true if cache item, false if none
     */
    public final boolean hasItem(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    /**
     * Check whether a file is cached
     *
     * @param fromUri URI to test if cached
     * @return
     */
    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    /**
     * Return the cache path saved for that URI
     *
     * @param fromUri URI of file to have been downloaded
     * @return cached path or blank string if no cache map
     */
    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Return the file name saved for that URI
     *
     * @param fromUri
     * @return
     */
    public final String getFileName(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }

    /**
     * Start loading a cache file
     *
     * @param filename to be loaded from persistent storage
     */
    final void startLoader(String filename) {
        // Skips null or empty names and a name whose load is already pending. A started name is
        // recorded in pendingLoadName and cleared from queuedFileName, so the saver receiver does
        // not start it a second time.
        if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
            pendingLoadName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName="";
            }
        }
    }

    /**
     * True if in queue to be downloaded
     * @param fromUri
     * @return
     */
    final boolean isPending(String fromUri) {
        // False for a null URI, so download treats null as not pending and then rejects it in the
        // next check.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Broadcast when save or load cancelled
     * @param fileName
     */
    final void broadcastCancelled(String fileName) {
        // Shared by the saver and loader receivers; the file name tells listeners which save or
        // load stopped.
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME,fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Broadcast when cache file loaded
     * @param fileName
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME,fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance, through which bound clients
        // reach the AudioCacheApi methods.
        return new LocalBinder<>(AudioCacheService.this);
    }

// -- Broadcast message convenience functions ---------------------------------------------

    /**
     * Broadcast that a file has been downloaded
     * @param fromUri
     * @param toPath
     */
    final void broadcastDownloaded(String fromUri,String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI,fromUri);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH,toPath);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Status change broadcast
     * fromUri and status are in the cache item
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Every status change counts as a cache change. That is what later makes
            // saveIfChanged, and ACTION_SAVE_CACHE with EXTRA_ONLY_IF_CHANGED, actually save.
            lastChangeTime =System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            broadcast.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
            localBroadcaster.sendBroadcast(broadcast);

            //callback
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * On delete broadcast
     */
    final void broadcastDeleted(String fromUri,String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI,fromUri);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH,toPath);
        localBroadcaster.sendBroadcast(broadcast);
    }



    /**
     * File already in cache (and downloaded)
     * @param fromUri   URI used to access the file
     * @param path    full path to downloaded file
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI,fromUri);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH,path);
        localBroadcaster.sendBroadcast(broadcast);
    }
    /**
     * Broadcast error
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file extra is empty and no message is set, unlike in broadcastErrorMessage.
        broadcast.putExtra(AudioCacheService.EXTRA_FILE,"");
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Broadcast error with message
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE,fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }

// -- Service methods ---------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any receiver is registered or any broadcast helper
        // runs, since every helper sends through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Create the notification channel for Oreo and later
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally supplies a map; this check replaces it only if it is null
        // or the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
        }

        // Status changes from the map must reach statusListener so they are broadcast and stamp
        // lastChangeTime.
        cacheMap.statusListener = statusListener;

        // Downloader results for DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR all go to
        // one receiver, which branches on the action.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.SidhuMoosewalaSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // A fresh service has no outstanding save, so the pending name starts empty and
                // the first startSaver call proceeds.
                pendingSaveName="";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.SidhuMoosewalaSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                pendingLoadName="";
            }
        }

        // The updater reports on downloads that finished for a cache file other than the current
        // one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.SidhuMoosewalaSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrizo.SidhuMoosewalaSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late result touches the map while it is being
        // released.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is nulled, since startSaver needs the map and registers it
        // by name for the saver.
        saveIfChanged();
        if (cacheMap != null) {
            // Listeners are detached because the map may stay in the static registry after the
            // service is gone and would otherwise call back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Save the cache if changed
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private boolean hasChanged() {
        // Example: a change at 1000 ms after a confirmed save at 900 ms gives true; once the saver
        // reports a save at 1100 ms it gives false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; an action matching none of the four is ignored.
        final String action = intent.getAction();
        if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentFileName; if that is empty too, save
            // and startLoader drop the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                //default to current file(s)
                fileName = currentFileName;
            }
            // Without EXTRA_ONLY_IF_CHANGED the save always starts; with it, the save starts only
            // when hasChanged is true.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
                save(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                //default to current file(s)
                fileName = currentFileName;
            }
            startLoader(fileName);
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result of download is not reported back to the sender of the intent.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        //If we get killed, don't bother restarting with a null intent
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }


    //-- Download receiver ------------------------------------------------------------------------
    /** Callback to receive downloader messages
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Update the cache on downloader messages
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch acts on a URI only when the event is stamped with the current cache file
            // name or the URI already has an entry in the current map. DOWNLOADED also forwards
            // results stamped with other cache files to the updater.
            final String action = intent.getAction();
            String downloadCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A null or missing stamp counts as not current.
            boolean forCurrentCacheFile = (downloadCacheFileName != null && downloadCacheFileName.equals(currentFileName));
            if ("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentCacheFile || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending, so a repeat download request for it returns early and
                    // the completion branch treats it as tracked by this service.
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    localBroadcaster.sendBroadcast(broadcast);
                }
            }
            //Notification from downloader that file has been downloaded
            if ("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCacheFile || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The flag and status are set before autoplay is triggered, so by then the
                        // entry is already downloaded and DOWNLOADED.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                // A cancelled autoplay intent is ignored, and the download still
                                // counts as complete.
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        //If an unrelated file is being downloaded, don't decrement the download count
                        boolean update = forCurrentCacheFile || isPending(fromUri);
                        // update is computed before the URI leaves pendingDownloads, because
                        // isPending would be false afterwards.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent for every matching result, even when the count is not lowered.
                        broadcastDownloaded(fromUri, path);
                        if (update) {
                            --activeDownloads;
                            // Example: two queued downloads make the count 2. The first result
                            // drops it to 1 and keeps the notification; the second drops it to 0,
                            // starts a save if anything changed, and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the URI matched the current map only through
                    // cacheMap.contains, so a result stamped with another file updates that file
                    // too.
                    if (!forCurrentCacheFile) {
                        //Update the cache (for the cache file... which may or may not be current)
                        String localPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (downloadCacheFileName != null && !downloadCacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                localPath != null && !localPath.isEmpty()) {

                            // All downloader extras, including the autoplay ones, are copied onto
                            // the updater intent, and the updater receiver reads the autoplay
                            // extras from its SAVED result.
                            Intent updateIntent = new Intent("com.elrizo.SidhuMoosewalaSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            // The cache file name, key and path are put after the copy, so these
                            // values replace any copied ones.
                            updateIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, downloadCacheFileName);
                            updateIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                            updateIntent.putExtra(AudioCacheService.EXTRA_PATH, localPath);
                            // startForegroundService allows the start on Android O and later,
                            // where plain background service starts are restricted.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCacheFile || cacheMap.contains(fromUri))) {
                    // Missing byte counts default to 0.
                    long transferredBytes = intent.getLongExtra("com.elrizo.SidhuMoosewalaSongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.elrizo.SidhuMoosewalaSongs.extra.TOTAL_BYTES", 0);

                    String caption = "";
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        // The caption is the last segment of the path, split on '/' or, if there
                        // is none, on '\\'. Example: "/a/b/song.mp3" gives "song.mp3"; a path with
                        // no separator is used whole.
                        int lastSlashIdx = toPath.lastIndexOf('/');
                        if (lastSlashIdx < 0) {
                            lastSlashIdx = toPath.lastIndexOf('\\');
                        }
                        if (lastSlashIdx >= 0) {
                            caption = toPath.substring(lastSlashIdx + 1);
                        } else {
                            caption = toPath;
                        }
                    }
                    // The shared builder is updated and re-posted under the foreground
                    // notification's id, replacing that notification in place.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(caption)
                            .setProgress((int) totalBytes,(int) transferredBytes,false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentCacheFile || cacheMap.contains(fromUri))) {
                    // The status changes for any matching URI, but the count is lowered only for
                    // downloads this service is tracking or ones stamped with the current file.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    //If an unrelated file is being downloaded, don't do anything.
                    boolean update = forCurrentCacheFile || isPending(fromUri);
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elrizo.SidhuMoosewalaSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentCacheFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    // With a message, the error broadcast carries it and the URI; without one,
                    // broadcastError sends an empty file name and no message.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
                        broadcast.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
                        localBroadcaster.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    //If an unrelated file is being downloaded, don't do anything.
                    boolean update = forCurrentCacheFile || isPending(fromUri);
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //-- Updater receiver ------------------------------------------------------------------------
    /** Callback for Updater events
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handle updater results for downloads of other cache files
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updater results carry the URI under EXTRA_KEY. They lower activeDownloads only while
            // the key is still pending here, as for a download requested through this service that
            // finished after the current cache file changed.
            final String action = intent.getAction();
            if ("com.elrizo.SidhuMoosewalaSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String localPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    // Autoplay for a result forwarded to the updater is triggered here, once the
                    // updater reports the save.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The downloaded broadcast goes out whether or not the key was pending; only
                    // the pending and count handling differs.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads=null;
                            }
                        }
                        broadcastDownloaded(key,localPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        //Not pending
                        broadcastDownloaded(key,localPath);
                    }
                }
            }
            else if ("com.elrizo.SidhuMoosewalaSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates send no broadcast of their own; they only
                    // release the pending entry and the count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads=null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elrizo.SidhuMoosewalaSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads=null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //-- Cache Saver receiver ------------------------------------------------------------------------
    /** Callback to save cache
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A result is ignored unless its file name equals pendingSaveName, so results for
            // other names change nothing.
            if ("com.elrizo.SidhuMoosewalaSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    //Record when it was saved
                    lastSaveTime = System.currentTimeMillis();

                    //Send response
                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcast);

                    pendingSaveName="";

                    // A name left in queuedFileName is loaded only after the save ends, whether it
                    // was saved, cancelled or failed.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName ="";
                    }
                }
            }
            else if ("com.elrizo.SidhuMoosewalaSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName="";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName ="";
                    }                    }
            }
            else if ("com.elrizo.SidhuMoosewalaSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName="";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName ="";
                    }                    }
            }
        }
    }


    //-- Cache Loader receiver ------------------------------------------------------------------------
    /** Callback to load cache
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED has two modes. With EXTRA_MERGE_AND_DELETE, the loaded map is merged with the
            // current one and its file deleted; without it, the result is used only if it is for
            // currentFileName.
            if ("com.elrizo.SidhuMoosewalaSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false)) {
                        boolean success=false;
                        // A merge is skipped for the current file name, since that would merge the
                        // map with itself and delete the current file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap loaded = AudioCacheService.getCacheMap(filename);
                            if (loaded != null) {
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = statusListener;
                                // merge with existing (loaded) cache
                                if (loaded != cacheMap && cacheMap != null) {
                                    // loaded.merge(cacheMap) folds the current entries into the
                                    // loaded map, which then becomes current and is registered
                                    // under currentFileName, not under the merged name.
                                    loaded.merge(cacheMap);
                                }
                                cacheMap = loaded;
                                success=true;

                                putCacheMap(currentFileName, cacheMap);
                                //delete file
                                final File file = getFileStreamPath(filename);
                                final String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public void onComplete(boolean okDeleted) {
                                        }
                                    });
                                    delete.execute(new String[]{absolutePath});
                                }
                            }
                        }

                        if (success) {
                            //Mark the merged file as gone
                            markNotFound(AudioCacheService.this, filename);
                            //Always remove from map
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            // Stamping a change makes the merged entries count as unsaved, so the
                            // next saveIfChanged writes them to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // Only a load for currentFileName is applied. openCache reuses the map
                        // registered under that name and merges the current entries into it when
                        // it is a different object.
                        if (filename.equals(currentFileName)) {
                            // open the file cache
                            openCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }


                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing pendingLoadName lets a later startLoader for the same name
                            // run again.
                            pendingLoadName = "";
                        }
                    }
                }
            }
            else if ("com.elrizo.SidhuMoosewalaSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            }
            else if ("com.elrizo.SidhuMoosewalaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A merge-and-delete load that finds no file only marks the name as not found and
                // sends nothing; an ordinary load reports an error if it was the pending one.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false)) {
                    markNotFound(AudioCacheService.this,filename);
                }
                else {
                    if (filename != null && filename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.elrizo.SidhuMoosewalaSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors from merge-and-delete loads send nothing and leave pendingLoadName as it
                // is.
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false)) {
                    if (filename != null && filename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Start saver for the given cache map
     * @param fileName
     * @param cacheMap
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // A second request for the name already being saved is dropped, not queued, so changes
        // made in the meantime wait for a later save; pendingSaveName is cleared only by the saver
        // receiver.
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(pendingSaveName)) {
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                //The saver picks the map up by file name
                putCacheMap(fileName, cacheMap);

                saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                pendingSaveName = fileName;

                // Started as a foreground service so the save can start from the background on
                // Android O and later.
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);                }
        }
    }
}
