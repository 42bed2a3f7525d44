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
import android.content.res.AssetManager;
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
 * The activity itself is the click listener for the control panel buttons and the
 * PlaylistAdapter's row-tap and row-menu listener; refreshList passes this instance in those roles
 * when it creates the adapter, so row taps reach onTrackClick and row menus are built in
 * onCreateTrackContextMenu.
 */
public class Audio507390 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    // The file to load/save the list for this screen.
    private static final String AUDIO507390_PLAYLIST_FILE = "Audio507390_playlist.json";

    /**
     * Folder given to every playlist this screen builds, in onCreate and in expandPlaylist.
     */
    private static final String AUDIO507390_PLAYLIST_ID = "Audio507390/playlist_947936_495624_507390";

    // Managed dialog IDs.
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Shown first when track info is asked for; its onPrepareDialog starts the lookup, and
     * showTrackInfo later removes it and opens TRACK_INFO_DIALOG with the results. Both ids go
     * through the managed-dialog calls showDialog and removeDialog.
     */
    private static final int TRACK_INFO_WAIT_DIALOG = 3;

    // Request code for the system write settings screen.
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Context menu group IDs.
    private static final int CONTEXT_GROUP_RINGTONE = 1;

    /**
     * Group ids pick the action in onContextItemSelected, while each menu item's own id carries
     * the row position, so one group id covers every row. Example: sharing row 5 adds an item with
     * group CONTEXT_GROUP_SHARE (4) and id 5.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;

    private static final int CONTEXT_GROUP_ALARM = 3;

    private static final int CONTEXT_GROUP_SHARE = 4;

    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Caches the track and attaches a pending intent that asks AudioService to play it when the
     * download finishes.
     */
    private static final int CONTEXT_GROUP_MAIN_DOWNLOAD = 11;

    /**
     * Caches the track at once, with no playback afterwards.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_ONLY = 12;

    /**
     * Cancels a running download; it needs a bound cache service, because unlike download and
     * delete it has no intent fallback.
     */
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;

    /**
     * Shares its branch with CONTEXT_GROUP_GO_TO_CURRENT: both simply call playTrack with the row
     * position.
     */
    private static final int CONTEXT_GROUP_PLAY_PLAYLIST = 14;

    private static final int CONTEXT_GROUP_GO_TO_CURRENT = 15;

    /**
     * Pause and stop act only on the row that is the current index of the very playlist the
     * service holds; any other row is ignored.
     */
    private static final int CONTEXT_GROUP_PAUSE = 16;

    private static final int CONTEXT_GROUP_STOP = 17;

    /**
     * Restarts the current track from zero, or for other rows only resets the cache service's
     * stored progress.
     */
    private static final int CONTEXT_GROUP_SEEK_TO_BEGIN = 18;

    /**
     * Removes the cached copy, either directly on the bound cache service or through a DELETE
     * intent.
     */
    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

    // Request codes for permissions.
    private static final int SET_AS_RINGTONE = 1;

    /**
     * The SET_AS_* values go to requestPermissions as request codes and come back in
     * onRequestPermissionsResult, which maps each to a RingtoneManager type. They share the
     * numbers 1 to 3 with the first context groups, but the two sets are never compared with each
     * other.
     */
    private static final int SET_AS_NOTIFICATION = 2;

    private static final int SET_AS_ALARM = 3;

    private static boolean enabledByDefault = true;

    /**
     * Static, so every instance of this screen shares one ParentChecker; isParentReachable asks it
     * whether a parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name that share texts fall back to; it stays -1 until onCreate
     * resolves it.
     */
    int appNameId = -1;

    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1, and then used as
     * the control panel's background.
     */
    private int toolbarColor;

    /**
     * Last caption given to setTrackTitle. It is saved under StatusText, and several checks
     * compare it with the no_track string to decide whether the caption still needs the service's
     * now-playing text.
     */
    private String statusText;

    /**
     * Filled in onServiceConnected and cleared in onDestroy. Binding finishes asynchronously after
     * onStart, so every playback path tests it for null and then does nothing, or only local work,
     * while it is missing.
     */
    private AudioService service;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onStart registers only when the field is null and onStop unregisters and
     * clears it, so a second onStart does not register twice.
     */
    private AudioServiceReceiver serviceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Tracks the cache connection; it is cleared when the cache service disconnects.
     */
    private boolean cacheBound;

    /**
     * When null, the download, download-only and delete actions fall back to starting
     * AudioCacheService with an intent, while cancel does nothing.
     */
    private AudioCacheService cacheService;

    /**
     * -1 means no ringtone request is waiting. With pendingPosition it carries a SET_AS_* code and
     * a row position across the write-settings screen and the runtime permission prompt, because
     * both answers arrive later in separate callbacks.
     */
    private int pendingRequestCode = -1;

    /**
     * Row position of the track to turn into a sound, or -1; it is a list position, never a
     * RingtoneManager type.
     */
    private int pendingPosition = -1;

    private CacheManager cacheManager;

    /**
     * Cancelled and cleared in onStop so its pass over the playlist stops with the screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Obtained in onCreate; onStart registers all three receivers with it, so it must exist before
     * onStart, which the lifecycle order ensures.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Blink phase: when false the next blinker run hides the time, when true it shows it again.
     */
    private boolean timeBlinkOn = false;

    /**
     * One toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * visible toast instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Tint for the transport buttons and time texts; applyThemeColors replaces this starting value
     * before the controls are first tinted, unless it gets -1 and the toolbar theme attribute
     * cannot be resolved.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the primary color through the toolbar theme, or copies the primary color.
     */
    private int accentColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it stops
     * onStart from binding a second time while a connection is still pending.
     */
    private boolean bindRequested = false;

    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the info dialog should show its data. The dialog's OK and cancel clear it,
     * onSaveInstanceState saves it, and in onCreate it makes an expandable playlist reload at once
     * with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the info dialog's ScrollView, restored by a posted scrollTo in
     * onPrepareDialog and reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings feed the dialog's sections; a null or empty value hides that
     * section's heading, divider and text. They live in fields and in the saved bundle so the
     * dialog can be refilled after a configuration change.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It must be set before showDialog(TRACK_INFO_WAIT_DIALOG),
     * because onPrepareDialog reads it to choose the lookup; it is cleared when the lookup ends or
     * is cancelled, and saved as a parcelable so a restored screen counts the lookup as ongoing.
     */
    AudioItem pendingItem;

    /**
     * The running lookup, kept so the wait dialog's cancel and onDestroy can stop it with
     * cancel(true).
     */
    TrackInfoTask infoTask;

    /**
     * URL that isNewTrackInfo refuses, so no metadata fetch starts for it and the dialog shows
     * only the item's own text. Declared volatile, so a write made on another thread is seen by
     * the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * Each of the four flags both decides whether onCreateTrackContextMenu adds its entry and
     * guards the matching action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Set from Playlist.isExpandable over the track arrays. When true, the playlist comes from the
     * manager (load, then expand when not loaded), the Refresh item appears, onStop saves the list
     * and onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Asks the next opportunity, onServiceConnected or refreshList, to start track 0 when nothing
     * more important is playing; onCreate starts it at false.
     */
    private boolean refreshPending;

    /**
     * When true the Share item is forced into the toolbar with a share icon; when false it is
     * removed from the menu.
     */
    private boolean shareAlwaysShown = true;

    // The list of audio tracks.
    protected RecyclerView recyclerView;

    /**
     * Also used to scroll to the saved listIndex and to the current track, and read by
     * savePlaylistState for the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Title text view
    private TextView trackTitleView;

    // Seekbar
    private SeekBar seekBar;

    // Total time text view
    private TextView totalTimeView;

    // Current time text view
    private TextView currentTimeView;

    // Play button
    private ImageButton playButton;

    // Pause button
    private ImageButton pauseButton;

    /**
     * Rotation of the default display, taken near the end of onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    // Track to start playing once the playlist is ready.
    private int autoPlayTrack = -1;

    /**
     * Refresh action item, or null when the menu has not been built yet or has no Refresh entry;
     * startRefreshAnimation defers through refreshSpinning while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Records that the refresh animation should start as soon as refreshItem exists;
     * onCreateOptionsMenu checks it, and it is saved across rotation.
     */
    private boolean refreshSpinning;

    // Whether the options menu shows the Refresh item.
    private boolean needRefresh;

    /**
     * Playlist behind the list. It can be swapped for the service's instance in onServiceConnected
     * or for the manager's shared playlist after a load or expansion, so code must reread this
     * field rather than keep an old reference.
     */
    private Playlist playlist;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread; showTrackInfo and the lookup error paths use it to reach the dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. Its callbacks run after bindService in onStart or playTrack, and
     * are where the activity and the service settle on one playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceRef leads to the AudioService; any
            // other binder makes this cast throw ClassCastException.
            Audio507390.this.service = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio507390.this.serviceBound = true;
            // Controls update first, so the seek bar and buttons reflect the service before the
            // playlist below is reconciled.
            Audio507390.this.updateControls();

            // Blink the current time while the track is paused.
            if (Audio507390.this.service != null && Audio507390.this.isCurrentPlaylistPlaying() &&
                    Audio507390.this.service.getState() == AudioService.PlaybackState.Paused)
            {
                // Only a paused track of this same playlist blinks; a track paused on another
                // playlist leaves the time steady.
                if (Audio507390.this.timeBlinker != null)
                {
                    Audio507390.this.timeBlinker.start();
                }
            }

            // Reconciles playlists: a non-empty service playlist that isSameAs this one replaces
            // the local instance so both sides share one current index and order; a null or empty
            // service playlist receives the local one; a different non-empty playlist stays in the
            // service untouched.
            if (Audio507390.this.playlist != null && Audio507390.this.service != null)
            {
                Playlist servicePlaylist = Audio507390.this.service.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's copy if it is the same playlist.
                    if (Audio507390.this.playlist.isSameAs(servicePlaylist))
                    {
                        Audio507390.this.playlist = servicePlaylist;
                        // The pair resumePosition 0 and setAutoResume(false) goes with the
                        // hand-overs here, in playTrack and in the pause, stop and seek menu
                        // actions.
                        Audio507390.this.service.resumePosition = 0;
                        Audio507390.this.service.setAutoResume(false);

                        // The adapter may not exist yet if refreshList has not run; it then picks
                        // up this.playlist, now the service's instance, when it is created.
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio507390.this.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    Audio507390.this.service.setPlaylist(Audio507390.this.playlist);
                    Audio507390.this.service.resumePosition = 0;
                    Audio507390.this.service.setAutoResume(false);
                }

                // An AutoPlayTrack from the launch intent wins over a pending refresh, and both
                // are consumed here, so a later reconnect does not restart playback. Example:
                // launched with AutoPlayTrack 3, this plays track 3 and resets autoPlayTrack to -1
                // and refreshPending to false.
                if (Audio507390.this.autoPlayTrack >= 0)
                {
                    Audio507390.this.playTrack(Audio507390.this.autoPlayTrack);
                    Audio507390.this.autoPlayTrack = -1;
                    Audio507390.this.refreshPending = false;
                }
                else if (Audio507390.this.refreshPending)
                {
                    Audio507390.this.playTrack(0);
                    Audio507390.this.refreshPending = false;
                }
            }

            // Runs last because getRepeatMode and getShuffleMode can fall back to the service when
            // no preferences object is available.
            Audio507390.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops; bindRequested stays set, so onStart does not bind again and
            // onStop still calls unbindService.
            Audio507390.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once it is connected, the context menu's cache actions call
     * the service directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same cast rule as the audio connection: the binder must be a ServiceBinder.
            Audio507390.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio507390.this.cacheBound = true;
            Audio507390.this.cacheService.select("audio_cache.dat");
            Audio507390.this.cacheService.prefetch("Audio507390_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio507390.this.cacheBound = false;
            // cacheManager is dropped together with the cache binding.
            Audio507390.this.cacheManager = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. The phase flag changes only
     * when the view exists, so runs without a view leave the phase as it was. stopTimeBlinking
     * makes the view visible again.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio507390.this.currentTimeView != null)
            {
                Audio507390.this.currentTimeView.setVisibility(Audio507390.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio507390.this.timeBlinkOn = !Audio507390.this.timeBlinkOn;
            }
        }
    });

    /**
     * Keeps the seek bar and current time moving once a second. It reschedules itself only while
     * isPlaying is true, so it stops by itself after a pause or stop, and updateControls starts it
     * again.
     */
    private Runnable progressRunner = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio507390.this.service != null && Audio507390.this.seekBar != null)
            {
                int pos = Audio507390.this.service.getPosition();

                // -1 means the position is unknown: the bar gets -1, which ProgressBar clamps to
                // its minimum of 0, and the text shows 0:00.
                if (pos != -1)
                {
                    Audio507390.this.seekBar.setProgress(pos);
                    Audio507390.this.setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    Audio507390.this.seekBar.setProgress(pos);
                    Audio507390.this.setCurrentTime("0:00");
                }

                // Nothing is posted when the service is missing or the bar was cleared in onStop,
                // since the outer check skips the whole run.
                if (Audio507390.this.service.isPlaying())
                {
                    Audio507390.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the screen's own title resource.
        return this.getString(R.string.Audio507390_activity_title);
    }

    /*
     * Gets an analytics type string for the current screen.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /*
     * Gets the name of the event tracked for this screen.
     */
    private static String getEventName()
    {
        // Yields "audio_event": "Audio" lowercased to "audio", then "_event" appended.
        return
                "Audio".toLowerCase() +
                        "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /*
     * Returns the full class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     * Gets the display name of a ringtone type.
     */
    private String getRingtoneTypeName(int type)
    {
        // Maps a RingtoneManager type to its display string resource. Only the ringtone,
        // notification and alarm types are accepted; any other value throws
        // IllegalArgumentException, which setAsRingtone never triggers because it only receives
        // those three.
        int result;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + type);
        }

        return this.getString(result);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /*
     * Returns true if this activity has a reachable parent.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with this activity and a fixed key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /* Called when an activity you launched exits, giving you the requestCode you started it with, the resultCode it
     * returned, and any additional data from it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only WRITE_SETTINGS_REQUEST is handled. The result code is not used; canWriteSettings
        // checks the real permission instead. If access was given and a request is waiting, the
        // chain moves on to the storage permission step with the same code and position; if not,
        // the waiting request is dropped.
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
                if (this.canWriteSettings())
                {
                    if (this.pendingRequestCode != -1 && this.pendingPosition
                            != -1)
                    {
                        this.requestRingtonePermission(
                                this.pendingRequestCode,
                                this.pendingPosition);
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingPosition = -1;
                }
                break;
        }

        // The superclass sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // A null view does nothing. Each button id maps to one step; play, pause and stop need the
        // bound service and otherwise do nothing, while prev and next fall back to moving the
        // local playlist.
        if (v != null)
        {
            Intent serviceIntent;

            int id = v.getId();

            if (id == R.id.play)
            {
                if (this.service != null)
                {
                    // Play hands this screen's playlist to the service before starting it, so the
                    // service switches to this list even if it held another. TRACK_INDEX is the
                    // playlist's current index, or 0 without a playlist, and PLAYER_TYPE is 0 as
                    // in every such intent here.
                    this.service.setPlaylist(this.playlist);
                    this.service.resumePosition = 0;

                    serviceIntent =
                            new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    serviceIntent.putExtra(
                            "com.almevio.everglow.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                            "com.almevio.everglow.extra.PLAYER_TYPE",
                            0);
                    this.startService(serviceIntent);

                    getEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.service != null)
                {
                    // Pause and stop use the service's own action strings and class, so the intent
                    // goes to that exact service.
                    serviceIntent =
                            new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
                    this.startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.service != null)
                {
                    serviceIntent =
                            new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                    this.startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, the previous step is done by the service;
                // otherwise only the local current index moves back and the rows redraw, without
                // starting any playback.
                if (this.isCurrentPlaylistPlaying())
                {
                    serviceIntent =
                            new Intent(this.service.getPreviousAction(), null, this, this.service.getClass());
                    this.startService(serviceIntent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as prev: the service advances when it holds this playlist, otherwise
                // the local playlist advances with reason MANUAL and nothing plays.
                if (this.isCurrentPlaylistPlaying())
                {
                    serviceIntent =
                            new Intent(this.service.getNextAction(), null, this, this.service.getClass());
                    this.startService(serviceIntent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so a click always ends in
                // SEQUENTIAL or SHUFFLE, with a toast saying which.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click;
                // each step shows its own toast.
                switch (this.getRepeatMode())
                {
                    case OFF:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /*
     * Called whenever an item in a context menu is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // result stays true for every handled group even when the action did nothing, for example
        // with the feature disabled or no playlist; only unknown groups and NO_POSITION ids reach
        // the superclass.
        boolean result = true;

        // The item id is the row position placed there by onCreateTrackContextMenu.
        int position = item.getItemId();

        // NO_POSITION is -1, RecyclerView's value for a row with no adapter position.
        if (position != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
                case CONTEXT_GROUP_TRACK_INFO:

                    if (this.playlist != null)
                    {
                        AudioItem infoItem = this.playlist.getItem(position);

                        if (infoItem != null)
                        {
                            infoItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because the wait dialog's
                            // onPrepareDialog reads it to decide which lookup to start.
                            this.pendingItem = infoItem;
                            showDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }

                    break;
                case CONTEXT_GROUP_RINGTONE:
                    // With WRITE_SETTINGS already allowed, the chain goes straight to the storage
                    // permission step; otherwise it passes through the system write-settings
                    // screen first and resumes in onActivityResult. Both paths store the request
                    // code and position before anything is shown.
                    if (this.ringtoneEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestRingtonePermission(
                                    SET_AS_RINGTONE,
                                    position);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(
                                    SET_AS_RINGTONE,
                                    position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    // Same chain as the ringtone entry, ending in TYPE_NOTIFICATION.
                    if (this.notificationEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestRingtonePermission(
                                    SET_AS_NOTIFICATION,
                                    position);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(
                                    SET_AS_NOTIFICATION,
                                    position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ALARM:
                    // Same chain again, ending in TYPE_ALARM.
                    if (this.alarmEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestRingtonePermission(
                                    SET_AS_ALARM,
                                    position);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(
                                    SET_AS_ALARM,
                                    position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    // Share builds the text from the selected row rather than from what is
                    // playing; a missing item or playlist shows an error toast and no share
                    // screen.
                    if (this.shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (this.playlist != null)
                        {
                            AudioItem audioItem =
                                    this.playlist.getItem(position);

                            if (audioItem != null)
                            {
                                // Make the selected track into a share-able string.
                                String text =
                                        this.buildNowPlayingText(audioItem);

                                // If there's no text, tell them about the app instead.
                                if (text.length() == 0)
                                {
                                    text =
                                            this.getString(
                                                    R.string.listening_to,
                                                    AppUtils.getAppName(
                                                            this,
                                                            this.appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        text);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_MAIN_DOWNLOAD:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);

                        // Only remote items that are not live streams can be cached; any other row
                        // makes this entry do nothing.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // The system treats PendingIntents that differ only in extras as the
                            // same one, and with flags 0 an existing match keeps its old extras.
                            // Request codes from IdGenerator.nextId, one here and one for the load
                            // intent below, let each download carry its own track index and title
                            // as long as the ids differ.
                            int appendId = IdGenerator.nextId();

                            // Set up the pending intent to start the audio service.
                            PendingIntent autoplayPi = null;

                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            // Built from the fixed PLAY action and the AudioService class rather
                            // than from service.getPlayAction, so the intent can be built even
                            // while service is null.
                            Intent autoplayIntent =
                                    new Intent("com.almevio.everglow.audio.action.PLAY", null, this,
                                            AudioService.class);
                            autoplayIntent.putExtra(
                                    "com.almevio.everglow.extra.TRACK_INDEX",
                                    position);
                            autoplayIntent.putExtra(
                                    "com.almevio.everglow.extra.PLAYER_TYPE",
                                    0);

                            if (currentPlaylist != null)
                            {
                                autoplayIntent.putExtra(
                                        "com.almevio.everglow.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            autoplayIntent.putExtra(
                                    "com.almevio.everglow.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio507390_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                autoplayIntent.putExtra(
                                        "com.almevio.everglow.extra.TITLE",
                                        title);
                            }

                            // Attach the pending intent that loads the playlist.
                            Intent loadIntent =
                                    Audio507390_PlaylistManager.createLoadIntent(
                                            this,
                                            AUDIO507390_PLAYLIST_FILE);

                            // The manager's load intent for AUDIO507390_PLAYLIST_FILE is wrapped
                            // as its own PendingIntent and nested in the autoplay intent as the
                            // PLAYLIST_LOAD_INTENT extra.
                            PendingIntent playlistPi =
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.nextId(),
                                            loadIntent,
                                            0);

                            autoplayIntent.putExtra(
                                    "com.almevio.everglow.extra.PLAYLIST_LOAD_INTENT",
                                    playlistPi);

                            autoplayPi =
                                    PendingIntent.getService(
                                            this,
                                            appendId,
                                            autoplayIntent,
                                            0);

                            if (autoplayPi != null)
                            {
                                // Download the item to the cache and automatically play it when done.
                                if (this.cacheService != null)
                                {
                                    // With a bound cache service the request goes straight to it
                                    // with the autoplay PendingIntent; otherwise the same request
                                    // travels as a DOWNLOAD intent with AUTOPLAY true, and
                                    // startService creates the cache service if it is not running.
                                    cacheService.download(
                                            audioItem.url,
                                            false,
                                            true,
                                            autoplayPi);
                                }
                                else
                                {
                                    Intent cacheIntent =
                                            new Intent(
                                                    "com.almevio.everglow.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.almevio.everglow.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra(
                                            "com.almevio.everglow.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra(
                                            "com.almevio.everglow.extra.AUTOPLAY_INTENT",
                                            autoplayPi);
                                    this.startService(cacheIntent);
                                }

                                getEventName();

                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                // Could not create the PendingIntent.
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_DOWNLOAD_ONLY:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem =
                                this.playlist.getItem(position);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // Tell the cache service to download the file.
                            if (this.cacheService != null)
                            {
                                // Download-only passes no PendingIntent, and its fallback intent
                                // sets AUTOPLAY false.
                                cacheService.downloadNow(
                                        audioItem.url);
                            }
                            else
                            {
                                Intent cacheIntent =
                                        new Intent(
                                                "com.almevio.everglow.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.almevio.everglow.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra(
                                        "com.almevio.everglow.extra.AUTOPLAY",
                                        false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (this.playlist != null &&
                            this.cacheService != null)
                    {
                        AudioItem audioItem =
                                this.playlist.getItem(position);

                        if (audioItem != null)
                        {
                            this.cacheService.cancelDownload(
                                    audioItem.url);
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAY_PLAYLIST:
                case CONTEXT_GROUP_GO_TO_CURRENT:
                    playTrack(position);

                    getEventName();

                    getActivityTitleForAnalytics();

                    break;
                case CONTEXT_GROUP_PAUSE:
                    // Pause acts only when the service holds this same playlist and the clicked
                    // row is its current index; it then also zeroes resumePosition and turns off
                    // auto resume before the PAUSE intent.
                    if (this.service != null && this.playlist != null)
                    {
                        if (this.playlist.isSameAs(this.service.getPlaylist()))
                        {
                            if (this.playlist.isCurrentIndex(position))
                            {
                                this.service.resumePosition = 0;
                                this.service.setAutoResume(false);

                                Intent audioIntent =
                                        new Intent(
                                                this.service.getPauseAction(),
                                                null,
                                                this,
                                                this.service.getClass());
                                this.startService(audioIntent);
                            }
                        }
                    }

                    break;
                case CONTEXT_GROUP_STOP:
                    if (this.service != null && this.playlist != null)
                    {
                        if (this.playlist.isSameAs(this.service.getPlaylist()))
                        {
                            if (this.playlist.isCurrentIndex(position))
                            {
                                this.service.resumePosition = 0;
                                this.service.setAutoResume(false);
                                Intent audioIntent =
                                        new Intent(
                                                this.service.getStopAction(),
                                                null,
                                                this,
                                                this.service.getClass());
                                this.startService(audioIntent);
                            }
                        }
                    }

                    break;
                case CONTEXT_GROUP_SEEK_TO_BEGIN:
                    if (this.service != null && this.playlist != null)
                    {
                        boolean seekingSelf = false;

                        // For the service's current track in this playlist, the service seeks to 0
                        // and any cached progress for that URL resets. For any other row with a
                        // bound cache service, only the stored progress resets. Without a cache
                        // service and not current, nothing changes and the rows do not redraw.
                        if (this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        {
                            this.service.resumePosition = 0;
                            this.service.setAutoResume(false);
                            this.service.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(
                                        this.playlist.getUrl(position),
                                        0);
                            }

                            seekingSelf = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(
                                    this.playlist.getUrl(position),
                                    0);
                            seekingSelf = true;
                        }

                        if (seekingSelf)
                        {
                            // Update the list display.
                            RecyclerView.Adapter adapter =
                                    this.recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case CONTEXT_GROUP_DELETE_DOWNLOAD:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem =
                                this.playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // Delete mirrors download: a direct call when the cache service is
                            // bound, a DELETE intent with FROM_URI otherwise.
                            if (this.cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.url);
                            }
                            else
                            {
                                Intent cacheIntent =
                                        new Intent(
                                                "com.almevio.everglow.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.almevio.everglow.extra.FROM_URI",
                                        audioItem.url);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /*
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(
                R.string.Audio507390_activity_title);

        boolean incomingShowingTrackInfo = false;

        // The control panel sits in a ViewStub. setInflatedId(NO_ID) leaves the inflated root with
        // the id from its own layout, since inflate only overrides the id when the inflated id is
        // not NO_ID.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflatedStub = viewStub.inflate();

            if (inflatedStub == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up and routed to onClick; a button missing from the layout is just
        // skipped, and later code tests these fields for null.
        if (this.playButton == null)
        {
            this.playButton =
                    (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton =
                    (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)this.findViewById(R.id.prev);

        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)this.findViewById(R.id.next);

        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)this.findViewById(R.id.indicator_repeat);

        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        // Custom-configure the list display.
        this.recyclerView =
                (RecyclerView)this.findViewById(R.id.recycler);

        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change the list's
        // own size, so it can skip laying out its parent again.
        this.recyclerView.setHasFixedSize(true);

        // Set the layout manager.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Look up the id of the app name the share text falls back to.
        if (this.appNameId == -1)
        {
            // -1 means the id is not resolved yet; it is looked up once and kept.
            this.appNameId = AppUtils.getAppNameId(this);
        }

        // Retrieve state from the bundle.
        if (savedInstanceState != null)
        {
            // incomingShowingTrackInfo also turns true when a lookup was saved midway, so an
            // interrupted lookup counts as showing info for the reload decision below.
            incomingShowingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            this.showingTrackInfo = incomingShowingTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including LastBad7Html.
            this.lastBadUrl = savedInstanceState.getString(
                    "LastBad7Html");
            this.pendingItem =
                    (AudioItem)savedInstanceState.getParcelable(
                            "GettingTrackInfo");

            if (this.pendingItem != null)
            {
                incomingShowingTrackInfo = true;
            }

            this.trackInfoTitle =
                    savedInstanceState.getString(
                            "TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString(
                            "TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString(
                            "TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString(
                            "TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString(
                            "TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString(
                            "TrackInfoDescription");
            // A missing TrackInfoScrollY key gives 0, the top; onSaveInstanceState writes it only
            // while the dialog is showing.
            this.trackInfoScrollY =
                    savedInstanceState.getInt(
                            "TrackInfoScrollY",
                            0);

            this.statusText = savedInstanceState.getString(
                    "StatusText");

            // A restored caption is put back at once, before the service connects.
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            // Indicate that progress bar should show in Refresh item?
            this.refreshSpinning =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");

            // playlistExpandable is recomputed below unless the manager is still loading, and
            // needRefresh is set there only for expandable playlists.
            this.needRefresh = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean(
                            "PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null)
        {
            // Get the track to start with.
            this.autoPlayTrack =
                    intent.getIntExtra(
                            "AutoPlayTrack",
                            -1);

            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        this.refreshPending = false;
        // When the manager is already loading, no second load starts; onCreate only restores flags
        // and the refresh animation and waits for PLAYLIST_LOADED, whose receiver is registered in
        // onStart.
        if (!Audio507390_PlaylistManager.isLoading(this))
        {
            // Determine whether or not the list has refreshable items.
            this.playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio507390_track_types,
                            R.array.Audio507390_track_files);

            // Is the list expandable?
            if (this.playlistExpandable)
            {
                // An expandable playlist always gets the Refresh item.
                this.needRefresh = true;

                long maxAgeMilliSecs;

                // Reload right away if track info was showing, otherwise allow a day.
                if (!this.showingTrackInfo && !incomingShowingTrackInfo)
                {
                    maxAgeMilliSecs = 86400000L;
                }
                else
                {
                    maxAgeMilliSecs = 0L;
                }

                // The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
                // starts an expansion; both reach PlaylistManagerReceiver once onStart has
                // registered it.
                this.loadPlaylist(maxAgeMilliSecs);
            }
            else
            {
                // Build the playlist from the track arrays.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The same folder and id are set in expandPlaylist, so playlists built either way
                // carry one id for isSameAs comparisons.
                builder.folder = AUDIO507390_PLAYLIST_ID;

                Playlist.PlaylistBuilder loadedBuilder =
                        builder.fromResources(
                                this,
                                R.array.Audio507390_track_files,
                                R.array.Audio507390_track_titles,
                                R.array.Audio507390_track_descriptions,
                                R.array.Audio507390_track_types);
                // Source AUTOMATIC, the persisted modes and the class name as id match the builder
                // in expandPlaylist, so both paths produce playlists that agree on these fields.
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = this.getShuffleMode();
                loadedBuilder.repeatMode = this.getRepeatMode();
                loadedBuilder.id = this.getClass().getName();
                this.playlist = loadedBuilder.build();

                // refreshList creates the adapter now; if the service is not yet connected,
                // autoPlayTrack waits for onServiceConnected.
                this.refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes the expandable and Refresh flags; after a rotation
            // they keep the bundle's values.
            if (savedInstanceState == null)
            {
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio507390_track_types,
                                R.array.Audio507390_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // Keep the Refresh indicator running while the playlist is expanding.
            if (Audio507390_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }

        // Volume buttons are hard-wired to music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call later.
        AdHelper.loadContentAd(
                this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // When a display is returned, its rotation is kept in displayRotation.
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // Apply the default theme styles.
        this.applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: each id's dialog is created once and cached by the activity, and
        // onPrepareDialog runs before every showDialog; removeDialog drops the cached one so the
        // next showDialog builds it again.
        Dialog result;

        switch (id)
        {
            // trackInfoView is reassigned whenever this dialog is created, so onPrepareDialog
            // fills the view of the dialog that is about to show.
            case TRACK_INFO_DIALOG:
            {
                // Set up the dialog.
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info,
                                null);

                // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops filling the
                // view and a restart no longer counts info as showing.
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(
                        this.trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int which)
                                    {
                                        Audio507390.this.showingTrackInfo =
                                                false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        Audio507390.this.showingTrackInfo =
                                                false;
                                    }
                                })
                        .create();
                break;
            }
            case TRACK_INFO_WAIT_DIALOG:
                // Indeterminate spinner; a back press cancels it through the listener below.
                ProgressDialog trackInfoWaitDialog =
                        new ProgressDialog(this);
                trackInfoWaitDialog.setMessage(
                        this.getString(
                                R.string.getting_track_info));
                trackInfoWaitDialog.setIndeterminate(true);
                trackInfoWaitDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancel only acts while a lookup runs: it stops the task with
                                // interruption allowed, clears pendingItem so a restore does not
                                // restart it, and removes the dialog so the next request builds a
                                // fresh one.
                                if (Audio507390.this.infoTask != null)
                                {
                                    Audio507390.this.infoTask.cancel(true);
                                    Audio507390.this.infoTask = null;
                                    Audio507390.this.pendingItem =
                                            null;
                                    Audio507390.this.removeDialog(
                                            Audio507390.TRACK_INFO_WAIT_DIALOG);
                                }
                            }
                        });

                result = trackInfoWaitDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /*
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Build the Options menu.
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(
                R.menu.audio_list_options_menu,
                menu);

        // With shareAlwaysShown the Share item is pinned to the toolbar with a share icon; without
        // it the item is removed.
        if (this.shareAlwaysShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is caught here; if startRefreshAnimation ran before the menu existed,
        // refreshSpinning is still true and the animation starts now. Without needRefresh the item
        // is removed and refreshItem cleared, so later animation calls only set the flag.
        if (this.needRefresh)
        {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.refreshSpinning)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(
                inflater,
                menu,
                false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same layout after the superclass's delayed load.
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(
                this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /*
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // If the info dialog is up, kill the task.
        if (this.infoTask != null)
        {
            // The lookup is cancelled so it stops with the screen, and the pending item and
            // service reference are dropped with it.
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;

        this.service = null;

        super.onDestroy();
    }

    /*
     * This hook is called whenever an item in your options menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result true means handled here; otherwise the superclass is asked, and false comes back
        // only if it also declines.
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // Update the list of items.
                this.savePlaylistState();
                this.expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.share:
                String nowPlayingText = "";

                // Prefers what the service is playing: its now-playing text, skipping the no_track
                // placeholder, wrapped in listening_to, then a space and the current item's
                // shareable URL outside the wrapping. Example: text "Song A" and URL u give
                // listening_to("Song A") followed by " u".
                if (this.service != null && this.service.hasTrack())
                {
                    String text = this.service.getNowPlayingText();

                    if (text != null &&
                            text.length() > 0 &&
                            !text.equals(this.getString(R.string.no_track)))
                    {
                        nowPlayingText =
                                this.getString(R.string.listening_to, text);
                    }

                    AudioItem current =
                            this.service.getCurrentItem();

                    if (current != null && current.hasShareableUrl())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += current.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // Nothing is playing. Build the message from the current playlist item.
                    nowPlayingText = this.buildNowPlayingText(
                            this.playlist.getCurrentItem());
                }

                // If there's no text, tell them about the app instead.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText =
                            this.getString(
                                    R.string.listening_to,
                                    AppUtils.getAppName(
                                            this,
                                            this.appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(sendIntent);

                result = true;
                break;
            case R.id.stop:
                // Stop the current selection.
                if (this.service != null)
                {
                    // Stop from the menu needs the bound service, yet the item counts as handled
                    // either way.
                    Intent serviceIntent =
                            new Intent(
                                    this.service.getStopAction(),
                                    null,
                                    this,
                                    this.service.getClass());
                    this.startService(serviceIntent);
                }

                result = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track's row; without one, the toast tells so.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            // The menu's shuffle and repeat choices pass null, so they change the mode without a
            // toast.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                result = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one result stays false and the
                // superclass receives the item.
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
        }

        if (result)
        {
            return true;
        }

        if (super.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }

    /*
     * Called when the activity is going into the background.
     */
    @Override
    protected void onPause()
    {
        // The scroll position and current track are written whenever the screen leaves the
        // foreground.
        super.onPause();

        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /*
     * Prepares a managed dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView tv;

        // For TRACK_INFO_DIALOG this fills the view from the trackInfo fields; for
        // TRACK_INFO_WAIT_DIALOG it starts the lookup that will later replace the wait dialog.
        if (id == TRACK_INFO_DIALOG)
        {
            // Nothing is filled once showingTrackInfo is false, for example after OK was pressed.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                // The dialog is supposed to be visible. Set the data.
                tv = (TextView)this.trackInfoView.findViewById(
                        R.id.title_text);

                if (tv != null)
                {
                    // An empty or missing title shows track_has_no_title instead of a blank.
                    if (this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0)
                    {
                        tv.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(
                                this.getString(
                                        R.string.track_has_no_title));
                    }
                }

                // Each optional section is a heading, a divider line and a text view; all three
                // become VISIBLE only when the matching field has text and GONE otherwise, so
                // empty sections take no space. Artist, album, year, trackInfoShoutcast and
                // description all follow this pattern.
                View heading =
                        this.trackInfoView.findViewById(
                                R.id.artist_heading);
                View line =
                        this.trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView)this.trackInfoView.findViewById(
                        R.id.artist_text);

                if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line =
                        this.trackInfoView.findViewById(R.id.album_line);

                tv = (TextView)this.trackInfoView.findViewById(
                        R.id.album_text);

                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(
                        R.id.year_heading);
                line =
                        this.trackInfoView.findViewById(R.id.year_line);

                tv = (TextView)this.trackInfoView.findViewById(
                        R.id.year_text);

                if (this.trackInfoYear != null &&
                        this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                line =
                        this.trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView)this.trackInfoView.findViewById(
                        R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(
                        R.id.description_heading);
                line =
                        this.trackInfoView.findViewById(R.id.description_line);

                tv = (TextView)this.trackInfoView.findViewById(
                        R.id.description_text);

                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out; before
                        // layout the ScrollView has no content height and scrollTo would be
                        // clamped to 0. The offset is restored only when the description section
                        // is shown.
                        final ScrollView scrollView =
                                (ScrollView)this.trackInfoView.findViewById(
                                        R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(
                                                    0,
                                                    Audio507390.this.trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if (id == TRACK_INFO_WAIT_DIALOG)
        {
            // We need to know what item the info is needed for.
            final AudioItem item = this.pendingItem;

            // Lookup choice: live streams get HTML metadata unless the URL matches lastBadUrl,
            // assets are read from the app's assets through a file descriptor, and every other
            // item is read as a stream from its URL.
            if (item != null)
            {
                // Live streams get HTML metadata, unless isNewTrackInfo reports that this URL
                // matches lastBadUrl. In that case the dialog shows only the item's own title and
                // description.
                if (item.type.isLiveStream())
                {
                    // isNewTrackInfo also returns false for a null URL, which takes the path that
                    // shows only what the item already has.
                    if (this.isNewTrackInfo(item.url))
                    {
                        // Get the Shoutcast metadata.
                        this.pendingItem = item;

                        // The callback gets the item so the result can be matched to it, and
                        // infoTask keeps the task so a cancel can reach it.
                        HtmlMetadataTask metadataTask = new HtmlMetadataTask(new TrackInfoFetchCallback(this, item));
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[] {item.url});
                        return;
                    }

                    // Just show what we already have.
                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                this.pendingItem = item;

                // Get the info.
                TrackInfoCallback listener = new TrackInfoDialogCallback(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;

                    try
                    {
                        // Figure out where the file is.
                        String path = item.url;
                        // Asset paths live under the playlist's folder, or under
                        // AUDIO507390_PLAYLIST_ID without a playlist. Example: folder F and url
                        // a.mp3 open F/a.mp3, while an empty folder leaves the url alone.
                        String folder = this.playlist != null ? this.playlist.folder : AUDIO507390_PLAYLIST_ID;

                        if (folder != null &&
                                !"".equals(folder))
                        {
                            path = folder + "/" + path;
                        }

                        AssetManager assets = this.getAssets();
                        // openFd throws an IOException for a missing asset and for one stored
                        // compressed, both of which end in the catch below.
                        AssetFileDescriptor af = assets.openFd(path);
                        assetTask.execute(new AssetFileDescriptor[] {af});
                        return;
                    }
                    catch (IOException e2)
                    {
                        // When the asset cannot be opened, the wait dialog gives way to an info
                        // dialog with the item's own title and description.
                        e2.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;

                        if (this.handler != null)
                        {
                            this.handler.post(new ResetTrackInfoTask(this, item));
                        }

                        return;
                    }
                }

                // Anything neither live nor an asset goes to StreamInfoTask with the item's URL.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                this.infoTask = streamTask;
                streamTask.execute(new String[] {item.url});
                return;
            }

            // The item is gone.
            if (this.handler != null)
            {
                // No pending item survived, so there is nothing to look up: the wait dialog is
                // removed and a toast reports the failure.
                this.handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Check marks follow the persisted modes each time the menu is about to show, so they match
     * changes made with the panel buttons.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int id;

                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;

                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int id;

                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the Off entry.
                switch (this.getRepeatMode())
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;

                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Each SET_AS code maps to its RingtoneManager type; a grant then runs setAsRingtone with
        // the stored position, while a denial does nothing more.
        switch (requestCode)
        {
            case SET_AS_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingPosition holds the track position saved by requestRingtonePermission, not
                    // a RingtoneManager type. The sound type is fixed by the request code of this
                    // case.
                    this.setAsRingtone(
                            this.pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case SET_AS_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(
                            this.pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case SET_AS_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(
                            this.pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
            }
        }

        // The pending fields reset after every result, including codes passed to the superclass,
        // so an old request cannot fire later. Example: a denied SET_AS_ALARM leaves -1 and -1
        // behind.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /*
     * Called after your activity has been stopped, prior to it being started again. Always followed by onStart().
     */
    @Override
    protected void onRestart()
    {
        // Only expandable playlists refresh on return. EXPANDED status starts a fresh expansion,
        // SAVED reloads the file if it is older than a day, and any other status leaves the list
        // alone.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status =
                    Audio507390_PlaylistManager.getStatus(Audio507390.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the playlist if it is older than a day.
                long maxAgeMilliSecs = 86400000;

                this.loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the instance is being retained across a configuration change; onPause clears it
        // again.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Save any dynamic information about the current activity here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a lookup runs; its presence makes onCreate treat info as
        // showing and reload at once.
        if (this.pendingItem != null)
        {
            outState.putParcelable(
                    "GettingTrackInfo",
                    this.pendingItem);
        }

        outState.putString(
                "LastBad7Html",
                this.lastBadUrl);

        // Saved status of the track info dialog.
        outState.putBoolean(
                "ShowingTrackInfo",
                this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(
                    R.id.scrollview);

            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(
                        "TrackInfoScrollY",
                        this.trackInfoScrollY);
            }
        }

        // Save the track info dialog strings.
        outState.putString(
                "TrackInfoTitle",
                this.trackInfoTitle);
        outState.putString(
                "TrackInfoAlbum",
                this.trackInfoAlbum);
        outState.putString(
                "TrackInfoArtist",
                this.trackInfoArtist);
        outState.putString(
                "TrackInfoYear",
                this.trackInfoYear);
        outState.putString(
                "TrackInfoShoutcast",
                this.trackInfoShoutcast);
        outState.putString(
                "TrackInfoDescription",
                this.trackInfoDescription);

        // Indicate that progress bar should show in Refresh item?
        outState.putBoolean(
                "StartProgressWhenActionReady",
                this.refreshSpinning);

        outState.putBoolean(
                "NeedRefreshAction",
                this.needRefresh);
        outState.putBoolean(
                "PlaylistIsExpandable",
                this.playlistExpandable);

        // Save the status text.
        outState.putString(
                "StatusText",
                this.statusText);
    }

    /*
     * Called when the activity becomes visible to the user.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The stream type is reread each time the screen becomes visible.
        this.streamType = PodcastPreferences.getStreamType(this);

        // If the service isn't already bound, bind it.
        if (!this.serviceBound && !this.bindRequested)
        {
            // bindRequested is set before bindService, so another onStart before
            // onServiceConnected does not bind twice; BIND_AUTO_CREATE creates the service when it
            // is not running.
            this.bindRequested = true;
            Intent intent =
                    new Intent(
                            "com.almevio.everglow.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra(
                    "com.almevio.everglow.extra.PLAYER_TYPE",
                    0);
            this.bindService(
                    intent,
                    this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // All five service broadcasts share one receiver, registered only when none is.
        if (this.serviceReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter(
                            "com.almevio.everglow.broadcast.STATE_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.everglow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(
                    this.serviceReceiver,
                    filter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter(
                            "com.almevio.everglow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.everglow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(
                    this.ringtoneReceiver,
                    filter);
        }

        // The five manager outcomes, from loaded to error, come through one receiver.
        if (this.playlistReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter(
                            "com.almevio.everglow.Audio507390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.everglow.Audio507390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.everglow.Audio507390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.everglow.Audio507390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.everglow.Audio507390.PlaylistManager.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(
                    this.playlistReceiver,
                    filter);
        }

        // Resets or fills the panel now; if the service is not yet bound, onServiceConnected
        // repeats this.
        this.updateControls();
    }

    /*
     * Called when you are no longer visible to the user.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are written back when the screen stops, unless a save is already
        // running.
        if (this.playlistExpandable && !Audio507390_PlaylistManager.isSaving(this))
        {
            this.savePlaylist();
        }

        // Don't update the cache state anymore.
        if (this.cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is released too.
        if (this.serviceBound || this.bindRequested)
        {
            // Release the service.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.serviceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Reset UI to ensure proper rebinding.
        this.trackTitleView = null;

        // The cached title and seek bar references are cleared, so the next setTrackTitle and
        // updateControls look the views up again.
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        // -1 means no swatch color, which leaves the panel background as it is.
        if (color != -1)
        {
            this.toolbarColor = color;
            LinearLayout cp =
                    (LinearLayout)this.findViewById(R.id.music_controls);

            if (cp != null)
            {
                cp.setBackgroundColor(this.toolbarColor);
            }
        }

        // The swatch's accent becomes the primary tint here; -1 makes applyThemeColors use the
        // toolbar theme instead.
        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The screen's layout; onCreate looks up its views by id.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, then a space and the URL when
     * it is shareable, and wraps the result in listening_to. For example, title "Intro", artist
     * "Band", no album, year "2001" gives "Intro (Band, 2001)" before the URL. Without a title,
     * the URL alone is used. When neither was found, the result is empty, not wrapped.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String text = item.title;

            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validAlbum = (album != null && album.length() > 0);
                boolean validYear = (year != null && year.length() > 0);

                if (validArtist || validAlbum || validYear)
                {
                    text += " (";

                    // Separators go only between present parts. Example: no artist, album LP and
                    // year 1999 give " (LP, 1999)", while an artist alone gives " (Band)".
                    if (validArtist)
                    {
                        text += artist;

                        if (validAlbum)
                        {
                            text += ", " + album;
                        }

                        if (validYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (validAlbum)
                    {
                        text += album;

                        if (validYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (validYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // The URL joins inside the text, so it ends up inside the listening_to wrapping
                // below.
                if (item.hasShareableUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.url;
                }

                result = text;
            }
            else
            {
                String url = item.url;

                if (url != null && url.length() > 0)
                {
                    result = item.url;
                }
            }
        }

        if (result.length() > 0)
        {
            result = this.getString(R.string.listening_to, result);
        }

        return result;
    }

    /**
     * Stores the request before any prompt so the answer can be matched up later. The position
     * argument carries the list position of the chosen track, as passed from
     * onContextItemSelected, and setAsRingtone later receives it as its position. The
     * RingtoneManager type comes only from requestCode. Both fields stay set while a system prompt
     * is open. They go back to -1 once the prompt is answered, refused, cancelled or no longer
     * needed.
     */
    private void requestRingtonePermission(int requestCode, int position)
    {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        // Check the WRITE_EXTERNAL_STORAGE permission. Request it if not present.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String promptText =
                        this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(
                        promptText,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The stored code is used rather than the argument; both
                                        // hold the same value unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio507390.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio507390.this.pendingRequestCode);

                                        // Leave the requestCode and position set for the response.
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        Audio507390.this.pendingRequestCode = -1;
                                        Audio507390.this.pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio507390.this.pendingRequestCode = -1;
                                Audio507390.this.pendingPosition = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // Leave the requestCode and position set for the response.
            }
        }
        else
        {
            // Have permission. Set the ringtone.
            switch (requestCode)
            {
                // With the storage permission already held, the type follows from the request
                // code; an unknown code sets nothing, and the fields are cleared either way.
                case SET_AS_RINGTONE:
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION:
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM:
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Explains why system settings access is needed and, on OK, opens the system screen for this
     * app. The answer arrives in onActivityResult as WRITE_SETTINGS_REQUEST, which continues into
     * requestRingtonePermission if access was given; Cancel, other buttons and a back press drop
     * the request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                int position)
    {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        String promptText =
                this.getString(R.string.write_settings_permission_request);

        this.showConfirmDialog(
                promptText,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for modifying system settings.
                                Intent intent =
                                        new Intent(
                                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open for this
                                // application.
                                Uri uri = Uri.parse("package:com.almevio.everglow");
                                intent.setData(uri);
                                Audio507390.this.startActivityForResult(
                                        intent,
                                        WRITE_SETTINGS_REQUEST);

                                // Leave the requestCode and position set for the response.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                Audio507390.this.pendingRequestCode = -1;
                                Audio507390.this.pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio507390.this.pendingRequestCode = -1;
                        Audio507390.this.pendingPosition = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, playlist present, a position that yields an item,
     * not a live stream, and for TYPE_RINGTONE only, a telephone. Each failure shows its own
     * toast. On success SetRingtoneService gets the item, the playlist's folder and the type, and
     * reports back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item = null;

                // A position that isValidIndex rejects leaves item null and ends in the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(position))
                {
                    item = this.playlist.getItem(position);
                }

                if (item != null)
                {
                    // A live stream can't be used as a sound.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.almevio.everglow.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.almevio.everglow.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.almevio.everglow.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(
                this,
                this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Sets two tints. The primary comes from the argument, or for -1 from the toolbar theme's
     * primary text color; the accent is the theme's secondary color for that primary, or the
     * primary itself when the theme attribute is missing. Transport buttons and the time and title
     * texts take the primary, while shuffle and repeat take the accent until their indicators
     * recolor them by mode.
     */
    private void applyThemeColors(int originalAccentColor)
    {
        // Use the toolbar theme's color if no custom color is specified.
        if (originalAccentColor == -1)
        {
            int parentColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // If the theme attribute is missing here, primaryColor keeps the value it already had.
            if (parentColorId != 0)
            {
                originalAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, parentColorId));
                this.primaryColor = originalAccentColor;
            }
        }
        else
        {
            this.primaryColor = originalAccentColor;
        }

        // Default the accent(secondary) color to the primary.
        this.accentColor = this.primaryColor;

        // Find the secondary color.
        int parentColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (parentColorId != 0)
        {
            this.accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, parentColorId),
                    this.primaryColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(
                    this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(
                    this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);

        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);

        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(
                    this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(
                    this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(
                    this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(
                    this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)this.findViewById(R.id.time_total);

        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }
    }

    /**
     * Builds a playlist carrying this screen's folder, id and modes, sets it as the manager's
     * shared playlist, then sends EXPAND with the resource array ids and the file name.
     * SAVE_AFTER_EXPANDING is true, so the expansion is also written to AUDIO507390_PLAYLIST_FILE.
     * PLAYLIST_EXPANDED later reads the result back through getSharedPlaylist, and both it and an
     * ERROR with ERROR_EXPANDING stop the animation started here.
     */
    private void expandPlaylist()
    {
        // Start the playlist manager service to expand the playlist from the arrays.
        Intent expandIntent =
                new Intent(
                        "com.almevio.everglow.Audio507390.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio507390_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = AUDIO507390_PLAYLIST_ID;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();

        // The shared playlist is set before startService, so it is in place before the intent is
        // even sent.
        Audio507390_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

        expandIntent.putExtra(
                "com.almevio.everglow.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio507390_track_files);
        expandIntent.putExtra(
                "com.almevio.everglow.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio507390_track_titles);
        expandIntent.putExtra(
                "com.almevio.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio507390_track_descriptions);
        expandIntent.putExtra(
                "com.almevio.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio507390_track_types);
        expandIntent.putExtra(
                "com.almevio.everglow.PlaylistManager.extra.FILENAME",
                AUDIO507390_PLAYLIST_FILE);
        expandIntent.putExtra(
                "com.almevio.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(expandIntent);

        // Show the progress bar in a refresh item.
        this.startRefreshAnimation();
    }

    /**
     * Sends LOAD with the file name and maximum age. The answer comes as PLAYLIST_LOADED, which
     * adopts the shared playlist, or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent autoConfigIntent =
                new Intent(
                        "com.almevio.everglow.Audio507390.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio507390_PlaylistManager.class);
        autoConfigIntent.putExtra(
                "com.almevio.everglow.PlaylistManager.extra.FILENAME",
                AUDIO507390_PLAYLIST_FILE);
        autoConfigIntent.putExtra(
                "com.almevio.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(autoConfigIntent);
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, then scrolls
     * to the saved listIndex, 0 if none. With playlist and service both present it may start
     * playback: autoPlayTrack first, else track 0 when refreshPending is set.
     */
    private void refreshList()
    {
        // If the list is not initialized, do nothing else.
        if (this.recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

        if (adapter == null)
        {
            adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_audio507390);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            ((PlaylistAdapter)adapter).setPlaylist(this.playlist);
        }

        // listIndex comes from this activity's own preferences, written by savePlaylistState.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex =
                    prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist == null || this.service == null)
        {
            // There's no list or no service. Nothing to do.
            return;
        }

        if (this.autoPlayTrack >= 0)
        {
            boolean playingThisPlaylist =
                    this.playlist.isSameAs(service.getPlaylist());

            // Start playing unless something more important is occurring.
            if (this.service.isStopped() ||
                    (this.service.isPaused() && !playingThisPlaylist))
            {
                this.playTrack(this.autoPlayTrack);
            }

            // Don't start a specific item on rotation.
            this.autoPlayTrack = -1;
        }
        else if (this.refreshPending)
        {
            boolean playingThisPlaylist =
                    this.playlist.isSameAs(service.getPlaylist());

            if (this.service.isStopped() ||
                    (this.service.isPaused() && !playingThisPlaylist))
            {
                // Start playing the first track.
                this.playTrack(0);
            }
        }
        else
        {
            // Nothing to do.
            return;
        }

        // refreshPending clears after either branch, even when the service was busy and nothing
        // started.
        this.refreshPending = false;
        return;
    }

    /**
     * The shared playlist is set first, then SAVE names the file; the outcome is PLAYLIST_SAVED,
     * which needs no action, or ERROR with ERROR_SAVING.
     */
    private void savePlaylist()
    {
        Intent saveIntent =
                new Intent(
                        "com.almevio.everglow.Audio507390.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio507390_PlaylistManager.class);
        saveIntent.putExtra(
                "com.almevio.everglow.PlaylistManager.extra.FILENAME",
                AUDIO507390_PLAYLIST_FILE);
        Audio507390_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Saves the first fully visible row, 0 when there is none, plus the playlist's playback state
     * name and current index. commit writes synchronously, so the values are stored before onPause
     * or the refresh continues.
     */
    private void savePlaylistState()
    {
        // Save the current list index.
        if (this.layoutManager != null)
        {
            int pos =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }

            SharedPreferences prefs =
                    this.getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (this.playlist != null)
                    {
                        editor.putString(
                                "playerState",
                                this.playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack",
                                this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The view is looked up once and kept until it is found.
     */
    protected void setCurrentTime(String txt)
    {
        // Obtain the control if it isn't already bound.
        if (this.currentTimeView == null)
        {
            this.currentTimeView =
                    (TextView)this.findViewById(R.id.time_current);
        }

        // If the control was obtained, use it.
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(txt);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, each only when present, updates the
     * indicator, and stores the mode name under REPEAT_MODE, which getRepeatMode reads. A null or
     * empty toastText skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (this.service != null)
        {
            this.service.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        // The repeat and shuffle modes are kept in the named preferences file from
        // getModePreferences. The list row and current track go to this activity's own preferences
        // from getPreferences.
        SharedPreferences sa =
                this.getModePreferences();

        if (sa != null)
        {
            SharedPreferences.Editor ed = sa.edit();

            if (ed != null)
            {
                ed.putString(
                        "REPEAT_MODE",
                        mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            this.showToast(toastText);
        }
    }

    /**
     * SHUFFLE reshuffles the local playlist. The service's playlist gets the mode too, but is
     * reshuffled only when its order differs from the freshly shuffled local one; without a local
     * playlist it is always reshuffled. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Generate a new shuffle list.
                this.playlist.shuffle();
            }
        }

        Playlist aPlaylist = null;

        if (this.service != null)
        {
            aPlaylist = this.service.getPlaylist();
        }

        if (aPlaylist != null)
        {
            aPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (this.playlist != null)
                {
                    // Shuffle the service's playlist only if not already in the same order.
                    if (!aPlaylist.hasSameOrder(this.playlist))
                    {
                        aPlaylist.shuffle();
                    }
                }
                else
                {
                    // Generate a new shuffle list.
                    aPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences sa =
                this.getModePreferences();

        if (sa != null)
        {
            SharedPreferences.Editor ed = sa.edit();

            if (ed != null)
            {
                ed.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            this.showToast(toastText);
        }
    }

    /**
     * statusText is stored even when no view exists, so the caption survives in the bundle and the
     * no_track checks see it.
     */
    private void setTrackTitle(String text)
    {
        // Remember this.
        this.statusText = text;

        // Acquire the status text view if not already obtained.
        if (this.trackTitleView == null)
        {
            this.trackTitleView =
                    (TextView)this.findViewById(R.id.track_title);
        }

        // If there is a status text view, set its text.
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String txt)
    {
        // Obtain the control if it isn't already bound.
        if (this.totalTimeView == null)
        {
            this.totalTimeView =
                    (TextView)this.findViewById(R.id.time_total);
        }

        // If the control was obtained, use it.
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(txt);
        }
    }

    /**
     * Clears the task fields at once and posts the dialog work to handler, so callers off the main
     * thread still reach the dialogs on it. The wait dialog is removed before the info dialog
     * shows, and showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info)
    {
        // Track info is finished, one way or the other.
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null)
        {
            this.handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // Get rid of the wait dialog.
                            Audio507390.this.removeDialog(
                                    Audio507390.TRACK_INFO_WAIT_DIALOG);

                            String status;
                            String listeners;
                            String bitrate;

                            // info is compared by reference with ShoutcastMetadata.empty(), so the empty
                            // info passed for a URL matching lastBadUrl shows only the item
                            // title. With metadata, a non-zero status shows online and 0 shows
                            // offline, followed by listener and bitrate lines.
                            if (info != null && info != ShoutcastMetadata.empty())
                            {
                                // Use the newly acquired metadata.
                                String newTitle = item.title;

                                String newLine =
                                        System.getProperty("line.separator");

                                // A non-empty stream title follows the item title after a blank
                                // line.
                                if (info.getStreamTitle().length() > 0)
                                {
                                    newTitle +=
                                            newLine + newLine + info.getStreamTitle();
                                }
                                Audio507390.this.trackInfoTitle = newTitle;

                                // Build the status, listeners and bitrate lines.
                                status =
                                        Audio507390.this.getString(
                                                info.status != 0 ?
                                                        R.string.metadata_status_online :
                                                        R.string.metadata_status_offline);
                                listeners = newLine +
                                        Audio507390.this.getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners);
                                listeners += newLine +
                                        Audio507390.this.getString(
                                                R.string.metadata_peak_listeners,
                                                info.peakListeners);
                                listeners += newLine +
                                        Audio507390.this.getString(
                                                R.string.metadata_max_listeners,
                                                info.maxListeners);
                                bitrate =
                                        newLine +
                                                Audio507390.this.getString(
                                                        R.string.metadata_bitrate,
                                                        info.bitrate);
                            }
                            else
                            {
                                // Only show the track title if there isn't any metadata.
                                Audio507390.this.trackInfoTitle = item.title;
                                status = listeners = bitrate = "";
                            }

                            // Artist, album and year are cleared so those sections hide; the
                            // description is the item's own.
                            Audio507390.this.trackInfoShoutcast =
                                    status + listeners + bitrate;
                            Audio507390.this.trackInfoArtist = "";
                            Audio507390.this.trackInfoAlbum = "";
                            Audio507390.this.trackInfoYear = "";
                            Audio507390.this.trackInfoDescription = item.description;

                            // Start at the top of the scroller.
                            Audio507390.this.trackInfoScrollY = 0;

                            // Show the data.
                            Audio507390.this.showingTrackInfo = true;
                            Audio507390.this.showDialog(
                                    Audio507390.TRACK_INFO_DIALOG);
                            Audio507390.this.isNewTrackInfo(
                                    item.url);
                        }
                    });
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            // Invalid track
            return;
        }

        // A track in the playlist was selected. Start playing it.
        this.playTrack(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position adds nothing, not even a header. Every entry's item id is the row
        // position, read back as the position in onContextItemSelected. Track info needs an item,
        // and the ringtone entry also needs a telephone.
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony())
            {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The local current index moves first, even when no service exists and nothing can play.
     */
    private void playTrack(int position)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

        // Playback starts only when the adapter has an item at that position and a service
        // reference exists.
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.service != null)
        {
            this.service.setPlaylist(this.playlist);
            this.service.resumePosition = 0;
            this.service.setAutoResume(false);

            Intent serviceIntent =
                    new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            serviceIntent.putExtra("com.almevio.everglow.extra.TRACK_INDEX", position);
            this.startService(serviceIntent);

            // Clearing trackTitleView lets updateControls take the caption from the service's
            // now-playing text.
            this.trackTitleView = null;

            // If the binding is gone, the same PLAY intent is used to bind again and
            // updateControls waits for onServiceConnected.
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updateControls();
        }
    }

    /*
     * Hands the new playlist to the service, keeping the service's current track selected.
     */
    private void syncSharedPlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens. A null service playlist skips the
        // index work and the new playlist is handed over directly.
        if (this.service != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.service.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.sync();

                // Callers have already stored newPlaylist in this.playlist, so this compares the
                // service's list with the new one. If they differ and are not the same playlist,
                // the service keeps its own and the method returns before setPlaylist. If the
                // service's index is -1 or no longer points at its current item, that item is
                // searched in the new list by item, then by URL. Example: the service plays X and
                // X sits at index 6 in the new list, so the new current index becomes 6.
                if (!servicePlaylist.matches(this.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), this.service.getCurrentItem()))
                    {
                        AudioItem current = this.service.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that isValidIndex rejects leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state even when no index was copied.
                newPlaylist.playbackState = this.service.getState();
            }

            this.service.setPlaylist(newPlaylist);
            this.service.resumePosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * The stored name wins, defaulting to OFF when the key is absent; valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode. Because valueOf never returns
     * null, the playlist and service fallbacks below run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sa = this.getModePreferences();

        if (sa != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    sa.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.repeatMode;
            }
            else if (this.service != null)
            {
                mode = this.service.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Modes live in this named file, separate from the list position kept in getPreferences.
     */
    private SharedPreferences getModePreferences()
    {
        return this.getSharedPreferences(
                "com.almevio.everglow.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sa = this.getModePreferences();

        if (sa != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                    sa.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if (this.service != null)
            {
                mode = this.service.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whatever its playback state;
     * callers that care about playing or paused check the state separately.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return
                this.service != null && this.playlist != null &&
                        this.playlist.isSameAs(this.service.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23; on older versions this method reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false, which
     * hides the ringtone entry and blocks TYPE_RINGTONE in setAsRingtone.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        // Can't set ringtone if there's no telephone.
        TelephonyManager tm =
                (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Example: with lastBadUrl "u1", "u1" gives false and "u2" gives true; with lastBadUrl null,
     * any non-null URL gives true; a null URL always gives false.
     */
    private boolean isNewTrackInfo(String itemUri)
    {
        boolean result = false;

        // The info is new unless this item's last query failed.
        if (itemUri != null)
        {
            result = !itemUri.equals(this.lastBadUrl);
        }

        return result;
    }

    /**
     * One listener serves both buttons, telling them apart by which; a back press or outside touch
     * goes to cancelHandler instead.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(
                        android.R.string.ok,
                        handler)
                .setNegativeButton(
                        android.R.string.cancel,
                        handler)
                .setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * The parameter means playback is active. Pause shows only when it is true and this playlist
     * is the service's; otherwise Play shows. Of the two buttons that exist, one is VISIBLE and
     * the other GONE.
     */
    private void updatePlayPauseButtons(boolean playButtonRequested)
    {
        // Display the play button unless this playlist is playing.
        boolean displayPlay;

        if (playButtonRequested && this.isCurrentPlaylistPlaying())
        {
            displayPlay = false;
        }
        else
        {
            displayPlay = true;
        }

        // If the play button wasn't acquired previously, attempt to
        // bind it.
        if (this.playButton == null)
        {
            this.playButton =
                    (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (displayPlay)
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.playButton.setVisibility(View.GONE);
            }
        }

        // If the pause button wasn't acquired previously, attempt to
        // bind it.
        if (this.pauseButton == null)
        {
            this.pauseButton =
                    (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (displayPlay)
            {
                this.pauseButton.setVisibility(View.GONE);
            }
            else
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * OFF uses the plain icon in the accent tint, ONE_TRACK the repeat-one icon in the primary
     * tint, ALL_TRACKS the plain icon ending in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView =
                (ImageView)this.findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            this.accentColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL restores the plain icon in the accent tint; SHUFFLE keeps whatever icon is shown
     * and switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton =
                (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(
                            this.accentColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * expandActionView shows the refresh item's action view; when the item does not exist yet, the
     * flag defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            // Show the progress bar in a refresh item.
            android.support.v4.view.MenuItemCompat.expandActionView(
                    this.refreshItem);

            this.refreshSpinning = false;
        }
        else
        {
            // Start the animation once the menu item exists.
            this.refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view and clears the flag, so a menu rebuilt later does not restart the
     * animation.
     */
    private void stopRefreshAnimation()
    {
        // Stop the progress bar animation in the Refresh action bar item.
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    this.refreshItem);
        }

        // Indicate that animation is off.
        this.refreshSpinning = false;
    }

    /**
     * Looks up the seek bar on every call. When the service does not hold this playlist,
     * everything resets: bar disabled at 0, Play shown, both times 0:00, caption no_track,
     * blinking stopped, rows redrawn. Otherwise the bar follows the service's duration and
     * position, the caption comes from the service when none is shown yet, and progressRunner
     * restarts while playing.
     */
    private void updateControls()
    {
        // Obtain the seek bar.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            // Is there a playlist and is it playing?
            if (this.service == null || !this.isCurrentPlaylistPlaying())
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                // Reset the media box controls.
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(
                        this.getString(R.string.no_track));

                this.stopTimeBlinking();

                // Update the list display.
                RecyclerView.Adapter adapter =
                        this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                this.seekBar.setEnabled(true);

                if (this.service.hasTrack())
                {
                    // The bar's range is the service's duration, in the same units as getPosition
                    // and seekTo.
                    this.seekBar.setMax(this.service.getDuration());

                    // Show the current track name in the caption.
                    if (this.trackTitleView == null ||
                            this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        // The service's caption replaces the shown one only when no title view is
                        // cached, no caption exists, or the caption is the no_track placeholder;
                        // an error caption otherwise stays.
                        this.setTrackTitle(this.service.getNowPlayingText());
                    }

                    // Set the current time display.
                    String currentTimeText = "";
                    int time = this.service.getPosition();

                    if (time != -1)
                    {
                        this.seekBar.setProgress(time);
                        currentTimeText = TimeFormatter.format(time);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    this.setCurrentTime(currentTimeText);

                    // Set the total time display.
                    String totalTimeText = "";
                    time = this.service.getDuration();

                    if (time != -1)
                    {
                        totalTimeText = TimeFormatter.format(time);
                    }
                    else
                    {
                        // The time isn't known.
                        totalTimeText = "0:00";
                    }

                    this.setTotalTime(totalTimeText);

                    // If playing, trigger the runnable to update the time.
                    if (this.service.isPlaying())
                    {
                        // Update the seek bar every second.
                        this.seekBar.postDelayed(
                                this.progressRunner,
                                1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // A fresh listener is attached on each call; SeekBar holds a single listener, so
                // only the last one counts.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int progress, boolean fromUser)
                            {
                                // Only user drags act: progress set by code, as in progressRunner,
                                // arrives with fromUser false and so never loops back into seekTo.
                                // A drag while the service holds another list moves only the time
                                // text.
                                if (fromUser && Audio507390.this.service != null)
                                {
                                    if (Audio507390.this.isCurrentPlaylistPlaying())
                                    {
                                        // Continue playback at the new position.
                                        Audio507390.this.service.seekTo(progress);
                                    }

                                    Audio507390.this.setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });

                // Adjust the button appearances.
                this.updatePlayPauseButtons(this.service.isPlaying());
            }
        }
    }

    /**
     * Nothing changes when currentTimeView has not been looked up yet; otherwise the view is left
     * visible after the blinker stops.
     */
    private void stopTimeBlinking()
    {
        // Stop text blinking.
        if (this.timeBlinker != null && this.currentTimeView != null)
        {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Its onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do.
        }
    }

    /**
     * Handles the five service broadcasts registered in onStart. Every broadcast is dropped unless
     * the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter;
            int position;

            String action = intent.getAction();

            // Only handle events while this activity's playlist is the one playing.
            if (!Audio507390.this.isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.almevio.everglow.broadcast.STATE_CHANGED".equals(action))
            {
                // Update the player state.
                String playerState =
                        intent.getStringExtra("com.almevio.everglow.extra.STATE");
                intent.getIntExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an exact PlaybackState name; valueOf throws for null or
                // unknown text. States without a case here change nothing but still redraw the
                // rows.
                switch (AudioService.PlaybackState.valueOf(playerState))
                {
                    case Preparing:
                        // Show the current track name in the caption.
                        if (Audio507390.this.service != null)
                        {
                            Audio507390.this.setTrackTitle(
                                    Audio507390.this.service.getNowPlayingText());
                        }

                        // Change the play button.
                        Audio507390.this.updatePlayPauseButtons(true);

                        // Stop time blinking.
                        Audio507390.this.stopTimeBlinking();

                        if (Audio507390.this.seekBar != null)
                        {
                            Audio507390.this.seekBar.setProgress(0);
                        }

                        Audio507390.this.setCurrentTime("0:00");
                        break;
                    // A stopped track resets time and buttons; the caption is blanked unless it
                    // already reads no_track.
                    case Stopped:
                        // Reset the current time.
                        if (Audio507390.this.seekBar == null)
                        {
                            Audio507390.this.seekBar =
                                    (SeekBar)Audio507390.this.findViewById(R.id.seekbar);
                        }

                        if (Audio507390.this.seekBar != null)
                        {
                            Audio507390.this.seekBar.setProgress(0);
                        }

                        Audio507390.this.setCurrentTime("0:00");

                        // Switch button to Play.
                        Audio507390.this.updatePlayPauseButtons(false);

                        // Stop time blinking.
                        Audio507390.this.stopTimeBlinking();

                        // Reset the title.
                        if (Audio507390.this.statusText != null &&
                                !Audio507390.this.statusText.equals(
                                        Audio507390.this.getString(R.string.no_track)))
                        {
                            Audio507390.this.setTrackTitle("");
                        }

                        break;
                    // updateControls restarts progressRunner and refreshes the caption before the
                    // buttons switch to Pause.
                    case Playing:
                        Audio507390.this.updateControls();
                        // Change the play button.
                        Audio507390.this.updatePlayPauseButtons(true);

                        // Stop time blinking.
                        Audio507390.this.stopTimeBlinking();

                        break;
                    // Pausing shows Play and starts the blinker, which the next Preparing, Playing
                    // or Stopped state stops.
                    case Paused:
                        // When pausing, switch the button to Play and
                        // start the current time blinking.
                        Audio507390.this.updatePlayPauseButtons(false);

                        if (Audio507390.this.timeBlinker != null)
                        {
                            Audio507390.this.timeBlinker.start();
                        }

                        break;
                }

                // Update the list display.
                adapter = Audio507390.this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.almevio.everglow.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION extra reads as 0.
                if (Audio507390.this.seekBar != null)
                {
                    position =
                            intent.getIntExtra(
                                    "com.almevio.everglow.extra.SEEK_POSITION",
                                    0);

                    // Update the seek bar's position and text.
                    Audio507390.this.seekBar.setProgress(position);
                    Audio507390.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The Now Playing box needs to be refreshed.
                String nowPlayingText =
                        intent.getStringExtra("com.almevio.everglow.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. Text arriving while the service is stopped blanks
                // the caption instead, unless the caption already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText =
                            Audio507390.this.getString(R.string.no_track);
                }
                else
                {
                    if (Audio507390.this.service != null)
                    {
                        AudioService.PlaybackState state = Audio507390.this.service.getState();

                        if (state == AudioService.PlaybackState.Stopped &&
                                Audio507390.this.statusText != null &&
                                !Audio507390.this.statusText.equals(
                                        Audio507390.this.getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                Audio507390.this.setTrackTitle(nowPlayingText);
                return;
            }
            else if ("com.almevio.everglow.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.almevio.everglow.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the caption; null leaves it.
                String errorText =
                        intent.getStringExtra(
                                "com.almevio.everglow.extra.ERROR_MESSAGE");

                if (errorText != null)
                {
                    // Show the error message in the control panel.
                    Audio507390.this.setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reacts to the manager's outcomes: a loaded or expanded playlist is adopted and shown, a
     * not-loaded answer starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check the intent filter action.
            String action = intent.getAction();

            if ("com.almevio.everglow.Audio507390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service only if it has none or already plays this one.
                boolean handToService = true;

                // Decided before this.playlist is replaced, so the comparison is with the old
                // local list: no service gives false, a service with no playlist or with one
                // isSameAs the old list gives true, anything else false.
                if (Audio507390.this.service == null ||
                        Audio507390.this.service.getPlaylist() != null &&
                                !Audio507390.this.service.getPlaylist().isSameAs(Audio507390.this.playlist))
                {
                    handToService = false;
                }

                // Store the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode =
                        Audio507390.this.getRepeatMode();
                // Modes come from the persisted preferences and override whatever the loaded
                // playlist carries.
                Playlist.ShuffleMode shuffleMode =
                        Audio507390.this.getShuffleMode();

                // A null shared playlist leaves the screen as it was.
                Playlist activePlaylist = Audio507390_PlaylistManager.getSharedPlaylist();

                if (activePlaylist != null)
                {
                    // Store the new playlist as the current one.
                    Audio507390.this.playlist = activePlaylist;
                    Audio507390.this.playlist.repeatMode = repeatMode;
                    Audio507390.this.playlist.shuffleMode = shuffleMode;

                    // syncSharedPlaylist runs after this.playlist already holds the new list, and
                    // may itself hand it to the service.
                    Audio507390.this.syncSharedPlaylist(Audio507390.this.playlist);

                    Audio507390.this.refreshList();

                    Audio507390.this.updateModeIndicators();

                    // Store the current playlist in cache.
                    Audio507390.this.savePlaylist();

                    if (handToService)
                    {
                        // service is non-null here, because handToService stays true only when the
                        // service was set at the check above.
                        Audio507390.this.service.setPlaylist(Audio507390.this.playlist);

                        Audio507390.this.service.resumePosition = 0;
                    }

                    // Redraws the panel against the new list, then restarts blinking if the
                    // service holds it paused.
                    Audio507390.this.updateControls();

                    // Blink the current time while the track is paused.
                    if (Audio507390.this.service != null &&
                            Audio507390.this.isCurrentPlaylistPlaying() &&
                            Audio507390.this.service.getState() ==
                                    AudioService.PlaybackState.Paused)
                    {
                        if (Audio507390.this.timeBlinker != null)
                        {
                            Audio507390.this.timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.almevio.everglow.Audio507390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist.
                Audio507390.this.expandPlaylist();
            }
            else if ("com.almevio.everglow.Audio507390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new playlist to the service only if it has none or already plays this one.
                boolean handToService = true;

                if (Audio507390.this.service == null ||
                        Audio507390.this.service.getPlaylist() != null &&
                                !Audio507390.this.service.getPlaylist().isSameAs(Audio507390.this.playlist))
                {
                    handToService = false;
                }

                // Store the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode =
                        Audio507390.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        Audio507390.this.getShuffleMode();

                // Same adoption as PLAYLIST_LOADED, without the save or the panel refresh; the
                // refresh animation stops either way, even when no shared playlist exists.
                Playlist activePlaylist = Audio507390_PlaylistManager.getSharedPlaylist();

                if (activePlaylist != null)
                {
                    // Store the new playlist as the current one.
                    Audio507390.this.playlist = activePlaylist;
                    Audio507390.this.playlist.repeatMode = repeatMode;
                    Audio507390.this.playlist.shuffleMode = shuffleMode;

                    Audio507390.this.syncSharedPlaylist(Audio507390.this.playlist);

                    Audio507390.this.refreshList();

                    Audio507390.this.updateModeIndicators();

                    if (handToService)
                    {
                        Audio507390.this.service.setPlaylist(Audio507390.this.playlist);

                        Audio507390.this.service.resumePosition = 0;
                    }
                }

                // Kill the refresh animation.
                Audio507390.this.stopRefreshAnimation();
            }
            else if ("com.almevio.everglow.Audio507390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.almevio.everglow.Audio507390.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text =
                        intent.getStringExtra("com.almevio.everglow.PlaylistManager.extra.STATUS");

                // STATUS must be a PlaylistStatus name; valueOf throws for other text. Only
                // ERROR_EXPANDING reacts, by stopping the animation; save and load errors change
                // nothing.
                if (text != null)
                {
                    switch (PlaylistStatus.valueOf(text))
                    {
                        case ERROR_EXPANDING:
                            Audio507390.this.stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone results are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check the intent filter action.
            String action = intent.getAction();

            if ("com.almevio.everglow.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.almevio.everglow.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the player. activity
     * must be assigned before execute, because doInBackground dereferences it without a check.
     * onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio507390 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refreshList = false;

            // Do not run this task without a playlist or cache service.
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                // The cache and auto-download settings are read once per pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem current = null;
                boolean onCurrentItem = false;
                String url;
                boolean playingThisPlaylist = false;

                if (this.activity.service != null)
                {
                    playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.service.getPlaylist());

                    if (playingThisPlaylist)
                    {
                        current = this.activity.service.getCurrentItem();
                    }
                    else
                    {
                        // The service plays another playlist, so no item here is current.
                        current = AudioItem.empty();
                    }

                    // Step through the current playlist.
                    int count = this.activity.playlist.size();

                    // The loop checks isCancelled on each step, so a cancel in onStop ends the
                    // pass between items.
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        url = item.url;
                        onCurrentItem = item.matches(current);

                        // If the cache has such an entry, check its state.
                        if (this.activity.cacheService.hasEntry(url))
                        {
                            CacheItem cacheItem =
                                    this.activity.cacheService.getCacheItem(url);

                            if (cacheItem.pinned)
                            {
                                // A pinned entry stays pinned only while caching is enabled and
                                // its named file exists in the cache path. Example: with caching
                                // disabled, every pinned entry is unpinned on this pass.
                                boolean hasCachedFile =
                                        cacheEnabled &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (!hasCachedFile)
                                {
                                    // Unpin it.
                                    this.activity.cacheService.setPinned(url, false);
                                    refreshList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasCachedFile =
                                        cacheEnabled &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (hasCachedFile)
                                {
                                    this.activity.cacheService.setPinned(url, true);
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.NONE);
                                }

                                refreshList = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto download on, a QUEUED entry for a remote, non-live item
                            // starts downloading now.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Start the download since it's already queued.
                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    this.activity.cacheService.downloadNow(item.url);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !onCurrentItem))
                            {
                                // This item is no longer playing. Show it as stopped.
                                this.activity.cacheService.setStatus(
                                        url,
                                        CacheItem.CacheState.STOPPED);
                                refreshList = true;
                            }
                        }

                        // If this is the service's current item, set its state.
                        if (playingThisPlaylist && onCurrentItem)
                        {
                            CacheItem.CacheState newState;

                            if (this.activity.service.isPlaying())
                            {
                                if (this.activity.service.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!this.activity.service.isPaused())
                                {
                                    continue;
                                }

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            this.activity.cacheService.setStatus(
                                    url,
                                    newState);
                            refreshList = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached files are checked.
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        url = item.url;

                        if (this.activity.cacheService.hasEntry(url))
                        {
                            CacheItem cacheItem =
                                    this.activity.cacheService.getCacheItem(url);

                            if (cacheItem.pinned)
                            {
                                boolean hasCachedFile =
                                        cacheEnabled &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (!hasCachedFile)
                                {
                                    // Unpin it.
                                    this.activity.cacheService.setPinned(url, false);
                                    refreshList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasCachedFile =
                                        cacheEnabled &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(
                                                        activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (hasCachedFile)
                                {
                                    this.activity.cacheService.setPinned(url, true);
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.NONE);
                                }

                                refreshList = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return new Boolean(refreshList);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Retrieve the value.
            Boolean refreshList = (Boolean)result;

            // Rows redraw only when the pass changed something and the task was not cancelled.
            boolean resultValue =
                    refreshList.booleanValue();

            // Don't touch the list if the task was cancelled.
            if (!this.isCancelled() && resultValue)
            {
                if (this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter =
                            this.activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
