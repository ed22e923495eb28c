package com.velvibex.okapi.congo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: intents run one at a time on a worker thread. Status is mirrored into
 * SharedPreferences so other components can read it through the static getters.
 */
public class Audio204296_PlaylistManager extends IntentService
{

    /**
     * Static and process-wide: set by LOAD and EXPAND, read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStore loader;
    private volatile PlaylistStatus status;

    public Audio204296_PlaylistManager()
    {
        super("Audio204296_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. Status is set
     * for each outcome except cancelled, which leaves it as it was.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if(loader != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: max age 86400000, timestamp 90000000 ms ago gives 90000000 >
                    // 86400000, so STALE. A max age of 0 or less disables the check.
                    long l2 = l1 - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if(l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                if(loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus obj = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.velvibex.okapi.congo.Audio204296.PlaylistManager", 0);
        // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
        // constant.
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return obj;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if(playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", s);
                sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns. The
     * field also feeds broadcastError and onDestroy.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.velvibex.okapi.congo.Audio204296.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so callers set the status first. The filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.PLAYLIST_ID", s1);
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
        // The loader is left alone while SAVING, so a running save is not marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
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
            String filename = intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME");
            // Default max age is 86400000 ms, 24 hours.
            long l = intent.getLongExtra("com.velvibex.okapi.congo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, l);
                // Cancellation is checked after loading, so a cancel reports CANCELLED_LOADING
                // even if a playlist was read.
                if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            intent1.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent1);
                        }
                    } else
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent1.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.STATUS", status.name());
                        intent1.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent1);
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else
        if("com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if(current != null)
            {
                // The id is taken before expanding, so error broadcasts name the source playlist.
                String id = current.id;
                // Each id must name a string array resource; the default 0 names none, and
                // getStringArray then throws.
                int filesResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; the later save then reports ERROR_SAVING.
                if(!"".equals(filename) && intent.getBooleanExtra("com.velvibex.okapi.congo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                Playlist playlist;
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
                        expander = new Playlist.PlaylistBuilder(current.id, current.title);
                        if(expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            // Metadata is copied from the current playlist; only the tracks come
                            // from the resource arrays.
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
                // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
                // even if build returned a playlist.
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
                        Intent intent2 = new Intent();
                        intent2.setAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces currentPlaylist before the broadcast and
                        // before any save.
                        currentPlaylist = playlist;
                        intent2.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(intent2);
                    }
                    if(saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if("com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again, or ERROR_SAVING if it rejects its input.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME"));
        } else
        if("com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // CANCEL is handled here on the main thread, because onHandleIntent would queue it behind
        // the running work. super still queues the intent, and onHandleIntent ignores it there.
        if(intent != null && "com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Never reset, so later LOAD or EXPAND intents handled by this instance report as
            // cancelled.
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistStore.State.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
