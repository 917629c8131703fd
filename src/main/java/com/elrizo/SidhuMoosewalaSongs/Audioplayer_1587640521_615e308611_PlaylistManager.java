/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, to a PlaylistExpander fed from string-array resources, or to
 * savePlaylist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus helpers can report progress without a service
 * instance. The resulting playlist is kept in a static field that outlives the service;
 * sendLoaderResult and sendExpanderResult set it before they broadcast. Cancel requests are caught
 * in onStartCommand on the main thread, which marks the shared volatile flag, loader and expander
 * so the worker drops its result.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elrizo.SidhuMoosewalaSongs.Playlist.PlaylistExpander;
import com.elrizo.SidhuMoosewalaSongs.Playlist.PlaylistExpander.ExpanderState;
import com.elrizo.SidhuMoosewalaSongs.Playlist.PlaylistLoader;
import com.elrizo.SidhuMoosewalaSongs.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587640521_615e308611_PlaylistManager extends IntentService {
    /**
     * Equals getActionPrefix() without its trailing dot; it names the SharedPreferences file that
     * holds the persisted status.
     */
    private final static String PREFS_NAME =
            "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager";

    /**
     * Use this action to load a playlist from a file.
     */
    private final static String ACTION_LOAD =
            "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.action.LOAD";

    /**
     * Use this action to expand the current playlist from string array resources.
     */
    private final static String ACTION_EXPAND =
            "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.action.EXPAND";

    /**
     * Use this action to save the current playlist to a file.
     */
    private final static String ACTION_SAVE =
            "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.action.SAVE";

    /**
     * Use this action to cancel loading a playlist or expanding the current playlist.
     */
    private final static String ACTION_CANCEL =
            "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.elrizo.SidhuMoosewalaSongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elrizo.SidhuMoosewalaSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int. It is used only when a load
     * intent has no EXTRA_MAX_AGE_MILLISECS extra at all.
     */
    private static final long DEFAULT_EXPIRATION_MILLISECS = 
            24 * 60 * 60 * 1000; // One day

    private static final String EXTRA_FILES_RES_ID =
            "com.elrizo.SidhuMoosewalaSongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.elrizo.SidhuMoosewalaSongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elrizo.SidhuMoosewalaSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elrizo.SidhuMoosewalaSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elrizo.SidhuMoosewalaSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() of the status at broadcast time, so receivers can tell failure
     * kinds apart.
     */
    private static final String EXTRA_STATUS =
            "com.elrizo.SidhuMoosewalaSongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.elrizo.SidhuMoosewalaSongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Use this broadcast action to notify that the playlist has been loaded.
     */
    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Use this broadcast action to notify that the playlist could not be loaded.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Use this broadcast action to notify that the playlist was saved.
     */
    public final static String BROADCAST_PLAYLIST_SAVED =
            "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Use this broadcast action to notify that the playlist has been expanded.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for every failure and cancellation. It always carries EXTRA_STATUS, and carries the
     * filename and playlist id extras only when they are non-null.
     */
    public final static String BROADCAST_ERROR =
            "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.broadcast.ERROR";

    /**
     * Written on the worker thread and read in onDestroy and the broadcast helpers, hence
     * volatile; the persisted copy is kept in step by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader used by the most recent load or save, so onStartCommand and onDestroy on
     * the main thread can mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never reset in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it survives this service being destroyed and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // This preference stores the current status of the service.  There is only one PlaylistManager
    // so we don't need to store separate statuses for load, save, expand, etc.
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The name is handed to IntentService, which uses it for its worker thread.
     */
    public Audioplayer_1587640521_615e308611_PlaylistManager() {
        super("Audioplayer_1587640521_615e308611_PlaylistManager");
    }

    // ------------------------------------------------------------------------
    //                                Static methods
    // ------------------------------------------------------------------------

    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant starts with this string, but the EXTRA_ keys use a
        // different prefix.
        return "com.elrizo.SidhuMoosewalaSongs.Audioplayer_1587640521_615e308611.PlaylistManager.";
    }

    /**
     * Creates the intent for the service.
     *
     * @param context  The context.
     * @param filename The filename for the playlist.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes this intent start this service, and the null data Uri means
        // only the extras carry parameters.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1587640521_615e308611_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which needs a positive
        // value, so loads started from this intent are never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Read a persisted playlist status without creating the playlist.
     *
     * @param context The application context.
     * @return The persisted playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and key that persistStatus writes. The value therefore
        // reflects the last setStatus call even after the service has stopped.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant. A missing key leaves UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads the preferences again, so a call costs one SharedPreferences
     * lookup and sees only the most recently committed status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------------
    //                  Methods that override Service
    // ------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a loader that is still pending or running, unless the playlist is being saved,
        // and an expander that is still pending or running.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.state == LoaderState.PENDING
                || loader.state == LoaderState.RUNNING)) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.state == ExpanderState.PENDING
                || expander.state == ExpanderState.RUNNING)) {
            expander.cancel();
        }

        // Destroy the service
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action, so it is ignored without touching the status.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding already
            // reports true at this point.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long expirationMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_EXPIRATION_MILLISECS);
            // The filename extra is left out of the error broadcast when it is null, but an empty
            // string is still sent.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Runs synchronously on the worker thread. It may already have set STALE, NOT_FOUND,
            // ERROR_LOADING or FRESH by the time it returns.
            Playlist playlist = loadPlaylist(filename, expirationMilliSecs);
            // The result is dropped if the service, the loader or the expander was cancelled.
            if (cancelled 
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                sendLoaderResult(filename, playlist);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                // Captured up front so every error broadcast on this path can name the playlist
                // that was being expanded.
                playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. If saving was requested,
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // This only catches a cancel that arrived before expansion starts; a cancel during
                // expand is caught afterwards through expander.isCancelled().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    Resources resources = (playlist != null) ? getResources() : null;
                    if (resources != null) {
                        // Stored in the field before expanding so that a cancel from
                        // onStartCommand or onDestroy can reach it mid-run.
                        this.expander = new PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            PlaylistExpander playlistExpander = this.expander;
                            // These settings are copied from the current playlist onto the
                            // expander before expand is called, so the expanded result is built
                            // with them.
                            playlistExpander.accountName = playlist.accountName;
                            playlistExpander.favoritesPolicy = playlist.favoritesPolicy;
                            playlistExpander.filterLocalFiles = playlist.filterLocalFiles;
                            playlistExpander.playlistOrderPolicy = playlist.playlistOrderPolicy;
                            expandedPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .getPlaylist();
                        }
                    }
                }
                // An expander that was cancelled while expanding makes the result invalid.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        // EXPANDED is persisted before AudioService is notified and the broadcast
                        // goes out, so receivers that call readStatus see the final status.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendExpanderResult(playlist, expandedPlaylist);
                        // Runs after the expanded broadcast, so the persisted status then moves on
                        // from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // This call also sets the status and broadcasts PLAYLIST_SAVED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static current playlist is. When it is null, savePlaylist sets
            // ERROR_SAVING and broadcasts an error.
            final Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here.  Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then also cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still queued through super, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // ------------------------------------------------------------------------
    //                                  Private methods
    // ------------------------------------------------------------------------

    /**
     * Load a playlist from a file.  Returns null if the playlist is older than
     * expirationMilliSecs (when that is positive) or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long expirationMilliSecs) {
        Playlist playlist = null;
        // Assigned to the field before load() so a cancel on the main thread can mark this loader
        // while it works.
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load(), so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != LoaderState.FAILED) {
                    // Example: with the default expiration of 86,400,000 ms, a timestamp
                    // 90,000,000 ms before now gives an elapsed time over the limit, so the result
                    // is STALE. A timestamp later than now gives a negative elapsed time and is
                    // also STALE.
                    long elapsedMillis = now - loader.timestamp;
                    if (expirationMilliSecs > 0
                            && (elapsedMillis < 0 || elapsedMillis > expirationMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here; currentPlaylist itself is replaced
                    // only later, in sendLoaderResult.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.state == LoaderState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // On cancel this returns null without changing the status; the caller sets
                // CANCELLED_LOADING.
                return playlist;
            } catch (FileNotFoundException exception) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Saves the playlist to the file and broadcasts the result.
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input ends here with ERROR_SAVING, without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with this saver. The SAVING status set just above keeps
            // onDestroy from cancelling it.
            this.loader = new PlaylistLoader(playlist);
            // Loader won't be null here, but the static code checker doesn't know that.
            if ((loader != null)) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without an exception, and the broadcast
                    // follows the status so receivers can read it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Accessor for the currently active playlist.  Will be null until a
     * playlist has been loaded, expanded or set.
     *
     * @return The currently active playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the in-memory field and the persisted copy equal. Callers must set the status before
     * broadcastError or sendLoaderResult, because both copy the field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences options = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (options != null) {
            SharedPreferences.Editor ed = options.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because callers run on the
                // worker thread.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status current at send time, so every call site calls setStatus first.
        intent.putExtra(Audioplayer_1587640521_615e308611_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1587640521_615e308611_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1587640521_615e308611_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendLoaderResult(String filename, Playlist playlist) {
        Intent intent;
        // A null playlist here means loadPlaylist did not produce one, and EXTRA_STATUS tells
        // receivers why, for example STALE or NOT_FOUND.
        if (playlist != null) {
            // Send broadcast to Activity
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Store this playlist as the currently active playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            // Success broadcasts carry the filename and playlist id but no status extra.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        } else {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audioplayer_1587640521_615e308611_PlaylistManager.EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(Audioplayer_1587640521_615e308611_PlaylistManager.EXTRA_FILENAME, filename);
            }
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpanderResult(Playlist unexpandedPlaylist, Playlist expandedPlaylist) {
        Intent intent;
        // onHandleIntent calls this only with a non-null expanded playlist, so in practice the
        // broadcast is always sent.
        if (unexpandedPlaylist != null && expandedPlaylist != null) {
            // Send broadcast to Activity
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes the currently active playlist.
            currentPlaylist = expandedPlaylist;
            // Carries the expanded playlist's id, which onHandleIntent does not compare with the
            // original one.
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is always present here, because savePlaylist broadcasts this only after
        // validating it.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
