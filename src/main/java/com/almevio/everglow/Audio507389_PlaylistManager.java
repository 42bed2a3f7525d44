/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * volatile status field and also in private SharedPreferences, so static helpers such as
 * isExpanding can answer from any context without a running service. A loaded or expanded playlist
 * is kept in the static currentPlaylist, and later expand and save intents read it, so they need a
 * prior load or setCurrentPlaylist call. Cancel intents skip the queue in onStartCommand and mark
 * the loader and expander cancelled, which the worker checks after each load or expand.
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

/**
 * An {@link IntentService} subclass for handling actions to load, expand and
 * save playlists.
 */
public class Audio507389_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance, which stops once its queue drains;
	 * expand and save take their input from here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; setStatus also persists this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a cancel intent on the main thread, and read by the load and expand branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static final String BASE_INTENT_NAME = "com.almevio.everglow.Audio507389.PlaylistManager.";
	private static final String PREFS_NAME = "com.almevio.everglow.Audio507389.PlaylistManager";
	
	public static final String LOAD_ACTION = BASE_INTENT_NAME + "action.LOAD";
	public static final String EXPAND_ACTION = BASE_INTENT_NAME + "action.EXPAND";
	public static final String SAVE_ACTION = BASE_INTENT_NAME + "action.SAVE";
	public static final String CANCEL_ACTION = BASE_INTENT_NAME + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST = BASE_INTENT_NAME + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = BASE_INTENT_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = BASE_INTENT_NAME + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = BASE_INTENT_NAME + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = BASE_INTENT_NAME + "broadcast.ERROR";
	
	public static final String FILENAME_EXTRA = "com.almevio.everglow.PlaylistManager.extra.FILENAME"; // load, expand, save, loaded, notloaded, saved, error
	public static final String PLAYLIST_ID_EXTRA = "com.almevio.everglow.PlaylistManager.extra.PLAYLIST_ID"; // loaded, expanded, error
	public static final String FILES_RES_ID_EXTRA = "com.almevio.everglow.PlaylistManager.extra.FILES_RES_ID"; // expand
	public static final String TITLES_RES_ID_EXTRA = "com.almevio.everglow.PlaylistManager.extra.TITLES_RES_ID"; // expand
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.almevio.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // expand
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.almevio.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // expand
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.almevio.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // expand
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.almevio.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS"; // load

	public static final String STATUS_EXTRA = "com.almevio.everglow.PlaylistManager.extra.STATUS"; // notloaded, error
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int, so the product does not overflow
	 * before it is widened to long.
	 */
	private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECONDS_PER_DAY;

	public Audio507389_PlaylistManager() {
		super("Audio507389_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a load from this intent succeeds
	 * however old the saved file is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio507389_PlaylistManager.class);		
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns null on STALE, NOT_FOUND or ERROR_LOADING, which a failed loader also sets. It also
	 * returns null without changing the status when the loader reports cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
		// cancelled from the main thread.
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long curTime = System.currentTimeMillis(); 
				loader.load(this, filename);
				if ( !loader.isCancelled() && !loader.hasFailed()) {
					long age = curTime - loader.timestamp;
					// A limit of 0 or less skips the check. Otherwise a timestamp in the future
					// (negative age) or one older than the limit is stale: with curTime 10,000,
					// timestamp 4,000 and limit 5,000, age is 6,000 and the load returns null.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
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

	/**
	 * Reads the value setStatus persisted, so any context can query it, not only the service; with
	 * no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				String statusName = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		} 
		return status;
	}

	public static String getBaseIntentName() {
		return BASE_INTENT_NAME;
	}

	/**
	 * Lets other code install the playlist that later expand and save intents work on.
	 */
	static void setCurrentPlaylist(Playlist entries) {
		currentPlaylist = entries;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save each end in
	 * ERROR_SAVING with an error broadcast; only a completed save returns early with SAVED and
	 * PLAYLIST_SAVED_BROADCAST.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, but onDestroy does not mark it cancelled while the
			// status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so a readStatus call made afterwards sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		} 		
	}
	 
	/**
	 * STATUS_EXTRA carries the current status, so call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		// Each extra is added only when it is known, so receivers must handle a missing filename
		// or playlist id.
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every result path sends through this manager, so it has to be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is left alone, so destroying the service does not interrupt a
		// write in progress; only loads are marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra the one-day default applies; createLoadIntent passes 0 to turn
				// the age limit off.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns because cancellation arrives separately
					// through onStartCommand; any of these flags overrides the result, even a
					// playlist that was already built.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver that calls
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(FILENAME_EXTRA, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why no playlist came back.
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static reference is read once, so the whole expand works on a single
				// playlist even if setCurrentPlaylist runs meanwhile.
				Playlist unexpanded = currentPlaylist;
				if (unexpanded != null) {
					String playlistId = unexpanded.id;
					// Each is a string-array resource id; the four arrays go to addTracks
					// together.
					int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test; savePlaylist later rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before building so a cancel intent or
							// onDestroy can reach it; the copied fields give the expanded playlist
							// the same id, title, creator, info, annotation and image as the
							// unexpanded one.
							expander = new PlaylistBuilder(unexpanded.id, unexpanded.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								PlaylistBuilder builder = expander;
								builder.creator = unexpanded.creator;
								builder.info = unexpanded.info;
								builder.annotation = unexpanded.annotation;
								builder.image = unexpanded.image;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} 
					// A cancel during addTracks or build takes precedence over a playlist that was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Runs after the expanded broadcast, so receivers hear of the
							// expansion before any save result; savePlaylist then sets SAVING
							// followed by SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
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
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever currentPlaylist holds; if that is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent processes queued intents one
			// at a time and would only see a cancel after the current job finished.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // break-out of IntentService's own loop.
			}
		}
		// Every intent, a cancel included, is still passed to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
