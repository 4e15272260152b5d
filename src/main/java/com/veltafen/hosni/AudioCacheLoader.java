/*
 * Runs once per request on the IntentService worker thread. It opens the named private app file,
 * decodes it with AudioCacheMap.read and sends the result to receivers in a single broadcast, so
 * callers never block on disk.
 */
package com.veltafen.hosni;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app file FILENAME and broadcasts LOADED with AUDIO_CACHE and
 * FILENAME. A missing file loads as an empty map; a corrupt one gives ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        Intent broadcastIntent = new Intent("com.example.app.AudioCacheLoader.broadcast.LOADED");
        // The try-with-resources closes the stream on every path; openFileInput throws
        // FileNotFoundException before any read when the file was never saved.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            broadcastIntent.putExtra("com.example.app.extra.AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            broadcastIntent.putExtra("com.example.app.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | IllegalArgumentException e) {
            // Only the action changes to ERROR, so that broadcast carries FILENAME but no
            // AUDIO_CACHE; a truncated file ends in an EOFException, which is an IOException.
            broadcastIntent.setAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
