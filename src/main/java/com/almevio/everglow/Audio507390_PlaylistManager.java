package com.almevio.everglow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves Playlists in the background.
 * <p/>
 * <b>See:</b><br/>
 *  <li>{@link INTENT_ACTION} for the Intent actions that this service handles
 *  <li>{@link INTENT_ACTION_BROADCAST} for service broadcasts
 *  <li>{@link #createLoadIntent(android.content.Context, String)}
 */
public class Audio507390_PlaylistManager extends IntentService {

	/**
	 * Creates an Intent that loads a playlist with the {@link INTENT_ACTION#LOAD} action.
	 * A max age of 0 is set, so the playlist is never treated as stale.
	 *
	 * @param playlistFile filename of the playlist
	 *
	 * @return an <code>Intent</code> created using the LOAD Action string
	 */
	static Intent createLoadIntent(Context context, String playlistFile)
	{
		Intent intent = new Intent(INTENT_ACTION.LOAD, null, context, Audio507390_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA.FILENAME, playlistFile);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only compares ages
		// when the max is above 0, so the loaded playlist is used however old its timestamp is.
		intent.putExtra(INTENT_EXTRA.MAX_AGE_MILLISECS, 0l);
		return intent;
	}

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * This is static because the IntentService instance stops once its queue is empty. LOAD,
     * EXPAND and SAVE may each be handled by a different instance, and this field carries the
     * playlist between them.
     */
    private static Playlist sharedPlaylist;

    public Audio507390_PlaylistManager() {
        super("Audio507390_PlaylistManager");
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IO error. On cancel the
     * status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecsBeforeUseCachedPlaylist) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // The time is taken before loading, so the time spent loading is not counted in the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFile);
            if (loader.isCancelled() || loader.hasFailed()) {
                // cancelled or failed
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: with a max of 86400000 and a timestamp two days old, the age is 172800000,
            // so the playlist is STALE and null is returned. A negative age, meaning a timestamp
            // in the future, is also treated as stale.
            long ageMilliSecs = now - loader.timestamp;
            if (maxAgeMilliSecsBeforeUseCachedPlaylist>0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecsBeforeUseCachedPlaylist)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Only a fresh playlist is passed to AudioService.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

	/**
	 * Returns the current status of the PlaylistManager
	 *
	 * @param context caller's current {@link Context}
	 * @return status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the STATUS key must match the ones setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("com.almevio.everglow.Audio507390.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	public static String getActionPrefix()
	{
		// Every INTENT_ACTION and INTENT_ACTION_BROADCAST string is built from this prefix, so
		// changing it changes every action that senders and receivers must match.
		return "com.almevio.everglow.Audio507390.PlaylistManager.";
	}

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename ends as ERROR_SAVING. The ERROR broadcast
		// then leaves out FILENAME when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later CANCEL or onDestroy acts on this save
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(INTENT_ACTION_BROADCAST.PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(INTENT_EXTRA.FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }

    /**
     * The status is kept both in the field, which broadcastError reads, and in the preferences.
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // and save the status so anyone can check it anytime regardless of broadcasts
        SharedPreferences prefs = getSharedPreferences("com.almevio.everglow.Audio507390.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(STATUS, status.name());
            editor.commit();
        }
    }

	/**
	 * The STATUS extra reports the current status, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_BROADCAST.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA.PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
    }

	/*
     * @return the shared (static) playlist
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * True if expanding
     */
    static boolean isExpanding(ContextWrapper context)
    { return (getStatus(context) == PlaylistStatus.EXPANDING);}

    /**
     * True if loading or expanding
     */
    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as both loading and saving. The value comes from the persisted status,
        // so it reflects the last status written, even after the service has stopped.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True if saving or expanding
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
    {
        // A running save is not cancelled here, so a file write is not cut off. Loads and
        // expansions are stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                // stop loading
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())){
			// stop expanding
			expander.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Holds the keys for extra data that can be stored in Intent objects
	 */
	interface INTENT_EXTRA 	{
		/** Status of the PlaylistManager */
		String STATUS = "com.almevio.everglow.PlaylistManager.extra.STATUS";
		/** Filename of the Playlist to load or save */
		String FILENAME = "com.almevio.everglow.PlaylistManager.extra.FILENAME";
		/** <b>int</b> Resource Id of the Files string array, e.g. R.array.file_list */
		String FILES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.FILES_RES_ID";
		/** <b>int</b> Resource Id of the Titles string array, e.g. R.array.title_list */
		String TITLES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.TITLES_RES_ID";
		/** <b>int</b> Resource Id of the Descriptions string array, e.g. R.array.description_list */
		String DESCRIPTIONS_RES_ID = "com.almevio.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		/** <b>int</b> Resource Id of the TrackTypes string array, e.g. R.array.track_type_list */
		String TRACK_TYPES_RES_ID = "com.almevio.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		/** Max age (in milli secs) of a loaded playlist before it is treated as stale. Default is 1 day (24*60*60*1000 = 86400000) */
		String MAX_AGE_MILLISECS = "com.almevio.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS";
		/** <b>boolean</b> True to save the Playlist to {@link #FILENAME} after expanding it. False (Default) otherwise. */
		String SAVE_AFTER_EXPANDING = "com.almevio.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		/** id of the playlist for matching errors with expanding request <b>Extra String</b> */
		String PLAYLIST_ID = "com.almevio.everglow.PlaylistManager.extra.PLAYLIST_ID";
	}

	/**
	 * Broadcast actions sent by this service
	 */
	interface INTENT_ACTION_BROADCAST	{
		/** Broadcast sent after the playlist has been saved. The {@link INTENT_EXTRA#FILENAME} extra holds the filename used for saving the file */
		String PLAYLIST_SAVED  = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
		/** Broadcast sent after the playlist has been loaded */
		String PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
		/** Broadcast sent if the playlist has not been loaded */
		String PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
		/** Broadcast sent after the playlist has been expanded. The {@link INTENT_EXTRA#PLAYLIST_ID} extra holds the id */
		String PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
		/** Broadcast sent if there was an error during loading, saving, etc. The {@link INTENT_EXTRA#STATUS} and {@link INTENT_EXTRA#FILENAME} extras help you diagnose the problem. */
		String ERROR = getActionPrefix()+"broadcast.ERROR";
	}

	/**
	 * Holds the keys for actions that can be done with Intent objects
	 */
	public interface INTENT_ACTION {
		/**
		 * Loads the playlist named by the {@link INTENT_EXTRA#FILENAME} extra into the shared playlist<br/>
		 * The load operation can be cancelled with the {@link #CANCEL} action.<br/>
		 * The result is broadcast as {@link INTENT_ACTION_BROADCAST#PLAYLIST_LOADED},
		 * {@link INTENT_ACTION_BROADCAST#PLAYLIST_NOT_LOADED} or
		 * {@link INTENT_ACTION_BROADCAST#ERROR}<br/>
		 */
		String LOAD = getActionPrefix()+"action.LOAD";
		/**
		 * Expands the loaded playlist (using the {@link INTENT_EXTRA#FILES_RES_ID FILES} data extra)
		 */
		String EXPAND = getActionPrefix()+"action.EXPAND";
        /**
         * Saves the loaded playlist to the file named by the {@link INTENT_EXTRA#FILENAME} extra
         */
        String SAVE = getActionPrefix()+"action.SAVE";
		/**
		 * Cancels the current load or expand operation
		 */
		String CANCEL = getActionPrefix()+"action.CANCEL";
	}

	/** The current status, saved to the SharedPrefs during setStatus */
    private static final String STATUS = "STATUS";

    /**
     * CANCEL is handled here because onStartCommand runs at once on the main thread. In
     * onHandleIntent it would wait behind the LOAD or EXPAND it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION.CANCEL.equals(action)) {
                // This flag belongs to this instance and is not reset, so later queued LOAD and
                // EXPAND requests on the same instance also end as cancelled.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // super still queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (INTENT_ACTION.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String playlistFile = intent.getStringExtra(INTENT_EXTRA.FILENAME);
                // default max age is one day
                final long maxAgeMilliSecsBeforeUseCachedPlaylist = intent.getLongExtra(INTENT_EXTRA.MAX_AGE_MILLISECS, 86400000L);
                if (playlistFile != null && !"".equals(playlistFile)) {
                    playlist = loadPlaylist(playlistFile, maxAgeMilliSecsBeforeUseCachedPlaylist);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                // Cancellation is checked after loading and wins over a loaded playlist, which is
                // then dropped.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_ACTION_BROADCAST.PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before broadcasting, so receivers calling
                        // getSharedPlaylist see the new playlist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(INTENT_EXTRA.FILENAME, playlistFile);
                        broadcastIntent.putExtra(INTENT_EXTRA.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(INTENT_ACTION_BROADCAST.PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here STATUS is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if the
					// loader was cancelled.
					broadcastIntent.putExtra(INTENT_EXTRA.STATUS, status.name());
					broadcastIntent.putExtra(INTENT_EXTRA.FILENAME, playlistFile);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (INTENT_ACTION.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist from an earlier LOAD or from setSharedPlaylist.
				Playlist playlist1 = getSharedPlaylist();
				Playlist playlist = null;
				if (playlist1 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist1.id;
					// All four resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so each extra is
					// required.
					int filesResId = intent.getIntExtra(INTENT_EXTRA.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA.TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(INTENT_EXTRA.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(INTENT_EXTRA.FILENAME);
					// Only an empty filename is excluded here. A null filename still passes and
					// savePlaylist rejects it with ERROR_SAVING.
					boolean saveAfterExpanding="".equals(filename)==false && intent.getBooleanExtra(INTENT_EXTRA.SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist1.id);
						return;
					}
					else if (playlist1 != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander field is set so that CANCEL and onDestroy can stop this
							// run.
							expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.title = playlist1.title;
								expander.description = playlist1.description;
								expander.author = playlist1.author;
								expander.artwork = playlist1.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// A cancel during expansion wins over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// With saving, the status goes EXPANDED, then SAVING, then SAVED or
						// ERROR_SAVING, and the EXPANDED broadcast is sent before the save starts.
						setStatus(PlaylistStatus.EXPANDED);
						// update loaded playlist
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_ACTION_BROADCAST.PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(INTENT_EXTRA.PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
            else if (INTENT_ACTION.SAVE.equals(action)) {
                // If nothing has been loaded, the shared playlist is null and the save ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(INTENT_EXTRA.FILENAME);
                savePlaylist(getSharedPlaylist(), filename);
            }
            else if (INTENT_ACTION.CANCEL.equals(action)) {
            	// NOTE: This is handled by the onStartCommand method override
			}
		}
	}
}
