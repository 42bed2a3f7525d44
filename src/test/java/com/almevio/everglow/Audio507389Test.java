/*
 * Drives the Audio507389 screen under Robolectric through AppHost. JUnit builds a new instance per
 * test, so every test starts from a new host and a freshly launched screen. Each helper acts on a
 * view, the options menu or a row's context menu and then settles the main looper, or waits in
 * real time with until where the player's threads must run. The assertions then read the views,
 * the one AudioService the host keeps, and Robolectric's shadows. The track info tests register
 * tags for a bundled clip with tagAsset before they pick the menu item. The alarm test feeds the
 * screen the results of the write-settings and storage-permission requests one at a time.
 */
package com.almevio.everglow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio507389Test {
    /**
     * Asset folder of the bundled clips. tagAsset opens its clips through it, and the alarm test
     * reads the expected bytes from it.
     */
    static final String FOLDER = "Audio507389/playlist_947936_495624_507389";

    /**
     * Field initialisers run again for each test: the host resets the broadcast manager and gives
     * tracks ten seconds of media, then the screen is launched and settled before any test body
     * runs.
     */
    final AppHost host = new AppHost();
    ActivityController<Audio507389> screen = host.launch("Audio507389");
    Audio507389 activity = screen.get();

    /**
     * The host caches its service controller by class name, so this is the same AudioService
     * before and after a screen is destroyed or recreated.
     */
    AudioService service() {
        return host.service(AudioService.class);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Child index, not adapter position: the two agree only while the list is unscrolled, as in
     * these tests with three rows.
     */
    View row(int position) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(position);
    }

    /**
     * Settling after the click lets posted messages and any service start it caused run before the
     * caller asserts.
     */
    void tap(int id) {
        view(id).performClick();
        host.settle();
    }

    /**
     * Waits for both conditions, so a track that was already playing does not satisfy the wait
     * before the tapped one starts.
     */
    void playRow(int position, String title) {
        row(position).performClick();
        host.until(() -> service().isPlaying() && text(R.id.track_title).equals(title));
    }

    void select(int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
        host.settle();
    }

    /** The titles of the row's context menu, as a long press opens it. */
    List<String> contextMenu(int position) {
        // The long press shows the context menu as a list dialog, which is then the latest dialog;
        // each adapter item is a MenuItem.
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses the row and picks the context menu's item of that title. */
    void pick(int position, int titleRes) {
        // Looked up by title rather than fixed index, because the menu's items vary (the ringtone
        // entry depends on the phone type).
        int index = contextMenu(position).indexOf(activity.getString(titleRes));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        host.settle();
    }

    /** The ACTION_SEND text of the options menu's Share. */
    String shareText() {
        select(R.id.share);
        // getNextStartedActivity consumes the recorded intent, so each call reads the intent
        // started by its own Share.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Whether the indicator is drawn in the controls' colour (on) rather than the dimmer one. */
    boolean lit(int indicatorId) {
        return ((ImageButton) view(indicatorId)).getColorFilter().equals(((ImageButton) view(R.id.play)).getColorFilter());
    }

    /** Dialog 2, once the lookup shows it. */
    Dialog trackInfoDialog() {
        // Waits for the support-library AlertDialog, which tells dialog 2 apart from the framework
        // AlertDialog of the context menu and from the ProgressDialog shown before it.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Tags for the bundled clip. Robolectric keys a descriptor by the object, and the screen opens
     * its own: keyed by the clip's offset in the app's package, the tags reach it.
     */
    void tagAsset(String file) throws Exception {
        // Both this descriptor and the screen's own one for the same clip have the same start
        // offset, so both map to the key "asset@" plus that offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = activity.getAssets().openFd(FOLDER + "/" + file)) {
            // Built with the same offset and length the screen passes to setDataSource, so the key
            // goes through the transform above.
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
    }

    /**
     * Before anything is played: no track title, Play shown and Pause hidden, and the rows titled
     * in playlist order.
     */
    @Test
    public void opensFromItsLauncherEntryWithItsControlsAndTracks() {
        assertEquals("Evening Songs", activity.getTitle().toString());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        String[] titles = {"Dusk", "Lanterns", "Nightfall"};
        assertEquals(titles.length, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
    }

    @Test
    public void aTapOnATrackPlaysIt() {
        playRow(1, "Lanterns");
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // The total time comes from the 10000 ms every track gets from AppHost, formatted as 0:10.
        assertEquals("0:10", text(R.id.time_total));
    }

    @Test
    public void theControlsAndTheSeekbarDriveThePlayer() {
        playRow(0, "Dusk");
        SeekBar seekBar = view(R.id.seekbar);
        // The x of the middle of the track between the paddings; e.g. width 200 with 10 px padding
        // on each side gives 10 + 180 / 2 = 100.
        float middle = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        // A down and an up at the same point make a tap that moves the thumb there, i.e. about
        // 5000 of the 10000 ms.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 0, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, 0, 0));
        host.settle();
        // The seek reached the player: its position equals the bar's progress, shown as 0:05.
        assertEquals(seekBar.getProgress(), service().getPosition());
        assertEquals("0:05", text(R.id.time_current));
        // Playing on, the time and the seekbar follow the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(seekBar.getProgress() > 6000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

        // Pause is checked right after settling; resuming is awaited with until because the player
        // starts asynchronously.
        tap(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        tap(R.id.play);
        host.until(service()::isPlaying);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // Next moves from Dusk to Lanterns and Prev back, each awaited until that track plays.
        tap(R.id.next);
        host.until(() -> service().isPlaying() && text(R.id.track_title).equals("Lanterns"));
        tap(R.id.prev);
        host.until(() -> service().isPlaying() && text(R.id.track_title).equals("Dusk"));

        // Stop is reached through the options menu; after it the current time reads 0:00 again.
        select(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuReachTheServiceAndOutliveTheScreen() {
        // Both indicators start dimmed, i.e. sequential play and repeat off.
        assertFalse(lit(R.id.indicator_shuffle) || lit(R.id.indicator_repeat));
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        assertTrue(lit(R.id.indicator_shuffle) && lit(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // The screen is fully torn down while the service lives on in the host, so the relaunched
        // screen must read the modes back from the service.
        screen.pause().stop().destroy();
        activity = host.<Audio507389>launch("Audio507389").get();
        assertTrue(lit(R.id.indicator_shuffle) && lit(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theIndicatorsToggleShuffleAndCycleRepeatWithAToast() {
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertTrue(lit(R.id.indicator_shuffle));
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertFalse(lit(R.id.indicator_shuffle));

        // Starting from OFF, each tap steps repeat to ONE_TRACK, then ALL_TRACKS, then OFF, each
        // with its own toast; the indicator is lit for every mode except OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getPlaylist().repeatMode);
            assertEquals(modes[i] != Playlist.RepeatMode.OFF, lit(R.id.indicator_repeat));
        }
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheAppsName() {
        // With nothing played the text names the app; after playing Nightfall it names that track.
        assertEquals("Listening to Everglow", shareText());
        playRow(2, "Nightfall");
        assertEquals("Listening to Nightfall", shareText());
    }

    @Test
    public void trackInfoShowsProgressThenTheClipsTags() throws Exception {
        // Tags are registered before the pick so the lookup that the pick starts finds them.
        tagAsset("lanterns.wav");
        pick(1, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        // Dialog 3 came between the context menu and dialog 2.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        assertEquals("Lanterns", text(info, R.id.title_text));
        assertEquals("The Artist", text(info, R.id.artist_text));
        assertEquals("The Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("Lights coming on along the river", text(info, R.id.description_text));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheScreensState() throws Exception {
        // Plays Dusk and opens its track info, so both the player state and the dialog are in
        // place when the screen is recreated.
        tagAsset("dusk.wav");
        playRow(0, "Dusk");
        pick(0, R.string.audio_context_menu_track_info);
        trackInfoDialog();

        // recreate builds a new activity in the same controller; the field must be reassigned or
        // the helpers would keep reading the destroyed one.
        screen.recreate();
        activity = screen.get();
        // Settling lets the new screen bind to the player and pick up its state before the checks.
        host.settle();
        // Robolectric's showDialog keeps no managed dialogs to restore: this does what the
        // framework does for the dialog that was showing.
        activity.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Dusk", text(info, R.id.title_text));
        assertEquals("The Artist", text(info, R.id.artist_text));
        // The playing track's title and the Pause button survive the recreation.
        assertEquals("Dusk", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void alarmSoundAsksForSettingsAndStorageThenSetsTheAlarm() throws Exception {
        // Starts with external storage mounted and write-settings refused, so the first thing the
        // screen asks for is the settings permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Registered before acting, so the ringtone-set broadcast arrives while it listens.
        Broadcasts broadcasts = new Broadcasts(host, SetRingtoneService.RINGTONE_SET_BROADCAST);

        pick(0, R.string.audio_context_menu_alarm_sound);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button started the write-settings screen for a result, addressed to this
        // app's package.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // The user allows it there and comes back; then allows the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(storage);
        // Robolectric does not answer a permission request on its own: the test delivers the
        // answer with the screen's own request code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        broadcasts.await(SetRingtoneService.RINGTONE_SET_BROADCAST);

        // The default alarm's content must equal the bytes of the clip of row 0, dusk.wav.
        InputStream alarm = activity.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertArrayEquals(SetRingtoneServiceTest.read(activity.getAssets().open(FOLDER + "/dusk.wav")), SetRingtoneServiceTest.read(alarm));
    }

    @Test
    public void aDeviceWithoutAPhoneRadioIsNotOfferedTheRingtone() {
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        // With a GSM phone the ringtone entry is offered; the menu is dismissed so the next long
        // press shows a fresh dialog.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(contextMenu(0).contains(activity.getString(R.string.audio_context_menu_ringtone)));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> menu = contextMenu(0);
        assertTrue(menu.contains(activity.getString(R.string.audio_context_menu_alarm_sound)));
        assertFalse(menu.contains(activity.getString(R.string.audio_context_menu_ringtone)));
    }
}
