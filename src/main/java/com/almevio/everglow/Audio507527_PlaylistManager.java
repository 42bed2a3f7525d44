/*
 * Runs playlist work (load, expand with tracks from string-array resources, and save) one intent
 * at a time on the IntentService worker thread, and reports each outcome as a local broadcast.
 * Each step is recorded in a volatile field and in private SharedPreferences, so other components
 * can query progress through the static is… methods without binding to the service. The playlist
 * that was last loaded or expanded is held in a static field: expand builds on it and save writes
 * it out. A cancel intent is handled on the main thread in onStartCommand, where it flags the work
 * in progress so that onHandleIntent reports a CANCELLED_* status.
 */
package com.almevio.everglow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.almevio.everglow.Playlist.PlaylistBuilder;
import com.almevio.everglow.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio507527_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.almevio.everglow.Audio507527.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    
    /**
     * Every broadcast carries CATEGORY_DEFAULT and is sent through LocalBroadcastManager, so it
     * reaches only receivers registered within this app's process.
     */
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.almevio.everglow.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.almevio.everglow.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.almevio.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almevio.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_ERROR_STATUS = "com.almevio.everglow.PlaylistManager.extra.STATUS";
    
    /**
     * Preferences file for the single "STATUS" key, which setStatus writes and readStatus reads.
     */
    private static final String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";
    
    /**
     * Static, so it outlives a single service instance: a later EXPAND or SAVE intent, possibly
     * handled by a new instance, works on the playlist kept here, and outside code can replace it
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by a CANCEL intent on the main thread and checked by onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled;
    
    /**
     * Used both for loading and for saving; onStartCommand and onDestroy reach it from the main
     * thread to cancel it.
     */
    private volatile PlaylistLoader loader;
    
    private volatile PlaylistBuilder expander;
    
    public Audio507527_PlaylistManager()
    {
        super("Audio507527_PlaylistManager");
    }
    
    /**
     * Returns the prefix shared by every action and broadcast string above, so a receiver can
     * match them all by prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX + "PlaylistManager.";
    }
    
    /**
     * Reads the persisted status, so it reflects the last step the service recorded even when no
     * instance is running; UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * Builds a LOAD intent for the given file; a max age of 0 turns the freshness check in
     * loadPlaylist off.
     */
    static Intent createLoadIntent(final Context context,
            final String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio507527_PlaylistManager.class);
        
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // accept a playlist of any age
        
        return result;
    }
    
    /**
     * Puts the current status name in the error extra so receivers can tell the ERROR_* and
     * CANCELLED_* cases apart; filename and playlist id are attached only when non-null.
     */
    private void broadcastError(final String filename,
            final String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Updates the field first, then persists the name with commit(), which writes synchronously
     * before returning, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left running; otherwise a pending or running
        // load is marked CANCELLED. A running expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                    loader.state = PlaylistLoader.State.CANCELLED;
            }
        }
        
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
     * onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(final Intent intent,
            final int flags,
            final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // indicate loading or expanding to be stopped
                cancelled = true;
                
                if (loader != null)
                    loader.state = PlaylistLoader.State.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                // tell the IntentService that no more work should be performed
                stopSelf();
            }
        }
        
        // Also queues the CANCEL intent itself; onHandleIntent matches no branch for it and
        // ignores it.
        return super.onStartCommand(
                intent,
                flags,
                startId);
    }
    
    /**
     * Called on the worker thread, once per queued intent. Each branch sets a status on entry and
     * a final status before it broadcasts the result.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only when the extra is absent; createLoadIntent always puts 0.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // one day
                
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(
                            filename,
                            null);
                    
                    return;
                }
                
                // Sets STALE, NOT_FOUND, ERROR_LOADING or FRESH as a side effect; a cancelled load
                // returns null and leaves the status at LOADING.
                Playlist playlist = loadPlaylist(
                        filename,
                        maxAgeMillisecs);
                
                // The cancel check comes before the result check, so a cancelled load is reported
                // as CANCELLED_LOADING even if a playlist was produced.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    
                    broadcastError(
                            filename,
                            null);
                    
                    return;
                }
                
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver can read it through
                    // getCurrentPlaylist as soon as it gets the intent.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion needs a playlist already in currentPlaylist, from a load or
                // setCurrentPlaylist; without one it ends with ERROR_EXPANDING and no filename or
                // id.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                String filename = null;
                Playlist expandingPlaylist = currentPlaylist;
                String expandingPlaylistId = null;
                boolean saveAfterExpand = false;
                
                if (expandingPlaylist != null)
                    expandingPlaylistId = expandingPlaylist.id;
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(
                            null,
                            null);
                    
                    return;
                }
                
                // Four array resource ids whose entries are handed to addTracks side by side:
                // files, titles, descriptions and track types.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save is requested only when the filename is not empty; a null filename still
                // lets the flag through, and savePlaylist then ends with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpand = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(
                            null,
                            expandingPlaylistId);
                    
                    return;
                }
                else if (expandingPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The new builder keeps the current playlist's id and title and, below,
                        // its description, info, creator and location, so only the track list
                        // differs.
                        expander = new PlaylistBuilder(expandingPlaylist.id,
                                expandingPlaylist.title);
                        
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            expander.description = expandingPlaylist.description;
                            expander.info = expandingPlaylist.info;
                            expander.creator = expandingPlaylist.creator;
                            expander.location = expandingPlaylist.location;
                            
                            // Runs on the worker thread; a cancel() from the main thread during
                            // this call is picked up by the isCancelled check that follows.
                            playlist = expander.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(
                            null,
                            expandingPlaylistId);
                    
                    return;
                }
                
                if (playlist != null)
                {
                    // EXPANDED is set before the optional save, which then moves the status
                    // through SAVING to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // The expanded playlist also goes to currentPlaylist and the broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    // broadcast PLAYLIST_EXPANDED
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    
                    // Saves with the filename from the expand intent, after the EXPANDED broadcast
                    // has gone out.
                    if (saveAfterExpand)
                    {
                        savePlaylist(
                                playlist,
                                filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(
                            null,
                            expandingPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds now; a null playlist or empty filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    
    /**
     * Writes the given playlist to the named file with a new PlaylistLoader and broadcasts SAVED,
     * or ERROR_SAVING on bad input or an IOException.
     */
    private void savePlaylist(final Playlist playlistToSave,
            final String filename)
    {
        if ((playlistToSave == null)
                || (filename == null)
                || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(
                    filename,
                    null);
            
            return;
        }
        
        // SAVING is set again here because the expand path reaches this method without passing the
        // SAVE branch, and onDestroy leaves the loader running only while this status holds.
        setStatus(PlaylistStatus.SAVING);
        
        try
        {
            // Replaces any loader from an earlier load, so a cancel from the main thread now
            // targets this save.
            loader = new PlaylistLoader(playlistToSave);
            if (loader == null)
                return;
            
            loader.save(
                    this,
                    filename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent savedIntent = new Intent();
            savedIntent.setAction(PLAYLIST_SAVED_ACTION);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            
            broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(
                    filename,
                    null);
        }
    }
    
    /**
     * Loads the file and returns a playlist, or null when the load was cancelled, failed, is stale
     * or the file is missing; each null case except cancellation sets its own status.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs)
    {
        Playlist result = null;
        
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                
                loader.load(
                        this,
                        filename);
                // A cancelled load returns without touching the status, leaving onHandleIntent to
                // report the cancellation.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return (result);
                }
                
                // For example, with the default max age of 86,400,000 ms and a timestamp
                // 90,000,000 ms before now, the age is above the limit and the result is STALE; a
                // timestamp later than now gives a negative age and is treated as stale as well.
                long age = now - loader.timestamp;
                if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
                {
                    // the playlist on disk is too old
                    setStatus(PlaylistStatus.STALE);
                    return (null);
                }
                
                // FRESH is set and AudioService is told only after the freshness check passes.
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, distinct from ERROR_LOADING, so the
                // NOT_LOADED broadcast can report it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return (result);
    }
    
    /**
     * True if loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        boolean result = false;
        
        // Reads the persisted status, not the instance field, so this works from any component.
        PlaylistStatus status = readStatus(contextWrapper);
        result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        
        return (result);
    }
    
    /**
     * True only while an EXPAND intent is being handled, from its start until EXPANDED or one of
     * the error or cancel statuses is recorded.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True during a save, including the save that follows an expansion, and during an expansion.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        boolean result = false;
        
        PlaylistStatus status = readStatus(contextWrapper);
        result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        
        return (result);
    }
    
    /**
     * Replaces the playlist that later EXPAND and SAVE intents work on; loads and expansions
     * overwrite it too.
     */
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }
}
