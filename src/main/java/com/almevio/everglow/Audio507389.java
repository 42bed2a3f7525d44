package com.almevio.everglow;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio507389 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when it receives a background other than -1, and then used
     * as the music controls' background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitleText. Several places compare it with the no_track
     * string to tell a real title from the placeholder, and it is saved under "StatusText" so the
     * title survives recreation.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; it stays null until the first
     * bind completes, so the methods that use it test it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers are non-null only from their registration in onStart until onStop
     * unregisters them; a null field is what lets onStart register each one once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels and clears this task, and the task checks isCancelled inside its loops so a
     * cancel ends its scan early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its child views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info dialog's content. showTrackInfo fills these fields, onSaveInstanceState saves
     * them and onCreate restores them, so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup was requested or is running. It is saved as "GettingTrackInfo",
     * and when onCreate restores a non-null value, the playlist load uses a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a write made on any thread is seen by the reads in isNewMetadata; saved under
     * "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that has to be expanded. Such a playlist
     * is loaded or expanded through the manager service, saved in onStop and checked again in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and refreshPlaylistView, which start track 0 when it is set
     * and autoPlayTrack is not.
     */
    private boolean pendingPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or after onCreateOptionsMenu removed
     * it; the spinner methods fall back to progressPending when it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh item existed, so that onCreateOptionsMenu
     * can show the spinner once the item is there; saved under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists and saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; while true,
     * onSaveInstanceState also stores the dialog's scroll position.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the app name id; the share actions use it to name the app when no
     * track text is available.
     */
    int stationId = -1;
    /**
     * The pending ringtone-type request and its track index, with -1 in both meaning none. They
     * carry the request across the write-settings screen, the confirm dialogs and the permission
     * callback.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read again in each onStart, so a preference change made elsewhere is picked up when the
     * screen returns.
     */
    private StreamType streamMode = StreamType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the same Toast
     * instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Starting tints that applyThemeColors replaces; primaryColor tints the main controls and
     * texts, secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding marks a bindService call
     * already made, so onStart does not bind twice and onStop knows it must unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches. The first four decide which context menu entries onCreateTrackContextMenu
     * adds, and onContextItemSelected checks them again; shareMenuEnabled controls the share item
     * in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick and decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that constructs the activity, the main
     * thread, so work posted to it may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
     * refreshPlaylistView consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the player service once bindService succeeds, then reconciles the service's
     * playlist with this one and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // later steps test audioService for null before they use it.
            Audio507389.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio507389.this.serviceBound = true;
            // The UI is refreshed first, so the seek bar, times and title show the service's state
            // as soon as it connects.
            Audio507389.this.refreshPlaybackUi();
            // Pause is shown by blinking the current time, so the blinking starts again when the
            // service is already paused on this playlist.
            if (Audio507389.this.audioService != null && Audio507389.this.isCurrentPlaylistPlaying() && Audio507389.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio507389.this.startBlinking();
            }
            // There are three cases. A service with no playlist, or an empty one, is given this
            // playlist. A service whose playlist isSameAs this one has its instance adopted here
            // and by the adapter. A service playing some other playlist is left alone.
            if (Audio507389.this.playlist != null && Audio507389.this.audioService != null) {
                Playlist pl = Audio507389.this.audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    Audio507389.this.audioService.setPlaylist(Audio507389.this.playlist);
                    Audio507389.this.audioService.resumePosition = 0;
                    Audio507389.this.audioService.setAutoResume(false);
                } else if (Audio507389.this.playlist.isSameAs(pl)) {
                    // After this the activity, the adapter and the service hold the same Playlist
                    // object, so a current-index change made by one is seen by the others.
                    Audio507389.this.playlist = pl;
                    Audio507389.this.audioService.resumePosition = 0;
                    Audio507389.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio507389.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // autoPlayTrack wins over pendingPlay, and both are cleared, so a launch request
                // starts playback only once.
                if (Audio507389.this.autoPlayTrack >= 0) {
                    Audio507389.this.playTrackAt(Audio507389.this.autoPlayTrack);
                    Audio507389.this.autoPlayTrack = -1;
                    Audio507389.this.pendingPlay = false;
                } else if (Audio507389.this.pendingPlay) {
                    Audio507389.this.playTrackAt(0);
                    Audio507389.this.pendingPlay = false;
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service once it is bound.
            Audio507389.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio507389.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, select and prefetch are called with two fixed cache file names.
            Audio507389.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio507389.this.cacheBound = true;
            Audio507389.this.cacheService.select("audio_cache.dat");
            Audio507389.this.cacheService.prefetch("Audio507389_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio507389.this.cacheBound = false;
            // The manager is dropped with the cache binding, so it is not used without a bound
            // cache service.
            Audio507389.this.cacheManager = null;
        }
    };
    /**
     * Each tick swaps the current-time view between VISIBLE and INVISIBLE. INVISIBLE keeps
     * its layout space, so the controls do not shift while blinking.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // A tick does nothing until currentTimeView has been looked up by setCurrentTimeText
            // or refreshPlaybackUi.
            if (Audio507389.this.currentTimeView != null) {
                Audio507389.this.currentTimeView.setVisibility(Audio507389.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio507389.this.blinkVisible = !Audio507389.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the position once a second while it plays, by posting itself again
     * through postDelayed on the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio507389.this.audioService != null && Audio507389.this.seekBar != null) {
                int curPos = Audio507389.this.audioService.getPosition();
                // A position of -1 means the service has none. It is still passed to setProgress,
                // which the SeekBar clamps to its minimum, and the label shows 0:00.
                if (curPos != -1) {
                    Audio507389.this.seekBar.setProgress(curPos);
                    Audio507389.this.setCurrentTimeText(TimeFormatter.format(curPos));
                } else {
                    Audio507389.this.seekBar.setProgress(curPos);
                    Audio507389.this.setCurrentTimeText("0:00");
                }
                // The loop reschedules itself only while the service plays, so it ends by itself
                // after a pause or stop; refreshPlaybackUi starts it again.
                if (Audio507389.this.audioService.isPlaying()) {
                    Audio507389.this.seekBar.postDelayed(Audio507389.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads this activity's playlist and service fields from a worker thread,
         * so the field has to be set before the task is executed.
         */
        Audio507389 activity;

        /**
         * Runs on the main thread after doInBackground and redraws the list only when the scan
         * reported a change and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean returnValue = (Boolean) obj;
            if (!isCancelled() && returnValue && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is captured for the null check, but the loops read
            // this.activity.playlist again on each call.
            Playlist currentPlaylist = this.activity.playlist;
            boolean needsRedraw = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // The two cache settings are read once per run, so every track in one scan is
                // judged by the same values.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, the scan also matches play states to the service; without
                // it, only pins and downloaded entries are checked.
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of its current item.
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // Checking isCancelled on every pass lets the cancel in onStop end a long scan
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isPlayingTrack = track.matches(playingItem);
                            // Only tracks that already have a cache entry have their pin and
                            // download state adjusted.
                            if (this.activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file still exists on disk. Otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(url, false);
                                        needsRedraw = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes pinned when caching is on and
                                    // its file exists; otherwise the entry goes back to NONE.
                                    // Either way the list is redrawn.
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsRedraw = true;
                                }
                                // This reads the state captured at getCacheItem, before the
                                // setStatus calls above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With the auto-download setting on, QUEUED entries for remote,
                                // non-live tracks are passed to downloadNow.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.downloadNow(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingTrack)) {
                                    // An entry still marked PLAYING or STREAMING for a track the
                                    // service is not playing from this playlist is set to STOPPED.
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needsRedraw = true;
                                }
                            }
                            // The service's current track gets its state from the service. Playing
                            // gives STREAMING or PLAYING depending on isStreaming, paused gives
                            // PAUSED, and any other state leaves the entry as it is.
                            if (samePlaylist && isPlayingTrack) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, continue
                                    // skips both setStatus and the redraw flag.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(url, newState);
                                needsRedraw = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pin and download checks run, with the same
                    // rules as the branch above.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            // Tracks without a cache entry are skipped completely in this branch.
                            if (this.activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A pinned entry whose file still exists while caching is on needs
                                // no change, so continue also skips the redraw flag.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(url, false);
                                } else {
                                    // Entries that are neither pinned nor DOWNLOADED are not
                                    // touched here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after setPinned or setStatus changed the entry.
                                needsRedraw = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The boxed Boolean comes back to onPostExecute as its Object argument.
            return new Boolean(needsRedraw);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the playback controls from the service's broadcasts. Every action is ignored unless
     * the service holds a playlist isSameAs this one, so broadcasts about another playlist leave
     * this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio507389.this.isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state;
                if ("com.almevio.everglow.broadcast.STATE_CHANGED".equals(action)) {
                    // Enum.valueOf throws when the STATE extra is missing or names no
                    // PlaybackState constant.
                    state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.almevio.everglow.extra.STATE"));
                    intent.getIntExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Preparing shows the service's now-playing text, shows the pause button,
                        // stops blinking and resets the progress to 0:00.
                        case Preparing:
                            if (Audio507389.this.audioService != null) {
                                Audio507389.this.setTrackTitleText(Audio507389.this.audioService.getNowPlayingText());
                            }
                            Audio507389.this.updatePlayPauseButtons(true);
                            Audio507389.this.stopBlinking();
                            if (Audio507389.this.seekBar != null) {
                                Audio507389.this.seekBar.setProgress(0);
                            }
                            Audio507389.this.setCurrentTimeText("0:00");
                            break;
                        // Playing redraws the whole playback area through refreshPlaybackUi, which
                        // also restarts the one-second progress polling.
                        case Playing:
                            Audio507389.this.refreshPlaybackUi();
                            Audio507389.this.updatePlayPauseButtons(true);
                            Audio507389.this.stopBlinking();
                            break;
                        // Paused shows the play button and blinks the current time until the next
                        // state change.
                        case Paused:
                            Audio507389.this.updatePlayPauseButtons(false);
                            Audio507389.this.startBlinking();
                            break;
                        // Stopped zeroes the progress and shows the play button.
                        case Stopped:
                            Audio507389.this.resetProgress();
                            Audio507389.this.updatePlayPauseButtons(false);
                            Audio507389.this.stopBlinking();
                            // The title is blanked only when it shows real text. For example, a
                            // statusText of "Song" becomes "", while a null statusText or the
                            // no_track placeholder is left unchanged.
                            if (!(Audio507389.this.statusText == null || Audio507389.this.statusText.equals(Audio507389.this.getString(R.string.no_track)))) {
                                Audio507389.this.setTrackTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so the rows follow the new play state.
                    RecyclerView.Adapter adapter = Audio507389.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.almevio.everglow.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra moves the bar and the label together, with 0 when
                    // the extra is missing.
                    if (Audio507389.this.seekBar != null) {
                        int position = intent.getIntExtra("com.almevio.everglow.extra.SEEK_POSITION", 0);
                        Audio507389.this.seekBar.setProgress(position);
                        Audio507389.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows the no_track placeholder. A real text is
                    // replaced by "" when the service is stopped and the title already shows a
                    // non-placeholder text.
                    String text = intent.getStringExtra("com.almevio.everglow.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Audio507389.this.getString(R.string.no_track);
                    } else if (Audio507389.this.audioService != null && Audio507389.this.audioService.getState() == AudioService.PlaybackState.Stopped && !(Audio507389.this.statusText == null || Audio507389.this.statusText.equals(Audio507389.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                    Audio507389.this.setTrackTitleText(text);
                } else if (!"com.almevio.everglow.broadcast.TRACK_CHANGED".equals(action) && "com.almevio.everglow.broadcast.ERROR".equals(action)) {
                    // Because TRACK_CHANGED is excluded first, only ERROR reaches here, and its
                    // message replaces the title when present.
                    String errorText = intent.getStringExtra("com.almevio.everglow.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        Audio507389.this.setTrackTitleText(errorText);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager service's results. LOADED and EXPANDED install the handed-over playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR may hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needsPlay;
            Playlist pl;
            String action = intent.getAction();
            if ("com.almevio.everglow.Audio507389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsPlay must be worked out before this.playlist is replaced below, because it
                // compares the service's playlist with the old one. It is true when a service is
                // bound and either holds no playlist or holds one isSameAs the current one.
                if (Audio507389.this.audioService == null || (Audio507389.this.audioService.getPlaylist() != null && !Audio507389.this.audioService.getPlaylist().isSameAs(Audio507389.this.playlist))) {
                    // For example, needsPlay is false with no bound service, or when the service
                    // plays a playlist that is not isSameAs this one.
                    needsPlay = false;
                } else {
                    needsPlay = true;
                }
                // The modes are read before the playlist is replaced, so if the preferences give
                // nothing, the fallback in getShuffleMode and getRepeatMode uses the old playlist.
                Playlist.RepeatMode repeatMode = Audio507389.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio507389.this.getShuffleMode();
                // The manager hands over its result through a static accessor, not through the
                // broadcast's extras.
                pl = Audio507389_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio507389.this.playlist = pl;
                    Audio507389.this.playlist.repeatMode = repeatMode;
                    Audio507389.this.playlist.shuffleMode = shuffleMode;
                    // The service's position is moved onto the new playlist before the list is
                    // redrawn, so the current track is highlighted at once.
                    Audio507389.this.syncServicePlaylist(Audio507389.this.playlist);
                    Audio507389.this.refreshPlaylistView();
                    Audio507389.this.updateModeIndicators();
                    // Only the LOADED branch saves right away; expandPlaylist already asks the
                    // manager to save after expanding.
                    Audio507389.this.savePlaylist();
                    // When needsPlay holds, the service receives the new playlist again with
                    // resume position 0. Nothing here starts playback.
                    if (needsPlay) {
                        Audio507389.this.audioService.setPlaylist(Audio507389.this.playlist);
                        Audio507389.this.audioService.resumePosition = 0;
                    }
                    Audio507389.this.refreshPlaybackUi();
                    if (Audio507389.this.audioService != null && Audio507389.this.isCurrentPlaylistPlaying() && Audio507389.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio507389.this.startBlinking();
                    }
                }
            } else if ("com.almevio.everglow.Audio507389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is built again from the
                // resource arrays through the manager.
                Audio507389.this.expandPlaylist();
            } else if ("com.almevio.everglow.Audio507389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as in the LOADED branch, made while this.playlist is still the old
                // one.
                if (Audio507389.this.audioService == null || (Audio507389.this.audioService.getPlaylist() != null && !Audio507389.this.audioService.getPlaylist().isSameAs(Audio507389.this.playlist))) {
                    needsPlay = false;
                } else {
                    needsPlay = true;
                }
                Playlist.RepeatMode repeatMode = Audio507389.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio507389.this.getShuffleMode();
                pl = Audio507389_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio507389.this.playlist = pl;
                    Audio507389.this.playlist.repeatMode = repeatMode;
                    Audio507389.this.playlist.shuffleMode = shuffleMode;
                    Audio507389.this.syncServicePlaylist(Audio507389.this.playlist);
                    Audio507389.this.refreshPlaylistView();
                    Audio507389.this.updateModeIndicators();
                    if (needsPlay) {
                        Audio507389.this.audioService.setPlaylist(Audio507389.this.playlist);
                        Audio507389.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden even when getCurrentPlaylist returned null, so a failed
                // hand-over never leaves it spinning.
                Audio507389.this.hideRefreshSpinner();
            } else if (!"com.almevio.everglow.Audio507389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.almevio.everglow.Audio507389.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status does nothing. PlaylistStatus.valueOf throws for a name that is
                // not a constant.
                String statusCode = intent.getStringExtra("com.almevio.everglow.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // Only ERROR_EXPANDING hides the spinner here. ERROR_LOADING, ERROR_SAVING and
                    // any other status leave the screen unchanged.
                    switch (PlaylistStatus.valueOf(statusCode)) {
                        case ERROR_EXPANDING:
                            Audio507389.this.hideRefreshSpinner();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.almevio.everglow.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.almevio.everglow.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507389_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * statusText is updated even when no title view is found, so later comparisons with no_track
     * see the newest text.
     */
    private void setTrackTitleText(String text) {
        // The view is looked up lazily and cached; playTrackAt and onStop clear the cache so that
        // the next call looks it up again.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Like the other label setters, it looks the view up once and then reuses it, and does nothing
     * when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing is requested and the service holds this playlist.
     * Otherwise the play button shows. One is VISIBLE and the other GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrent;
        if (playing && isCurrentPlaylistPlaying()) {
            isCurrent = true;
        } else {
            isCurrent = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (isCurrent) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Blinking is started only in onServiceConnected, after PLAYLIST_LOADED, and on a Paused
     * broadcast, each time for the playlist the service holds.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // When the label has not been looked up yet, nothing is stopped. Otherwise the label is
        // forced VISIBLE, so a tick that hid it does not leave it hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and the current-time label back to zero, looking the bar up first if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Tints the controls and indicators. -1 asks for the toolbar theme's primary text color; if
     * that theme attribute resolves to 0, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int newColor) {
        // For example, onCreate passes -1, and onToolbarSwatchReady passes its foreground color,
        // which may also be -1.
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = newColor;
            }
        } else {
            this.primaryColor = newColor;
        }
        // secondaryColor starts as a copy of the primary, so it stays equal to it when there is no
        // toolbar theme to derive it from.
        this.secondaryColor = this.primaryColor;
        // The secondary tint is derived from the primary color within the toolbar theme; it is
        // used for the inactive shuffle and repeat indicators.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means
     * no phone radio.
     */
    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23. On older releases the permission is granted at
     * install, so the check is treated as passed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step for ringtone-type actions when the app cannot write system settings. It stores
     * the pending request and asks the user whether to open the system screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // showConfirmDialog wires one listener to both buttons, so this switch tells OK apart from
        // Cancel.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Any button other than the positive one clears the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system write-settings screen is opened with request code 50;
                        // onActivityResult checks for 50 and then continues to the storage step.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page for this app instead of the
                        // general list.
                        intent.setData(Uri.parse("package:com.almevio.everglow"));
                        Audio507389.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio507389.this.permissionRequestCode = -1;
                        Audio507389.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Closing the dialog with back or an outside tap also cancels the pending request.
                Audio507389.this.permissionRequestCode = -1;
                Audio507389.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * This is the second step after write-settings access: storage permission. Request codes 1, 2
     * and 3 map to the ringtone, notification and alarm types. If permission is
     * already granted the sound is set at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stored before the check, because the rationale dialog and onRequestPermissionsResult
        // read the pending values from these fields.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // Without the storage permission the sound is not set now; the permission result arrives
        // in onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The explanation is shown first when the platform reports that the user refused
            // before; OK then asks again with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio507389.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio507389.this.permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio507389.this.permissionRequestCode = -1;
                                Audio507389.this.permissionTrackIndex = -1;
                                return;
                            default:
                                Audio507389.this.permissionRequestCode = -1;
                                Audio507389.this.permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio507389.this.permissionRequestCode = -1;
                        Audio507389.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // When no explanation is needed, the request is made at once.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already granted. A code outside 1 to 3 sets nothing but still clears the
        // pending fields below.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Only the three RingtoneManager types are valid. Any other value throws
     * IllegalArgumentException, including when called from the error toasts in setAsRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * This needs mounted external storage, a playlist and a valid index. Live streams are refused,
     * and the ringtone type is refused on devices without a phone radio. The work itself is done
     * by SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; other storage states end in the
        // no-storage toast at the bottom.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // The live-stream toast names the requested sound type through
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // This refusal is for the ringtone type only; notification and alarm
                        // sounds still work on devices without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The track, the playlist's folder and the type are sent to
                        // SetRingtoneService, which replies with RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.almevio.everglow.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.almevio.everglow.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.almevio.everglow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service; the result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.almevio.everglow.Audio507389.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio507389_PlaylistManager.class);
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        // The manager first receives a playlist built only from folder, source, modes and id, so
        // the expanded result keeps these settings.
        plb.folder = "Audio507389/playlist_947936_495624_507389";
        plb.source = Playlist.PlaylistSource.AUTOMATIC;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = getRepeatMode();
        // The same class-name id is used when onCreate builds the playlist directly.
        plb.id = getClass().getName();
        Audio507389_PlaylistManager.setCurrentPlaylist(plb.build());
        // The four resource array ids, not their contents, are sent, and the manager reads the
        // arrays itself.
        intent.putExtra("com.almevio.everglow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507389_track_files);
        intent.putExtra("com.almevio.everglow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507389_track_titles);
        intent.putExtra("com.almevio.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507389_track_descriptions);
        intent.putExtra("com.almevio.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507389_track_types);
        intent.putExtra("com.almevio.everglow.PlaylistManager.extra.FILENAME", "Audio507389_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver does not save.
        intent.putExtra("com.almevio.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved playlist file; the reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.almevio.everglow.Audio507389.PlaylistManager.action.LOAD", null, this, Audio507389_PlaylistManager.class);
        intent.putExtra("com.almevio.everglow.PlaylistManager.extra.FILENAME", "Audio507389_playlist.json");
        // onCreate and onRestart pass 86,400,000 ms, one day, and onCreate passes 0 while track
        // info is being restored.
        intent.putExtra("com.almevio.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The save intent carries only the file name, so the playlist to write is published through
     * the manager's static setter first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.almevio.everglow.Audio507389.PlaylistManager.action.SAVE", null, this, Audio507389_PlaylistManager.class);
        intent.putExtra("com.almevio.everglow.PlaylistManager.extra.FILENAME", "Audio507389_playlist.json");
        // A null playlist is published as it is.
        Audio507389_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Without the menu item the spinner cannot be shown yet, so progressPending records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean pending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        this.progressPending = pending;
    }

    /**
     * Clearing progressPending also drops a request that was waiting for the menu.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Attaches this.playlist to the list, restores the saved scroll row and runs a pending
     * auto-play when the service allows it.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            // The first call creates the adapter with this activity as its click and menu
            // listener; later calls only swap the playlist.
            if (adapter == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio507389));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (adapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // "listIndex" is the first fully visible row that savePlaybackState wrote to this
            // activity's own preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollIndex);
                }
            }
            // Auto-play needs both a playlist and a bound service; before the bind,
            // onServiceConnected handles the same request.
            if (this.playlist != null && this.audioService != null) {
                // A pending auto-play is attempted only while the service is stopped, or paused on
                // a different playlist. The request is consumed either way.
                if (this.autoPlayTrack >= 0) {
                    // For example, a service paused on another playlist lets the requested track
                    // start, but a service playing anything, or paused on this playlist, does not.
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.pendingPlay = false;
                } else if (this.pendingPlay) {
                    // The same rule applies to pendingPlay, which starts track 0.
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    this.pendingPlay = false;
                }
            }
        }
    }

    /**
     * Makes position the current index, then asks the service to play it when the adapter has an
     * item there and the service is bound.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            // The current index changes even when nothing is played below, so the list highlight
            // can move without playback.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // A null adapter or an empty slot at position skips the service call.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            // The play action and the class are taken from the bound service, so the intent
            // reaches that same service.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.almevio.everglow.extra.TRACK_INDEX", position);
            startService(intent);
            // The cached title view is dropped so the next title update looks the view up again.
            this.trackTitleView = null;
            // With serviceBound false the same intent is also used to bind; onServiceConnected
            // then refreshes the UI.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Only a bound service gets the immediate refresh here.
            refreshPlaybackUi();
        }
    }

    // Moves the service's current position over to the given playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; a service without a playlist
        // simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The static Playlist.sync() runs before the playlists are compared.
                Playlist.sync();
                // When the service's playlist already matches this one, the index is left alone
                // and only the playback state is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service playing an unrelated playlist keeps it, and the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, a service index of 3 whose item is the service's current item
                    // stays 3.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new playlist, first as an item
                    // and then by URL, so a track that moved to row 5 gives 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingContent = this.audioService.getCurrentItem();
                        if (playingContent != null) {
                            currentIndex = newPlaylist.indexOf(playingContent);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(playingContent.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index the new playlist cannot hold, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state so its rows show the right
                // state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // The service then holds newPlaylist with resume position 0, even when it had no
            // playlist before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * False without a bound cache service or for an empty name; otherwise the file at the
     * service's cache path is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Receives a lookup result and shows it in dialog 2. The work is posted to handler so the
     * dialogs are changed on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata trackInfo) {
        // Cleared at once, so a state saved from here on no longer records a lookup in progress.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed before the info dialog is shown.
                    Audio507389.this.removeDialog(3);
                    String shoutcastText;
                    // The comparison with ShoutcastMetadata.empty() is by reference, so only that
                    // instance or null skips the listener details.
                    if (trackInfo == null || trackInfo == ShoutcastMetadata.empty()) {
                        Audio507389.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        // The stream title goes two line breaks below the track title, using the
                        // platform's line separator.
                        String eol = System.getProperty("line.separator");
                        if (trackInfo.getStreamTitle().length() > 0) {
                            Audio507389.this.trackInfoTitle = item.title + eol + eol + trackInfo.getStreamTitle();
                        } else {
                            Audio507389.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status from status != 0, current and
                        // unique listeners, peak, maximum and bitrate.
                        shoutcastText = Audio507389.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + Audio507389.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + eol + Audio507389.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + eol + Audio507389.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + eol + Audio507389.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
                    }
                    Audio507389.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    Audio507389.this.trackInfoArtist = "";
                    Audio507389.this.trackInfoAlbum = "";
                    Audio507389.this.trackInfoYear = "";
                    Audio507389.this.trackInfoDescription = item.description;
                    // A new result always opens at the top; only a recreated dialog restores an
                    // earlier scroll.
                    Audio507389.this.trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills dialog 2 only while
                    // this flag is true.
                    Audio507389.this.showingTrackInfo = true;
                    Audio507389.this.showDialog(2);
                    Audio507389.this.isNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * This is false for a null URL, or for the URL recorded in lastBadUrl. That value survives
     * recreation under "LastBad7Html".
     */
    private boolean isNewMetadata(String metadataUrl) {
        // For example, with lastBadUrl "u", isNewMetadata("u") is false and any other non-null URL
        // is true.
        if (metadataUrl == null || metadataUrl.equals(this.lastBadUrl)) {
            return false;
        }
        return true;
    }

    /**
     * One listener serves OK and Cancel, and the cancel listener covers back and outside taps, so
     * callers switch on which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored, so the setters can pass null to mean no toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The shared Toast is made once with empty text and then reused.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The stored name under "PLAYLIST_MODE" wins, with SEQUENTIAL when none is stored. The
     * playlist and the service are asked only when getPrefs returns null, and valueOf throws for a
     * stored name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, using "REPEAT_MODE" with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the indicator,
     * stores the mode and shows statusMessage if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders this playlist now; switching back only changes the
            // mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playingPlaylist = null;
        if (this.audioService != null) {
            playingPlaylist = this.audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no activity playlist or
                // hasSameOrder returns false for the two.
                if (this.playlist == null || !playingPlaylist.hasSameOrder(this.playlist)) {
                    playingPlaylist.shuffle();
                }
            }
        }
        // The indicator is updated even when neither playlist exists, so the control still shows
        // the new setting.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * The service gets the mode through its setter and the playlist through its field, then the
     * mode is shown and stored like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Runs on pause and before a refresh. It stores the first fully visible row, together with
     * this playlist's state and index, in this activity's own preferences, not in getPrefs.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION, for example for an empty list, is stored as row 0.
            int scrollIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (this.playlist != null) {
                        // The state is saved by enum name, and the index as returned, including -1
                        // when no track is current.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads both modes through the lookups, so the preferences, the playlist or the service decide
     * what is shown.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL gets the plain icon with the secondary tint; SHUFFLE keeps its drawable and gets
     * the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted with the secondary color and the other two with the primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This is true whenever the service holds a playlist isSameAs this one, whether or not anything
     * is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Negative positions from the adapter are ignored; other positions go to playTrackAt.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the track position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position adds no entries at all, so no menu content is built for it.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem activeItem = this.playlist.getItem(position);
            if (activeItem != null) {
                menu.setHeaderTitle(activeItem.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same rule setAsRingtone applies.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // If access is now allowed and a request is pending, the flow continues to the storage
            // step; if not, the pending request is dropped.
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    requestRingtonePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        // super is called for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode controls, telling them apart by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts its current index, or 0
                    // without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.almevio.everglow.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, prev and next go to the service. Otherwise
                // only this playlist's cursor moves and the list is redrawn, so the highlight
                // changes without playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between two states, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateTrackContextMenu; -1 goes straight to
        // super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Groups 1 to 4 and 6 come from onCreateTrackContextMenu; the other groups handled
            // below are not added by that method.
            switch (item.getGroupId()) {
                case 1:
                    if (!this.ringtoneEnabled) {
                        return true;
                    }
                    // Each ringtone-type group goes to the write-settings step first when needed,
                    // and then to the storage-permission step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                case 2:
                    if (!this.notificationEnabled) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                case 3:
                    if (!this.alarmEnabled) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                case 4:
                    if (!this.shareEnabled) {
                        return true;
                    }
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String listeningTo = buildNowPlayingText(shareItem);
                            // An empty text from buildNowPlayingText falls back to listening_to
                            // with the app's name.
                            String shareText = listeningTo.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.stationId)) : listeningTo;
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackInfoItem = this.playlist.getItem(trackIndex);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            // Only the item is stored here; showDialog(3) leads to
                            // onPrepareDialog, which starts the lookup.
                            this.pendingItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download then auto-play, for remote tracks that are not live streams. A play
                // intent with the index, playlist id, manager prefix, title and a pending
                // playlist-load intent is wrapped in a PendingIntent and handed to the cache
                // service.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // two of them do not match and replace each other.
                            int requestId = IdGenerator.nextId();
                            Playlist pl = this.playlist;
                            String autoPlayTitle = downloadItem.title;
                            Intent playIntent = new Intent("com.almevio.everglow.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.almevio.everglow.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.almevio.everglow.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.almevio.everglow.extra.PLAYLIST_MANAGER_PREFIX", Audio507389_PlaylistManager.getBaseIntentName());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                playIntent.putExtra("com.almevio.everglow.extra.TITLE", autoPlayTitle);
                            }
                            // The load intent lets the service reload the saved playlist file
                            // before it plays.
                            Intent loadIntent = Audio507389_PlaylistManager.createLoadIntent(this, "Audio507389_playlist.json");
                            playIntent.putExtra("com.almevio.everglow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            // Without a PendingIntent the download is not started, and an error
                            // toast is shown.
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise it is started
                            // with a DOWNLOAD intent that carries the same auto-play request.
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.almevio.everglow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.almevio.everglow.extra.FROM_URI", downloadItem.url);
                                downloadIntent.putExtra("com.almevio.everglow.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.almevio.everglow.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    return true;
                // Downloads at once without auto-play, under the same remote and not-live rule as
                // group 11.
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            // As with group 11, the direct call is used when the cache service is
                            // bound, and an intent otherwise.
                            if (this.cacheService != null) {
                                this.cacheService.downloadNow(downloadItem.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.almevio.everglow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.almevio.everglow.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.almevio.everglow.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                // Cancelling a download needs a bound cache service; there is no intent fallback
                // here.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem cacheableItem = this.playlist.getItem(trackIndex);
                        if (cacheableItem != null) {
                            this.cacheService.cancelDownload(cacheableItem.url);
                            return true;
                        }
                    }
                    return true;
                // Both groups play the track the same way a row tap does.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause is sent only when the service holds this playlist and the index is
                    // the current one.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                // Stop has the same guard as pause, the service's playlist and the current index.
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                // Restart from zero. For the service's current track it seeks to 0 and resets the
                // cached progress; for any other track only the cached progress is reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        // A seek is sent only to the service's current track of this playlist, so
                        // other tracks never move the player.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrl(trackIndex), 0);
                            }
                            updated = true;
                        } else if (this.cacheService != null) {
                            // Without a bound cache service and outside the current track, nothing
                            // changes and the list is not redrawn.
                            this.cacheService.setProgress(this.playlist.getUrl(trackIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached file, directly through a bound cache service or with a DELETE
                // intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(trackIndex);
                        if (deleteItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(deleteItem.url);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.almevio.everglow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.almevio.everglow.extra.FROM_URI", deleteItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                // Unknown groups go to super with the same item.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding and unregistering
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The local broadcast manager is kept for registering the receivers in onStart and
        // unregistering them in onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio507389_activity_title);
        // The stub must be inflated before the play/pause/prev/next lookups below, because those
        // buttons come from the music_controls layout. An inflated id of View.NO_ID keeps the
        // id of the layout's own root.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        // These lookups find buttons only after the music_controls stub above has been inflated.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list must exist here, because refreshPlaylistView and the receivers use recyclerView
        // without checking it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name id is looked up once and then kept.
        if (this.stationId == -1) {
            this.stationId = AppUtils.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (state != null) {
            // restoringTrackInfo becomes true if the info dialog was showing or a lookup was in
            // progress, and that makes the playlist load below use a max age of 0.
            restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The saved lastBadUrl keeps isNewMetadata from retrying a live URL after recreation.
            this.lastBadUrl = state.getString("LastBad7Html");
            this.pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            this.statusText = state.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            // These three flags are restored so the menu and the onStop save behave as before
            // recreation.
            this.progressPending = state.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; consumed by onServiceConnected or refreshPlaylistView.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A new activity never carries a start request from an earlier instance.
        this.pendingPlay = false;
        // When the manager is not already busy, this decides here between loading a saved
        // expandable playlist and building one straight from resources.
        if (!Audio507389_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio507389_track_types, R.array.Audio507389_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // For example, a fresh start allows a saved file up to 86,400,000 ms old, while
                // recreation with the info dialog or a lookup pending passes 0.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.folder = "Audio507389/playlist_947936_495624_507389";
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder trackBuilder = plb.fromResources(this, R.array.Audio507389_track_files, R.array.Audio507389_track_titles, R.array.Audio507389_track_descriptions, R.array.Audio507389_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The id is the class name, the same id expandPlaylist gives its playlist.
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the result comes later by broadcast. Without a saved
            // state the flags are computed here; with one, they come from the bundle.
            if (state == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio507389_track_types, R.array.Audio507389_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // A running expansion shows the spinner now, and PLAYLIST_EXPANDED or ERROR_EXPANDING
            // hides it.
            if (Audio507389_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE; the starting rotation is stored once
        // here.
        Display d = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (d != null) {
            this.initialRotation = d.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's text color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                        // reopened after recreation.
                        Audio507389.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio507389.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup only while one is
                        // recorded.
                        if (Audio507389.this.infoTask != null) {
                            Audio507389.this.infoTask.cancel(true);
                            Audio507389.this.infoTask = null;
                            Audio507389.this.pendingItem = null;
                            // removeDialog discards the managed instance, so the next
                            // showDialog(3) builds a new one.
                            Audio507389.this.removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * In dialog 2, each section's heading, divider and text are hidden (GONE) when that field
     * is null or empty. Dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Fills dialog 2 from the trackInfo fields each time it is shown, and starts the matching
        // lookup when dialog 3 is shown.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Dialog 2 is filled only while showingTrackInfo is true and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is restored only in the description branch, because only that
                        // section can make the dialog tall enough to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the view has been laid out, so scrollTo has
                            // content to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio507389.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // With nothing pending, the else path at the end posts an error toast.
            final AudioItem infoItem = this.pendingItem;
            if (infoItem != null) {
                // Live items go through the HTML metadata task, unless their URL equals
                // lastBadUrl. In that case the dialog shows the title and description only.
                if (infoItem.type.isLiveStream()) {
                    // The URL recorded in lastBadUrl skips the HTML lookup, and showTrackInfo is
                    // given empty metadata instead.
                    if (isNewMetadata(infoItem.url)) {
                        this.pendingItem = infoItem;
                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(new Audio507389TrackInfoFetchCallback(this, infoItem));
                        this.infoTask = htmlTask;
                        htmlTask.execute(new String[]{infoItem.url});
                        return;
                    }
                    showTrackInfo(infoItem, ShoutcastMetadata.empty());
                    return;
                }
                // Non-live items are read from the APK's assets or from their URL, with the result
                // going to the same dialog callback.
                this.pendingItem = infoItem;
                TrackInfoCallback listener = new Audio507389TrackInfoDialogCallback(this, infoItem);
                // Assets are opened under the playlist folder, or under the fixed folder when
                // there is no playlist.
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String url = infoItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : "Audio507389/playlist_947936_495624_507389";
                        // For example, folder "F" with url "a.mp3" gives "F/a.mp3", while a null
                        // or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // When openFd fails, the lookup is dropped and a posted task resets the
                        // track info for the item.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio507389ResetTrackInfoTask(this, infoItem));
                        }
                    }
                    return;
                }
                // Everything else, remote files included, is read from its URL.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{infoItem.url});
                return;
            }
            // The toast is posted, not shown, so it appears after this dialog callback returns.
            if (this.handler != null) {
                this.handler.post(new Audio507389TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Builds the options menu: share is kept as an action when enabled, and refresh is kept only
     * for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Now that the refresh item exists, a spinner requested earlier through progressPending is
        // shown.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshSpinner();
            }
        } else {
            // refreshItem is cleared so the spinner methods only touch the flag.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int choice;
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem choiceMenuItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    choice = R.id.shuffle_mode_off;
                } else {
                    choice = R.id.shuffle_mode_on;
                }
                choiceMenuItem = shuffleSubMenu.findItem(choice);
                if (choiceMenuItem != null) {
                    choiceMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatChoiceItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        choice = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        choice = R.id.repeat_mode_all;
                        break;
                    default:
                        choice = R.id.repeat_mode_off;
                        break;
                }
                repeatChoiceItem = repeatSubMenu.findItem(choice);
                if (repeatChoiceItem != null) {
                    repeatChoiceItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // Items not matched here, or not handled for lack of a playlist, go on to super.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The list scrolls to the current track's row; without one, a toast says so.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            // The scroll row and playback state are saved before the expansion replaces the
            // playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // The share text prefers the service's title, skipping the no-track placeholder,
                // and adds the URL when the item allows it. Next it tries this playlist's current
                // item. The last fallback is the app's name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The placeholder is left out, so the share text never says the user is
                    // listening to no_track.
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    // The URL is added after a space when there is a title, or alone when there is
                    // not.
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + trackItem.url;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    // Without a service track, the playlist's current item is described with
                    // buildNowPlayingText.
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // The last fallback names the app through stationId.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, this.stationId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(sendIntent);
                processed = true;
                break;
            // Stop goes to the bound service; without one the item still counts as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
            // The repeat entries work only with a playlist; otherwise processed stays false and
            // super sees the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                break;
            // The shuffle entries need no playlist, because setShuffleMode also stores the mode
            // and updates the indicator.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = true;
                break;
            default:
                break;
        }
        if (processed || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Codes 1, 2 and 3 map to ringtone, notification and alarm. An empty grantResults array
     * means the request was interrupted and counts as refused. The pending fields are cleared
     * after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes belong to the superclass; the pending fields are cleared
                // below for them too.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * A named file, separate from the activity's getPreferences used by savePlaybackState; it
     * holds "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.almevio.everglow.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The title is followed by whichever of artist, album and year exist, in parentheses. For
     * example, title "Song", artist "A" and album "B" give "Song (A, B)". The URL is appended when
     * hasShareableUrl allows. With no title, the URL alone is used. The result is wrapped in the
     * listening_to string; with neither title nor URL it is empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song" with album "B" and year "2001" and no artist gives
                // "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    title = nowPlayingText + ")";
                }
                if (track.hasShareableUrl()) {
                    // The title is non-empty here, so the URL always follows it after a space.
                    text = (title.length() > 0 ? title + " " : title) + track.url;
                } else {
                    text = title;
                }
            } else {
                // Without a title the URL alone is used, and the text stays empty when there is no
                // URL either.
                String url = track.url;
                if (url != null && url.length() > 0) {
                    text = track.url;
                }
            }
        }
        // An empty result is returned as "", not as a wrapped listening_to text, so callers can
        // test its length.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and track state are saved whenever the screen leaves the foreground.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The pending item is saved only while a lookup is running; onCreate then treats the
        // restore as track info in progress.
        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        state.putString("LastBad7Html", this.lastBadUrl);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.progressPending);
        state.putBoolean("NeedRefreshAction", this.refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background unchanged; the foreground goes to
        // applyThemeColors, where -1 selects the theme color.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stream type is read on every start.
        this.streamMode = PodcastPreferences.getStreamType(this);
        // serviceBinding stops a second bind while one is still pending.
        if (!this.serviceBound) {
            // The service is bound with a START action and player type 0; onServiceConnected
            // completes the setup.
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                Intent playerIntent = new Intent("com.almevio.everglow.audio.action.START", null, this, AudioService.class);
                playerIntent.putExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
                bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered through the LocalBroadcastManager, so only broadcasts sent
        // inside this process reach it.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.everglow.broadcast.STATE_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.ERROR");
            // The DEFAULT category is added to each filter, and the service broadcasts must carry
            // it to match.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.everglow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.everglow.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.everglow.Audio507389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.everglow.Audio507389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.everglow.Audio507389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.everglow.Audio507389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.everglow.Audio507389.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // The UI is refreshed at once and shows the disabled state until the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart, based on the manager's last recorded
        // status.
        if (this.playlistExpandable) {
            AdHelper.reset();
            // EXPANDED runs the expansion again, and SAVED reloads the file with a one-day max
            // age; other statuses do nothing.
            PlaylistStatus status = Audio507389_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio507389_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the cache scan here keeps it from touching services that are unbound below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The player is unbound even while a bind is still pending, so a bind started in onStart
        // is not left behind.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so the next refresh looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Has two modes. Without a service on this playlist, the controls are disabled and reset to
     * the placeholder. Otherwise the bar and labels are filled from the service, polling is
     * started while it plays, and a seek listener is installed.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up every time, because onStop clears it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The disabled state also redraws the list, so no row keeps a stale play state.
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                // With no track loaded, the bar is only zeroed and the title and times stay as
                // they are.
                if (this.audioService.hasTrack()) {
                    // The bar's max is the track duration, so progress values are positions on the
                    // same scale as getPosition.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when it is the placeholder, unknown or not yet
                    // looked up, so an error text from an ERROR broadcast stays visible.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Polling starts only while playing and stops by itself, as in
                    // progressUpdater.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by polling, so only
                        // drags seek, and only on this playlist's service.
                        if (fromUser && Audio507389.this.audioService != null) {
                            if (Audio507389.this.isCurrentPlaylistPlaying()) {
                                Audio507389.this.audioService.seekTo(progress);
                            }
                            Audio507389.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // The buttons show pause only while the service is playing, since this branch
                // already knows the service holds this playlist.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }
}
