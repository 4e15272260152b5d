/*
 * Tests the playlist manager service and Playlist's own logic. The service tests cover building,
 * saving and loading the playlist file around screen launches, cancelling during load and
 * expansion, modes taken from preferences, and file age checks. Progress is read from manager
 * broadcasts counted by action and from readStatus. Helpers take the count before acting and wait
 * for it to grow, so older broadcasts of the same kind cannot satisfy a wait. The tests at the end
 * build four-track playlists in memory to check next and previous moves under repeat and shuffle,
 * and need no service.
 */
package com.veltafen.hosni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.veltafen.hosni.Playlist.AdvanceReason;
import com.veltafen.hosni.Playlist.RepeatMode;
import com.veltafen.hosni.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PM = "com.example.player.Audio169230.PlaylistManager.";
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns every match in broadcast order.
     */
    private List<Intent> intents(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((PM + "broadcast." + action).equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private int sent(String action) {
        return intents(action).size();
    }

    private PlaylistStatus status() {
        return Audio169230_PlaylistManager.readStatus(app);
    }

    private static Playlist shown(Audio169230 screen) {
        return ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Launches the screen and waits until the playlist manager has saved what it shows. */
    private ActivityController<Audio169230> launch(String done) {
        // The count taken before launch means only a new broadcast ends the wait, and the status
        // must also read SAVED.
        int n = sent(done);
        ActivityController<Audio169230> c = AppHost.launch(Audio169230.class);
        assertTrue(AppHost.waitFor(() -> sent(done) > n && status() == PlaylistStatus.SAVED, 5000));
        return c;
    }

    /** Closes the screen and waits until it has saved its playlist. */
    private void finish(ActivityController<Audio169230> c) {
        int n = sent("PLAYLIST_SAVED");
        // Destroying the screen triggers a save, seen as one more PLAYLIST_SAVED.
        c.pause().stop().destroy();
        assertTrue(AppHost.waitFor(() -> sent("PLAYLIST_SAVED") > n, 5000));
    }

    private void setModes(ShuffleMode shuffle, RepeatMode repeat) {
        // These are the preference keys the app reads its modes from; commit writes them
        // synchronously, before the launch reads them.
        app.getSharedPreferences("com.veltafen.hosni.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", shuffle.name()).putString("REPEAT_MODE", repeat.name()).commit();
    }

    @Test
    public void listsShippedTracks() {
        Audio169230 screen = AppHost.launch(Audio169230.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 4, 5000));
        String[] titles = app.getResources().getStringArray(R.array.Audio169230_track_titles);
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
    }

    @Test
    public void expandsAndSavesThenLoadsSavedPlaylist() {
        // On the first launch no saved file exists, so the manager reports NOT_LOADED, expands the
        // shipped tracks and saves them.
        ActivityController<Audio169230> first = launch("PLAYLIST_SAVED");
        assertEquals(1, sent("PLAYLIST_NOT_LOADED"));
        assertEquals(1, sent("PLAYLIST_EXPANDED"));
        assertTrue(app.getFileStreamPath("Audio169230_playlist.json").exists());
        Audio169230 screen = first.get();
        // Turning shuffle on creates a shuffle order. position is set directly to check that it
        // survives a save and load.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        Playlist before = shown(screen);
        before.position = 2;
        List<Integer> order = new ArrayList<>(before.shuffleOrder);
        finish(first);

        // The second launch loads the saved file, so there is no new expansion, and the loaded
        // copy carries position 2 and the same four-entry order.
        Audio169230 again = launch("PLAYLIST_LOADED").get();
        assertEquals(1, sent("PLAYLIST_EXPANDED"));
        Playlist loaded = shown(again);
        assertNotSame(before, loaded);
        assertEquals(2, loaded.position);
        assertEquals(4, order.size());
        assertEquals(order, loaded.shuffleOrder);
    }

    @Test
    public void refreshRebuildsWithProgressAndCancelStopsLoadAndExpansion() throws Exception {
        Audio169230 screen = launch("PLAYLIST_SAVED").get();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        Playlist old = shown(screen);
        // Refresh shows a progress action view until the rebuilt playlist is saved (the second
        // PLAYLIST_SAVED), then clears it.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        assertTrue(AppHost.waitFor(() -> sent("PLAYLIST_SAVED") == 2 && refresh.getActionView() == null, 5000));
        assertNotSame(old, shown(screen));
        assertEquals(4, shown(screen).size());

        // Bound and settled (so the load meets the same instance), the manager outlives CANCEL; its
        // worker waits opening a pipe until the test writes to it.
        app.bindService(new Intent(app, Audio169230_PlaylistManager.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        AppHost.settle();
        File pipe = new File(app.getFilesDir(), "pipe");
        // Opening a FIFO blocks until the other end opens too, so the LOAD worker stays in LOADING
        // until the thread below opens it for writing. The mkfifo command must be available.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        app.startService(load("pipe", 0));
        assertTrue(AppHost.waitFor(() -> status() == PlaylistStatus.LOADING, 5000));
        // A refresh issued while loading starts an expansion, so the CANCEL below meets both
        // tasks.
        screen.onOptionsItemSelected(refresh);
        // Each pending task ends with its own ERROR status, in the order asserted below.
        app.startService(new Intent(PM + "action.CANCEL", null, app, Audio169230_PlaylistManager.class));
        AppHost.settle();
        // Opening the write end releases the blocked reader, and closing at once leaves the file
        // empty.
        new Thread(() -> {
            try {
                new FileOutputStream(pipe).close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertTrue(AppHost.waitFor(() -> refresh.getActionView() == null, 5000));
        List<String> errors = new ArrayList<>();
        for (Intent i : intents("ERROR")) {
            errors.add(i.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The two come from the launch and the first refresh; the cancelled expansion adds none.
        assertEquals(2, sent("PLAYLIST_EXPANDED"));
    }

    @Test
    public void modesFromPreferencesApplyToRebuiltAndLoadedPlaylists() {
        // Modes stored before the first launch apply to the rebuilt playlist. Changed before the
        // second launch, they override the modes in the saved file.
        setModes(ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS);
        ActivityController<Audio169230> first = launch("PLAYLIST_SAVED");
        Playlist p = shown(first.get());
        assertEquals(ShuffleMode.SHUFFLE, p.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, p.repeatMode);
        finish(first);
        setModes(ShuffleMode.SEQUENTIAL, RepeatMode.ONE_TRACK);
        p = shown(launch("PLAYLIST_LOADED").get());
        assertEquals(ShuffleMode.SEQUENTIAL, p.shuffleMode);
        assertEquals(RepeatMode.ONE_TRACK, p.repeatMode);
    }

    private void write(String text) throws IOException {
        try (FileOutputStream out = app.openFileOutput("t.json", 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent load(String file, long maxAge) {
        return new Intent(PM + "action.LOAD", null, app, Audio169230_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private PlaylistStatus loaded(String file, long maxAge) {
        // Any new broadcast ends the wait; the outcome is then read from readStatus.
        int n = shadowOf(app).getBroadcastIntents().size();
        app.startService(load(file, maxAge));
        assertTrue(AppHost.waitFor(() -> shadowOf(app).getBroadcastIntents().size() > n, 5000));
        return status();
    }

    private void writeAged(long age) throws IOException {
        // The timestamp is now minus age, so a positive age lies in the past and a negative one in
        // the future; position is 3.
        write("{\"timestamp\":" + (System.currentTimeMillis() - age) + ",\"folder\":\"\",\"items\":[],"
                + "\"shuffleOrder\":[],\"position\":3,\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                + "\"playbackMode\":\"AUTOMATIC\"}");
    }

    @Test
    public void loadChecksAgeAndReportsMissingOrCorruptFiles() throws IOException {
        // Cleared, so the STALE case can be shown to leave no current playlist.
        Audio169230_PlaylistManager.setCurrentPlaylist(null);
        writeAged(60000);
        // A file 60 s old is STALE under a 30 s maximum and FRESH under 120 s, and a maximum of 0
        // accepts any age.
        assertEquals(PlaylistStatus.STALE, loaded("t.json", 30000));
        assertNull(Audio169230_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, loaded("t.json", 120000));
        assertEquals(3, Audio169230_PlaylistManager.getCurrentPlaylist().position);
        assertEquals(PlaylistStatus.FRESH, loaded("t.json", 0));
        // A timestamp 60 s in the future is STALE even under a 120 s maximum.
        writeAged(-60000);
        assertEquals(PlaylistStatus.STALE, loaded("t.json", 120000));
        assertEquals(PlaylistStatus.NOT_FOUND, loaded("none.json", 0));
        // Truncated JSON gives ERROR_LOADING, and so does an empty file name, rather than
        // NOT_FOUND.
        write("{\"timestamp\":");
        assertEquals(PlaylistStatus.ERROR_LOADING, loaded("t.json", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, loaded("", 0));
    }

    private static Playlist tracks(RepeatMode repeat, ShuffleMode shuffle, Integer... order) {
        String[] s = {"a", "b", "c", "d"};
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "n");
        b.repeatMode = repeat;
        // The fourth track is a LIVE_STREAM. The shuffle order is given explicitly; passing none
        // leaves it empty.
        Playlist p = b.addTracks(s, s, s, new String[] {"AUDIO_FILE", "AUDIO_FILE", "AUDIO_FILE", "LIVE_STREAM"}).build();
        p.shuffleMode = shuffle;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(order));
        return p;
    }

    /** Moves from the given position with next (n, c for a completed track) and previous (p). */
    private static String moves(Playlist p, int from, String steps) {
        p.position = from;
        StringBuilder out = new StringBuilder();
        for (char step : steps.toCharArray()) {
            // Records the new position after each step, or x when the move is refused.
            boolean moved = (step == 'p') ? p.moveToPrevious()
                    : p.moveToNext(step == 'n' ? AdvanceReason.MANUAL : AdvanceReason.TRACK_COMPLETED);
            out.append(moved ? p.position : "x");
        }
        return out.toString();
    }

    @Test
    public void movesNextAndPreviousUnderRepeatAndShuffleModes() {
        // OFF, sequential, from -1: n gives 0, 1, 2 and 3; the completion at the end is refused
        // (x); p gives 2.
        assertEquals("0123x2", moves(tracks(RepeatMode.OFF, ShuffleMode.SEQUENTIAL), -1, "nnnncp"));
        assertEquals("x1", moves(tracks(RepeatMode.OFF, ShuffleMode.SEQUENTIAL), 0, "pn"));
        // ONE_TRACK from 1: a completion replays 1, manual next moves to 2 and 3, and the next
        // after the last track is refused.
        assertEquals("123x", moves(tracks(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL), 1, "cnnn"));
        // ALL_TRACKS wraps: p from 0 gives 3, and n from 3 gives 0.
        assertEquals("30", moves(tracks(RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL), 0, "pn"));
        // Shuffle with order [2,0,3,1] from 2: n follows the order to 0, 3 and 1; past the end it
        // is refused; p steps back to 3.
        assertEquals("031x3", moves(tracks(RepeatMode.OFF, ShuffleMode.SHUFFLE, 2, 0, 3, 1), 2, "nnnnp"));
        // With ALL_TRACKS, n from the last entry of the order (1) wraps to 2, and p wraps back to
        // 1.
        assertEquals("21", moves(tracks(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE, 2, 0, 3, 1), 1, "np"));
        Playlist fresh = tracks(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        // With an empty shuffle order, moveToNext creates one and moves to its first entry.
        assertTrue(fresh.moveToNext(AdvanceReason.MANUAL));
        assertEquals(fresh.shuffleOrder.get(0).intValue(), fresh.position);
        // An empty playlist cannot move.
        assertFalse(new Playlist.PlaylistBuilder("id", "n").build().moveToNext(AdvanceReason.MANUAL));
    }

    @Test
    public void isSameAsComparesIdAndOwnerOnly() {
        Playlist a = tracks(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        Playlist b = new Playlist.PlaylistBuilder("id", "other").build();
        // The names differ but the ids match, so the two are the same; a different id or a
        // different ownerClassName makes them differ, and null never matches.
        assertTrue(a.isSameAs(b));
        assertFalse(a.isSameAs(new Playlist.PlaylistBuilder("id2", "n").build()));
        b.ownerClassName = "Other";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
    }
}
