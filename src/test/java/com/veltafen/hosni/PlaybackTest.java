/*
 * Checks the playback screen against the AudioService it binds to. The tests drive rows, buttons,
 * the seek bar and menu items, then read the service state and the views. Each test launches
 * through AppHost and waits until four rows exist and the service holds a playlist. Time moves by
 * idling the main looper's virtual clock, and every track lasts AppHost's 1500 ms, so end-of-track
 * and timer effects happen at known points.
 */
package com.veltafen.hosni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** Playback: the track list, the music controls and the AudioService behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackTest {
    private Audio169230 screen;
    private RecyclerView list;
    private AudioService service;

    @Before
    public void setUp() {
        screen = AppHost.launch(Audio169230.class).get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows and the bound service with its playlist arrive at different times, so all of them
        // are awaited together.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 4
                && AppHost.service(AudioService.class) != null
                && AppHost.service(AudioService.class).getPlaylist() != null, 5000));
        service = AppHost.service(AudioService.class);
    }

    private Playlist playlist() {
        return ((TrackListAdapter) list.getAdapter()).playlist;
    }

    private void tap(int row) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Accepting stopped with a current item covers a track that failed to start.
        assertTrue(AppHost.waitFor(() -> service.isPlaying() || service.isStopped() && service.getCurrentItem() != null, 2000));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // idle(0) runs the tasks already due without advancing the clock.
        idle(0);
    }

    private void menu(int id) {
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(id)));
        idle(0);
    }

    private static void idle(int millis) {
        // idleFor advances the looper clock and runs the delayed tasks that fall within it, such
        // as time-label updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void playing(int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        // assertSame requires the current item to be the very instance stored in the playlist.
        assertSame(service.getPlaylist().getItem(index), service.getCurrentItem());
    }

    @Test
    public void tappingRowPlaysItAndTheControlsFollow() {
        tap(1);
        playing(1);
        assertEquals("High tone", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The maximum equals the 1500 ms duration, and 1500 ms shows as 0:01 because seconds are
        // truncated, just as 999 ms shows as 0:00 below.
        assertEquals(1500, seekBar.getMax());
        assertEquals("0:01", text(R.id.time_total));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void playPausePreviousNextAndTheCursorOfAnotherPlaylist() {
        tap(0);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        playing(0);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        click(R.id.next);
        playing(1);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        playing(0);

        Playlist other = new Playlist.PlaylistBuilder("other", "Other")
                .addTracks(new String[] {"tone_high.wav"}, null, null, new String[] {"AUDIO_FILE"}).build();
        // Once the service holds another playlist, prev and next move only the screen's own
        // cursor, without playing, and other stays at -1. Play then hands the screen's playlist
        // back to the service and plays index 0.
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(1, playlist().getCurrentIndex());
        assertSame(playlist().getItem(0), service.getCurrentItem());
        assertEquals(-1, other.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, playlist().getCurrentIndex());
        assertSame(other, service.getPlaylist());
        click(R.id.play);
        assertSame(playlist(), service.getPlaylist());
        playing(0);
    }

    @Test
    public void draggingTheSeekBarSeeksAndPausedTimeBlinks() {
        tap(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        idle(0);
        assertTrue(service.getCurrentPosition() >= 1200);
        assertEquals(1200, seekBar.getProgress());
        click(R.id.pause);
        // While paused, the current-time label blinks: shown at once, hidden at 500 ms, shown
        // again at 1000 ms. After play it stays shown.
        assertTrue(shown(R.id.time_current));
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        idle(500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItems() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each click advances the repeat mode one step, from OFF to ONE_TRACK to ALL_TRACKS and
        // back to OFF, with one toast per click.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist().repeatMode);
        }

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist().repeatMode);
        menu(R.id.repeat_mode_all);
        // Unlike menu(), this does not assert that the item was handled and does not idle.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        tap(0);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        click(R.id.next);
        // Under shuffle with ALL_TRACKS, next follows shuffleOrder. For example, with order
        // [2,0,3,1] and track 0 playing, indexOf(0) is 1, so next plays order.get(2), which is 3;
        // the modulo wraps after the last entry.
        playing(order.get((order.indexOf(0) + 1) % 4));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void stopMenuItemStopsPlayback() {
        tap(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        menu(R.id.repeat_mode_single);
        tap(1);
        // 1600 ms passes the 1500 ms end of the track, so exactly one completion happens.
        // ONE_TRACK replays track 1, OFF then advances to 2, OFF at the last track stops on index
        // 3, and ALL_TRACKS wraps to 0.
        idle(1600);
        playing(1);
        menu(R.id.repeat_mode_off);
        idle(1600);
        playing(2);
        tap(3);
        idle(1600);
        assertTrue(service.isStopped());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        menu(R.id.repeat_mode_all);
        tap(3);
        idle(1600);
        playing(0);
    }

    @Test
    public void screenShowsTheServiceBroadcastsAndErrors() {
        // Setting row 2's data source throws, so playing it fails and the title shows the error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist().getItem(2).uri), new IOException("gone"));
        tap(2);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote tone", text(R.id.track_title));
        // A text-changed broadcast with no text resets the title to No track.
        screen.sendBroadcast(new Intent("com.veltafen.hosni.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        assertEquals("No track", text(R.id.track_title));
        // After the service switches to another, empty playlist, an ERROR broadcast must leave the
        // title unchanged.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        screen.sendBroadcast(new Intent("com.veltafen.hosni.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.veltafen.hosni.extra.ERROR_MESSAGE", "other"));
        idle(0);
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeFormat() {
        // Seconds are truncated, and the hour field appears only from 3600000 ms. For example,
        // 36069000 ms is 10 h, 1 min and 9 s.
        assertEquals("0:00", TimeFormat.formatMillis(999));
        assertEquals("0:59", TimeFormat.formatMillis(59999));
        assertEquals("1:05", TimeFormat.formatMillis(65000));
        assertEquals("59:59", TimeFormat.formatMillis(3599999));
        assertEquals("1:00:00", TimeFormat.formatMillis(3600000));
        assertEquals("10:01:09", TimeFormat.formatMillis(36069000));
    }
}
