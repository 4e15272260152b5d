/*
 * Drives AudioCacheService through its intents against a local HttpServer on a free loopback port,
 * then polls item status, broadcasts and files on disk. Action, extra and broadcast names are
 * built from the P prefix. Each test gets a fresh server, stopped afterwards. The send helper
 * starts the service and runs the main looper once, so AppHost has created the service and
 * delivered the intent before the instance is returned. Polled waits are bounded by W and end as
 * soon as their condition holds.
 */
package com.veltafen.hosni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.veltafen.hosni.CacheItem.ItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/** The audio cache (issue 5): AudioCacheService with its downloader, saver, loader and the screen. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.example.app.";
    /**
     * Upper bound, in ms, for each polled wait.
     */
    private static final long W = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    /** Serves 4000 bytes of audio/wav, of text/html for *.html, and /slow* in chunks every 20 ms. */
    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets the slow response keep streaming while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            // A length of 0 makes the response chunked. /slow* paths stream 500 chunks of 4000
            // bytes, 20 ms apart, for about 10 s with no declared length; every other path sends
            // exactly 4000 bytes.
            ex.sendResponseHeaders(200, slow ? 0 : 4000);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < (slow ? 500 : 1); i++) {
                    out.write(new byte[4000]);
                    out.flush();
                    Thread.sleep(slow ? 20 : 0);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Sends action to AudioCacheService with arg as FROM_URI and FILENAME, and returns the service. */
    private AudioCacheService send(String action, String arg) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // The same arg serves as both URI and file name, so one helper covers download, delete,
        // save and load. A null arg leaves both extras null.
        app.startService(intent.putExtra(P + "extra.FROM_URI", arg).putExtra(P + "extra.FILENAME", arg));
        // One idle runs AppHost's posted start, so the instance returned is the one that handled
        // this intent.
        shadowOf(Looper.getMainLooper()).idle();
        return AppHost.service(AudioCacheService.class);
    }

    private static boolean await(AudioCacheService s, String uri, ItemStatus status) {
        // Static because it touches no test state; it gives up after W ms.
        return AppHost.waitFor(() -> s.getItemStatus(uri) == status, W);
    }

    /** The last AudioCache broadcast of the action, or null. */
    private Intent sent(String action) {
        Intent last = null;
        // Scans every recorded broadcast and keeps the last match, so a repeated broadcast yields
        // its latest intent; clearBroadcastIntents resets the list.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast." + action).equals(i.getAction()))
                last = i;
        }
        return last;
    }

    private static File plant(AudioCacheService s, String uri, boolean withFile) throws IOException {
        // Marks uri as downloaded at the path the service itself would generate, with no network
        // access. withFile false leaves a cache entry whose file does not exist.
        File file = new File(s.generateItemPath(uri));
        s.setItemPath(uri, file.getPath());
        s.setItemDownloaded(uri, true);
        if (withFile) {
            file.getParentFile().mkdirs();
            // createNewFile returns false if the file already exists, so planting the same uri
            // twice with a file requires the first file to be gone.
            assertTrue(file.createNewFile());
        }
        return file;
    }

    @Test
    public void downloadThenAlreadyInCache() {
        String uri = base + "a.wav";
        AudioCacheService s = send("DOWNLOAD", uri);
        assertTrue(await(s, uri, ItemStatus.DOWNLOADED));
        File file = new File(s.getItemPath(uri));
        assertTrue(s.isCached(uri));
        assertEquals(4000, file.length());
        assertEquals(s.getCacheDirectory(), file.getParent());
        // A second DOWNLOAD of a cached uri reports ALREADY_IN_CACHE with the existing path and
        // sets the status to READY instead of fetching again.
        send("DOWNLOAD", uri);
        assertEquals(file.getPath(), sent("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(ItemStatus.READY, s.getItemStatus(uri));
    }

    @Test
    public void deleteRemovesFile() throws IOException {
        String uri = base + "a.wav";
        // START with no extras only brings the service up, so an item can be planted into it.
        File file = plant(send("START", null), uri, true);
        AudioCacheService s = send("DELETE", uri);
        assertTrue(AppHost.waitFor(() -> sent("DELETED") != null, W));
        assertFalse(file.exists());
        assertFalse(s.isCached(uri));
        assertEquals(ItemStatus.READY, s.getItemStatus(uri));
        // A delete that ends after the service is destroyed still reports it.
        File again = plant(s, uri, true);
        // The delete is still in progress when onDestroy runs. Clearing broadcasts first ensures
        // that the DELETED found afterwards comes from this delete.
        assertTrue(s.deleteItem(uri));
        s.onDestroy();
        shadowOf(app).clearBroadcastIntents();
        assertTrue(AppHost.waitFor(() -> sent("DELETED") != null, W));
        assertFalse(again.exists());
    }

    @Test
    public void saveThenLoadReplacesMap() {
        AudioCacheService s = send("START", null);
        s.setItemPath("a", "/a");
        s.setItemDownloaded("a", true);
        send("SAVE_CACHE", "t.dat");
        assertTrue(AppHost.waitFor(() -> sent("SAVED") != null, W));
        // b is added after the save, so a load that replaces the map, rather than merging into it,
        // drops b.
        s.setItemPath("b", "/b");
        send("LOAD_CACHE", "t.dat");
        // loadedFileName changes only when the load result has been applied, which makes it the
        // signal for completion.
        assertTrue(AppHost.waitFor(() -> "t.dat".equals(s.loadedFileName), W));
        assertTrue(s.isCached("a"));
        assertEquals("/a", s.getItemPath("a"));
        assertFalse(s.hasItem("b"));
        // Setting a status broadcasts STATUS_CHANGE carrying the enum's name.
        s.setItemStatus("a", ItemStatus.READY);
        assertEquals("READY", sent("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void cancelDuringSlowDownload() {
        String uri = base + "slow.wav";
        // The /slow path streams for about 10 s, leaving time to cancel in the middle of the
        // transfer.
        AudioCacheService s = send("DOWNLOAD", uri);
        File file = new File(s.getItemPath(uri));
        // Waiting for bytes on disk makes the cancel land during the transfer, not before it
        // starts.
        assertTrue(AppHost.waitFor(() -> file.length() > 0 && s.getItemStatus(uri) == ItemStatus.DOWNLOADING, W));
        // The cancel goes straight to FileDownloader, keyed by the same URI. The service must turn
        // it into CANCELLED and remove the partial file.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        app.startService(cancel.putExtra(P + "extra.FROM_URI", uri));
        assertTrue(await(s, uri, ItemStatus.CANCELLED));
        assertFalse(file.exists());
    }

    @Test
    public void screenLoadsCacheAndRefreshReconciles() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String remote = "http://localhost:8765/files/remote_tone.wav";
        File low = new File(app.getFilesDir(), "low.wav");
        assertTrue(low.createNewFile());
        AudioCacheMap map = new AudioCacheMap();
        map.setItemPath("tone_low.wav", low.getPath());
        map.setItemDownloaded("tone_low.wav", true);
        // A PLAYING status saved to disk must come back as STOPPED after the reconcile.
        map.setItemStatus("tone_high.wav", ItemStatus.PLAYING);
        // Marked downloaded but pointing at a file that does not exist, so the reconcile drops it,
        // while tone_low.wav points at a real file and stays cached.
        map.setItemPath(remote, low.getPath() + ".gone");
        map.setItemDownloaded(remote, true);
        // Written under the file name the screen loads from, before the service or screen exists.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio169230_cache.dat", 0))) {
            map.write(out);
        }
        // Started, the service outlives the screen's binding, as the refresh on a new binding needs.
        AudioCacheService s = send("START", null);
        ActivityController<Audio169230> screen = AppHost.launch(Audio169230.class);
        assertTrue(AppHost.waitFor(() -> "Audio169230_cache.dat".equals(s.loadedFileName), W));
        assertTrue(s.hasItem(remote));
        // Cycling the lifecycle rebinds the screen to the service, which is still running; the new
        // binding starts the refresh that reconciles the map.
        screen.pause().stop().restart().start().resume();
        assertTrue(AppHost.waitFor(() -> !s.isCached(remote), W));
        assertTrue(s.isCached("tone_low.wav"));
        assertEquals(ItemStatus.STOPPED, s.getItemStatus("tone_high.wav"));
    }

    @Test
    public void contextMenuDownloadsDeletesAndPlays() {
        Audio169230 screen = AppHost.launch(Audio169230.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The shipped playlist has four tracks.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, W));
        Playlist playlist = ((TrackListAdapter) list.getAdapter()).playlist;
        String uri = base + "remote.wav";
        // Row 2 is pointed at the local server, so its download succeeds without outside access.
        playlist.getItem(2).uri = uri;
        AudioCacheService s = AppHost.service(AudioCacheService.class);
        menu(screen, 12, 2);
        // QUEUED is set at once, before the download thread runs.
        assertEquals(ItemStatus.QUEUED, s.getItemStatus(uri));
        assertTrue(await(s, uri, ItemStatus.DOWNLOADED));
        File file = new File(s.getItemPath(uri));
        assertTrue(file.exists());
        menu(screen, 19, 2);
        assertTrue(AppHost.waitFor(() -> !file.exists() && !s.isCached(uri), W));
        menu(screen, 14, 2);
        AudioService player = AppHost.service(AudioService.class);
        assertTrue(AppHost.waitFor(player::isPlaying, W));
        assertEquals(uri, player.getCurrentItem().uri);
    }

    private static void menu(Audio169230 screen, int group, int position) {
        // The group id selects the action and the item id carries the row position;
        // onContextItemSelected must report the item as handled.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    @Test
    public void downloadRules() {
        String page = base + "page.html";
        AudioCacheService s = send("DOWNLOAD", page);
        // The .html path is served as text/html, which ends the download in ERROR, leaves no file
        // behind and broadcasts ERROR.
        assertTrue(await(s, page, ItemStatus.ERROR));
        assertFalse(new File(s.getItemPath(page)).exists());
        assertNotNull(sent("ERROR"));
        // With no active network, requestDownload refuses and adds no item.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String uri = base + "offline.wav";
        assertFalse(s.requestDownload(uri, false, false));
        assertFalse(s.hasItem(uri));
    }

    @Test
    public void deleteOfMissingFileAndForeignResults() throws IOException {
        // Loading sets the service's cache file name to mine.dat, so results for other file names
        // must be ignored.
        AudioCacheService s = send("LOAD_CACHE", "mine.dat");
        assertTrue(AppHost.waitFor(() -> "mine.dat".equals(s.loadedFileName), W));
        String uri = base + "a.wav";
        // Planted without a file. The delete still clears the entry and returns it to READY, and
        // the later check shows that no DELETED is broadcast.
        plant(s, uri, false);
        s.setItemStatus(uri, ItemStatus.DOWNLOADED);
        assertTrue(s.deleteItem(uri));
        assertFalse(s.isCached(uri));
        assertEquals(ItemStatus.READY, s.getItemStatus(uri));
        // These imitate loader and saver results for another file. The service must ignore both,
        // keeping its map and file name and sending no SAVED of its own.
        Intent loaded = new Intent(P + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        app.sendBroadcast(loaded.putExtra(P + "extra.FILENAME", "other.dat")
                .putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap()));
        Intent saved = new Intent(P + "AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT);
        app.sendBroadcast(saved.putExtra(P + "extra.FILENAME", "other.dat"));
        AppHost.settle();
        assertNull(sent("DELETED"));
        assertTrue(s.hasItem(uri));
        assertEquals("mine.dat", s.loadedFileName);
        assertNull(sent("SAVED"));
    }
}
