/*
 * Shows one audio playlist with transport controls and drives playback through a bound
 * AudioService, while a playlist manager service, a cache service and a ringtone service do
 * background work and report back through local broadcasts. onCreate either builds the playlist
 * straight from resource arrays or asks Audio507530_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver then installs the result and hands it to the service through
 * selectPlaylistIntoService. onStart binds the playback service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Shuffle and repeat modes are stored by
 * enum name in the PLAYER_PREFS_FILE preferences and read back whenever a playlist is built or an
 * indicator is drawn. The track context menu leads to the info dialog flow, the ringtone
 * permission flow, sharing or cache actions.
 */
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
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener for PlaylistAdapter, which refreshPlaylistAdapter creates with this passed in for
 * those roles.
 */
public class Audio507530 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean debugEnabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing this activity and the argument "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// App constants
	final static String analyticsActivityType = "Audio";
    /**
     * Group ids for the track context menu: the first block gives 1, 2, 3 and 4, with 6 for track
     * info, and the second block from alternateBaseContextMenuId gives 11 to 19, so no two ids
     * collide. They must stay distinct compile-time constants, because onContextItemSelected uses
     * them as case labels and a duplicate label would not compile.
     */
    final static int baseContextMenuId  = 1;
    final static int ringtoneContextMenuId = baseContextMenuId;
    final static int notificationContextMenuId = baseContextMenuId + 1;
    final static int alarmContextMenuId = baseContextMenuId + 2;
    final static int shareContextMenuId = baseContextMenuId + 3;
    final static int trackInfoContextMenuId = baseContextMenuId + 5;
    final static int alternateBaseContextMenuId = baseContextMenuId + 10;
    final static int downloadContextMenuId = alternateBaseContextMenuId;
    final static int downloadNowContextMenuId = alternateBaseContextMenuId + 1;
    final static int cancelDownloadContextMenuId = alternateBaseContextMenuId + 2;
    final static int playContextMenuId = alternateBaseContextMenuId + 3;
    final static int streamContextMenuId = alternateBaseContextMenuId + 4;
    final static int pauseContextMenuId = alternateBaseContextMenuId + 5;
    final static int stopContextMenuId = alternateBaseContextMenuId + 6;
    final static int resetContextMenuId = alternateBaseContextMenuId + 7;
    final static int deleteDownloadContextMenuId = alternateBaseContextMenuId + 8;
    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, opened by getPrefs; the list
     * position, player state and current track go instead to getPreferences, the activity's own
     * file.
     */
    final static String PLAYER_PREFS_FILE = "com.almevio.everglow.AudioActivity";
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * DIALOG_BUFFERING is shown first and its preparation starts the fetch whose result opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUFFERING = 3;
    /**
     * Sentinel for "no color given" in applyToolbarColors and onToolbarSwatchReady; as an ARGB
     * int, -1 is 0xFFFFFFFF, so opaque white can never be passed through as a real color.
     */
    private static final int NO_COLOR = -1;

    /**
     * Codes 1 to 3 do double duty: they go to requestPermissions and come back in
     * onRequestPermissionsResult, where each picks the RingtoneManager type to set, and they wait
     * in pendingRequestCode across the write-settings detour.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the storage permission step with the saved pending values.
     */
    private static final int REQUEST_WRITE_PERMISSION_SETTING_RINGTONE = 50;

    /**
     * Builds the event name from the activity type: "Audio" lower-cased plus "_event" gives
     * "audio_event".
     */
    private static String analyticsEventName( ) { return analyticsActivityType.toLowerCase( ) + "_event"; }


    // Activity variables
    private boolean ringtoneEnabled = true;
    /**
     * These flags and ringtoneEnabled above gate the matching context-menu entries and their
     * handlers, and shareMenuEnabled keeps the share action in the options menu; none is
     * reassigned in this class, so each of these checks passes.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	/**
	 * Both are -1 while no ringtone permission flow is running, and every exit of that flow resets
	 * them to -1. pendingTrackIndex holds the track index from the context menu, not a
	 * RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Options
    @Override
    protected String getActivityTitleForAnalytics() { return getString( R.string.Audio507530_activity_title ); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable( this, "material" ); }
    @Override
    protected String getActivityTypeForAnalytics() { return analyticsActivityType; }
	@Override public String[] getParentClassNamesArray( ) {
		return getResources( ).getStringArray( R.array.activity_000_classes );
	}

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; showTrackInfo and the track info failure paths post through it before
     * touching dialogs and views.
     */
    private final Handler handler = new Handler( );

    // toolbar
    private int toolbarColor;

	// options menu
    int appNameId = -1;
    /**
     * refreshItem is the menu's refresh entry, or null before the menu is built or when
     * refreshNeeded removed it; refreshSpinning remembers a progress request made while
     * refreshItem was null so onCreateOptionsMenu can replay it; refreshNeeded decides whether the
     * refresh entry is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    // Saved state
    private String statusText;
    /**
     * These fields survive recreation through onSaveInstanceState and the bundle read in onCreate;
     * the trackInfo strings are what onPrepareDialog writes into the info dialog, and statusText
     * mirrors the title shown in the controls.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared by isNewUrl to decide whether a live stream's metadata page is fetched; kept across
     * recreation under the bundle key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Track whose info is being fetched, set by the context menu and read by onPrepareDialog for
     * DIALOG_BUFFERING; it is cleared when the result is shown, when an asset cannot be opened and
     * when the buffering dialog is cancelled, and it is put in the saved bundle while non-null.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, held so the buffering dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * True when the track list is loaded or expanded by Audio507530_PlaylistManager rather than
     * built here; onRestart and onStop act on the manager only when it is set.
     */
    private boolean playlistExpandable;

    // UI elements
	private SeekBar seekBar;
	/**
	 * Views are looked up on first use and cached; setting one to null, as playTrackAt does for
	 * titleView and onStop for titleView and seekBar, forces a fresh lookup on the next use.
	 */
	private TextView titleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	private View trackInfoView;
    /**
     * Records whether the blinker last hid the current time, so its next run shows it again.
     */
    private boolean timeHidden = false;

	// Receivers
	private LocalBroadcastManager localBroadcast;
	/**
	 * A non-null receiver means it is registered: onStart registers only the null ones and onStop
	 * unregisters and nulls them, so registrations always pair up.
	 */
	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	// Playlist
	protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list; manager broadcasts replace it, and after onServiceConnected
	 * it can be the very object the service plays, so changes to one show in the other.
	 */
	private Playlist playlist;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
    /**
     * One reused toast, so a quick run of mode changes replaces the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private CacheSyncTask cacheTask;

    // Color variables
    private int accentColor = 0xDFFFFFFF;
    /**
     * Starting values until applyToolbarColors runs at the end of onCreate; accentColor tints the
     * main controls and active indicators, iconColor the inactive indicators.
     */
    private int iconColor = 0xDFFFFFFF;

	// AudioService binding
    private AudioService audioService;
	/**
	 * serviceStarting is set as soon as a bind is requested and keeps onStart from binding twice
	 * before the connection arrives; onServiceConnected does not clear it, and onStop unbinds when
	 * either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
    /**
     * resumeFromStart, when set, makes the next service connection or adapter refresh start track
     * 0; autoPlayTrack, when 0 or more, names a track to start instead and takes precedence; -1
     * means no request, and both are cleared once used.
     */
    private boolean resumeFromStart;
    private boolean configChanging;
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
	private ServiceConnection playbackConnection = new ServiceConnection( ) {
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service ) {
			// Unwraps the service from the binder's serviceRef; the steps below check audioService
			// for null before using it, while serviceBound is set either way.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get( );
			serviceBound = true;
            // Draws the controls from the service state before the two playlists are reconciled
            // below.
            refreshPlaybackUi();

            // resume blinking if paused
            if ( audioService != null && isPlayingThisPlaylist( ) && audioService.getState( ) == AudioService.PlaybackState.Paused ) {
                if ( blinker != null )
                    blinker.start( );
            }

            // Reconciles playlists: a service with no tracks takes this one; a service already
            // holding the same playlist keeps its own instance, which this activity and the
            // adapter then adopt so index and playback state are shared; a service holding some
            // other playlist is not changed by this step.
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    // set the service's playlist
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;
                    audioService.setAutoResume( false );
                }
                else if ( playlist.isSameAs( servicePlaylist ) ) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume( false );
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null )
                        adapter.setPlaylist( servicePlaylist );
                }
                // set the track index, and play if a track was requested
                if ( autoPlayTrack >= 0 ) {
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                }
                else if ( resumeFromStart ) {
                    playTrackAt( 0 );
                    resumeFromStart = false;
                }
            }

            // update indicators according to playlist setting
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
		}

		// Only the flag is cleared; audioService keeps its old reference until onDestroy drops it.
		@Override
		public final void onServiceDisconnected( ComponentName className ) { serviceBound = false; }
	};

	/**
	 * Called by the adapter for a row tap; negative indexes are ignored and every other index goes
	 * to playTrackAt.
	 */
	@Override
	public final void onTrackClick( int trackIndex ) {
        if ( trackIndex < 0 ) {
            return;
        }
        playTrackAt( trackIndex );
        analyticsEventName();
        getActivityTitleForAnalytics( );
	}

	// AudioCacheService binding
	private AudioCacheService cacheService;
	private boolean cacheBound;
    private CacheManager infoLoader;
	/**
	 * On connection the cache service is pointed at audio_cache.dat and told to prefetch this
	 * activity's own cache file; on disconnection the bound flag and infoLoader are dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection( ) {
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service ) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get( );
			cacheBound = true;
            cacheService.select( "audio_cache.dat" );
            cacheService.prefetch( "Audio507530_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( ComponentName className ) {
		    cacheBound = false;
		    infoLoader = null;
        }
	};

    // toggles the current time text while playback is paused
    private BlinkController blinker = new BlinkController( new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current time view between visible and invisible; the Paused state
            // starts the blinker, and resetBlink stops it and forces the time visible again.
            if ( currentTimeView != null ) {
                if ( timeHidden )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );
                timeHidden = !timeHidden;
            }
        }
    });

    // Updates the seek bar and the current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( audioService == null )
                return;
            if ( seekBar == null )
                return;
            int trackPosition = audioService.getPosition( );
            // A position of -1 means the service knows none, so the text shows 0:00.
            if ( trackPosition != -1 ) {
                seekBar.setProgress( trackPosition );
                setCurrentTimeText( TimeFormatter.format( trackPosition ) );
            }
            else {
                // ProgressBar clamps the value into its range, so -1 leaves the bar at its start.
                seekBar.setProgress( trackPosition );
                setCurrentTimeText( "0:00" );
            }
            // The loop reschedules itself one second later only while the service reports playing,
            // so it ends on pause or stop, and also once onStop has nulled seekBar and the check
            // above returns early.
            if ( audioService.isPlaying() )
                seekBar.postDelayed( progressUpdater, 1000L );
        }
    };

    /**
     * Create a share text for a track
     * @return  The "listening to" text for the track
     */
    private String buildNowPlayingText( AudioItem item ) {
	    // Each part that is present is joined with ", " inside parentheses after the title. Title
	    // Song, artist A, no album and year 1999 give "Song (A, 1999)", and a title alone stays
	    // "Song". A shareable url is added after a space. Without a title the uri is used alone, and
	    // a null item leaves the name empty. A name is wrapped in listening_to; no name gives "".
	    String name = "";
	    if ( item != null ) {
	        String title = item.title;
	        if ( title != null && title.length( ) > 0 ) {
	            String artist = item.artist;
	            String album = item.album;
	            String year = item.year;
	            boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                name = title;
                if ( hasArtist || hasAlbum || hasYear ) {
                    name = title + " (";
                    if ( hasArtist ) {
                        name += artist;
                        if ( hasAlbum ) {
                            name += ", ";
                            name += album;
                            if ( hasYear ) {
                                name += ", ";
                                name += year;
                            }
                        }
                        else if ( hasYear ) {
                            name += ", ";
                            name += year;
                        }
                    }
                    else if ( hasAlbum ) {
                        name += album;
                        if ( hasYear ) {
                            name += ", ";
                            name += year;
                        }
                    }
                    else if ( hasYear ) {
                        name += year;
                    }
                    name += ")";
                }
                if ( item.hasShareableUrl() ) {
                    if ( name.length() > 0 )
                        name += " ";
                    name += item.url;
                }
            }
            else {
                String uri = item.url;
                if ( uri != null && uri.length() > 0 )
                    name = item.url;
            }
        }
        return name.length( ) > 0 ? getString( R.string.listening_to, name ) : "";
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller says the service is
	 * playing and the service holds this playlist, so playback of another playlist still shows
	 * play here.
	 */
	private void updatePlayPauseButtons(boolean fromPlaying ) {
		boolean isPlaying = fromPlaying && isPlayingThisPlaylist( );
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null ) {
            playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
        }
        if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null ) {
            pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
        }
	}

    /**
     * The local index moves first, so the list highlights the track even when nothing is sent; the
     * play request goes out only when the adapter yields an item for the index and the service
     * reference is held.
     */
    private void playTrackAt( int trackIndex ) {
        if ( playlist != null )
            playlist.setCurrentIndex( trackIndex );
        // playlistView is assigned in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter( );
        AudioItem item = ( adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null );
        if ( item != null && audioService != null ) {
            // force playlist and track index to be re-set in the service
            audioService.setPlaylist( playlist );
            audioService.resumePosition = 0;
            audioService.setAutoResume( false );

            // The action and target class come from the service instance itself, so the intent
            // reaches the same service class that is bound.
            Intent playIntent = new Intent( audioService.getPlayAction( ), null, Audio507530.this, audioService.getClass( ) );
            playIntent.putExtra( "com.almevio.everglow.extra.TRACK_INDEX", trackIndex );
            startService( playIntent );

            // force refresh of UI based on the new track
            titleView = null;

            // Without a binding the same play intent is used to bind, and onServiceConnected then
            // redraws the controls; with one, the controls are redrawn now.
            if ( !serviceBound ) {
                serviceStarting = true;
                bindService( playIntent, playbackConnection, Context.BIND_AUTO_CREATE );
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Dispatches the control buttons by view id; ids not listed fall out of the switch and do
     * nothing.
     */
    @Override
	public void onClick( final View view ) {
		if ( view == null )
			return;
		switch ( view.getId( ) ) {
			case R.id.play:
				// Play does nothing until a service reference is held; it hands over this playlist
				// and starts its current track, or track 0 when there is no playlist.
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.resumePosition = 0;
					Intent playIntent = new Intent( audioService.getPlayAction( ), null, Audio507530.this, audioService.getClass( ) );
					playIntent.putExtra( "com.almevio.everglow.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0) );
					playIntent.putExtra( "com.almevio.everglow.extra.PLAYER_TYPE", 0 );
					startService( playIntent );
                    analyticsEventName();
                    getActivityTitleForAnalytics( );
				}
				break;
			case R.id.pause:
				if ( audioService != null )
					startService( new Intent( audioService.getPauseAction( ),
                                              null, Audio507530.this, audioService.getClass( ) ) );
				break;
			case R.id.stop:
				if ( audioService != null )
					startService( new Intent( audioService.getStopAction( ),
                                              null, Audio507530.this, audioService.getClass( ) ) );
				break;
			case R.id.prev:
                // isPlayingThisPlaylist already proves audioService is non-null, so it can be
                // dereferenced here; otherwise only the local index moves and the list is redrawn,
                // and the service is not told.
                if ( isPlayingThisPlaylist( ) ) {
                    startService( new Intent( audioService.getPreviousAction( ),
                                              null, Audio507530.this, audioService.getClass( ) ) );
                    break;
                }
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
			case R.id.next:
                // Same split as prev: the service skips ahead when it holds this playlist,
                // otherwise the local playlist advances with reason MANUAL.
                if ( isPlayingThisPlaylist( ) ) {
                    startService( new Intent( audioService.getNextAction( ),
                                              null, Audio507530.this, audioService.getClass( ) ) );
                    break;
                }
                if ( playlist != null ) {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE; any stored mode other than SEQUENTIAL
                // counts as on and switches off.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                       getString(R.string.repeating_current_song) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                       getString(R.string.repeating_all_songs) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF,
                                       getString(R.string.repeat_is_off));
                        break;
                }
                break;
		}
	}

    /**
     * Load the playlist through the playlist manager
     * @param maxAge  Age in millis to accept when loading from storage
     */
    private void loadPlaylist( long maxAge ) {
        // The outcome arrives later as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead; maxAge is passed to the manager unchanged, and onCreate passes
        // 0 while an info dialog is being restored.
        Intent intent = new Intent( "com.almevio.everglow.Audio507530.PlaylistManager.action.LOAD",
                                    null, this, Audio507530_PlaylistManager.class );
        intent.putExtra( "com.almevio.everglow.PlaylistManager.extra.FILENAME", "Audio507530_playlist.json" );
        intent.putExtra( "com.almevio.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * Task and pending track are cleared on the calling thread, then the dialog work is posted to
     * the handler so the dialogs are touched on the UI thread.
     */
    void showTrackInfo( final AudioItem item, final ShoutcastMetadata metadata ) {
        metadataTask = null;
        pendingTrack = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_BUFFERING);
                    String status = "";
                    // A null metadata or the object returned by ShoutcastMetadata.empty(),
                    // compared by reference, gives just the item title and an empty status text,
                    // which onPrepareDialog then hides.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // With metadata, the title gets two line breaks and the stream title when
                        // there is one, and the status lists online state, current and unique
                        // listeners, peak, maximum and bitrate on separate lines; a non-zero
                        // status counts as online.
                        String lineEnding = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + lineEnding + lineEnding + metadata.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineEnding);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(lineEnding);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(lineEnding);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(lineEnding);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        status = sb.toString();
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are emptied so values from an earlier track do not
                    // appear in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // DIALOG_BUFFERING was removed first; showing DIALOG_TRACK_INFO now runs
                    // onPrepareDialog, which copies the fields set above into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    private boolean isNewUrl( String url ) {
        // Returns true only for a non-null url that differs from lastBadUrl; a null url counts
        // as already loaded.
        return url != null && !url.equals( lastBadUrl );
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * for the file at the path the service gives for that name.
     */
    private boolean cacheFileExists( String fileName ) {
        return cacheService != null && fileName != null && fileName.length() > 0
               && new File( cacheService.getCachePath( fileName ) ).exists();
    }

    /**
     * SEQUENTIAL and any value not listed get the plain shuffle icon tinted with iconColor;
     * SHUFFLE keeps the current drawable and only switches the tint to accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode ) {
        ImageButton button = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
     * stores the mode and shows the toast when a message is given.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage ) {
        Playlist currentPlaylist = playlist;
        if ( currentPlaylist != null ) {
            currentPlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                currentPlaylist.shuffle();
        }

        // update service playlist as well
        Playlist servicePlaylist = ( audioService != null ? audioService.getPlaylist() : null );
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            // shuffle the service playlist only if it differs from ours
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE  ) {
                // When both refer to one object the first shuffle has already reordered it,
                // hasSameOrder is then true and it is not shuffled twice; a separate service copy
                // whose order differs gets its own shuffle.
                if ( playlist == null || !servicePlaylist.hasSameOrder( playlist ) )
                        servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator( shuffleMode );

        // update preferences
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                // Stored by enum name so getShuffleMode can turn it back with valueOf; commit
                // writes synchronously before the toast is shown.
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }

    /**
     * OFF and values not listed show the plain repeat icon in iconColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode ) {
        ImageView button = (ImageView)findViewById( R.id.indicator_repeat );
        if ( button != null ) {
            switch (repeatMode) {
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor( this, R.attr.colorPrimary ));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }
    /**
     * Sets the mode on the service and on the local playlist separately, redraws the indicator,
     * stores the enum name under REPEAT_MODE for getRepeatMode, and toasts when a message is
     * given.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage ) {
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );
        if ( playlist != null )
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // update preferences
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }

    @Override
    public void onBackPressed( ) {
        super.onBackPressed( );
	}

	/**
	 * Builds the controls and the list, restores saved state, then chooses how the playlist is
	 * obtained; binding to the service is left to onStart.
	 */
	@Override
	public void onCreate( Bundle b ) {
        super.onCreate( b );

	    // Set here because onStart registers every receiver through it.
	    localBroadcast = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio507530_activity_title );

        // Swaps the stub for the music_controls layout, and hides the stub when inflation returns
        // nothing.
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId( View.NO_ID );
            if ( stub.inflate() == null )
                stub.setVisibility( View.GONE );
        }

        // Wires each control present in the layout to onClick; a missing button is skipped.
        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null )
            playButton.setOnClickListener( this );
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );
        ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
        if ( prevButton != null )
            prevButton.setOnClickListener( this );
        ImageButton nextButton = (ImageButton)findViewById( R.id.next );
        if ( nextButton != null )
            nextButton.setOnClickListener( this );
        ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
            shuffleIndicator.setOnClickListener( this );
        ImageButton repeatIndicator = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
            repeatIndicator.setOnClickListener( this );

        // The layout must contain R.id.recycler, since the calls below dereference it without a
        // check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        playlistView.setLayoutManager(layoutManager);

	    // not accessible until the Activity is created
        if ( appNameId == -1 )
            appNameId = AppUtils.getAppNameId(this);

        // trackInfoPending is true when the info dialog was open or a fetch was underway at save
        // time; it switches the load below to maxAge 0.
        boolean trackInfoPending;
	    if ( b != null ) {
            trackInfoPending = b.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            // Each key here pairs with a put in onSaveInstanceState; a missing key reads as false,
            // null or 0.
            lastBadUrl = b.getString( "LastBad7Html" );
            pendingTrack = (AudioItem) b.getParcelable( "GettingTrackInfo" );
            if ( pendingTrack != null )
                trackInfoPending = true;
            trackInfoTitle = b.getString( "TrackInfoTitle" );
            trackInfoAlbum = b.getString( "TrackInfoAlbum" );
            trackInfoArtist = b.getString( "TrackInfoArtist" );
            trackInfoYear = b.getString( "TrackInfoYear" );
            trackInfoShoutcast = b.getString( "TrackInfoShoutcast" );
            trackInfoDescription = b.getString( "TrackInfoDescription" );
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0 );
            statusText = b.getString( "StatusText" );
            // A saved title is put back into the controls right away.
            if ( statusText != null )
                setTrackTitle( statusText );
            refreshSpinning = b.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // If our caller passed an auto-play extra, start playback on the selected track
        Intent intent = getIntent( );
        if (intent != null ) {
            // An AutoPlayTrack extra of 0 or more is applied once both the playlist and the
            // service reference exist, in onServiceConnected or in refreshPlaylistAdapter,
            // whichever runs with both set.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1 );
            intent.getBooleanExtra("fromNotification", false );
        }

        // expand the playlist, if needed
        resumeFromStart = false;
        // Three cases: with the manager idle and expandable tracks, the saved list is loaded
        // through the manager; with the manager idle and no expandable tracks, the list is built
        // here from resource arrays; with the manager busy, nothing new is started and only the
        // spinner is shown while it expands.
        if ( !Audio507530_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio507530_track_types,
                                            R.array.Audio507530_track_files );
            if ( playlistExpandable ) {
                // use the manager to load the playlist
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead when a dialog
                // is to be restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L); // 86400000L = max age is 1 day
            }
            else {
                // create the playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio507530.this);
                // The same asset folder that onPrepareDialog falls back to when it prefixes asset
                // track paths.
                playlistBuilder.folder = "Audio507530/playlist_947936_495624_507530";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio507530_track_files,
                                                       R.array.Audio507530_track_titles,
                                                       R.array.Audio507530_track_descriptions,
                                                       R.array.Audio507530_track_types );
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, as it does in expandPlaylist.
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability here; after recreation the values come
            // from the bundle.
            if ( b == null ) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio507530_track_types,
                    R.array.Audio507530_track_files);
                refreshNeeded = playlistExpandable;
            }
            if ( Audio507530_PlaylistManager.isExpanding( this ) ) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdHelper.loadContentAd( this, adLayout );

        WindowManager windowManager = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
        Display currentDisplay = windowManager.getDefaultDisplay( );
        if ( currentDisplay != null ) {
            lastRotation = currentDisplay.getRotation( );
        }
        // NO_COLOR makes applyToolbarColors take its colors from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        applyToolbarColors( NO_COLOR );
    }

    /**
     * Builds each managed dialog once per id; its contents are filled each time it is shown, in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        switch ( id ) {
            // Track Info
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from( this );
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate( R.layout.audio_track_info, null );
                return new android.support.v7.app.AlertDialog.Builder(Audio507530.this)
                                        .setTitle(R.string.track_info_dialog_title)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                // OK and cancel both clear showingTrackInfo, so the
                                                // dialog is not reported as open in the next saved
                                                // state.
                                                @Override
                                                public final void onClick(DialogInterface dialog, int which) {
                                                    showingTrackInfo = false;
                                                }
                                            })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                        .create();
            case DIALOG_BUFFERING:
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ) );
                dialog.setIndeterminate(true);
                // Cancelling aborts the running task and removes the dialog, so the next
                // showDialog builds a new one and prepares it again; when no task is running the
                // listener clears nothing.
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface progressDialog) {
                        if ( metadataTask != null ) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog( DIALOG_BUFFERING );
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog( id );
    }

    @Override
    protected void setContentView( ) {
	    setContentView( R.layout.audio_main );
	}

	/**
	 * Inflates the options, shows share as an always-visible icon when enabled, and keeps refresh
	 * only when refreshNeeded, replaying any progress request that arrived before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
        MenuInflater inflater = getMenuInflater( );
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // share option is optional
        if ( shareMenuEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // some activities don't handle Refresh
        if ( refreshNeeded ) {
            refreshItem = menu.findItem( R.id.refresh );
            if (refreshSpinning) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad( ) {
        super.onDelayedAdLoad( );
        LinearLayout layout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Cancels an unfinished info task and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy( ) {
        if ( metadataTask != null ) {
            metadataTask.cancel( true );
            metadataTask = null;
        }

        pendingTrack = null;
        audioService = null;
	    super.onDestroy( );
	}

	/**
	 * Handled ids return true; anything unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
        boolean done;

        switch ( item.getItemId( ) ) {
            case R.id.share:
                String nowPlayingText = "";
                // hasTrack covers any track the service holds, even one from another playlist, so
                // the service's now-playing text takes priority over this list's current item.
                boolean isPlaying = audioService != null && audioService.hasTrack( );
                if ( isPlaying ) {
                    String name = audioService.getNowPlayingText( );
                    // The service text is wrapped in listening_to unless it is empty or the
                    // no_track text, and the item's url follows after a space when it is
                    // shareable; with no text at all, the app name is wrapped instead.
                    if (name != null && name.length( ) > 0 && !name.equals(getString(R.string.no_track)))
                        nowPlayingText = getString( R.string.listening_to, name);
                    AudioItem audioFile = audioService.getCurrentItem( );
                    if ( audioFile != null && audioFile.hasShareableUrl( ) ) {
                        if ( nowPlayingText.length( ) > 0 )
                            nowPlayingText += " ";
                        nowPlayingText += audioFile.url;
                    }
                }
                else if ( playlist != null ) {
                    int index = playlist.getCurrentIndex( );
                    if ( index != -1 ) {
                        nowPlayingText = buildNowPlayingText( playlist.getCurrentItem( ) );
                    }
                }
                if ( nowPlayingText.length( ) == 0 ) {
                    String appName = AppUtils.getAppName(this, appNameId );
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                startActivity( shareIntent );
                done = true;
                break;
            case R.id.refresh:
                // save the current track data and activity state
                savePlaybackState( );
                // Refresh rebuilds through the manager's expand path, after the list position is
                // saved so refreshPlaylistAdapter can scroll back to it.
                expandPlaylist( );
                analyticsEventName();
                getActivityTitleForAnalytics( );
                done = true;
                break;
            // Repeat choices need a playlist and otherwise fall through to the superclass; shuffle
            // choices work without one, because setShuffleMode checks each target itself.
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    done = true;
                }
                else
                    done = false;
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    done = true;
                }
                else
                    done = false;
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    done = true;
                }
                else
                    done = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                done = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                done = true;
                break;
            case R.id.stop:
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction( ),
                                              null, Audio507530.this,
                                              audioService.getClass( ) ) );
                done = true;
                break;
            // Scrolls to the current track, or toasts when there is none.
            case R.id.goto_current_track:
                if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    layoutManager.scrollToPosition( playlist.getCurrentIndex() );
                else
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            default:
                done = false;
                break;
        }
        if ( !done ) {
            if ( super.onOptionsItemSelected( item ) ) {
                return true;
            }
            else {
                return false;
            }
        }
        else
            return true;
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause( ) {
	    super.onPause( );
        savePlaybackState( );
        configChanging = false;
    }

    /**
     * Runs on each showDialog: the info dialog is refilled from the trackInfo fields, and the
     * buffering dialog starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        switch ( id ) {
            case DIALOG_TRACK_INFO:
                // Each section below shows its heading, divider line and text only when the text
                // is non-empty and hides all three otherwise; a missing title shows
                // track_has_no_title instead.
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView title = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if ( title != null ) {
                        title.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                      getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // populate and display artist info if it exists
                    View heading = trackInfoView.findViewById( R.id.artist_heading );
                    View line = trackInfoView.findViewById( R.id.artist_line );
                    TextView artist = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( artist != null ) {
                            artist.setText( trackInfoArtist );
                            artist.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( artist != null )
                            artist.setVisibility( View.GONE );
                    }

                    // populate and display album info if it exists
                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    TextView album = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( album != null ) {
                            album.setText( trackInfoAlbum );
                            album.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( album != null )
                            album.setVisibility( View.GONE );
                    }

                    // populate and display year info if it exists
                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    TextView year = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( year != null ) {
                            year.setText( trackInfoYear );
                            year.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( year != null )
                            year.setVisibility( View.GONE );
                    }

                    // populate and display shoutcast metadata if it exists
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    // populate & display description info, if it exists
                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( description != null ) {
                            description.setText( trackInfoDescription );
                            description.setVisibility( View.VISIBLE );
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( sv != null ) {
                                // Posted so the scroll runs after the new text has been laid out,
                                // restoring the saved offset.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( description != null )
                            description.setVisibility( View.GONE );
                    }
                }
                break;
            case DIALOG_BUFFERING:
                // Chooses the fetch by track kind: a live stream whose url differs from lastBadUrl
                // gets its metadata page fetched, a live stream matching it goes straight to
                // showTrackInfo with empty metadata, an asset is read through a file descriptor,
                // and anything else is read from its url as a stream.
                if ( pendingTrack != null ) {
                    final AudioItem track = pendingTrack;
                    if ( track.type.isLiveStream( ) ) {
                        // if the metadata page was already loaded, just show the track info
                        if ( isNewUrl( track.url ) ) {
                            pendingTrack = track;
                            HtmlMetadataTask shoutcastTask = new HtmlMetadataTask( new Audio507530TrackInfoFetchCallback( this, track ) );
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute( new String[] {track.url} );
                            return;
                        }
                        showTrackInfo( track, ShoutcastMetadata.empty() );
                        return;
                    }
                    pendingTrack = track;
                    // File and stream tracks show album, artist and year from the loaded tags,
                    // under the playlist title.
                    TrackInfoCallback listener = new Audio507530TrackInfoDialogCallback( this, track );
                    // asset tracks are read through a file descriptor
                    if ( track.isAsset( ) ) {
                        AssetInfoTask assetTask = new AssetInfoTask( listener );
                        metadataTask = assetTask;
                        try {
                            String url = track.url;
                            // The asset path is the track url under the playlist folder, so folder
                            // F and url a.mp3 give F/a.mp3; an empty folder leaves the url
                            // unchanged.
                            String folder = playlist != null ? playlist.folder : "Audio507530/playlist_947936_495624_507530";
                            if ( folder != null && !"".equals(folder) )
                                url = folder + "/" + url;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then clears the fetch state and posts a reset
                            // task.
                            assetTask.execute( new AssetFileDescriptor[] {getAssets().openFd(url)} );
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post( new Audio507530ResetTrackInfoTask( this, track ) );
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask( listener );
                    metadataTask = streamTask;
                    streamTask.execute( new String[] {track.url} );
                    return;
                }
                // With no pending track there is nothing to fetch, so a task is posted instead.
                if (handler != null) {
                    handler.post( new Audio507530TrackInfoErrorToast( this ) );
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens: any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on, and repeat modes other than ONE_TRACK and
     * ALL_TRACKS check repeat_mode_off.
     */
    @Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem item;

        item = menu.findItem( R.id.shuffle_mode );
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu( );
            if ( subMenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode( );
                MenuItem subItem = subMenu.findItem(
                         shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( subItem != null )
                    subItem.setChecked( true );
            }
        }
        item = menu.findItem( R.id.repeat_mode );
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu( );
            if ( subMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode( );
                int menuItemId = R.id.repeat_mode_off;
                switch ( repeatMode ) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem( menuItemId );
                if ( subItem != null )
                    subItem.setChecked( true );
            }
        }

	    return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The pending set runs only when the first result is a grant; a denial or an empty result sets
     * nothing, and other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For manager-backed playlists, re-syncs when the activity returns: an EXPANDED status expands
     * again and SAVED reloads with a one-day maximum age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart( ) {
        super.onRestart( );
        if ( playlistExpandable ) {
            AdHelper.reset( );
            PlaylistStatus plStatus = Audio507530_PlaylistManager.getStatus( this );
            if ( plStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist( );
            }
            else if ( plStatus == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L ); // 86400000L = max age is 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle b ) {
        super.onRestoreInstanceState( b );
    }

    @Override
    protected void onResume( ) {
        super.onResume( );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance( ) {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance( );
    }

    /**
     * Writes the keys that onCreate reads back; pendingTrack is stored only when non-null and the
     * scroll offset only while the info dialog is showing, so otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState( Bundle b ) {
        super.onSaveInstanceState( b );

        if ( pendingTrack != null ) {
            b.putParcelable( "GettingTrackInfo", pendingTrack );
        }
        b.putString( "LastBad7Html", lastBadUrl );
        b.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The live offset is read from the dialog's ScrollView so the restored dialog opens at the
        // same place.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY( );
                b.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        b.putString( "TrackInfoTitle", trackInfoTitle );
        b.putString( "TrackInfoAlbum", trackInfoAlbum );
        b.putString( "TrackInfoArtist", trackInfoArtist );
        b.putString( "TrackInfoYear", trackInfoYear );
        b.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        b.putString( "TrackInfoDescription", trackInfoDescription );
        b.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        b.putBoolean( "NeedRefreshAction", refreshNeeded );
        b.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        b.putString( "StatusText", statusText );
    }

    /**
     * Binds the service, registers the three receivers and redraws the controls; onStop undoes
     * each of these steps.
     */
    @Override
    protected void onStart( ) {
        super.onStart( );

        streamType = PodcastPreferences.getStreamType( this );

	    // bind to and start the playback service if it's not already started
	    if ( !serviceBound && !serviceStarting ) {
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
			// travel in the bind intent.
			serviceStarting = true;
			Intent intent = new Intent( "com.almevio.everglow.audio.action.START", null,
                                        Audio507530.this, AudioService.class );
			intent.putExtra( "com.almevio.everglow.extra.PLAYER_TYPE", 0 );
			bindService( intent, playbackConnection, BIND_AUTO_CREATE );
		}

	    // register receivers
        if ( audioReceiver == null ) {
            // State, text, position, track and error broadcasts all reach AudioServiceReceiver,
            // which drops them unless the service holds this playlist.
            IntentFilter broadcastFilter = new IntentFilter( "com.almevio.everglow.broadcast.STATE_CHANGED" );
            broadcastFilter.addAction( "com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            broadcastFilter.addAction( "com.almevio.everglow.broadcast.POSITION_CHANGED" );
            broadcastFilter.addAction( "com.almevio.everglow.broadcast.TRACK_CHANGED" );
            broadcastFilter.addAction( "com.almevio.everglow.broadcast.ERROR" );
            broadcastFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver( );
            if ( audioReceiver != null )
                localBroadcast.registerReceiver( audioReceiver, broadcastFilter );
        }
        if ( ringtoneReceiver == null ) {
            // Success and error results from SetRingtoneService.
            IntentFilter broadcastFilter = new IntentFilter( "com.almevio.everglow.SetRingtoneService.RINGTONE_SET" );
            broadcastFilter.addAction( "com.almevio.everglow.SetRingtoneService.ERROR" );
            broadcastFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver( );
            if ( ringtoneReceiver != null )
                localBroadcast.registerReceiver( ringtoneReceiver, broadcastFilter );
        }
        if ( playlistReceiver == null ) {
            // All five manager outcomes, SAVED and ERROR included, are delivered to
            // PlaylistManagerReceiver.
            IntentFilter broadcastFilter = new IntentFilter( "com.almevio.everglow.Audio507530.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            broadcastFilter.addAction( "com.almevio.everglow.Audio507530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            broadcastFilter.addAction( "com.almevio.everglow.Audio507530.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            broadcastFilter.addAction( "com.almevio.everglow.Audio507530.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            broadcastFilter.addAction( "com.almevio.everglow.Audio507530.PlaylistManager.broadcast.ERROR" );
            broadcastFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver( );
            if ( playlistReceiver != null )
                localBroadcast.registerReceiver( playlistReceiver, broadcastFilter );
        }

        // Redraws from whatever service reference is held; the bind requested above reports later
        // through onServiceConnected.
        refreshPlaybackUi();
	}

	/**
	 * Saves a manager-backed list unless the manager is already saving or expanding, then releases
	 * the binding and receivers and drops cached views, which also ends the progress loop.
	 */
	@Override
	protected void onStop( ) {
	    super.onStop( );

	    if ( playlistExpandable && !Audio507530_PlaylistManager.isSavingOrExpanding( this ) ) {
	        savePlaylist( );
        }
        if ( cacheTask != null ) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

	    // unbind from the playback service, if needed
	    if ( serviceBound || serviceStarting ) {
            unbindService( playbackConnection );
            serviceBound = false;
            serviceStarting = false;
	    }

	    // unregister receivers
        if ( audioReceiver != null ) {
            localBroadcast.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            localBroadcast.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            localBroadcast.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
	}

    /**
     * A real swatch color paints the controls bar and its title color becomes the accent; NO_COLOR
     * keeps the bar as it is and falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorWashColor, int titleColor) {
        if ( colorWashColor != NO_COLOR ) {
            toolbarColor = colorWashColor;
            LinearLayout toolbar = ((LinearLayout)findViewById(R.id.music_controls));
            if ( toolbar != null )
                toolbar.setBackgroundColor( toolbarColor );
        }
        applyToolbarColors( titleColor );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache state of all playlist tracks up to date and refreshes
     * the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
	    /**
	     * Must be assigned before execute, since doInBackground reads its playlist and services
	     * off the main thread.
	     */
	    Audio507530 activity;
        @Override
        protected final Object doInBackground( Object ... params ) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            // With a service reference, each track's cache entry is reconciled and the track the
            // service is on gets a live state; without one, only the pinned and downloaded
            // reconciliation runs.
            if ( currentPlaylist != null && activity.cacheService != null ) {
                boolean storeStreams = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // trackPlaying means the service holds this playlist; otherwise playingTrack
                    // is AudioItem.empty() for the matches test.
                    boolean trackPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingTrack = trackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;
                        String key = track.url;
                        boolean isPlaying = track.matches(playingTrack);
                        if (activity.cacheService.hasEntry(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            // A pinned entry stays pinned only while streams are stored and its
                            // file exists; an unpinned DOWNLOADED entry becomes pinned under that
                            // same condition and is reset to NONE otherwise.
                            if (cacheItem.pinned) {
                                // the downloaded file is gone or streams are not stored
                                if (!(storeStreams && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(key, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                if (storeStreams && activity.cacheFileExists(cacheItem.fileName))
                                    activity.cacheService.setPinned( key, true );
                                else
                                    activity.cacheService.setStatus( key, CacheItem.CacheState.NONE );
                                modified = true;
                            }
                            // A QUEUED entry is downloaded at once when auto download is on and
                            // the track is remote and not live; a PLAYING or STREAMING entry for a
                            // track the service is not on is set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED ) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    activity.cacheService.downloadNow(track.url);
                                }
                            }
                            else if ( ( cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING ) &&
                                      ( !trackPlaying || !isPlaying ) ) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // set the state of the track the service is on
                        if ( trackPlaying && isPlaying ) {
                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the service state; any other state skips the modified flag
                            // through continue.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            modified = true;
                        }
                    }
                }
                else {
                    // Without the service, entries are only reconciled for pinning; continue skips
                    // entries that need no change, so they leave modified untouched.
                    for ( int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++ ) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;
                        String key = track.url;
                        if (activity.cacheService.hasEntry(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            if (cacheItem.pinned ) {
                                if (storeStreams && activity.cacheFileExists(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setPinned(key, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (storeStreams && activity.cacheFileExists(cacheItem.fileName))
                                    activity.cacheService.setPinned(key, true);
                                else
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute( Object result ) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when a change was made and the task was not cancelled.
            if ( !isCancelled() && changed && activity.playlistView != null ) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Hand a newly loaded playlist to the service, keeping the service's
     * current track selected in it
     * @param newPlaylist  The loaded playlist
     */
    private void selectPlaylistIntoService(Playlist newPlaylist) {
        // When the service holds a playlist: after Playlist.sync, if that list matches neither the
        // activity's field nor the new list, the service keeps what it plays and nothing is handed
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the new list is searched for that item, then for its url. A
                    // service index of -1 with the current item at position 5 of the new list
                    // gives 5; an index that isValidIndex rejects is not applied.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUrl(currentTrack.url);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes the service's playback state before the handover, and
                // resumePosition is cleared.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

	/**
	 * Each entry uses its action as the group id and the track index as the item id, which is how
	 * onContextItemSelected recovers both; an invalid index adds nothing, and the ringtone entry
	 * also needs a phone radio.
	 */
	@Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int trackIndex ) {
	    if ( playlist == null || !playlist.isValidIndex( trackIndex ) )
            return;

        AudioItem item = playlist.getItem( trackIndex );
        if ( item != null ) {
            menu.setHeaderTitle( item.title );
            menu.add(trackInfoContextMenuId, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        if ( ringtoneEnabled && hasPhoneRadio() )
            menu.add( ringtoneContextMenuId, trackIndex, 0, R.string.audio_context_menu_ringtone );
        if ( notificationEnabled )
            menu.add( notificationContextMenuId, trackIndex, 0, R.string.audio_context_menu_notification_sound );
        if ( alarmEnabled )
            menu.add( alarmContextMenuId, trackIndex, 0, R.string.audio_context_menu_alarm_sound );
        if ( shareEnabled )
            menu.add( shareContextMenuId, trackIndex, 0, R.string.audio_context_menu_share );
	}

	@Override
	public boolean onContextItemSelected( final MenuItem item ) {
		int menuItemId = item.getItemId( );
		// An item id of -1 cannot be a track index, so the item goes to the superclass.
		if ( menuItemId == -1 )
			return super.onContextItemSelected( item );

        int groupId = item.getGroupId( );
        // Track info opens the buffering dialog, whose onPrepareDialog starts the fetch for
        // pendingTrack.
        if ( groupId == trackInfoContextMenuId ) {
            if ( playlist != null ) {
                AudioItem itm = playlist.getItem( menuItemId );
                if ( itm != null ){
                    itm.type.isLiveStream();
                    pendingTrack = itm;
                    showDialog( DIALOG_BUFFERING );
                }
            }
            return true;
        }

        switch ( groupId ) {
        case ringtoneContextMenuId:
            if (ringtoneEnabled) {
                // Without write-settings access the user is sent to the settings screen first and
                // the storage step follows from onActivityResult; with access, the storage step
                // runs now.
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_STORAGE_PERMISSION_RINGTONE, menuItemId);
                } else {
                    requestWriteSettingsAndSet(REQUEST_STORAGE_PERMISSION_RINGTONE, menuItemId);
                }
                return true;
            }
            break;
        case notificationContextMenuId:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_STORAGE_PERMISSION_NOTIFICATION, menuItemId);
                } else {
                    requestWriteSettingsAndSet(REQUEST_STORAGE_PERMISSION_NOTIFICATION, menuItemId);
                }
                return true;
            }
            break;
        case alarmContextMenuId:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_STORAGE_PERMISSION_ALARM, menuItemId);
                } else {
                    requestWriteSettingsAndSet(REQUEST_STORAGE_PERMISSION_ALARM, menuItemId);
                }
                return true;
            }
            break;
        // Share builds the same listening_to text as the options menu for this row, with the app
        // name when the item yields none; a missing item or playlist toasts instead.
        case shareContextMenuId:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioFile = playlist.getItem(menuItemId);
                    if (audioFile != null) {
                        String nowPlayingText = buildNowPlayingText(audioFile);
                        if (nowPlayingText.length() == 0) {
                            String appName = AppUtils.getAppName(this, appNameId);
                            nowPlayingText = getString(R.string.listening_to, appName);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
        // Download queues the track with a play request to run when it finishes; only remote
        // tracks that are not live streams qualify.
        case downloadContextMenuId:
            // download the track and play it when the download is done
            if ( playlist != null ) {
                AudioItem track = playlist.getItem(menuItemId);
                if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                    // The fresh id becomes the PendingIntent request code, so each download gets
                    // its own PendingIntent instead of reusing one created for an equal intent.
                    int notificationId = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = track.title;
                    final Intent playIntent = new Intent( "com.almevio.everglow.audio.action.PLAY",
                            null, Audio507530.this, AudioService.class );
                    playIntent.putExtra( "com.almevio.everglow.extra.TRACK_INDEX", menuItemId );
                    playIntent.putExtra( "com.almevio.everglow.extra.PLAYER_TYPE", 0 );
                    if (currentPlaylist != null)
                        playIntent.putExtra( "com.almevio.everglow.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra( "com.almevio.everglow.extra.PLAYLIST_MANAGER_PREFIX",
                                         Audio507530_PlaylistManager.getActionPrefix());
                    if ( trackTitle != null && !trackTitle.isEmpty( ) )
                        playIntent.putExtra( "com.almevio.everglow.extra.TITLE", trackTitle );

                    // the intent the playlist needs to load itself
                    final Intent reloadPlaylist = Audio507530_PlaylistManager.createLoadIntent( this, "Audio507530_playlist.json" );
                    // The play request also carries a PendingIntent built from the manager's load
                    // intent for the same playlist file, with its own fresh request code.
                    playIntent.putExtra( "com.almevio.everglow.extra.PLAYLIST_LOAD_INTENT",
                                         PendingIntent.getService( this, IdGenerator.nextId(), reloadPlaylist, 0) );

                    final PendingIntent autoplay = PendingIntent.getService( this, notificationId, playIntent, 0 );
                    if ( autoplay != null ) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with the url and the autoplay
                        // PendingIntent.
                        if (cacheService != null ) {
                            cacheService.download(track.url, false, true, autoplay);
                        }
                        else {
                            Intent intent = new Intent( "com.almevio.everglow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.almevio.everglow.extra.FROM_URI", track.url);
                            intent.putExtra("com.almevio.everglow.extra.AUTOPLAY", true);
                            intent.putExtra("com.almevio.everglow.extra.AUTOPLAY_INTENT", autoplay);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics( );
                        return true;
                    }
                    // A null PendingIntent leaves nothing to start, so the user is told and the
                    // item still counts as handled.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        // Starts the download without autoplay, directly or through a DOWNLOAD intent with
        // AUTOPLAY false.
        case downloadNowContextMenuId:
            if (playlist != null) {
                AudioItem track = playlist.getItem(menuItemId);
                if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadNow(track.url);
                        return true;
                    }
                    Intent downloadIntent = new Intent( "com.almevio.everglow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.almevio.everglow.extra.FROM_URI", track.url);
                    downloadIntent.putExtra("com.almevio.everglow.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;
        // Cancel needs the bound cache service; otherwise it falls through.
        case cancelDownloadContextMenuId:
            if (playlist != null && cacheService != null) {
                AudioItem track = playlist.getItem(menuItemId);
                if (track != null) {
                    cacheService.cancelDownload(track.url);
                    return true;
                }
            }
            break;
        case playContextMenuId:
        case streamContextMenuId:
            playTrackAt( menuItemId );
            analyticsEventName();
            getActivityTitleForAnalytics( );
            return true;
        // Pause and stop act only on the row the service is on in this playlist.
        case pauseContextMenuId:
            if ( audioService != null && playlist != null
                 && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuItemId ) ) {
                audioService.resumePosition = 0;
                audioService.setAutoResume( false );
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                return true;
            }
            break;
        case stopContextMenuId:
            if ( audioService != null && playlist != null
                 && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuItemId ) ) {
                audioService.resumePosition = 0;
                audioService.setAutoResume( false );
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                return true;
            }
            break;
        // Reset rewinds the service when the row is the current track of this playlist and clears
        // the stored progress in the cache; for any other row only the cache progress is cleared,
        // which needs the cache service. The list is then redrawn to show it.
        case resetContextMenuId:
            if ( audioService != null && playlist != null ) {
                boolean reset = false;
                if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuItemId ) ) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume( false );
                    audioService.seekTo( 0 );
                    if ( cacheService != null ) {
                        cacheService.setProgress( playlist.getUrl(menuItemId), 0 );
                    }
                    reset = true;
                }
                else if ( cacheService != null ) {
                    cacheService.setProgress( playlist.getUrl(menuItemId), 0 );
                    reset = true;
                }
                if ( reset ) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Delete goes to the bound cache service or out as a DELETE intent.
        case deleteDownloadContextMenuId:
            if ( playlist != null ) {
                AudioItem track = playlist.getItem( menuItemId );
                if ( track != null ) {
                    if ( cacheService != null ) {
                        cacheService.deleteCached(track.url);
                        return true;
                    }
                    Intent deleteIntent = new Intent( "com.almevio.everglow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.almevio.everglow.extra.FROM_URI", track.url);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected( item );
        }
		// Cases that break out of the switch without acting also reach here and report the item as
		// handled.
		return true;
	}

    /**
     * Show text in a short toast
     * @param text  Text to show
     */
    private void showToast(String text) {
        if ( text != null && text.length() > 0 ) {
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ( toast != null ) {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * accentColor is the given title color, or with NO_COLOR the toolbar theme's primary text
     * color when the theme attribute resolves, and otherwise keeps its previous value. iconColor
     * is the theme's secondary color derived from the accent, or the accent itself without a
     * theme; main controls and times take the accent, the shuffle and repeat indicators the icon
     * color.
     */
    private void applyToolbarColors( int titleColor ) {
        if ( titleColor != NO_COLOR ) {
            accentColor = titleColor;
        }
        else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0 ) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryTextColor( toolbarContext );
            }
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            Context toolbarContext = ThemeUtils.getThemedContext( this, toolbarTheme );
            iconColor = ThemeUtils.getSecondaryColor( toolbarContext, accentColor );
        }
        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if ( imageButton != null )
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView)findViewById( R.id.pause );
        if (imageButton != null )
            imageButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

        TextView titleText = (TextView)findViewById( R.id.track_title );
        if ( titleText != null )
            titleText.setTextColor( accentColor );
        TextView currentTime = (TextView)findViewById( R.id.time_current );
        if ( currentTime != null)
            currentTime.setTextColor( accentColor );

        imageButton = (ImageView)findViewById( R.id.prev );
        if (imageButton != null )
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView)findViewById(R.id.next);
        if ( imageButton != null )
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( imageButton != null )
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageButton != null )
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView remainingTime = (TextView)findViewById( R.id.time_total );
        if ( remainingTime != null )
            remainingTime.setTextColor( accentColor );
    }

    /**
     * Records the request in the pending fields, then either sets the sound at once or asks for
     * storage permission, with an explanation dialog first when the platform suggests one; the
     * answer comes back in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    showConfirmDialog(getString(R.string.file_save_permission_request),
                                      new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                switch ( which ) {
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        pendingRequestCode = -1;
                                                        pendingTrackIndex = -1;
                                                        break;
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        // Uses the pending field, not the parameter, as the
                                                        // request code; the two hold the same value unless
                                                        // another flow replaced it while the dialog was
                                                        // open.
                                                        ActivityCompat.requestPermissions(Audio507530.this,
                                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                pendingRequestCode);
                                                        break;
                                                    default:
                                                        pendingRequestCode = -1;
                                                        pendingTrackIndex = -1;
                                                        break;
                                                }
                                            }
                                      },
                                      new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(DialogInterface dialog) {
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                            }
                                      });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // we already have the permission
            switch ( requestCode ) {
                // With the permission already held, the sound is set now and the pending state is
                // cleared. A requestCode outside the three codes sets nothing.
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    setAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case REQUEST_STORAGE_PERMISSION_ALARM:
                    setAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Explains the need, and OK opens the system write-settings page for this package, whose
     * return is handled in onActivityResult; this path is reached only when canWriteSettings is
     * false, which can happen only from API 23, where that settings action exists.
     */
    private void requestWriteSettingsAndSet(int requestCode, final int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                  case DialogInterface.BUTTON_NEGATIVE:
                                      pendingRequestCode = -1;
                                      pendingTrackIndex = -1;
                                      break;
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                      intent.setData(Uri.parse("package:com.almevio.everglow"));
                                      startActivityForResult(intent, REQUEST_WRITE_PERMISSION_SETTING_RINGTONE);
                                      break;
                                  default:
                                      pendingRequestCode = -1;
                                      pendingTrackIndex = -1;
                                      break;
                                }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                          });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings page, access now granted continues to the storage step with the
        // saved code and index; otherwise the pending request is dropped. Every request code still
        // reaches the superclass.
        if ( requestCode == REQUEST_WRITE_PERMISSION_SETTING_RINGTONE ) {
            if (canWriteSettings()) {
                if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYER_PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL and valueOf either returns a constant or throws, so
     * the playlist, service and SEQUENTIAL fallbacks apply only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String playlistModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf( playlistModeStr );
        }
        if ( shuffleMode == null ) {
            if ( playlist != null )
                return playlist.shuffleMode;
            if ( audioService != null )
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Same lookup for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String repeatModeStr = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            repeatMode = Playlist.RepeatMode.valueOf( repeatModeStr );
        }
        if ( repeatMode == null ) {
            if ( playlist != null )
                return playlist.repeatMode;
            if ( audioService != null )
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * One listener serves OK and Cancel and tells them apart by which; back or a touch outside
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for TYPE_RINGTONE, that the device has a phone
     * radio; the first failure toasts and stops. Otherwise SetRingtoneService receives the item,
     * folder and type.
     */
    private void setAsRingtone( int trackIdx, int ringtoneType ) {
        boolean isExternalOk = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if ( !isExternalOk ) {
            Toast.makeText( this,
                            getString( R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType) ),
                            Toast.LENGTH_LONG).show();
            return;
        }

        if ( playlist == null ) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if ( playlist.isValidIndex( trackIdx ) )
            selectedItem = playlist.getItem( trackIdx );
        if ( selectedItem == null ) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if ( selectedItem.type.isLiveStream() ) {
            Toast.makeText( this,
                            getString( R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType) ),
                            Toast.LENGTH_LONG).show();
            return;
        }

        // a ringtone can't be used on a device without a phone radio
        if ( !hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
            return;
        }

        // the set ringtone service does the actual work
        Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );
        ringtoneIntent.putExtra( "com.almevio.everglow.SetRingtoneService.AUDIO_ITEM", selectedItem );
        ringtoneIntent.putExtra( "com.almevio.everglow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra( "com.almevio.everglow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService( ringtoneIntent );
    }

    /**
     * Only the three RingtoneManager types used in this class have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is set even when the view is missing, so the saved bundle still carries the
     * title.
     */
    private void setTrackTitle( String title ) {
        statusText = title;
        if ( titleView == null )
            titleView = (TextView)findViewById( R.id.track_title );
        if ( titleView != null )
            titleView.setText( title );
    }

    /**
     * The playlist goes into the manager's static holder before the SAVE intent starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist( ) {
        Intent intent = new Intent( "com.almevio.everglow.Audio507530.PlaylistManager.action.SAVE",
                                    null, this, Audio507530_PlaylistManager.class);
        intent.putExtra( "com.almevio.everglow.PlaylistManager.extra.FILENAME", "Audio507530_playlist.json" );
        Audio507530_PlaylistManager.setCurrentPlaylist( playlist );
        startService(intent);
    }

    /**
     * Hands the manager a playlist built from a builder given only folder, modes, source and id,
     * plus the resource array ids the tracks come from; SAVE_AFTER_EXPANDING asks for the result
     * to be written to the same file. The result returns as PLAYLIST_EXPANDED, and the spinner
     * runs until then or an expand error.
     */
    private void expandPlaylist( ) {
        Intent intent = new Intent( "com.almevio.everglow.Audio507530.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio507530_PlaylistManager.class );
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio507530.this);
        playlistBuilder.folder = "Audio507530/playlist_947936_495624_507530";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio507530_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );
        intent.putExtra( "com.almevio.everglow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507530_track_files );
        intent.putExtra( "com.almevio.everglow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507530_track_titles );
        intent.putExtra( "com.almevio.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507530_track_descriptions );
        intent.putExtra( "com.almevio.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507530_track_types );
        intent.putExtra( "com.almevio.everglow.PlaylistManager.extra.FILENAME", "Audio507530_playlist.json" );
        intent.putExtra( "com.almevio.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        showRefreshProgress( );
    }

    /**
     * Receiver class instance listens for playlist manager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.almevio.everglow.Audio507530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // hand the playlist to the service if it has none or has this one
                boolean sameTracks = audioService != null &&
                                   (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // sameTracks was worked out against the playlist held before this broadcast, because
                // the field is replaced below. The local playlist shadows the field, so writes go
                // through Audio507530.this.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio507530_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the activity and service as they were.
                if (playlist != null) {
                    Audio507530.this.playlist = playlist;
                    Audio507530.this.playlist.repeatMode = repeatMode;
                    Audio507530.this.playlist.shuffleMode = shuffleMode;
                    selectPlaylistIntoService(Audio507530.this.playlist);
                    refreshPlaylistAdapter( );
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is written back through the manager; the EXPANDED branch
                    // below has no such save, its expansion having been requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // When the service had no playlist or held the previous one, it gets the new
                    // list even if selectPlaylistIntoService returned early.
                    if (sameTracks) {
                        audioService.setPlaylist(Audio507530.this.playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // resume blinking if paused
                    if ( audioService != null && isPlayingThisPlaylist( ) && audioService.getState( ) == AudioService.PlaybackState.Paused ) {
                        if ( blinker != null )
                            blinker.start( );
                    }
                }
            }
            else if ( "com.almevio.everglow.Audio507530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // if we can't load the playlist, expand one
                expandPlaylist( );
            }
            else if ( "com.almevio.everglow.Audio507530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same adoption as PLAYLIST_LOADED, then the spinner is hidden whether or not a
                // playlist came back.
                boolean sameTracks = audioService != null &&
                                   (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio507530_PlaylistManager.getCurrentPlaylist( );
                if ( playlist != null ) {
                    Audio507530.this.playlist = playlist;
                    Audio507530.this.playlist.repeatMode = repeatMode;
                    Audio507530.this.playlist.shuffleMode = shuffleMode;
                    selectPlaylistIntoService( Audio507530.this.playlist );
                    refreshPlaylistAdapter( );
                    updateShuffleIndicator( getShuffleMode( ) );
                    updateRepeatIndicator( getRepeatMode( ) );
                    if ( sameTracks ) {
                        audioService.setPlaylist( Audio507530.this.playlist );
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshProgress( );
            }
            else if ( "com.almevio.everglow.Audio507530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else if ( "com.almevio.everglow.Audio507530.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING changes the UI,
                // by stopping the spinner.
                String statusStr = intent.getStringExtra( "com.almevio.everglow.PlaylistManager.extra.STATUS" );
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch ( status ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress( );
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * listIndex saved by savePlaybackState.
     */
    private void refreshPlaylistAdapter() {
        if ( playlistView == null )
            return;
        if ( playlistView.getAdapter() == null )
            playlistView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio507530));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        // restore position in list, if needed
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE );
        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }

        // once the playlist has been loaded, check whether playback should start
        if ( playlist != null && audioService != null ) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, so active playback is not interrupted; a service playing another list
            // meets neither condition and the request is dropped. autoPlayTrack is cleared either
            // way.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !playingPlaylist ) ) {
                    playTrackAt( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else {
                // Without a track request this proceeds only when resumeFromStart is set, starting
                // track 0 under the same condition.
                if ( !resumeFromStart )
                    return;
                boolean playingPlaylist = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !playingPlaylist ) ) {
                    playTrackAt( 0 );
                }
            }
            resumeFromStart = false;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that, the request is
     * remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshProgress( ) {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }
    /**
     * Collapses the action view when the item exists and clears any remembered request.
     */
    private void hideRefreshProgress( ) {
        if ( refreshItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        refreshSpinning = false;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no radio; a missing manager
     * counts as having one.
     */
    private boolean hasPhoneRadio( ) {
        TelephonyManager tm = ( TelephonyManager )getSystemService( TELEPHONY_SERVICE );
        return tm == null || tm.getPhoneType( ) != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime check here, so true is returned.
     */
    private boolean canWriteSettings( ) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Looks the view up on first use and caches it; a missing view is ignored.
     */
    private void setCurrentTimeText( String timeText ) {
        if ( currentTimeView == null )
            currentTimeView = (TextView)findViewById( R.id.time_current );
        if ( currentTimeView != null )
            currentTimeView.setText( timeText );
    }

    private void setTotalTimeText( String timeText ) {
        if ( totalTimeView == null )
            totalTimeView = (TextView)findViewById( R.id.time_total );
        if ( totalTimeView != null )
            totalTimeView.setText( timeText );
    }

    /**
     * Zeroes the bar and time text, looking the bar up again when onStop has cleared it.
     */
    private void resetSeekBar( ) {
        if ( seekBar == null )
            seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null )
            seekBar.setProgress( 0 );
        setCurrentTimeText( "0:00" );
    }

    /**
     * Stops the blinker only when the time view has been found, and then leaves the time visible.
     */
    private void resetBlink( ) {
        if ( blinker != null && currentTimeView != null ) {
            blinker.stop( );
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Redraws from the service when it holds this playlist, and shows the idle state otherwise.
     */
    private void refreshPlaybackUi( ) {
        // Looked up fresh on each call, since onStop nulls the cached bar.
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            if ( audioService != null && isPlayingThisPlaylist( ) ) {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack( ) ) {
                    seekBar.setMax( audioService.getDuration( ) );
                    // The service title replaces the shown one only when no title view was cached
                    // yet, no title is stored or the stored one is the no_track text, so an error
                    // message or a cleared title is kept.
                    if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitle( audioService.getNowPlayingText( ) );
                    int trackPosition = audioService.getPosition( );
                    String timeText;
                    if ( trackPosition != -1 ) {
                        seekBar.setProgress( trackPosition );
                        timeText = TimeFormatter.format( trackPosition );
                    }
                    else {
                        seekBar.setProgress( 0 );
                        timeText = "0:00";
                    }
                    setCurrentTimeText( timeText );
                    int duration = audioService.getDuration( );
                    setTotalTimeText( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );
                    // Starts the one-second progress loop only while playing.
                    if ( audioService.isPlaying( ) )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else {
                    seekBar.setProgress( 0 );
                }
                // A new listener replaces the old one on each redraw; only user drags seek, and
                // only while the service holds this playlist, though the time text follows any
                // user drag.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
                        if ( fromUser && audioService != null ) {
                            if ( isPlayingThisPlaylist( ) )
                                audioService.seekTo( progress );
                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar bar ) {}

                    @Override
                    public final void onStopTrackingTouch( SeekBar bar ) {}
                });
                updatePlayPauseButtons( audioService.isPlaying( ) );
                return;
            }
            // Idle state: disabled bar, zero times, no_track title, blinking stopped and the list
            // redrawn.
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            resetBlink( );
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if ( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }

    // Receiver class instance listens for audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Every action is ignored while the service holds another playlist or none, so
            // playback started elsewhere does not touch these controls.
            String action = intent.getAction();
            // only process broadcasts while this playlist is playing
            if ( !isPlayingThisPlaylist() )
                return;
            if ( "com.almevio.everglow.broadcast.STATE_CHANGED".equals(action) ) {
                String stateText = intent.getStringExtra("com.almevio.everglow.extra.STATE");
                intent.getIntExtra("com.almevio.everglow.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button with a zeroed position;
                    // Stopped zeroes and blanks the title unless it already shows no_track;
                    // Playing redraws fully; Paused shows play and starts the blinker.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        break;
                    case Stopped:
                        // reset seekbar and time readout -- no track is playing
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // If we were showing something besides the default
                        // message, clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi( );
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if ( blinker != null )
                            blinker.start( );
                        break;
                    default:
                        break;
                }
                // Update list items to reflect new playback state
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Rows are redrawn after each state change so the list shows the new state.
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.almevio.everglow.broadcast.POSITION_CHANGED".equals(action) ) {
                // update seekbar position
                if ( seekBar != null ) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra( "com.almevio.everglow.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }
            }
            else if ( "com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String text = intent.getStringExtra("com.almevio.everglow.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track.
                if ( text != null && text.length( ) != 0 ) {
                    // keep the title cleared while stopped
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                         && statusText != null && !statusText.equals(getString(R.string.no_track)) )
                        text = "";
                }
                else
                    text = getString( R.string.no_track );
                setTrackTitle( text );
            }
            else if ( !"com.almevio.everglow.broadcast.TRACK_CHANGED".equals(action)
                      && "com.almevio.everglow.broadcast.ERROR".equals(action) ) {
                // TRACK_CHANGED is ignored, so the condition reduces to the ERROR action, whose
                // message replaces the title when present.
                String errorMsg = intent.getStringExtra( "com.almevio.everglow.extra.ERROR_MESSAGE" );
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    // Receiver class instance for audio cache service broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    // Receiver class instance for set ringtone service broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction( );
            if ( !"com.almevio.everglow.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.almevio.everglow.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for
     * refreshPlaylistAdapter to scroll back to; with a playlist it also stores the playback state
     * name and current index. With row 3 half hidden and row 4 fully shown, 4 is stored.
     */
    private void savePlaybackState( ) {
        if ( layoutManager != null ) {
            int topIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( topIdx == -1 )
                topIdx = 0;
            // Save current list position & track
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE );
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {

                    ed.putInt("listIndex", topIdx);

                    if (playlist != null) {
                        // playbackState must be non-null, because its name is stored.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Holding the playlist is enough: a paused or stopped service still counts when its playlist
     * isSameAs this one, and a null playlist or service gives false.
     */
    private boolean isPlayingThisPlaylist( ) {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

}
