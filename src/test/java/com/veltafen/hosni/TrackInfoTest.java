/*
 * Robolectric tests drive the playlist screen's context and options menus and check the info
 * dialog, the shared text and the set-as-sound flow. Each test launches the screen and waits for
 * its adapter. It then picks actions through select(group, position), where the group chooses the
 * action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and the position chooses the
 * track. Results are read back from Robolectric shadows: the latest dialog, the queues of started
 * activities and services, toasts and broadcasts. A loopback HTTP server answers the status
 * request in the live-stream tests, and tearDown stops it.
 */
package com.veltafen.hosni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Track info, sharing and setting a track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected share text for track 2, its title followed by its URI; the port matches the default
     * of StandInServer.
     */
    private static final String REMOTE = "Remote tone http://localhost:8765/files/remote_tone.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio169230 screen;
    private HttpServer server;
    /**
     * Written by the test thread and read on the HTTP server's thread, so it is volatile for
     * visibility.
     */
    private volatile String body;
    /**
     * Set from the fake provider's insert, which may run on the ringtone service's thread rather
     * than the test thread.
     */
    private volatile ContentValues inserted;

    @Before
    public void setUp() {
        screen = AppHost.launch(Audio169230.class).get();
        // The playlist loads asynchronously, and item() needs the adapter, so every test waits up
        // to ten seconds for it.
        assertTrue(AppHost.waitFor(() -> screen.playlistView.getAdapter() != null, 10000));
    }

    @After
    public void tearDown() {
        // Only tests that called serve() have a server; stopping it frees the port before the next
        // test.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsLiveStreamStatus() throws IOException {
        // Fields are current, status, peak, max, unique and bitrate, then a title that keeps its
        // own commas. Here that gives 2 listeners, 1 unique, peak 3, max 32, 128 kbps and "Song,
        // live".
        body = "<html><body>2,1,3,32,1,128,Song, live</body></html>";
        item(3).uri = serve() + "/stream";
        select(6, 3);
        // While the status request runs, a progress dialog is shown; infoDialog then waits for the
        // real dialog to replace it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = infoDialog();
        assertEquals("Live stream\n\nSong, live", text(info, R.id.title_text));
        assertEquals("The server's live stream.", text(info, R.id.description_text));
        assertEquals("Server online\nListeners: 2 (1 unique)\nPeak listeners: 3\nMaximum listeners: 32\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void shoutcastStatusParseAndFailures() throws IOException {
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>5,0,7,50,4,64,A, B</body></html>");
        assertArrayEquals(new int[] {5, 0, 7, 50, 4, 64}, new int[] {info.currentListeners, info.serverStatus,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("A, B", info.getStreamTitle());
        // With fewer than seven fields, parse gives the shared empty instance rather than a
        // partial one.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html>1,1,1,1</html>"));
        // A non-number in a numeric field also gives the empty instance.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("1,1,x,4,5,6,T"));
        // A malformed body, then the same stream with its server stopped: the dialog without the status.
        body = "<html>Server busy</html>";
        item(3).uri = serve() + "/stream";
        // The first pass gets a body that does not parse, and the second finds the server stopped
        // by the first pass; both must hide the status view.
        for (int i = 0; i < 2; i++) {
            select(6, 3);
            Dialog dialog = infoDialog();
            assertEquals("Live stream", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();
            server.stop(0);
        }
    }

    @Test
    public void shareSendsListeningText() {
        // With nothing playing, the options-menu share text has no track title, only "Audio".
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio", sent());
        // A context share of the remote track adds its URI after the title.
        select(4, 2);
        assertEquals("Listening to " + REMOTE, sent());
    }

    @Test
    public void listeningTextParts() {
        // While the remote track plays, the options menu shares the service's text and URI.
        screen.onTrackClick(2);
        assertTrue(AppHost.waitFor(() -> AppHost.service(AudioService.class).isPlaying(), 10000));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to " + REMOTE, sent());
        AudioItem low = item(0);
        low.album = "Live";
        low.localizedAlbum = "En vivo";
        // Album parts go in parentheses after the title, joined by ", ", with no URI for this
        // track.
        assertEquals("Listening to Low tone (Live, En vivo)", share(0));
        low.year = "1999";
        assertEquals("Listening to Low tone (Live, En vivo, 1999)", share(0));
        low.album = null;
        // A null album is dropped along with its separator.
        assertEquals("Listening to Low tone (En vivo, 1999)", share(0));
        low.localizedAlbum = "";
        // An empty localized album is dropped the same way as a null one.
        assertEquals("Listening to Low tone (1999)", share(0));
        AudioItem remote = item(2);
        remote.album = "A";
        remote.year = "2000";
        assertEquals("Listening to Remote tone (A, 2000) " + remote.uri, share(2));
        remote.title = "";
        // An empty title drops the parenthesised album and year too, leaving only the URI.
        assertEquals("Listening to " + remote.uri, share(2));
    }

    @Test
    public void setAsRingtoneCopiesTrackAndMakesItDefault() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's fake media store refuses a delete by path and an insert with _data.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "audio/x-wav"; }
            // Records the values and answers with row 7, so the expected default URI below ends in
            // /7.
            public Uri insert(Uri u, ContentValues v) { inserted = v; return Uri.withAppendedPath(u, "7"); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        select(1, 1);
        // The copy and insert happen in SetRingtoneService off the main thread; its RINGTONE_SET
        // broadcast marks completion.
        assertTrue(AppHost.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "com.veltafen.hosni.SetRingtoneService.RINGTONE_SET".equals(i.getAction())), 10000));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "tone_high.wav");
        // The copy in the public Ringtones folder must have the same byte length as the bundled
        // asset.
        assertEquals(app.getAssets().openFd("tone_high.wav").getLength(), copy.length());
        assertEquals(copy.getPath(), inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The inserted row becomes the system default ringtone.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setSoundRefusalsGiveTheirToast() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is not mounted yet, so the notification request is refused with a toast.
        select(2, 0);
        assertEquals("No external storage to set the Notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track 3 is the live stream, which cannot be stored as a sound.
        select(3, 3);
        assertEquals("A live stream cannot be set as the Alarm sound", ShadowToast.getTextOfLatestToast());
        // A device without telephony refuses a ringtone, even with storage mounted and the
        // permission granted.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());
        // None of the three refusals may start the service.
        assertFalse(started(SetRingtoneService.class));
    }

    @Test
    public void permissionChainRefusals() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity activity = shadowOf(screen);
        // With the write-settings app op denied, choosing a sound first asks in an AlertDialog.
        canWrite(false);
        select(2, 0);
        // Declining the dialog must not open the settings screen.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(activity.getNextStartedActivity());
        // Back from the settings screen without the grant: no storage request.
        select(2, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        activity.receiveResult(settings, Activity.RESULT_OK, null);
        // Returning with RESULT_OK while the op is still denied must not go on to the storage
        // permission request.
        assertNull(activity.getLastRequestedPermission());
        select(2, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        // The grant is made while the settings screen is open, so the result callback sees it.
        canWrite(true);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The storage permission request uses request code 2.
        assertEquals(2, activity.getLastRequestedPermission().requestCode);
        // Denying the storage permission ends the chain without starting the service.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(started(SetRingtoneService.class));
    }

    private AudioItem item(int position) {
        // Reads the track straight from the adapter's playlist, so tests can change its fields
        // before acting on it.
        return ((TrackListAdapter) screen.playlistView.getAdapter()).playlist.getItem(position);
    }

    private void select(int group, int position) {
        // The item id carries the track position, and the group id carries the action; assertTrue
        // checks that the screen handled it.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private Dialog infoDialog() {
        // Waits up to ten seconds for a showing dialog that is not the progress dialog.
        assertTrue(AppHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String share(int position) {
        select(4, position);
        return sent();
    }

    private String sent() {
        // Each call takes the next queued activity start, so consecutive calls see consecutive
        // shares.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String serve() throws IOException {
        // Binds loopback on port 0, so the system picks a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only the status path is served; the dialog finds the parsed body there on the stream's
        // host.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Callers append "/stream" to make the live track's URI.
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Sets the WRITE_SETTINGS app op to allowed or errored, which controls whether the app counts
     * as able to write system settings.
     */
    private void canWrite(boolean allowed) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the main-thread work the click posts before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean started(Class<?> service) {
        // Drains the started-service queue until a match, so a later call only sees services
        // started afterwards.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
