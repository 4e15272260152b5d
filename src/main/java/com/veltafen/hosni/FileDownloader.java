/*
 * Serves download requests one after another on the IntentService worker thread. Before fetching,
 * it checks the network and whether the target may be overwritten. It then streams the response
 * body to the file while watching the volatile cancelled flag, which onStartCommand can set from
 * the main thread for the uri being fetched. Every outcome is reported by a broadcast built from
 * the request's own extras, so receivers can match it to the request.
 */
package com.veltafen.hosni;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH with an HTTP GET, one request at a time, broadcasting
 * DOWNLOADING at the start and then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Each
 * broadcast carries FROM_URI, TO_PATH and AUTOPLAY. A partial file is deleted.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.example.app.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.app.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.example.app.extra.AUTOPLAY";

    /** Written on the main thread by onStartCommand and read by the copy loop. */
    private volatile String downloadingUri;
    /**
     * Reset at the start of each download, so a cancel meant for an earlier download does not
     * carry over.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so CANCEL stops the download of FROM_URI while it runs on the
     * worker thread; the intent then reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Only the running download can be cancelled. A CANCEL for a request still queued
            // finds another uri, or null, and that request later runs in full.
            if (uri != null && uri.equals(downloadingUri))
                cancelled = true;
        }
        // Every intent is passed on to keep the superclass's queue and stop handling intact;
        // CANCEL reaches onHandleIntent and is dropped there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Fails fast with ERROR, before any DOWNLOADING broadcast, when there is no active
        // connection.
        if (!ConnectionChecker.isConnected()) {
            broadcast(intent, "ERROR", "No network connection");
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Without OVERWRITE an existing file is kept as the download.
        if (!intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        // Set before the DOWNLOADING broadcast, so a CANCEL sent in reply to it matches.
        downloadingUri = intent.getStringExtra(EXTRA_FROM_URI);
        cancelled = false;
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(downloadingUri).openConnection();
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getContentType connects and reads the response headers, so the check runs before any
            // body bytes are copied; for "audio/mpeg; charset=x" the compared value is
            // "audio/mpeg".
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcast(intent, "ERROR", "Unacceptable content type " + type);
                // Returning here creates no file, and finally still disconnects and clears
                // downloadingUri.
                return;
            }
            // FileOutputStream replaces any existing content of the target file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel takes effect after at most one
                // more 8192-byte chunk.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            if (cancelled) {
                // The partial file is removed, so a cancelled download never looks complete.
                file.delete();
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // The file is also removed on failure; the message is the exception's class name and
            // text.
            file.delete();
            broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            // Cleared so that a CANCEL arriving after the download ended matches nothing.
            downloadingUri = null;
        }
    }

    private void broadcast(Intent request, String event, String errorMessage) {
        Intent broadcastIntent = new Intent("com.example.app.FileDownloader.broadcast." + event);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcastIntent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        // AUTOPLAY defaults to false when the request lacks it.
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (errorMessage != null)
            broadcastIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcastIntent);
    }
}
