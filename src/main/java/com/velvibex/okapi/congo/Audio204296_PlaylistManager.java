/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one queued
 * intent at a time, and records each phase as a status name in private shared preferences. Each
 * outcome is announced with a broadcast. LOAD reads a file through PlaylistStore, checks its age
 * and publishes it into the static currentPlaylist. EXPAND rebuilds that playlist with tracks from
 * four string-array resources through PlaylistBuilder and can chain a save, and SAVE writes
 * currentPlaylist to a named file. A CANCEL intent is caught on the main thread in onStartCommand,
 * which sets a flag and cancels whatever store or builder the running job holds.
 */
package com.velvibex.okapi.congo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio204296_PlaylistManager extends IntentService
{

    /**
     * Static and process-wide: set by LOAD and EXPAND, and by the screen through
     * setCurrentPlaylist before EXPAND and SAVE; read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) touches them while
     * onHandleIntent runs on the worker.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the latest EXPAND so that onStartCommand and onDestroy can cancel it
     * from the main thread; each EXPAND replaces it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the store of the latest LOAD or save for the same cross-thread cancellation; each load
     * or save replaces it.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError copies it into its
     * STATUS extra and onDestroy reads it.
     */
    private volatile PlaylistStatus status;

    public Audio204296_PlaylistManager()
    {
        super("Audio204296_PlaylistManager");
        // UNKNOWN lives only in memory here; nothing is written to preferences until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        // Null until a LOAD or EXPAND succeeds or a caller sets it.
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. Status is set
     * for each outcome except cancelled, which leaves it as it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if(store != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                // Ends in one of four ways: FileNotFoundException maps to NOT_FOUND, any other
                // IOException to ERROR_LOADING, a failed store to ERROR_LOADING, and a cancelled
                // store sets no status at all.
                store.load(this, fileName);
                if(!store.isCancelled() && !store.isFailed())
                {
                    // Example with the 24-hour default of 86400000: a file stamped 25 hours ago
                    // gives an age of 90000000, which is over the limit, so the result is STALE
                    // and null. A maxAgeMillis of 0 or below skips the check.
                    long age = now - store.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                if(store.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same preference file and key that setStatus writes, so any component with a context
        // can read the status without binding to the service.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.velvibex.okapi.congo.Audio204296.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPAND and SAVE take their playlist from this static field, not from intent extras, so it
     * must be set before either intent is sent.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, or a null or empty file name, skips the save and drops to the
        // ERROR_SAVING path below. The same happens on an IOException.
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if(store == null)
                return;
            try
            {
                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error status below.
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.velvibex.okapi.congo.Audio204296.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call from another component sees the
                // new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so each caller runs setStatus before calling this.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // The store is left alone while SAVING, so a running save is not marked cancelled.
        if(status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        // A builder is cancelled only while it is running or pending.
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        boolean saveAfterExpanding = false;
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME");
            // With no extra, the maximum age defaults to 86400000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.velvibex.okapi.congo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName))
            {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Any of three signals turns the outcome into CANCELLED_LOADING whatever
                // loadPlaylist returned: the flag set by CANCEL, a cancelled store, or a cancelled
                // expander.
                if(!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else
                    {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else
            {
                // Reached when the FILENAME extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else
        if("com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot, so a setCurrentPlaylist call during the build does not change what
            // this job expands.
            Playlist current = currentPlaylist;
            if(current != null)
            {
                // The id is taken up front so that every error broadcast below names the original
                // playlist.
                String id = current.id;
                // Each of the four ids must name a string-array resource. The default of 0 names
                // none, and getStringArray then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME");
                // A null file name passes this check; savePlaylist later rejects it and reports
                // ERROR_SAVING.
                if(!"".equals(fileName) && intent.getBooleanExtra("com.velvibex.okapi.congo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                Playlist playlist;
                // The flag is checked once, before building. A CANCEL that arrives during the
                // build reaches the builder through expander.cancel instead.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    playlist = null;
                } else
                if(current != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The id and title come from the constructor, and the remaining metadata
                        // is copied below, so the expanded playlist keeps the identity of the
                        // current one.
                        expander = new Playlist.PlaylistBuilder(current.id, current.title);
                        if(expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.creator = current.creator;
                            builder.info = current.info;
                            builder.annotation = current.annotation;
                            builder.image = current.image;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                } else
                {
                    playlist = null;
                }
                // The order matters: a cancel already reported, then a builder cancelled
                // mid-build, then success, then failure. This way each run sends exactly one
                // outcome broadcast.
                if(status == PlaylistStatus.CANCELLED_EXPANDING)
                {
                    // A cancel seen before building has been reported above.
                } else
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else
                if(playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if(playlist != null)
                    {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast and
                        // before any save.
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs on the same worker, so the status moves from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(playlist, fileName);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else
            {
                // Reached when no playlist has been loaded or set, so no id can be sent.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if("com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // A null or empty FILENAME extra leads to ERROR_SAVING, as does a null
            // currentPlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME"));
        } else
        if("com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a job
        // already running in onHandleIntent instead of waiting behind it.
        if(intent != null && "com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(store != null)
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            if(expander != null)
                expander.cancel();
            // stopSelf asks the service to stop, which leads to onDestroy and its own cancellation
            // checks.
            stopSelf();
        }
        // CANCEL is still passed on and queued, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
