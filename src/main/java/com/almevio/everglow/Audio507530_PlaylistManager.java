package com.almevio.everglow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioPlaylistManager
 * <br>An IntentService for loading/saving, expanding and other utility functions on Everglow Playlist objects.
 */
public class Audio507530_PlaylistManager
        extends IntentService
{
    private LocalBroadcastManager broadcastManager;


    /**
     * Broadcast actions and extras for use with Intents.
     */

    // Prefix shared by the actions and broadcasts, and the name of the SharedPreferences holding the status.
    private static final String PREFIX = "com.almevio.everglow.Audio507530.PlaylistManager.";
    /**
     * The status preferences are named without the trailing dot that PREFIX has.
     */
    private static final String PREFS_NAME = "com.almevio.everglow.Audio507530.PlaylistManager";
    public static String getActionPrefix() { return PREFIX; }

    // Actions.
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String LOAD    = ACTION_PREFIX + "LOAD";
    private static final String SAVE    = ACTION_PREFIX + "SAVE";
    private static final String EXPAND  = ACTION_PREFIX + "EXPAND";
    private static final String CANCEL  = ACTION_PREFIX + "CANCEL";


    // Broadcasts and extras.
    private static final String BROADCAST_EXTRA_PREFIX = "com.almevio.everglow.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    // Extras that can be put into the Intent to launch the action.
    private static final String EXTRA_FILENAME = BROADCAST_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = BROADCAST_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = BROADCAST_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BROADCAST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = BROADCAST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BROADCAST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = BROADCAST_EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // optional parameter to PlaylistManager that is not broadcast

    // Extras that are put into the broadcast before sending it.
    private static final String EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";

    // Broadcast intents sent from PlaylistManager.
    private static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // The Playlist the PlaylistManager is currently working on; it is updated at all the stages of working with the PlaylistManager.
    // It is static so that it is shared between the callers and the IntentService.
    private static Playlist currentPlaylist = null;


    private volatile Playlist.PlaylistLoader loader;

    // Holds a PlaylistBuilder, for use when expanding a Playlist.
    private volatile Playlist.PlaylistBuilder expander;


    /**
     * Set only by a CANCEL intent. Nothing in this class clears it, so it stays set for the life
     * of this service instance.
     */
    private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    /**
     * Create an Intent to be used to launch a "load" action via the PlaylistManager.
     * @param context the context where this Intent will be started
     * @param filename the filename of the Playlist to load
     * @return the Intent for launching Audio507530_PlaylistManager to load a Playlist
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( LOAD, null, context, Audio507530_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 turns off the staleness check. Without this extra, onHandleIntent falls
        // back to 86400000 ms (24 hours).
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Static functions to be called from other classes.
     */

    /**
     * Return the status of the Audio507530_PlaylistManager.
     *
     * @return the stored PlaylistStatus, if there is one, or UNKNOWN
     */
    static PlaylistStatus getStatus ( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( ( prefs != null ) && prefs.contains( "STATUS" ) ) {

                // The stored status stays as it was after the service is destroyed. A status such
                // as EXPANDING remains until the next setStatus call.
                status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );

        }
        return status;
    }

    /**
     * Return whether the Audio507530_PlaylistManager is currently expanding a Playlist.
     *
     * @return true if the manager is currently expanding a Playlist
     */
    static boolean isExpanding( ContextWrapper context ) {
        return ( getStatus( context ) == PlaylistStatus.EXPANDING ) ;
    }

    /**
     * Return whether the Audio507530_PlaylistManager is currently loading a Playlist or expanding one.
     *
     * @return true if the manager is currently loading a Playlist or expanding one
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    /**
     * Return whether the Audio507530_PlaylistManager is currently saving or expanding a Playlist..
     *
     * @return true if the manager is currently expanding a Playlist or saving one
     */
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }


    /**
     * Main Constructor.
     */
    public Audio507530_PlaylistManager() {
        super("Audio507530_PlaylistManager");
    }

    /**
     * Manage the case where this was launched via startService.
     *
     * @param intent the Intent that is launching this instance of the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Does all its work in this method, because it runs on a worker thread.
        if (intent != null) {

            final String action = intent.getAction();
            if ( LOAD.equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                // This loads a specified Playlist.

                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // A max age of 0 or less disables the staleness check.
                long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

                // An empty or missing filename fails at once, before any loader is created.
                if ( ( filename == null ) || ( "".equals( filename ) ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                Playlist playlist = loadPlaylist( filename, maxAgeMillis );

                // Checked after loading has returned, so a cancel overrides whatever status
                // loadPlaylist set.
                if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) ) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                if ( playlist != null ) {
                    broadcastPlaylistLoaded( playlist, filename );
                } else {
                    broadcastPlaylistNotLoaded( filename );
                }

            } else if (EXPAND.equals(action)) {
                // Expands the TrackItems for an already-loaded Playlist (static filesets that have file, title, and
                // description resources defined in resource .xml files).
                setStatus( PlaylistStatus.EXPANDING );

                Playlist playlist = null;
                Playlist playlistToExpand = getCurrentPlaylist();
                String playlistId = null;
                if ( playlistToExpand != null ) {
                    playlistId = playlistToExpand.id;

                    // A missing extra gives resource id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ( ( !"".equals( expandedFileName ) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistToExpand.id );
                        return;
                    } else if ( playlistToExpand != null ) {
                        Resources res = this.getResources();
                        if (res != null) {
                            if ( ( expander = new Playlist.PlaylistBuilder( playlistToExpand.id, playlistToExpand.title ) ) != null ) {

                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray( trackTypesResId );

                                // The builder takes only the id and title, so the remaining
                                // metadata is copied across by hand.
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;

                                playlist = expander.addTracks( fileNames, titles, descriptions, trackTypes ).build();

                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand while addTracks or build
                    // is running on this thread.
                    if ( ( expander != null ) && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        return;
                    }
                    if ( playlist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService is given the built playlist, which only becomes current in
                        // broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded( playlist );
                        broadcastPlaylistExpanded(playlist, playlist.id);

                        if ( saveAfterExpanding ) {
                            savePlaylist( playlist, expandedFileName );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    return;
                }
                // This is reached only when no playlist has been loaded or set to expand.
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );

            } else if (SAVE.equals(action)) {
                setStatus( PlaylistStatus.SAVING );
                // Saves whichever playlist is current. A null playlist or an empty filename ends
                // in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // This is called on the ui thread, so it can respond to cancels. All the long-running operations are handled in onHandleIntent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();

            // This runs on the main thread while onHandleIntent may be busy on the worker thread.
            // It only sets flags that the worker checks after reading or building, so work already
            // under way is stopped through the loader and expander.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // onDestroy then cancels any loader or expander that is still pending or running.
                stopSelf();
            }
        }
        // CANCEL intents are still passed on to IntentService, so they also reach onHandleIntent,
        // where they do nothing.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // Skipped while saving, because savePlaylist reuses this loader field for writing, and a
        // write in progress is left to finish.
        if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) && ( loader.isRunning() || loader.isPending() ) ) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ( ( expander != null ) && ( expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist( Playlist playlist, String filename ) {
        if ( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        // Set again because savePlaylist is also called after expanding, where the status was
        // EXPANDED.
        setStatus( PlaylistStatus.SAVING );
        // Stored in the shared loader field, which lets onDestroy and CANCEL reach this writer
        // too.
        if ((loader = new Playlist.PlaylistLoader( playlist )) != null) {
            try {
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastFileSaved( filename );
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
    }

    private void setStatus( PlaylistStatus status ) {

        this.status = status;

        // Also put the new status to the SharedPreferences.
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {

                    // The status is stored by enum name, and getStatus turns it back with valueOf.
                    // Renaming a PlaylistStatus constant changes what stored values can be read
                    // back.
                    editor.putString("STATUS", status.name());

                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Carries the status name so receivers can tell which stage failed or was cancelled.
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( intent );
    }

    private void broadcastFileSaved( String filename ) {
        Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
    }

    private void broadcastPlaylistLoaded( Playlist playlist, String filename ) {
        Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_LOADED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // currentPlaylist is replaced before the intent is handed on. A successful load therefore
        // becomes the playlist that later EXPAND and SAVE actions work on.
        currentPlaylist = playlist;
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
        broadcastManager.sendBroadcast( intent );
    }

    private void broadcastPlaylistNotLoaded( String filename ) {
        Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_NOT_LOADED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
    }

    private void broadcastPlaylistExpanded( Playlist liveListViewPlaylist, String playlistId) {
        Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_EXPANDED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The expanded playlist replaces the one that was expanded, so a later SAVE writes the
        // expanded tracks.
        currentPlaylist = liveListViewPlaylist;
        intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        broadcastManager.sendBroadcast( intent );
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    private Playlist loadPlaylist( String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The time is taken before readFile, so the time spent reading does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                // Will load the file as a Playlist, unless the loader was cancelled or stopped.
                loader.load( this, filename );
                // A cancelled read returns null without changing the status, so the caller's
                // cancel check decides what is reported. A failed read is an ERROR_LOADING.
                if ( loader.isCancelled() || loader.hasFailed() ) {
                    if ( loader.hasFailed() ) {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                    return null;
                }
                long age = currentTime - loader.timestamp;
                // A zero or negative max age turns this check off. A file dated in the future
                // (negative age) is treated as stale. For example, with maxAgeMillis 86400000 (24
                // hours), a file modified 90000000 ms ago has an age over the limit and becomes
                // STALE.
                if ( ( maxAgeMillis > 0 )  && ( ( age < 0 ) || ( age > maxAgeMillis ) ) ) {
                    setStatus( PlaylistStatus.STALE );
                    return null;
                } else {
                    // Make the Playlist object.
                    playlist = loader.createPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    AudioService.onPlaylistLoaded( playlist );
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, which it extends, so a
                // missing file gets its own NOT_FOUND status.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

}
