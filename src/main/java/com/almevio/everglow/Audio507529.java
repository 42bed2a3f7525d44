package com.almevio.everglow;

import android.Manifest;
import android.app.Dialog;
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

import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons and its own track click and
 * track menu listener for the PlaylistAdapter. The adapter gets this instance three times when it
 * is constructed in refreshPlaylistView.
 */
public class Audio507529 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * passes it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Extra that indicates a track should start playing when the activity
    // becomes active.
    protected static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Stays at the sentinel -1 until onCreate fills it from AppUtils.getAppNameId. The share
     * actions use it for the fallback message when no track text can be built.
     */
    int defaultNameId = -1;

    // Context menu IDs
    private static final int CTXMENU_CATEGORY_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm values do two jobs. They are menu group ids, and they
     * are passed on as permission request codes, so onRequestPermissionsResult and
     * onActivityResult can map a result back to the action the user picked.
     */
    private static final int CTXMENU_CATEGORY_NOTIFICATION = 2;
    private static final int CTXMENU_CATEGORY_ALARM = 3;
    private static final int CTXMENU_CATEGORY_SHARE = 4;
    private static final int CTXMENU_CATEGORY_TRACKINFO = 6;

    // Dialog IDs
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Passed to showDialog, and then dispatched on in onCreateDialog and onPrepareDialog. Both
     * dialogs use the framework's managed dialog calls.
     */
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult recognizes the return by
     * this value, and it stays apart from the menu codes 1 to 3, which are used as permission
     * request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_CHANGE = 50;

    // ID of the pending request.  Once permissions have been granted, we
    // resend the request.
    private int pendingRequestCode = -1;

    // Index of the pending track. Once permissions have been granted, we
    // resend the request with the pending track.
    private int pendingTrackIndex = -1;

    // Broadcast receiver that receives updates from the audio service.
    private AudioServiceReceiver audioReceiver;

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts in onStart and
     * unregistered in onStop. A null value means it is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Receives broadcasts from the playlist manager service.
    private PlaylistManagerReceiver playlistReceiver;

    // We use this to register and unregister for broadcasts.
    private LocalBroadcastManager broadcastManager;

    // The bound audio service.  We use this to talk to the audio service.
    private AudioService audioService;

    // If 'serviceBinding' is true, we are in the process of binding to the
    // AudioService.  If 'serviceBound' is true, then we have ownership of
    // an audio service connection.
    private boolean serviceBinding;
    /**
     * Both flags are cleared together in onStop after unbindService. onStart checks both so it
     * never starts a second bind.
     */
    private boolean serviceBound;

    /**
     * Set up once in onCreate. layoutManager also saves the first fully visible row in
     * savePlaybackState and scrolls back to it in refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The playlist managed by this activity.
    private Playlist playlist;

    // Track info dialog.
    AudioItem pendingTrackItem;
    /**
     * pendingTask and pendingTrackItem are non-null only while a track info fetch is running. A
     * progress dialog cancel, onDestroy and showTrackInfo clear them. pendingTrackItem is also
     * saved with the instance state so the fetch can restart.
     */
    TrackInfoTask pendingTask;
    /**
     * The trackInfo strings hold the last fetched track info. onPrepareDialog copies them into the
     * dialog, and onSaveInstanceState writes them out so the dialog looks the same after
     * re-creation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info ScrollView. It is read from the view when state is
     * saved and reapplied after the dialog is filled.
     */
    int trackInfoScrollY;

    /**
     * True while the track info dialog is meant to be visible. Its OK button and cancel listener
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated each time onCreateDialog builds the track info dialog. onPrepareDialog and
     * onSaveInstanceState look up the section views and the ScrollView inside it.
     */
    View trackInfoView;
    /**
     * The last stream URL recorded by the stream metadata path. isNewUrl compares against it so
     * that URL is not queried again. Declared volatile, so a write from any thread is seen by the
     * next read.
     */
    volatile String lastBadUrl;

    // True if playlist tracks are expandable.
    private boolean playlistExpandable;

    // Indicates a new playlist was expanded and, once the service is
    // connected, we should start playing it.
    private boolean autoPlayPending;

    // Track to start playing once the service is connected, or -1.
    private int autoPlayTrack = -1;

    /**
     * Menu state for the refresh action. refreshMenuItem is null until the options menu exists or
     * when the refresh action is removed. refreshAnimating remembers that an animation must start
     * once the item exists. needRefresh decides whether the refresh item is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefresh;


    // Android toast for displaying messages.
    private Toast toast = null;

    /**
     * Views looked up lazily by their setters and then cached. onStop clears trackTitleView and
     * seekBar so the next update looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * checks compare it with the no_track string, and it survives re-creation through the saved
     * state.
     */
    private String statusText;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * toolbarColor holds the background color from the toolbar swatch and is applied to the
     * control bar.
     */
    private int toolbarColor;
    /**
     * Starting color for the play, pause, title, time, previous and next controls. applyThemeColor
     * overwrites it from the toolbar theme or from the swatch's title color.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for the inactive shuffle and repeat indicators. applyThemeColor derives it from
     * primaryColor through the toolbar theme, or sets it equal to primaryColor when there is no
     * theme.
     */
    private int secondaryColor = -536870913;

    // Handler for posting dialog work to the UI thread.
    private final Handler handler = new Handler();

    // Display rotation at creation time.
    private int rotation = -1;

    /**
     * Connection for the AudioService bind made in onStart and playTrack. It stores the service
     * reference, reconciles the two playlists and plays any pending auto-play track once the
     * service is available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marked bound before the UI updates below, since updateSeekBar and the other helpers
            // depend on audioService being set.
            serviceBound = true;
            // Refreshes the seek bar, time labels, title and play/pause buttons from the service
            // state that is now available.
            updateSeekBar();

            // If the audio service is paused, make sure the blinker is
            // blinking.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // The blink signals pause. It runs only if the service is paused on a playlist
                // with the same tracks as the one shown here.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If we should be using playlist, either set it on the audio
            // service or pull it from the audio service.
            if (playlist != null && audioService != null) {
                // Three cases. If the service has no tracks, it takes this activity's playlist. If
                // it holds the same tracks, the activity adopts the service's object, so both
                // share one current index and state. Otherwise each keeps its own playlist.
                Playlist apl = audioService.getPlaylist();
                if (apl == null || apl.size() == 0) {
                    // We have a playlist and the audio service doesn't, use ours.
                    audioService.setPlaylist(playlist);
                    // Clearing resumePosition and auto resume means the handed-over playlist does
                    // not restart at some earlier saved position.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(apl)) {
                    // If we're displaying the same playlist that the audio service is
                    // using, use the audio service playlist.
                    playlist = apl;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter must show the adopted object, or row highlights would follow the
                    // playlist that was replaced.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(apl);
                    }
                }

                // Start playing a track if that is pending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat indicators based on the playlist mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Controls blinking the time indicator.
    private boolean blinkState = false;
    /**
     * Each run of this Runnable flips the current time label between visible and invisible, so
     * repeated runs make it blink. resetBlink stops the controller and forces the label visible
     * again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Runnable for updating the SeekBar during playback.
    private Runnable progressUpdater = new Runnable() {
        // Advances the seek bar and the current time label once a second while playing. It reposts
        // itself only while audioService.isPlaying() is true, so the loop ends on its own when
        // playback stops or pauses.
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            // getPosition returns -1 when there is no position to show, and the label then reads
            // 0:00.
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            // updateSeekBar posts this Runnable whenever it sees playback; the loop itself keeps
            // going only through this repost.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Cache which features are allowed.
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Lower-cases "Audio" and appends "_event", which always gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reuses a single Toast, so quick repeated messages such as shuffle and repeat changes replace
     * each other rather than queueing. Null or empty text shows nothing.
     */
    private void setToastText(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Writes the first fully visible row, and when a playlist exists its playback state name and
     * current index, to this activity's private preferences.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
     * stored as 0. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the first visible item.
                    editor.putInt("listIndex", firstPos);

                    // Save the player state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches a PlaylistAdapter on the first call and swaps the playlist into it afterwards. It
     * then scrolls to the row saved by savePlaybackState and starts any pending auto-play once
     * both the playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Make sure the list knows to update itself.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio507529);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when savePlaybackState has never run.
            int selectedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }

        // If we are waiting to play something, then start playing that thing.
        if (playlist != null && audioService != null) {
            // With no service bound yet, nothing here runs and the auto-play flags stay set for
            // onServiceConnected to handle.
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped || (paused && !sameTracks).
                // For example, a paused service on this same playlist is not restarted, while a
                // stopped service always is.
                if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning early skips the reset below, which does no harm because the flag is
                // already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                    playTrack(0);
                }
            }
            // Reached only when both the playlist and the service exist, so a pending first-track
            // play is dropped once handled, even when the service was busy and nothing started.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed as
     * an extra, and onCreate sends 0 while track info is being restored. The result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.exampledev.everglow.Audio507529.PlaylistManager.action.LOAD", null, this, Audio507529_PlaylistManager.class);
        msgIntent.putExtra("com.exampledev.everglow.PlaylistManager.extra.FILENAME", "Audio507529_playlist.json");
        msgIntent.putExtra("com.exampledev.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, and the
     * track is not a live stream. A ringtone also requires a cellular radio. Only then does
     * SetRingtoneService get the item, the playlist folder and the RingtoneManager type. Each
     * failed check shows its own long toast instead.
     */
    private void playTrackRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without a phone radio can still set notification and alarm
                        // sounds. Only TYPE_RINGTONE is refused there.
                        if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.almevio.everglow.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.almevio.everglow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.almevio.everglow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for the toasts. Any other value throws
     * IllegalArgumentException; the callers in this class pass only these three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Moves the playlist's current index first, then reads the item through the adapter. Without
     * an adapter or item it returns, but the index has already changed. With a service it hands
     * over the playlist, starts the service's play action with TRACK_INDEX, and binds if not yet
     * bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        // Without a bound service nothing plays here. autoPlayTrack and autoPlayPending cover that
        // case through onServiceConnected.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.almevio.everglow.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Look the title view up again on the next update.
            trackTitleView = null;

            // Binds with the same play intent, and flags the bind as in progress so onStart does
            // not bind again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores a new, empty playlist in the manager's static slot with this folder, the saved
     * shuffle and repeat modes, and the class name as id. It then sends the resource array ids so
     * the manager can fill that playlist and save it afterwards. The PLAYLIST_EXPANDED or ERROR
     * broadcast ends the refresh animation this starts.
     */
    private void requestPlaylistExpand() {
        // Send a PlaylistManager intent to expand the list.
        Intent msgIntent = new Intent("com.exampledev.everglow.Audio507529.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio507529_PlaylistManager.class);

        // Create the playlist manager playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio507529/playlist_947936_495624_507529";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name identifies this activity's playlist.
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Audio507529_PlaylistManager.setCurrentPlaylist(playlist);

        msgIntent.putExtra("com.exampledev.everglow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507529_track_files);
        msgIntent.putExtra("com.exampledev.everglow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507529_track_titles);
        msgIntent.putExtra("com.exampledev.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507529_track_descriptions);
        msgIntent.putExtra("com.exampledev.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507529_track_types);
        msgIntent.putExtra("com.exampledev.everglow.PlaylistManager.extra.FILENAME", "Audio507529_playlist.json");
        msgIntent.putExtra("com.exampledev.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the options menu has not
     * been created yet, refreshAnimating stays true and onCreateOptionsMenu starts the animation
     * later.
     */
    private void startRefreshAnimation() {
        boolean success = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            success = true;
        }
        // Remember to start it once the menu item exists.
        refreshAnimating = !success;
    }

    /**
     * Always clears the pending flag, even when no menu item exists, so a later
     * onCreateOptionsMenu will not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops the cached one. When no
     * service is bound or it plays another playlist, the controls reset to a disabled 0:00 "no
     * track" state. Otherwise they show the service's duration, position and title. A seek
     * listener is installed in both cases.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // This path returns before the seek listener is set, so the bar stays disabled without a
        // listener until a later call sees this playlist playing.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            // Clear the status indicator in the playlist, as well.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Initialize to indicate no track.
        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        } else {
            // Set the current track length and title.
            int duration = audioService.getDuration();
            // The bar's range is the track duration, so progress values are the positions reported
            // by getPosition and passed to seekTo.
            seekBar.setMax(duration);
            // The title comes from the service only when no title is cached or the label says
            // no_track. Text set by the broadcasts, such as an error message, is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Initialize the UI.
            int currentPosition = audioService.getPosition();
            // getPosition returns -1 when there is no position, so the bar drops to 0 and the
            // label to 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalDuration = audioService.getDuration();
            if (totalDuration != -1) {
                setTotalTime(TimeFormatter.format(totalDuration));
            } else {
                setTotalTime("0:00");
            }

            // If we're playing, update the indicator.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // Set the listener to update the audio service playback
        // position any time the user uses the seek bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public final void onStartTrackingTouch(SeekBar seekBar) { }

            public final void onStopTrackingTouch(SeekBar seekBar) { }

            // Only drags by the user count. The service seeks only when it plays this playlist,
            // but the current time label follows the thumb either way.
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });

        // The final button state uses isPlaying combined with the playlist check inside
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist to save travels through the manager's static setCurrentPlaylist, not the
     * intent. That slot is filled before the SAVE intent is sent. The save result arrives as
     * PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.exampledev.everglow.Audio507529.PlaylistManager.action.SAVE",
                null, this, Audio507529_PlaylistManager.class);
        msgIntent.putExtra("com.exampledev.everglow.PlaylistManager.extra.FILENAME",
                "Audio507529_playlist.json");

        Audio507529_PlaylistManager.setCurrentPlaylist(playlist);

        startService(msgIntent);
    }

    // Hands the given playlist to the audio service, keeping the current
    // track and playback state if the service is playing the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over directly. Otherwise the
        // service's playlist decides which track stays current and what state is kept.
        if (audioService != null && newPlaylist != null) {
            Playlist apl = audioService.getPlaylist();
            if (apl != null) {
                // Static call made before the comparisons that follow.
                Playlist.sync();
                // The check is against the playlist field, not newPlaylist. If the service already
                // matches the activity's playlist, only the state is copied. If it matches neither
                // that one nor newPlaylist in tracks, the method returns and the service keeps its
                // own playlist.
                if (!apl.matches(playlist)) {
                    if (!apl.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Prefers the service playlist's current index while its item is the item the
                    // service is playing. Otherwise it searches newPlaylist for that item, first
                    // with indexOf, then by URL. For example, if the service plays track 3 and its
                    // playlist's index 3 holds that same item, newPlaylist's current index becomes
                    // 3.
                    int index = apl.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(apl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies Playing, Paused or Stopped across, so the list's status indicator matches
                // what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Clears any saved position so the swapped-in playlist does not resume partway through
            // a track.
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding the resource tracks, and ERROR ends the refresh
     * animation after a failed expand. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when a service is
                // bound and either has no playlist or has the same tracks as the old playlist, so
                // a replacement of the current list stays playing in the service.
                boolean sameTracks = false;
                if (audioService != null) {
                    sameTracks = true;
                    if (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                        sameTracks = false;
                    }
                }

                // Read before the swap so the loaded playlist takes the user's saved modes rather
                // than whatever modes were stored with it.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist pl = Audio507529_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // Each step below uses the new playlist field: sync the service, rebind the
                    // adapter, redraw the indicators, then save it back through the manager.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Forces the service onto the new object even when syncServicePlaylist
                    // returned early, so the service and the list share one playlist.
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // The blink is restarted here because a reload after re-creation can find the
                    // service already paused.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist isn't loaded. Find it and load it.
                requestPlaylistExpand();
            } else if ("com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED, except that nothing is saved here, because the
                // EXPAND intent asked the manager to save after expanding, and the seek bar and
                // blink are not refreshed.
                boolean sameTracks = false;
                if (audioService != null) {
                    sameTracks = true;
                    if (audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSameAs(playlist)) {
                        sameTracks = false;
                    }
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist pl = Audio507529_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the refresh indicator never stays
                // spinning after an expand finishes.
                stopRefreshAnimation();
            } else if ("com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. A missing extra is skipped by the null check.
                String statusName = intent.getStringExtra("com.exampledev.everglow.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts. Both branches do nothing
     * in this class.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.almevio.everglow.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.almevio.everglow.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the control bar. Each one is ignored unless the
     * service plays a playlist with the same tracks as this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // If we aren't playing the current playlist, don't even
            // bother trying to display info.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.almevio.everglow.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.almevio.everglow.extra.STATE");
                intent.getIntExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
                // valueOf needs the name of a PlaybackState constant; a missing or unknown state
                // extra makes it throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Resets the bar and labels to a stopped look. The title is blanked only if it
                    // does not already say no_track, so an empty-list message survives.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Shows the new title and the pause button right away, while position and time
                    // stay at zero until playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updateSeekBar reads the new duration and restarts the progress loop for the
                    // track that just started.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused is the only state that starts the blink. Every other state calls
                    // resetBlink to stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the row indicator for the current track
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.almevio.everglow.broadcast.POSITION_CHANGED".equals(action)) {
                // Only updates when a seek bar is cached. Position 0 is used when the extra is
                // missing.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.almevio.everglow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.almevio.everglow.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.almevio.everglow.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.almevio.everglow.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            } else if ("com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.almevio.everglow.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text becomes empty when the
                // service is stopped and the label is not already no_track, matching the Stopped
                // case above.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1) for a row being removed, is
     * ignored. The two calls after playTrack return values that are not used.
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
     * Each item's id is the row position and its group is the action, which is how
     * onContextItemSelected finds both. Invalid rows get no menu at all. A track with no item gets
     * only the generic header and none of the track info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(CTXMENU_CATEGORY_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
        }

        // Only add menu items that are allowed.
        if (ringtoneAllowed && hasCellularRadio()) {
            menu.add(CTXMENU_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CTXMENU_CATEGORY_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CTXMENU_CATEGORY_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CTXMENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the request and track so onActivityResult can resume them. It then asks for
     * confirmation before opening the system write-settings screen for this package. Cancel, the
     * negative button or a back-press clear the pending pair so a later result does nothing.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.almevio.everglow"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CHANGE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Below that, writing settings needs no
     * runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }
        return success;
    }

    /**
     * Second step of setting a sound, after write-settings access. It checks the storage
     * permission and shows a rationale first when the system asks for one. The request code is the
     * menu category, so onRequestPermissionsResult knows which sound type to set. With permission
     * already granted it sets the sound at once and clears the pending pair.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously -- don't block this thread
                // waiting for the user's response! After the user sees the explanation, try
                // again to request the permission.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds the same category as requestCode at
                                // this point, since it was stored at the top of the method.
                                ActivityCompat.requestPermissions(Audio507529.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case CTXMENU_CATEGORY_RINGTONE:
                    playTrackRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CTXMENU_CATEGORY_NOTIFICATION:
                    playTrackRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CTXMENU_CATEGORY_ALARM:
                    playTrackRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Answers true unless the telephony service reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as true.
     */
    private boolean hasCellularRadio() {
        // Check if the phone can set ringtone.
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Sets up views and listeners, restores the track info and menu state, reads the auto-play
     * track from the launch intent, and then chooses where the playlist comes from. Binding to the
     * service and registering receivers happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio507529_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflating the stub puts the control bar in the layout, and NO_ID leaves the inflated
            // view with the id it already has in its own layout. If nothing is inflated, the stub
            // is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The buttons above only attach listeners. Playback state reaches them later through
        // updateSeekBar and updatePlayPauseButtons.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameId == -1) {
            defaultNameId = AppUtils.getAppNameId(this);
        }

        // Restore the track info state.
        boolean restoringTrackInfo;
        // Keys must match those written in onSaveInstanceState. A saved pendingTrackItem means a
        // fetch was interrupted, and it counts as restoring track info so the playlist loads with
        // no maximum age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back on the control bar before any service update arrives.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. onServiceConnected or refreshPlaylistView plays a
            // non-negative index once both the service and the playlist are ready.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading or expanding, the playlist comes from its saved
        // file when the tracks are expandable, or is built directly from resource arrays
        // otherwise. When the manager is busy, this activity waits for its broadcast.
        if (!Audio507529_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio507529_track_types,
                    R.array.Audio507529_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the options menu for expandable tracks.
                needRefresh = true;
                // Reload a playlist up to one day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio507529/playlist_947936_495624_507529";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio507529_track_files,
                        R.array.Audio507529_track_titles,
                        R.array.Audio507529_track_descriptions,
                        R.array.Audio507529_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                // The built playlist uses the class name as its id, the same id
                // requestPlaylistExpand gives an expanded playlist.
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On re-creation the saved state already restored these two flags, so they are only
            // worked out for a fresh start.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio507529_track_types,
                        R.array.Audio507529_track_files);
            }
            if (Audio507529_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no default display is returned.
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take the colors from the toolbar theme instead of a given
        // color.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Implemented to show dialogs.
    @Override
    protected Dialog onCreateDialog(int id) {

        // Builds the two managed dialogs. Ids it does not know go to the superclass. The content
        // of the track info dialog is filled later, in onPrepareDialog.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Show the track info dialog.
                LayoutInflater factory = LayoutInflater.from(this);
                // A fresh view is inflated each time the dialog is built, and trackInfoView is
                // pointed at it so onPrepareDialog fills the view that is on screen.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog2, int which) {
                            showingTrackInfo = false;
                        }
                    })

                    // On cancel listener...
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case DIALOG_ID_GET_TRACK_INFO:
                // Indeterminate spinner shown while a track info task runs. Cancelling it cancels
                // the task and removes the dialog, so the next request builds and prepares a fresh
                // one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {

                        // Cancel it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            // Clear this so onPrepareDialog() isn't confused.
                            pendingTrackItem = null;
                            // removeDialog discards the managed dialog, so showDialog later builds
                            // a new one and onPrepareDialog starts the fetch again.
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each display. TRACK_INFO fills the dialog from the trackInfo fields, and
        // GET_TRACK_INFO starts the fetch for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Display the last track info.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // The artist, album, year, stream info and description sections all follow one
                    // pattern: heading, divider and text are shown together when the value is
                    // non-empty, and all hidden together otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to the last displayed position.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posting waits until the ScrollView has been laid out, because a
                                // scroll on an unmeasured view has no content height to move
                                // within and would end at the top.
                                sv.post(new Runnable() {
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                return;

            case DIALOG_ID_GET_TRACK_INFO:
                // Starts a background task that matches the item's type. Live streams query stream
                // metadata, assets are read through a file descriptor, and anything else is read
                // as a stream by URL. Each task reports back through a callback object built for
                // this activity and item.
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    // A live stream's metadata is queried only if its URL differs from
                    // lastBadUrl, the last URL that failed. A repeat of that URL shows the dialog
                    // with empty info at once.
                    if (trackItem.type.isLiveStream()) {
                        // Only query the stream's metadata if its URL hasn't failed before.
                        if (isNewUrl(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            // The failing URL is kept in lastBadUrl, which
                            // onSaveInstanceState also saves, so the same stream is not
                            // queried again after a restart.
                            HtmlMetadataTask task = new HtmlMetadataTask(new Audio507529TrackInfoFetchCallback(this, trackItem));
                            pendingTask = task;
                            task.execute(new String[] { trackItem.url });
                        } else {
                            // A stream whose URL is lastBadUrl skips the query and shows the
                            // dialog at once. ShoutcastMetadata.empty() is the value showTrackInfo
                            // treats as having no stream info.
                            showTrackInfo(trackItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new Audio507529TrackInfoDialogCallback(this, trackItem);

                        // See if this track needs to be extracted.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String fileToExtract = trackItem.url;
                                // The asset path is the folder plus "/" plus the track file, for
                                // example "Audio507529/playlist_947936_495624_507529/song.mp3" for
                                // a file named song.mp3. The file name is used alone when the
                                // folder is null or empty.
                                String folder = playlist != null ? playlist.folder : "Audio507529/playlist_947936_495624_507529";
                                String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileToExtract : fileToExtract;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            } catch (IOException exception) {
                                exception.printStackTrace();

                                // If the asset cannot be opened, both fields are cleared before
                                // the fallback is posted, so nothing waits on a task that never
                                // started.
                                pendingTask = null;
                                pendingTrackItem = null;

                                // Display the track info without extracted data.
                                if (handler != null) {
                                    handler.post(new Audio507529ResetTrackInfoTask(this, trackItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { trackItem.url });
                        }
                    }
                } else {
                    // Clear this.
                    if (handler != null) {
                        // With no item to look up, only an error toast is posted for this display.
                        handler.post(new Audio507529TrackInfoErrorToast(this));
                    }
                }
                return;

            default:
                return;
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl. A null URL therefore never
     * triggers a metadata query.
     */
    private boolean isNewUrl(String url) {
        boolean result = false;
        if (url != null && !url.equals(lastBadUrl)) {
            result = true;
        }
        return result;
    }

    /**
     * The passed flag counts only when the service plays this playlist. Exactly one of play and
     * pause is visible, and the pause button shows only while this playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a service is bound and its playlist has the same tracks as this activity's.
     * Most updates to the control bar are gated by this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Like setTotalTime and setTrackTitle, this looks the view up once and reuses it. A missing
     * view makes the call do nothing.
     */
    private void setCurrentTime(String timestr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timestr);
        }
    }

    private void setTotalTime(String timestr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timestr);
        }
    }

    /**
     * statusText is set before the view check, so the text is kept and saved even while the
     * control bar view is unavailable.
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

    /**
     * Does nothing until the current time label has been looked up, because only then can it be
     * forced visible again.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes the control bar buttons. Play hands this playlist to the service and plays its
     * current index. Pause and stop send service actions. Previous and next go through the service
     * when it plays this playlist, or else just move this playlist's cursor. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is sent when no playlist exists. The current index comes from the
                // playlist itself, whatever row was last clicked.
                intent.putExtra("com.almevio.everglow.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist returning true also guarantees audioService is non-null
            // here.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Without a matching service, the cursor moves in the list only. The adapter
                    // redraw shows the new current row, and nothing plays until play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            return;
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle toggle and the options menu share setPlaylistMode. Only this path passes
            // a toast message.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Menus that are not built by onCreateTrackContextMenu use -1 as their item id and are passed to
        // super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The three sound actions check write-settings access first, then the storage permission.
        // Either step can pause for a system prompt, with the choice held in pendingRequestCode
        // and pendingTrackIndex. A disallowed action breaks out of the switch and still returns
        // true at the end.
        int group = item.getGroupId();
        switch (group) {
            // Details.
            case CTXMENU_CATEGORY_TRACKINFO:
                // Opens the progress dialog, whose onPrepareDialog starts the track info fetch for
                // this item.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_ID_GET_TRACK_INFO);
                    }
                }
                return true;

            // Ringtone.
            case CTXMENU_CATEGORY_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CTXMENU_CATEGORY_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CTXMENU_CATEGORY_RINGTONE, position);
                    }
                    return true;
                }
                break;

            // Notification sound.
            case CTXMENU_CATEGORY_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CTXMENU_CATEGORY_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CTXMENU_CATEGORY_NOTIFICATION, position);
                    }
                    return true;
                }
                break;

            // Alarm.
            case CTXMENU_CATEGORY_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CTXMENU_CATEGORY_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CTXMENU_CATEGORY_ALARM, position);
                    }
                    return true;
                }
                break;

            // Share.
            case CTXMENU_CATEGORY_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // formatNowPlaying already wraps its text in listening_to. The
                            // app-name message is used only when the track gives neither a title
                            // nor a URL.
                            String message = formatNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, for example "Song (Band,
     * 1999)" or "Song (1999)". A URL is appended when the item shows it. With no title the URL
     * alone is used, and the result is wrapped in the listening_to string; with neither it is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        // For example, title "Song", artist "Band", album "LP" and year "1999" give "Song (Band,
        // LP, 1999)". With only album and year, the result is "Song (LP, 1999)".
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Add the URL after the track info if the item shows it.
                if (item.hasShareableUrl()) {
                    // A title here is never empty, so the URL always follows a single space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlaying = title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        // An empty result stays empty rather than being wrapped, which lets callers detect it and
        // choose their own fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Handles the options menu. Shuffle choices always apply, repeat choices need a playlist, and
     * refresh saves the list position before re-expanding. Share builds its text from the service,
     * then the playlist, then the app name. Items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Handle item selection
        boolean success = false;
        int i = item.getItemId();
        if (i == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            success = true;
        } else if (i == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            success = true;
        } else if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                success = true;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                success = true;
            }
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                success = true;
            }
        } else if (i == R.id.goto_current_track) {
            // The list scrolls to the current track's row; without one, a toast says so.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            // Counted as handled even when only the toast is shown.
            success = true;
        } else if (i == R.id.refresh) {
            savePlaybackState();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            success = true;
        } else if (i == R.id.share) {
            String message = "";
            // The service's now-playing text is used only when it is a real title, not no_track. A
            // shareable URL is appended after it, or sent alone.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = formatNowPlaying(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            success = true;
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            success = true;
        }
        // Items not handled here go to the superclass, whose answer is returned.
        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, so
     * refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position.
        savePlaybackState();
    }

    /**
     * Before each display, checks the shuffle and repeat submenu entries that match the saved
     * preferences. The repeat entry falls back to repeat_mode_off for OFF or any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps or removes the share and refresh actions, then captures the refresh item. A refresh
     * animation that was asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide or show menu items as needed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefresh is set only for expandable playlists, so fixed playlists never show a
        // refresh action.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Applies the mode to this playlist, reshuffling it when turning shuffle on, and to the
     * service's playlist. It then updates the indicator, saves the mode name, and shows a toast
     * only when a message is given. The options menu passes null, so choices made there are
     * silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String output) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist apl = null;
        if (audioService != null) {
            apl = audioService.getPlaylist();
        }
        if (apl != null) {
            apl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skips a second shuffle when the service's playlist already has this playlist's
                // order, as when both fields point at the one shared object just shuffled above.
                if (playlist == null || !apl.hasSameOrder(playlist)) {
                    apl.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (output != null && output.length() > 0) {
            setToastText(output);
        }
    }

    /**
     * A named preferences file, separate from the activity-private file that savePlaybackState
     * uses. It holds the shuffle and repeat mode names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.almevio.everglow.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Reads the saved mode name, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException
     * if a stored name is not a ShuffleMode constant. The fallback chain of playlist, then
     * service, then SEQUENTIAL is reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            modeName = prefs.getString(PREF_PLAYLIST_MODE, modeName);
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Same pattern as getShuffleMode, defaulting to OFF, with the playlist, the service and OFF as
     * the fallback chain when no preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = Playlist.RepeatMode.OFF.name();
            modeName = prefs.getString(PREF_REPEAT_MODE, modeName);
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Unlike setPlaylistMode, this sets the mode on the service rather than on the service's
     * playlist, then on this playlist, then saves the name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String output) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (output != null && output.length() > 0) {
            setToastText(output);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Checked against the shared static parentChecker with the label "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means the primary color comes from the toolbar theme's primary text color. If no theme is
     * found, primaryColor keeps its old value. secondaryColor is derived from primaryColor through
     * the theme, or equals it without one. Main controls get the primary tint, while shuffle and
     * repeat get the secondary tint until their indicators are redrawn.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = newColor;
            }
        } else {
            primaryColor = newColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Finishes a sound request once storage permission is answered. An empty grantResults array
     * means the prompt was cancelled. Unknown codes go to the superclass. The pending pair is
     * cleared in every case, so a stale index is never reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CTXMENU_CATEGORY_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex is used because the result callback does not carry the
                    // track; setRingtoneWithPermission stored it before asking.
                    playTrackRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CTXMENU_CATEGORY_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playTrackRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CTXMENU_CATEGORY_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playTrackRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Clears the pending fetch at once, then posts to the UI thread, which removes the progress
     * dialog, fills the trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {

        // Clear the old values.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);

                    String shoutcastInfo = "";
                    // The comparison is by reference, so only the exact object returned by
                    // ShoutcastMetadata.empty() counts as no info.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        // With a stream title the dialog title becomes the track title, a blank
                        // line, then the stream title. A non-zero status reads as online, and the
                        // listener counts and bitrate fill one line each.
                        String lineSep = System.getProperty("line.separator");
                        String desc = info.getStreamTitle();
                        trackInfoTitle = desc.length() > 0 ? item.title + lineSep + lineSep + info.getStreamTitle() : item.title;
                        int statusMsgId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusMsg = getString(statusMsgId);
                        String listenerInfo = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakInfo = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxInfo = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateInfo = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfo = statusMsg + lineSep
                                      + listenerInfo + lineSep
                                      + peakInfo + lineSep
                                      + maxInfo + lineSep
                                      + bitrateInfo;
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked for this path. The description comes from
                    // the item itself, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                }
            });
        }
    }

    // The steps the track-info callback classes take around filling the dialog's fields.
    void clearPendingTask() {
        pendingTask = null;
    }

    /**
     * Lets the callback classes make the next track info dialog open at the top of its scroll
     * view.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    /**
     * SHUFFLE keeps the current icon and uses the primary tint. SEQUENTIAL and any other mode
     * reset the icon and use the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own icon. ALL_TRACKS differs from OFF only by tint: the primary tint for
     * ALL_TRACKS and the secondary tint for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Start the audio service and bind to it.
    @Override
    protected void onStart() {
        // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service if
        // it is not running, and onServiceConnected later fills audioService.
        super.onStart();

        // serviceBinding keeps a second bind from starting while one is still in progress. onStop
        // unbinds it, pending or complete.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Start the audio service.
            Intent intent = new Intent("com.almevio.everglow.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver for audio service updates.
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

        // Register a broadcast receiver for notifications of ringtone
        // changes.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.everglow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.everglow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a broadcast receiver for notifications of playlist
        // changes.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.exampledev.everglow.Audio507529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the disabled "no track" state until the service connects, or the live state if it
        // is already bound.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info task and drops the service reference, so late callbacks
        // find nothing pending.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Unbind from the audio service.
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // unbinds (a bind still in progress is released too), unregisters all three receivers,
        // drops cached views so onStart looks them up again, and stops the refresh animation.
        super.onStop();

        boolean needSave = playlistExpandable && (!Audio507529_PlaylistManager.isSavingOrExpanding(this));
        if (needSave) {
            savePlaylist();
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expand, and a SAVED status reloads a file up to one day old: 1000 * 60 * 60 * 24 =
        // 86,400,000 ms, the same limit onCreate uses.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus statusCode = Audio507529_PlaylistManager.readStatus(this);
            if (statusCode == PlaylistStatus.EXPANDED) {
               requestPlaylistExpand();
            } else if (statusCode == PlaylistStatus.SAVED) {
                // One day.
                long maxAgeMilliseconds = 1000L * 60L * 60L * 24;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
        // -1 means no swatch background, so the control bar keeps its color. The title text color
        // is always passed to applyThemeColor, where -1 again means using the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the theme color.
        applyThemeColor(titleTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507529_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Save the track info and playlist state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes everything onCreate reads back. The track info scroll offset is captured only
        // while the dialog is showing. Otherwise no offset is written, and onCreate restores 0.
        super.onSaveInstanceState(outState);

        // Save any info that has not yet been processed.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here. If access is now granted and a
        // request is pending, the storage permission step follows; otherwise the pending pair is
        // dropped. Every result still reaches the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS_CHANGE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout whose views onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
