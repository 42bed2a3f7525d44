/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader. An expand rebuilds the current playlist with extra tracks taken from
 * string-array resources via Playlist.PlaylistBuilder. A save writes the current playlist to a
 * file. The static currentPlaylist carries each result on to the next request, and every step
 * records a PlaylistStatus both in memory and in shared preferences, where the static query
 * helpers read it. A cancel request takes effect when it arrives, before the worker queue sees it,
 * by marking the active loader and builder as cancelled.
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

public class Audio507528_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent dispatches on these actions, and onStartCommand also intercepts CANCEL as
	 * soon as it arrives.
	 */
	public static final String ACTION_LOAD = "com.example.everglow.Audio507528.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.example.everglow.Audio507528.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.example.everglow.Audio507528.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.example.everglow.Audio507528.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT. Error and not-loaded broadcasts
	 * carry EXTRA_STATUS, the name of the status that explains the outcome.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.everglow.Audio507528.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.everglow.Audio507528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.everglow.Audio507528.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.everglow.Audio507528.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.example.everglow.Audio507528.PlaylistManager.broadcast.ERROR";

	/**
	 * EXPAND reads these four extras as string-array resource ids, and each defaults to 0 when
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.example.everglow.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.everglow.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.example.everglow.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.example.everglow.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.example.everglow.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written by the worker thread and read or changed by onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Once a cancel sets this, nothing clears it, so later loads and expands handled by the same
	 * service instance take their cancelled branches.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance. Successful loads and expands set it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a readable file loads
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio507528_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Returns null when the file is stale, missing, unreadable, failed or the load was cancelled.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Sampled before the load, so the time spent reading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with the default maxAge of 86,400,000 ms and a file stamped
					// 90,000,000 ms before now, age exceeds maxAge, so the status is STALE and
					// null is returned. A timestamp later than now gives a negative age, which is
					// also treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return "com.example.everglow.Audio507528.PlaylistManager.";
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.example.everglow.Audio507528.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * EXPANDING counts as both working and busy loading, so callers that check either one see an
	 * expand in progress.
	 */
	static boolean isWorking(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left to finish. The
		// builder is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	public Audio507528_PlaylistManager() {
		super("Audio507528_PlaylistManager");
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a request queued after
	 * an expand sees the playlist that the expand stored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isBusyLoading reports true for the whole
				// request, even one that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get a one-day limit (24*60*60*1000 = 86,400,000 ms),
				// while createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked first because a cancelled loader leaves playlist null, which would
					// otherwise be reported as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							doneIntent.putExtra(EXTRA_FILENAME, filename);
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(doneIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The id is kept so that error broadcasts can name the playlist even when the
				// build produces nothing.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					Playlist newPlaylist = null;
					final int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so write then depends only on
					// the flag, and savePlaylist rejects the null name with ERROR_SAVING.
					final boolean write = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resource is read, so a cancel that arrived earlier skips
					// the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the id and directory and copies name, cache,
							// source and extra, so the expanded playlist differs only in its
							// tracks.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.dir);
							if (builder != null) {
								String[] files = resources.getStringArray(resId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								builder.name = playlist.name;
								builder.cache = playlist.cache;
								builder.source = playlist.source;
								builder.extra = playlist.extra;
								newPlaylist = builder.addTracks(files, titles, descs, types).build();
							}
						}
					}
					// A builder cancelled during the build takes precedence over any playlist it
					// returned.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						Playlist p = newPlaylist;
						if (p != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(doneIntent);
						}
						// The save runs after the expanded broadcast and moves the status from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (write) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever currentPlaylist holds, and a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Both SAVE and expand-then-save use this, and it sets SAVING itself because the expand path
	 * arrives with the status at EXPANDED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader with one wrapping the playlist, and onDestroy leaves it uncancelled
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				doneIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(doneIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * loader and builder the worker is using. The cancel intent is still passed to super and
	 * queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation pass.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Keeps the status in memory and persists it so that other components can query it.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.example.everglow.Audio507528.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus made right after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status first. The filename and id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
