/*
 * Screens drive playback with PLAY, PAUSE, STOP, NEXT and PREVIOUS intents to onStartCommand, and
 * bound screens call the public methods directly. PLAY either plays an index of the held playlist
 * or, when the intent names a different playlist, fires its load intent and waits. In that case a
 * PlaylistManager's worker thread hands the loaded playlist over through the static running
 * reference. The manager's PLAYLIST_LOADED broadcast then makes the waiting receiver install it
 * and play. Each track goes through prepare, which builds a fresh MediaPlayer, and then
 * onPrepared, which starts it; onCompletion advances to the next track. Every state change is
 * mirrored into the playlist's playbackState and broadcast.
 */
package com.almevio.everglow;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, one at a time, driven by the screens'
 * intents. It holds the very playlist it is given, moves its index and sets its playbackState, and
 * tells the screens what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepare until onPrepared; Stopped is the state both before any track
     * and after an error.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * PLAY, PAUSE, STOP, NEXT and PREVIOUS are appended to this prefix, and broadcast names such
     * as STATE_CHANGED are appended to BROADCAST_PREFIX.
     */
    static final String ACTION_PREFIX = "com.almevio.everglow.audio.action.";
    static final String BROADCAST_PREFIX = "com.almevio.everglow.broadcast.";
    static final String EXTRA_PREFIX = "com.almevio.everglow.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";

    /** The running service, for the PlaylistManagers' hooks. */
    private static volatile AudioService running;

    /**
     * Where the next prepared track starts, in ms; it goes back to 0 once used.
     */
    public int resumePosition;
    /**
     * A one-shot flag: play reads it and sets it back to true on every call, even when no playlist
     * is held.
     */
    private boolean autoResume = true;
    /**
     * This is the object the screen handed over, not a copy, so its index and modes change under
     * the screen as tracks advance.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * This is true only between onPrepared and the next releasePlayer; it guards every use of
     * player that needs a prepared track.
     */
    private boolean prepared;
    private LocalBroadcastManager broadcastManager;

    /** A playlist asked for through PLAYLIST_LOAD_INTENT, with the track to play once it comes. */
    private String awaitedPlaylistId;
    private int awaitedIndex;
    /**
     * The field is written on a manager's worker thread and read on the main thread by the loaded
     * receiver, hence volatile.
     */
    private volatile Playlist handedOver;
    /**
     * The field is non-null only while a playlist load is awaited.
     */
    private BroadcastReceiver loadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here so that handOver can reach this instance; it is cleared first in onDestroy so
        // that late handovers find nothing.
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        // Drop any pending wait so that the receiver does not outlive the service.
        unregisterLoadedReceiver();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The default of -1 is not a valid index, so play falls back to the current track, or
            // the first one when none is current.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Load only when a load intent came and the held playlist is missing, lacks an id, or
            // has another id. When the ids match, for example both "a", the held playlist is
            // played directly.
            if (loadIntent != null && (playlist == null || playlistId == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(loadIntent, playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // If advancing leaves no current item, playCurrentOrStop stops playback.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrentOrStop();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrentOrStop();
            }
        }
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a manager's worker thread; the manager's broadcast that follows plays it. */
    private static void handOver(Playlist playlist) {
        AudioService service = running;
        // Only the playlist awaited by id is taken. After unregisterLoadedReceiver clears
        // awaitedPlaylistId, the equals check fails for every playlist.
        if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
            service.handedOver = playlist;
        }
    }

    private void awaitPlaylist(PendingIntent loadIntent, String playlistId, String managerPrefix, final int index) {
        // Only one wait exists at a time. Clearing handedOver keeps a playlist from an earlier
        // request from being played for this one.
        unregisterLoadedReceiver();
        awaitedPlaylistId = playlistId;
        awaitedIndex = index;
        handedOver = null;
        loadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = handedOver;
                // A PLAYLIST_LOADED that arrives before the handover, or that is for another
                // playlist, is ignored and the receiver keeps waiting.
                if (loaded == null) {
                    return;
                }
                unregisterLoadedReceiver();
                setPlaylist(loaded);
                play(awaitedIndex);
            }
        };
        // The manager prefix picks which manager's broadcast counts; for example, the prefix "p."
        // listens for "p.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is sent so that its broadcast cannot be
        // missed.
        broadcastManager.registerReceiver(loadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The playback state is left as it was; only an ERROR broadcast reports the failure.
            unregisterLoadedReceiver();
            broadcastError(e.toString());
        }
    }

    private void unregisterLoadedReceiver() {
        if (loadedReceiver != null) {
            broadcastManager.unregisterReceiver(loadedReceiver);
            loadedReceiver = null;
            awaitedPlaylistId = null;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist's playbackState is brought into line with the service at once, before
            // any later setState.
            playlist.playbackState = state;
        }
    }

    /**
     * Off, the next PLAY of the paused track starts it again instead of going on where it paused.
     * It is back on after that PLAY.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing a track fetched over the network rather than a bundled one. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** In ms; -1 when no track is ready. */
    public int getPosition() {
        // A player that is not yet prepared, or has been released, reports -1 instead of being
        // queried.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is ready or a live stream has none. */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        // A duration of zero or less, which a live stream gives, is reported as -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        // A seek before the track is prepared is dropped; resumePosition is the way to start a
        // coming track part-way.
        if (prepared) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Plays the track at index, or the current one when index is not in the playlist; the paused
     * current track goes on where it paused.
     */
    private void play(int index) {
        boolean resume = autoResume;
        autoResume = true;
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            // Resuming needs all four conditions: autoResume on, the state Paused, the same index,
            // and a player still prepared. It restarts that same MediaPlayer without preparing it
            // again.
            if (resume && state == PlaybackState.Paused && playlist.isCurrentIndex(index) && prepared) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        prepare(playlist.getCurrentItem());
    }

    private void playCurrentOrStop() {
        if (playlist.getCurrentItem() != null) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void prepare(AudioItem item) {
        // Any earlier player is released first, which also clears prepared. A null item therefore
        // leaves no player, while state and currentItem are left as they were.
        releasePlayer();
        if (item == null) {
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is announced before the text and track-change broadcasts, so screens see the
        // new state first.
        setState(PlaybackState.Preparing);
        Intent changed = broadcast("NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(changed);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "rain" and url "a.mp3" give "rain/a.mp3"; a null or empty
                // folder leaves the url as the asset path.
                String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The position is used by one preparation only; it is cleared whether or not it was
        // applied.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The TRACK_ENDED reason tells the playlist that the track finished on its own, as opposed
        // to the MANUAL advance that NEXT uses.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        playCurrentOrStop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // PAUSE during Preparing is ignored; onPrepared then starts the track anyway.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Stopping twice sends no second STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers must list CATEGORY_DEFAULT in their filters to match, as the filter in
        // awaitPlaylist does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
