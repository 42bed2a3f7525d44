/*
 * Robolectric tests for AudioService playback. The service is built with a START intent, its
 * instance is taken from the binder, and it is given a two-track Playlist whose URLs
 * ShadowMediaPlayer knows as 10-second media. Commands go through send, which starts the service
 * with an action and an optional track index and then idles the main looper so that posted work
 * and broadcasts run. The tests check state, the current index, the now-playing text, position and
 * broadcasts, repeat at the end of a track, prepare errors, and playing a playlist loaded through
 * a manager's PendingIntent.
 */
package com.almevio.everglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These URLs are never fetched; ShadowMediaPlayer answers for them from addMediaInfo.
     */
    static final String A = "http://localhost:8765/a.mp3";
    static final String B = "http://localhost:8765/b.mp3";

    Context context;
    Broadcasts broadcasts;
    ServiceController<AudioService> controller;
    AudioService service;
    Playlist playlist;
    int startId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        broadcasts = new Broadcasts(new AppHost(), "com.almevio.everglow.broadcast.STATE_CHANGED",
                "com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.almevio.everglow.broadcast.POSITION_CHANGED",
                "com.almevio.everglow.broadcast.ERROR");
        // The duration is 10000 ms and the preparation delay is 0, so prepare completes without
        // waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Intent bind = new Intent("com.almevio.everglow.audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The binder's serviceRef gives the service object, so the tests can call it directly as
        // well as send it intents.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceRef.get();
        playlist = new Playlist.PlaylistBuilder(context).addTracks(new String[] {A, B}, new String[] {"Track A", "Track B"},
                new String[] {"", ""}, new String[] {"file", "file"}).build();
        // The last test's play intent passes this id as PLAYLIST_ID.
        playlist.id = "com.almevio.everglow.Audio507389";
    }

    void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves out TRACK_INDEX, for actions that act on the current track.
        if (index >= 0) {
            intent.putExtra("com.almevio.everglow.extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling runs what the command posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void play(int index) {
        // The playlist is set again before each play, so the index always refers to it.
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
    }

    @Test
    public void playsATrackOfThePlaylistByIndex() {
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(broadcasts.received.stream().anyMatch(i -> "Playing".equals(i.getStringExtra("com.almevio.everglow.extra.STATE"))));
        assertEquals("Track B", broadcasts.await("com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.almevio.everglow.extra.NOW_PLAYING_TEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertSame(playlist, service.getPlaylist());
        assertEquals(10000, service.getDuration());
    }

    @Test
    public void pausesResumesStopsAndStepsThroughThePlaylist() {
        play(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        play(0);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // When stopped, the position reads -1.
        assertEquals(-1, service.getPosition());

        // Next works while stopped: it moves to index 1 and updates the now-playing text.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track B", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        // Previous, back at index 0, leaves the service playing.
        assertTrue(service.isPlaying());

        // At the end of the last track, ALL_TRACKS wraps to the first and OFF stops.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        // 10500 ms is just past the 10000 ms track, so its completion is handled within the idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertTrue(service.isStopped());
    }

    @Test
    public void seekToMovesThePosition() {
        play(0);
        // Paused, the position stands where the seek put it.
        send(service.getPauseAction(), -1);
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        assertEquals(4000, broadcasts.await("com.almevio.everglow.broadcast.POSITION_CHANGED").getIntExtra("com.almevio.everglow.extra.SEEK_POSITION", 0));
    }

    @Test
    public void aTrackThatFailsToPrepareIsReported() {
        // Preparing B throws, so play(1) must end stopped, with an ERROR broadcast carrying the
        // exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("unreadable track"));
        play(1);
        assertTrue(broadcasts.await("com.almevio.everglow.broadcast.ERROR").getStringExtra("com.almevio.everglow.extra.ERROR_MESSAGE").contains("unreadable track"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playsATrackOfAPlaylistItLoadsThroughItsManager() throws Exception {
        // The playlist is written to the file the load intent names, so the service can only get
        // it by sending that intent.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio507389_playlist.json");
        Intent load = Audio507389_PlaylistManager.createLoadIntent(context, "Audio507389_playlist.json");
        Intent play = new Intent("com.almevio.everglow.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.almevio.everglow.extra.TRACK_INDEX", 1);
        play.putExtra("com.almevio.everglow.extra.PLAYLIST_ID", playlist.id);
        play.putExtra("com.almevio.everglow.extra.PLAYLIST_MANAGER_PREFIX", Audio507389_PlaylistManager.getBaseIntentName());
        play.putExtra("com.almevio.everglow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        // This test does not use send, so it passes a start id of its own.
        controller.withIntent(play).startCommand(0, 9);
        // The load intent the service sends goes to the manager meanwhile.
        broadcasts.await("com.almevio.everglow.broadcast.NOW_PLAYING_TEXT_CHANGED");
        // Idling after the broadcast lets the remaining posted work run before playback is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Track B", service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
