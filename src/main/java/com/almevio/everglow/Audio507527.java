/*
 * Runs a playlist screen for one set of audio tracks: it builds or loads the playlist, shows it in
 * a RecyclerView, and drives AudioService through start intents while reading the service's state
 * over a binding and local broadcasts. The playlist comes straight from resource arrays or, when
 * expandable, from Audio507527_PlaylistManager, which loads, expands and saves it and reports back
 * through PlaylistManagerReceiver; each finished copy is passed through the manager's static
 * current-playlist slot. Whenever a new copy arrives or the binding connects, the activity
 * reconciles it with the service's playlist so both agree on the current track. Context-menu
 * actions set ringtone, notification or alarm sounds through SetRingtoneService after
 * write-settings and storage permission round-trips, share tracks, and fetch track info in
 * background tasks whose results fill a managed dialog. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both the local and the service playlist.
 */
package com.almevio.everglow;

import android.Manifest;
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

/**
 * Registered as the click listener for the transport buttons and indicators, and passed to
 * PlaylistAdapter as both the track-click and the track-context-menu listener, so row taps arrive
 * in onTrackClick and long-press menus are built in onCreateTrackContextMenu.
 */
public class Audio507527 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Keys under which onSaveInstanceState stores dialog, refresh and title state and onCreate
     * reads it back; renaming one makes state saved under the old key come back as null, false or
     * 0.
     */
    private final static String LAST_BAD_URL_KEY = "LastBad7Html";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private final static String REFRESH_SPINNING_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String STATUS_TEXT_KEY = "StatusText";
    /**
     * Ids for the managed dialogs: showDialog with one of these goes through onCreateDialog once
     * and onPrepareDialog on every show.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int GETTING_INFO_DIALOG = 3;
    /**
     * Milliseconds between progressUpdater runs, so the seek bar and elapsed time move once a
     * second while a track plays.
     */
    private static final int SEEKBAR_UPDATE_INTERVAL = 1000;
    /**
     * Intent extra naming a track index to start on open; a missing extra reads as -1, meaning no
     * auto-play.
     */
    private final static String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it is
     * kept apart from the values 1 to 3 below.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * These three codes serve both as runtime-permission request codes and as the keys that
     * applySoundSetting and onRequestPermissionsResult map to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM; they must stay distinct from each other and from 50.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * -1 until onCreate resolves the app-name string id; the share actions use that name when a
     * track yields no description.
     */
    int sourceId = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Park a sound-setting request while a dialog, the settings screen or a permission prompt is
     * open; -1 in both means nothing pending, and every outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private StreamType playbackMode = StreamType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private int swatchColor;
    /**
     * Start as translucent white (alpha 0xDF) and are replaced by applyToolbarTheme: tintColor
     * colours the main controls and active indicators, iconTintColor the inactive shuffle and
     * repeat indicators.
     */
    private int tintColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;
    private Toast toast = null;
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean configRetained;
    private int displayRotation = -1;
    /**
     * Auto-start requests consumed by whichever comes first with a service available,
     * onServiceConnected or refreshList; both clear them so playback starts at most once per
     * request.
     */
    private boolean autoStartPending;
    private int autoPlayTrack = -1;
    /**
     * Flipped on each blinker tick so the elapsed-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so background info
     * callbacks can post dialog work back onto it.
     */
    private final Handler handler = new Handler();
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Text last shown in the track-title slot; several paths compare it with the no_track string
     * to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * True between bindService and onServiceConnected, so onStart does not bind a second time and
     * onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBindPending = false;
    private boolean cacheBound;
    /**
     * Handles the AudioService binding: on connect it refreshes the controls, resumes the pause
     * blink, reconciles the two playlists and then runs any pending auto-start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for get()
            // returning null, and later code tests audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service was already doing.
            refreshControls();
            if (audioService != null) {
                // A service paused on this playlist gets the blinking elapsed time back after the
                // screen reconnects.
                if (isServicePlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no tracks adopts our playlist at resume position 0, with
                    // auto-resume off, so binding alone never starts playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Service is playing the same playlist, so use the service's copy.
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit track from the launch intent wins over a plain auto-start, which
                    // begins at track 0; clearing both here keeps refreshList from starting
                    // playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
            }
            // Indicators are redrawn from the stored preference values, not from the service, so
            // they match the menu checks in onPrepareOptionsMenu.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * On connect, keeps the cache service, selects the shared cache file "audio_cache.dat" and
     * then asks it to prefetch this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.select("audio_cache.dat");
            cacheService.prefetch("Audio507527_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };
    private boolean playlistExpandable;
    /**
     * Each tick toggles the elapsed-time view using blinkOn; it is started when playback pauses on
     * this playlist and stopped by stopBlinking, which leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    protected LinearLayoutManager layoutManager;
    /**
     * Polls the service for its position and reposts itself every SEEKBAR_UPDATE_INTERVAL only
     * while the service is playing, so the chain ends by itself on pause or stop; refreshControls
     * starts a new chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the elapsed time
                    // reads 0:00 instead of a formatted value.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    private boolean needRefresh;
    /**
     * True while the track info dialog should be on screen; set by showTrackInfo, cleared by the
     * dialog's OK button or cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private boolean serviceBound;
    private CacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Content for the track info dialog, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can rebuild the dialog after recreation; showTrackInfo always writes empty
     * artist, album and year.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as a Parcelable so a recreated activity knows a
     * fetch was under way, and cleared once a result or an error arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Background info fetch in flight; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so a value written on another thread is visible to the main thread, where
     * isUnseenUrl compares it with a stream URL before fetching metadata.
     */
    volatile String lastBadUrl;
    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate, then reused.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507527_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource instead of code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Stores the request first, because the storage permission prompt answers asynchronously in
     * onRequestPermissionsResult, which reads pendingTrackIndex. With permission already held, the
     * code maps straight to a sound type: applySoundSetting(2, 5) starts setting track 5 as the
     * notification sound.
     */
    private void applySoundSetting(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and the
            // permission request happens only on OK; OK reuses pendingRequestCode, so the result
            // lands in the matching case of onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio507527.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the parked request so a later
                                // permission result cannot act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Returns with the request still parked; onRequestPermissionsResult completes it
                // and then clears both fields.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        } else {
            switch (requestCode) {
                case PERMISSION_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was handled synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same layout slot that onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The title is followed by whichever of artist, album and year exist, e.g. "Song (Artist,
     * 1999)" or "Song (Album)". A link adds the URL after a space. With no title, only the URL is
     * used. The result is wrapped in the listening_to string; with neither it is empty.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part lists the fields in the fixed order artist, album, year,
                // separated by ", "; with no artist, "Song" plus album "Live" and year "2001"
                // gives "Song (Live, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // A shareable URL follows the text after a space; the length check only matters if
                // the title somehow became empty.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                itemDescription = title;
            } else {
                // With no title the plain URL is used and the shareable check is skipped; a null
                // or empty URL leaves the description empty.
                String url = item.url;
                if (url != null) {
                    if (url.length() > 0) {
                        itemDescription = item.url;
                    }
                }
            }
        }
        // An empty description stays empty instead of being wrapped, which lets callers detect
        // that case and fall back to the app name.
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    /**
     * Below Android 6.0 writing system settings needs no runtime grant, so the answer is true;
     * from 6.0 on the system's per-app switch decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist; maxAgeMillis is passed
     * through as is, and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.almevio.everglow.Audio507527.PlaylistManager.action.LOAD", null, this, Audio507527_PlaylistManager.class);
        managerIntent.putExtra("com.almevio.everglow.PlaylistManager.extra.FILENAME", "Audio507527_playlist.json");
        managerIntent.putExtra("com.almevio.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Receives fetched metadata, possibly off the main thread: it clears the task bookkeeping at
     * once and posts the UI work to handler, which removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    String shoutcast = "";
                    if (info != null) {
                        // ShoutcastMetadata.empty() is compared by identity. That sentinel, like
                        // null, shows only the item title with no station block.
                        if (info != ShoutcastMetadata.empty()) {
                            // With a stream title, e.g. item "Radio One" and stream title "Evening
                            // Show", the dialog title becomes "Radio One", a blank line, then
                            // "Evening Show".
                            String eol = System.getProperty("line.separator");
                            if (info.getStreamTitle().length() > 0) {
                                trackInfoTitle = item.title + eol + eol + info.getStreamTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // A nonzero status reads as online; the four lines that follow give
                            // current and unique listeners, peak, maximum and bitrate, each on its
                            // own line.
                            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcast += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            shoutcast += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
                            shoutcast += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
                            shoutcast += eol + getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            shoutcast = "";
                        }
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Metadata fetches never fill artist, album or year, so those dialog sections
                    // are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens scrolled to the top; only a restored dialog reuses
                    // a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isUnseenUrl(item.url);
                }
            });
        }
    }

    /**
     * The icon is coloured by mode: SEQUENTIAL gets the muted iconTintColor and SHUFFLE the
     * stronger tintColor; SHUFFLE keeps whatever drawable the button already shows, and any other
     * value sets the default icon in muted colour and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int iconColor = iconTintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    iconColor = tintColor;
                    break;
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE for getShuffleMode, and shows message only
     * when it is non-empty, so menu callers pass null for a silent change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when its order differs from the local one;
                // when both fields hold the same object the local shuffle has already reordered
                // it, and with no local playlist it is always shuffled.
                boolean needShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // Saved as the enum constant's name because getShuffleMode turns it back with
                // valueOf; commit() writes synchronously before the toast appears.
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Chooses the repeat icon and colour by mode: OFF is muted, ONE_TRACK uses the repeat-one
     * icon, ALL_TRACKS the plain icon, both active-coloured; any other value gets the default icon
     * in muted colour and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int iconColor = iconTintColor;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = tintColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = tintColor;
                    break;
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
     * enum name under REPEAT_MODE, where getRepeatMode and onPrepareOptionsMenu read it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Both buttons share one listener, so callers switch on which; back or an outside tap goes to
     * cancelListener instead, and callers use both paths to clear pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl, so a URL already recorded as bad
     * skips the network fetch and shows empty metadata.
     */
    private boolean isUnseenUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this one;
     * otherwise the play button shows, so exactly one of the two is visible when both are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying ? (isServicePlayingThisPlaylist() ? true : false) : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Parks the request and, on OK, opens the system write-settings page for this package; the
     * answer comes back in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST, which checks
     * again and continues with applySoundSetting.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.almevio.everglow"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created and then reused with new text, so quick successive messages replace
     * each other instead of queueing; null or empty text shows nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * iconColor -1 means take the colour from the toolbar theme's primary text colour; since -1
     * equals 0xFFFFFFFF, an opaque white passed in also takes that path. iconTintColor becomes the
     * theme's secondary colour when a toolbar theme exists, otherwise it equals tintColor.
     */
    private void applyToolbarTheme(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, tintColor keeps its earlier value, the
            // translucent white on first use.
            if (toolbarTheme != 0) {
                iconColor = toolbarTheme;
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, iconColor));
                tintColor = iconColor;
            }
        } else {
            tintColor = iconColor;
        }
        iconTintColor = tintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = toolbarTheme;
            iconTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, iconColor), tintColor);
        }
        // Main controls and times get tintColor, while the shuffle and repeat indicators start in
        // the muted iconTintColor until their update methods recolour them by mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and that ringtones are only set on devices with a phone
     * radio; the SetRingtoneService intent carries the item, the playlist folder and the sound
     * type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeString = getSoundTypeName(type);
                        String cantSet = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, cantSet, Toast.LENGTH_LONG).show();
                    } else {
                        boolean canStart = true;
                        // Only TYPE_RINGTONE is refused without a phone radio; notification and
                        // alarm sounds go ahead on such devices.
                        if (!hasCellular()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                canStart = false;
                            }
                        }
                        if (canStart) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.almevio.everglow.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.almevio.everglow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.almevio.everglow.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getSoundTypeName(type);
            String cantSet = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, cantSet, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local playlist's cursor, then, if the adapter has the row and a service is known,
     * hands the playlist to the service with resume position 0 and auto-resume off and starts it
     * on that index. Without a service only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so a row the adapter cannot supply
        // stops the method after the cursor move.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.almevio.everglow.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            // Clearing the cached view makes refreshControls treat the title as unset and load the
            // service's now-playing text for the new track.
            trackTitleView = null;
            // When no binding exists yet the same intent is bound, and onServiceConnected
            // refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for error messages; any other value
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Carries the service's current track and play state over to a reloaded copy of its playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist matches the current local one, index recovery is
                // skipped; when it matches neither that nor the new copy, the method returns and
                // the service keeps its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // playing; otherwise the new copy is searched by item, then by URL. If the
                    // playing track sits at index 4 of the new copy, curTrack becomes 4; with no
                    // playing item it stays -1 and no index is set.
                    int curTrack = servicePlaylist.getCurrentIndex();
                    if (curTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(curTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            curTrack = newPlaylist.indexOf(currentItem);
                            if (curTrack == -1) {
                                curTrack = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            curTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curTrack)) {
                        newPlaylist.setCurrentIndex(curTrack);
                    }
                }
                // The new copy also takes over the service's playback state, so list rows drawn
                // from it show the right play or pause state.
                newPlaylist.playbackState = audioService.getState();
            }
            // This runs even when the service had no playlist, so it always ends up holding the
            // new copy, with its resume position reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Builds an empty default playlist for the fixed asset folder with the stored modes and
     * publishes it through the manager's static slot before starting the manager, which fills it
     * from the four resource arrays and saves it; the spinner stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.almevio.everglow.Audio507527.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio507527_PlaylistManager.class);
        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        plBuilder.folder = "Audio507527/playlist_947936_495624_507527";
        plBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        plBuilder.shuffleMode = getShuffleMode();
        plBuilder.repeatMode = getRepeatMode();
        // The activity's class name is the playlist id, which lets isSameAs-style comparisons
        // recognise this screen's playlist across copies.
        plBuilder.id = getClass().getName();
        Playlist defaultPlaylist = plBuilder.build();
        Audio507527_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        managerIntent.putExtra("com.almevio.everglow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507527_track_files);
        managerIntent.putExtra("com.almevio.everglow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507527_track_titles);
        managerIntent.putExtra("com.almevio.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507527_track_descriptions);
        managerIntent.putExtra("com.almevio.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507527_track_types);
        managerIntent.putExtra("com.almevio.everglow.PlaylistManager.extra.FILENAME", "Audio507527_playlist.json");
        managerIntent.putExtra("com.almevio.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist, restores the
     * scroll position that savePosition stored, then consumes any pending auto-start.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio507527);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own file, separate from getPrefs(), and holds the
            // list position, player state and current track.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // Auto-play starts a stopped service, or a paused one that holds a different
                    // playlist; a service that is playing, or paused on this playlist, is left
                    // alone, and the request is cleared either way. For example autoPlayTrack 3
                    // with the service paused on this playlist plays nothing.
                    if (autoPlayTrack >= 0) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                        if (audioService.isStopped()) {
                            playTrack(autoPlayTrack);
                        } else if (audioService.isPaused()) {
                            if (!samePlaylist) {
                                playTrack(autoPlayTrack);
                            }
                        }
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                        if (audioService.isStopped()) {
                            playTrack(0);
                        } else if (audioService.isPaused()) {
                            if (!samePlaylist) {
                                playTrack(0);
                            }
                        }
                        autoStartPending = false;
                    }
                }
            }
        }
    }

    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE entries read by
     * getShuffleMode and getRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.almevio.everglow.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, and valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallback chain runs only when
     * getPrefs() returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL, and the playlist or
     * service fallback is reached only when getPrefs() returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for refreshList to
     * scroll back to, along with the playlist's playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Despite the name, this checks only that the service's playlist is the same as this screen's;
     * it is true while the service is paused or stopped on it too.
     */
    private boolean isServicePlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Defaults to true when there is no TelephonyManager; only PHONE_TYPE_NONE counts as no phone
     * radio.
     */
    private boolean hasCellular() {
        boolean hasCellular = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellular = false;
            }
        }
        return hasCellular;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; if the menu item does not exist
     * yet the request is remembered in refreshSpinning and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        boolean spinPending = true;
        if (refreshItem != null) {
            spinPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshSpinning = spinPending;
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again each call, because onStop drops the reference. Controls are live
     * only when the service holds this playlist; otherwise they reset to an idle state with zero
     * times, the no_track title, no blinking and a redrawn list.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enable = (audioService != null && isServicePlayingThisPlaylist()) ? true : false;
            seekBar.setEnabled(enable);
            if (enable) {
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when nothing is shown yet, the view
                    // reference was dropped, or the placeholder is showing, so an error message in
                    // the title survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress chain only while playing; a paused track
                    // keeps a still bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Drags seek the service only while it holds this playlist; programmatic
                // setProgress calls arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the manager, which
     * writes it to Audio507527_playlist.json and replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.almevio.everglow.Audio507527.PlaylistManager.action.SAVE", null, this, Audio507527_PlaylistManager.class);
        managerIntent.putExtra("com.almevio.everglow.PlaylistManager.extra.FILENAME", "Audio507527_playlist.json");
        Audio507527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Does nothing until the elapsed-time view has been looked up; afterwards it stops the blinker
     * and makes sure the view is left visible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Transport buttons send action intents to the service. Previous and next go to the service
     * only while it holds this playlist; otherwise they move the local cursor and redraw the list.
     * The shuffle indicator toggles, and the repeat indicator cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts it on the local current
                    // index, or index 0 when there is no playlist; unlike playTrack it leaves
                    // auto-resume unchanged.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svcIntent.putExtra("com.almevio.everglow.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Checks the radio item in each submenu that matches the stored mode; any repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(modeID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeID;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeID = R.id.repeat_mode_all;
                        break;
                    default:
                        modeID = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(modeID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; repeat items need a playlist and report unhandled without
     * one, and unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The break inside the if skips the toast, so "no current track" appears only when
                // there is no playlist or no current index.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String currentMessage = "";
                String trackTitle = "";
                // Share text prefers the service's now-playing text (unless it is the no_track
                // placeholder) followed by the current item's shareable URL; without a service
                // track it describes the local current item, and with nothing at all it falls back
                // to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                currentMessage = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (currentMessage.length() > 0) {
                            currentMessage += " ";
                        }
                        currentMessage += currentItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        currentMessage = describeItem(playlist.getCurrentItem());
                    }
                }
                if (currentMessage.length() == 0) {
                    String sourceName = AppUtils.getAppName(this, sourceId);
                    currentMessage = getString(R.string.listening_to, sourceName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentMessage);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expansion so refreshList can scroll back to it
                // when the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar when enabled and removed from the menu otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spin requested earlier is
        // replayed now that the item can be expanded.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up views and listeners, restores saved state, then either asks the playlist manager to
     * load or expand, builds the playlist from resources, or waits for a manager job already under
     * way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio507527_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicControls = musicStub.inflate();
            if (musicControls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and later, so audio_main must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        }

        if (sourceId == -1) {
            sourceId = AppUtils.getAppNameId(this);
        }
        boolean savedTrackInfo = false;
        // savedTrackInfo becomes true when the info dialog was open or a fetch was pending, which
        // shortens the playlist load age to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            savedTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                savedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(REFRESH_SPINNING_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read on every creation, so a recreated activity can honour
            // the same launch intent again until refreshList or onServiceConnected clears it.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        // Starts a load only when the manager is not already busy; if it is, the result arrives
        // later by broadcast and only the flags and the spinner are set up here.
        if (!Audio507527_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio507527_track_types, R.array.Audio507527_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the saved playlist
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || savedTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the stored modes, so no manager round-trip or refresh action is needed.
                Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
                plBuilder.folder = "Audio507527/playlist_947936_495624_507527";
                plBuilder = plBuilder.fromResources(this, R.array.Audio507527_track_files, R.array.Audio507527_track_titles, R.array.Audio507527_track_descriptions, R.array.Audio507527_track_types);
                plBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                plBuilder.shuffleMode = getShuffleMode();
                plBuilder.repeatMode = getRepeatMode();
                plBuilder.id = getClass().getName();
                playlist = plBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio507527_track_types, R.array.Audio507527_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio507527_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial colours come from the theme; onToolbarSwatchReady may replace them later with
        // the swatch text colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // An opaque white swatch is not applied as the controls background, but the text colour is
        // still applied.
        if (swatchColor != 0xFFFFFFFF) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning from the background reloads an expandable playlist based on the manager's last
     * status: EXPANDED triggers a new expansion, SAVED a load with a one-day age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio507527_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * The list position and playback state are written here so they survive even if the process is
     * later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Binds to AudioService unless a binding exists or is in progress, registers the three
     * receivers with LocalBroadcastManager so only in-process broadcasts arrive, then refreshes
     * the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The START action and player type 0 describe the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.almevio.everglow.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.everglow.broadcast.STATE_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.everglow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.everglow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.everglow.Audio507527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.everglow.Audio507527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.everglow.Audio507527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.everglow.Audio507527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.everglow.Audio507527.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * background cache work, unbinds, unregisters the receivers, drops cached view references and
     * stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio507527_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding still pending is unbound too, since bindService was already called for it.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes refreshControls and setTrackTitle look the views up
        // again after onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * Cancels an info fetch so its callback does not show a dialog on a destroyed activity; the
     * service reference is released before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The dialog's scroll position is read only while it is showing and its view exists; otherwise
     * the key is not written and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_URL_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_SPINNING_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Returning from the write-settings page checks the grant again and, if allowed, continues the
     * parked request, which may still need the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundSetting(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code selects the sound type and pendingTrackIndex selects the track; a denied or
     * empty result does nothing, and the parked request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes; the ringtone entry is offered only on devices with a phone
     * radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (canSetRingtone && hasCellular()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id -1 carries no row and goes to the base class. Groups 1 to 3 either continue directly
     * or first ask for the write-settings grant, 4 shares the row's description, and 6 parks the
     * item and shows the progress dialog whose preparation starts the info fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            applySoundSetting(PERMISSION_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, id);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            applySoundSetting(PERMISSION_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, id);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            applySoundSetting(PERMISSION_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, id);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String text = null;
                                text = describeItem(selectedItem);
                                if (text != null) {
                                    if (text.length() == 0) {
                                        String sourceName = AppUtils.getAppName(this, sourceId);
                                        text = getString(R.string.listening_to, sourceName);
                                    }
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Parking the item before showDialog matters because onPrepareDialog
                            // reads pendingTrackItem to pick which fetch to run.
                            pendingTrackItem = selectedItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                default:
                    // Groups 11 to 19 act on the cache service and playback for the row: download
                    // then play, download only, cancel, play, pause, stop, reset progress, and
                    // delete the cached file.
                    switch (groupId) {
                        case 11: {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(id);
                                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                                    // A fresh request code per PendingIntent matters because the
                                    // system treats PendingIntents that differ only in extras as
                                    // the same one, so two tracks would otherwise share a single
                                    // play intent.
                                    int requestCode = IdGenerator.nextId();
                                    Playlist currentPlaylist = playlist;
                                    String title = selectedItem.title;
                                    Intent serviceIntent = new Intent("com.almevio.everglow.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    serviceIntent.putExtra("com.almevio.everglow.extra.TRACK_INDEX", id);
                                    serviceIntent.putExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        serviceIntent.putExtra("com.almevio.everglow.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    serviceIntent.putExtra("com.almevio.everglow.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio507527_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        serviceIntent.putExtra("com.almevio.everglow.extra.TITLE", title);
                                    }
                                    Intent managerIntent = Audio507527_PlaylistManager.createLoadIntent(this, "Audio507527_playlist.json");
                                    serviceIntent.putExtra("com.almevio.everglow.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), managerIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                    if (pendingIntent != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent starts it with autoplay set and the play
                                        // PendingIntent attached.
                                        if (cacheService != null) {
                                            cacheService.download(selectedItem.url, false, true, pendingIntent);
                                            break;
                                        }
                                        Intent startCacheSvcIntent = new Intent("com.almevio.everglow.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(), AudioCacheService.class);
                                        startCacheSvcIntent.putExtra("com.almevio.everglow.extra.FROM_URI", selectedItem.url);
                                        startCacheSvcIntent.putExtra("com.almevio.everglow.extra.AUTOPLAY", true);
                                        startCacheSvcIntent.putExtra("com.almevio.everglow.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(startCacheSvcIntent);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        }
                        case 12: {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(id);
                                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadNow(selectedItem.url);
                                        return true;
                                    }
                                    Intent startCacheSvcIntent = new Intent("com.almevio.everglow.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startCacheSvcIntent.putExtra("com.almevio.everglow.extra.FROM_URI", selectedItem.url);
                                    startCacheSvcIntent.putExtra("com.almevio.everglow.extra.AUTOPLAY", false);
                                    startService(startCacheSvcIntent);
                                    return true;
                                }
                            }
                            return true;
                        }
                        case 13: {
                            if (playlist != null && cacheService != null) {
                                AudioItem selectedItem = playlist.getItem(id);
                                if (selectedItem != null) {
                                    cacheService.cancelDownload(selectedItem.url);
                                    return true;
                                }
                            }
                            return true;
                        }
                        case 14:
                        case 15:
                            playTrack(id);
                            break;
                        case 16: {
                            // Pause and stop act only when the service holds this playlist and the
                            // row is its current track; any other row is consumed without effect.
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                            return true;
                        }
                        case 17: {
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                            return true;
                        }
                        case 18: {
                            if (audioService != null && playlist != null) {
                                boolean didReset = false;
                                // For the playing row the service also seeks to 0; for any other
                                // row only the cached progress is reset, and without a cache
                                // service nothing changes.
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUrl(id), 0);
                                    }
                                    didReset = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUrl(id), 0);
                                    didReset = true;
                                }
                                if (didReset) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        }
                        case 19: {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(id);
                                if (selectedItem != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCached(selectedItem.url);
                                        return true;
                                    }
                                    Intent deleteCacheSvcIntent = new Intent("com.almevio.everglow.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteCacheSvcIntent.putExtra("com.almevio.everglow.extra.FROM_URI", selectedItem.url);
                                    startService(deleteCacheSvcIntent);
                                    return true;
                                }
                            }
                            return true;
                        }
                        default:
                            return super.onContextItemSelected(item);
                    }
                    // Reached only from groups 14 and 15, whose break leaves the inner switch
                    // after starting playback.
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
            // Groups 1 to 6 that fall through their checks still report the item as consumed.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so per-show content
     * belongs in onPrepareDialog; trackInfoView is kept so that method and onSaveInstanceState can
     * reach the inflated info layout.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_INFO_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds a fresh one; with no task running, cancelling leaves the
                // dialog and pending item as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, each of the artist, album, year, station and description sections is
     * shown only when its text is non-empty. For the progress dialog, preparation starts the
     * matching fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (sectionText != null) {
                                sectionText.setText(trackInfoArtist);
                                sectionText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (sectionText != null) {
                                sectionText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (sectionText != null) {
                                sectionText.setText(trackInfoAlbum);
                                sectionText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (sectionText != null) {
                                sectionText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (sectionText != null) {
                                sectionText.setText(trackInfoYear);
                                sectionText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (sectionText != null) {
                                sectionText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (sectionText != null) {
                                sectionText.setText(trackInfoShoutcast);
                                sectionText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (sectionText != null) {
                                sectionText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (sectionText != null) {
                                sectionText.setText(trackInfoDescription);
                                sectionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog lays out its
                                // text; scrolling earlier would have no content height to move
                                // into.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (sectionText != null) {
                                sectionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case GETTING_INFO_DIALOG: {
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream's URL already recorded as bad skips the network and shows the
                    // dialog at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isUnseenUrl(item.url)) {
                            pendingTrackItem = item;
                            HtmlMetadataTask.MetadataCallback callback = new TrackInfoMetadataListener(this, item);
                            HtmlMetadataTask task = new HtmlMetadataTask(callback);
                            infoTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoDialogListener(this, item);
                        // Asset items are opened relative to the playlist folder, or the fixed
                        // folder without a playlist: url "a.mp3" becomes
                        // "Audio507527/playlist_947936_495624_507527/a.mp3", while an empty folder
                        // leaves the name alone.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            AssetFileDescriptor afd = null;
                            String assetName = null;
                            try {
                                assetName = item.url;
                                String assetFolder = playlist != null ? playlist.folder : "Audio507527/playlist_947936_495624_507527";
                                if (assetFolder != null) {
                                    if (!"".equals(assetFolder)) {
                                        assetName = assetFolder + "/" + assetName;
                                    }
                                }
                                afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // Without a parked item, an error task is posted to handler.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Background pass that reconciles every cache entry for the playlist with the cache settings
     * and with what the service is doing, returning whether anything changed so onPostExecute can
     * redraw the list. It reads owner's fields from a worker thread, so owner must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {
        Audio507527 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean isChanged = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean enableAutoCache = CacheSettings.isAutoDownloadEnabled();
                // With a service, the pass also tracks which item is current; when the service
                // holds another playlist, AudioItem.empty() is used as the current item and
                // isServicePlaylist gates the current-item updates below.
                if (owner.audioService != null) {
                    boolean isServicePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // A pinned entry is unpinned when caching is off or its file name
                                // is empty or the file is gone; an unpinned DOWNLOADED entry is
                                // pinned if its file exists and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!enableCache || owner.cacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0 || !new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setPinned(url, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && owner.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setPinned(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued remote non-live items start
                                // downloading; a PLAYING or STREAMING mark left on an item that is
                                // not the service's current one becomes STOPPED.
                                if (enableAutoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadNow(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isServicePlaylist || !isCurrent) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The current item's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (isServicePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only pin and downloaded state are repaired; the continue
                    // statements skip entries that need no change so isChanged is not set for
                    // them.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!enableCache || owner.cacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0 || !new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setPinned(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && owner.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setPinned(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass, no change, or a missing list view skips the redraw.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Every broadcast is ignored unless the service's playlist is this screen's, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.almevio.everglow.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.almevio.everglow.extra.STATE");
                intent.getIntExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the reference
                        // and a Stopped broadcast may come before refreshControls runs.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, except that the no_track placeholder is
                        // left showing.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing: {
                        // Playing runs a full refresh, which sets the duration and starts the
                        // progress chain.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row icons follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.almevio.everglow.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.almevio.everglow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.almevio.everglow.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while the service is stopped, any other text
                // blanks the title unless the placeholder is already showing. With the title "Song
                // A" and state Stopped, a new text "Song B" still leaves the title blank.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                trackText = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.almevio.everglow.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.almevio.everglow.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; refreshControls will not overwrite them
                // until the title becomes the placeholder or its view reference is dropped.
                String errorMessage = intent.getStringExtra("com.almevio.everglow.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Applies manager results: a loaded or expanded playlist replaces the local one, keeps the
     * stored modes and is synced with the service; a failed load starts an expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almevio.everglow.Audio507527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because the service should adopt
                // the new copy if it had no playlist or held the old local one.
                boolean isServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        isServicePlaylist = true;
                    } else if (audioService.getPlaylist().isSameAs(playlist)) {
                        isServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio507527_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded copy is written straight back so the saved file reflects the
                    // modes and index just applied.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshControls();
                    if (audioService != null) {
                        if (isServicePlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.almevio.everglow.Audio507527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources through
                // expansion, which also saves it.
                expandPlaylist();
            } else if ("com.almevio.everglow.Audio507527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        isServicePlaylist = true;
                    } else if (audioService.getPlaylist().isSameAs(playlist)) {
                        isServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio507527_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the loaded case, an expanded playlist is not saved again here,
                    // because expandPlaylist already asked the manager to save after expanding.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.almevio.everglow.Audio507527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.almevio.everglow.Audio507527.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.almevio.everglow.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING needs a reaction, stopping the refresh
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
