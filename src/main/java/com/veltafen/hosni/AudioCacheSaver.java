/*
 * Runs on the IntentService worker thread. The map arrives as a parcelled extra and is written
 * through AudioCacheMap.write to a private app file. The result is announced by the broadcast's
 * action name.
 */
package com.veltafen.hosni;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME (see AudioCacheMap.write) and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cache = intent.getParcelableExtra("com.example.app.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result = "SAVED";
        // MODE_PRIVATE replaces any existing content of the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR; no error detail is sent, only FILENAME.
        Intent broadcastIntent = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
