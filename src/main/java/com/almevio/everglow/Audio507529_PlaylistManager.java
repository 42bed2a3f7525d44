/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND adds
 * tracks from resource string arrays to the current playlist, and SAVE writes it out. Each outcome
 * goes out as a local broadcast. The static currentPlaylist is the shared hand-off: a successful
 * LOAD or EXPAND sets it, and EXPAND and SAVE read it. Every status change is also written to
 * SharedPreferences, so the static is…/readStatus checks work without a service instance. CANCEL
 * is caught in onStartCommand on the main thread, so it can flag the running loader or expander
 * while the worker is still busy.
 */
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
 * Start with LOAD.
 */
public class Audio507529_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that setStatus writes the status into and readStatus
	 * reads back from.
	 */
	private static final String PREFS_NAME =
			"com.exampledev.everglow.Audio507529.PlaylistManager";

	private static final String ACTIONS_PREFIX =
			"com.exampledev.everglow.Audio507529.PlaylistManager.";

	private static final String BROADCASTS_PREFIX =
			"com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.";

	private static final String EXTRA_PREFIX =
			"com.exampledev.everglow.PlaylistManager.extra.";

	// Actions:
	
	static final String ACTION_LOAD = 
			ACTIONS_PREFIX + "action.LOAD";
	
	/**
	 * EXPAND needs the four resource-array id extras, and optionally a filename and the save flag.
	 */
	static final String ACTION_EXPAND = 
			ACTIONS_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE = 
			ACTIONS_PREFIX + "action.SAVE";

	static final String ACTION_CANCEL = 
			ACTIONS_PREFIX + "action.CANCEL";

	// Broadcasts:
	
	static final String PLAYLIST_LOADED = 
			BROADCASTS_PREFIX + "PLAYLIST_LOADED";
	
	static final String PLAYLIST_EXPANDED = 
			BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
	
	static final String PLAYLIST_NOT_LOADED = 
			BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
	
	static final String PLAYLIST_SAVED = 
			BROADCASTS_PREFIX + "PLAYLIST_SAVED";
	
	static final String ERROR = 
			BROADCASTS_PREFIX + "ERROR";

	// Extras:

	static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";
	
	static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID";

	static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "STATUS";
	
	// Default play-list refresh config:

	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L; // One day
	

	// State:

	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread and onHandleIntent on the worker thread
	 * both touch this state.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and read by the LOAD and EXPAND branches on the worker thread; nothing here
	 * sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load and each save, so cancel and onDestroy act on the most recent file
	 * operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;


	public Audio507529_PlaylistManager() {
		super("Audio507529_PlaylistManager");
	}

	
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
	

	static Intent buildLoadIntent(Context ctx, String filename) {
		// Explicit target makes this an explicit intent, and it will thus be received only by my app!
		Intent i = new Intent(Audio507529_PlaylistManager.ACTION_LOAD, null, ctx, Audio507529_PlaylistManager.class);
		i.putExtra(Audio507529_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 disables the age limit:
		i.putExtra(Audio507529_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}


	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			String action = i.getAction();
				
			if (ACTION_LOAD.equals(action)) {

				// ************* LOAD PLAY-LIST *************

				setStatus(PlaylistStatus.LOADING);

				String filename = i.getStringExtra(Audio507529_PlaylistManager.EXTRA_FILENAME);
				// If the extra is absent the limit is one day; buildLoadIntent passes 0, which
				// skips the age check.
				long maxAgeMillis = i.getLongExtra(Audio507529_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				// An empty or missing filename fails at once, before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loadPlaylist returns and wins over any result,
					// so a playlist loaded during a cancel is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent bi = new Intent();
						bi.setAction(PLAYLIST_NOT_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra(Audio507529_PlaylistManager.EXTRA_STATUS, status.name());
						bi.putExtra(Audio507529_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bi);
					} else if (playlist != null) {
						Intent bi = new Intent();
						bi.setAction(PLAYLIST_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bi.putExtra(Audio507529_PlaylistManager.EXTRA_FILENAME, filename);
						bi.putExtra(Audio507529_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bi);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// ************* EXPAND PLAY-LIST *************

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The static field is copied once, so a concurrent setCurrentPlaylist cannot swap
				// the playlist partway through the expansion.
				final Playlist partialPlaylist = currentPlaylist;
				String playlistId = null;

				if (partialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = partialPlaylist.id;
					
					
					// Read parameters from the extras we got:
					int filesResID = i.getIntExtra(Audio507529_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResID = i.getIntExtra(Audio507529_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = i.getIntExtra(Audio507529_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = i.getIntExtra(Audio507529_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = i.getStringExtra(Audio507529_PlaylistManager.EXTRA_FILENAME);
					// Saving only happens when the caller asked for it and the filename is not
					// empty.
					boolean saveAfterExpanding = (!"".equals(filename)) && 
							(i.getBooleanExtra(Audio507529_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						return;
					} else if (partialPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the partial playlist's id and source; the
							// fields copied below carry its folder, source name, media type and
							// options into the expanded playlist.
							expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.source);
							if (expander != null) {
								// Resource arrays describing the tracks to add:
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								expander.folder = partialPlaylist.folder;
								expander.sourceName = partialPlaylist.sourceName;
								expander.mediaType = partialPlaylist.mediaType;
								expander.options = partialPlaylist.options;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that reached the builder during addTracks or build wins over a
					// built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which becomes currentPlaylist
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent bi = new Intent();
							bi.setAction(PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bi.putExtra(Audio507529_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bi);
						}
						// The save runs in the same worker call, so PLAYLIST_SAVED or the save
						// error follows PLAYLIST_EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {

				// ************* SAVE PLAY-LIST *************

				setStatus(PlaylistStatus.SAVING);

				String filename = i.getStringExtra(Audio507529_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; if nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {

				// ************* CANCEL LOAD OR EXPANSION *************
				
				// Cancellation is already handled in onStartCommand().
			}
		}
		// "Upon exit of this method, the service stops itself automatically".
	}
	

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. That lets CANCEL reach
	 * a load or expansion already running on the worker. The CANCEL intent is still queued and
	 * later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Mark service as cancelled and stop ongoing load or expansion:
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf(); // ... plus stop service immediately!
			}
		}
		return super.onStartCommand(i, flags, startId);
	}

	
	/**
	 * Returns a playlist only if the loader succeeded and the file is fresh enough; any other
	 * outcome sets a status and returns null. For example, with maxAgeMillis 86400000 and a file
	 * saved two days earlier, fileAgeMillis is 172800000, which is over the limit, so the result
	 * is STALE and null. With maxAgeMillis 0 or below, any age is accepted. A negative age
	 * (timestamp after now) with a positive limit counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before load, so the time spent loading is not counted toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeMillis = now - loader.timestamp;
					if (maxAgeMillis <= 0 || fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis) {							
						// AudioService is told about the new playlist here, while currentPlaylist
						// is only set later in the LOAD branch.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Validates its inputs and sends an error broadcast itself, so callers need no checks of their
	 * own.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces the loader field; onDestroy uses the
			// SAVING status to leave this one running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bi = new Intent();
					bi.setAction(PLAYLIST_SAVED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(Audio507529_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bi);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	/**
	 * Updates the in-memory status and its SharedPreferences copy. commit() writes synchronously,
	 * so readStatus in another component sees the new value straight away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Also store in Shared Preferences for the static status checks:
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise returns the last name written
	 * by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	/**
	 * Based on the stored status, so a service that stopped mid-expansion can still report
	 * EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw); 
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw); 
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Sends the current status as EXTRA_STATUS so receivers can tell a cancel from a failure;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(Audio507529_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			bi.putExtra(Audio507529_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bi.putExtra(Audio507529_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bi);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Get the LocalBroadcastManager instance for sending local broadcasts:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Cancels a pending or running loader unless a save is in progress, and also cancels a pending
	 * or running expander.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel the file handler while it is saving the playlist!
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
