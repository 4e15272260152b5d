/*
 * An IntentService that handles one intent at a time on its worker thread. It reads the item, the
 * asset folder and the sound type from extras, then copies the audio bytes from an asset or over
 * HTTP into the matching public directory. It then replaces any media-store row for that path and
 * sets the new row as the default for the type. Every intent ends in exactly one broadcast, whose
 * action becomes ERROR when any step throws.
 */
package com.veltafen.hosni;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public folder for its sound type, registers it with the media store and
 * makes it the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra keys and broadcast actions; senders and receivers must use the same full
     * strings.
     */
    private static final String PREFIX = "com.veltafen.hosni.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as success; the catch switches it to ERROR, and the broadcast below is sent
        // either way.
        String action = PREFIX + "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // Any type other than TYPE_NOTIFICATION or TYPE_ALARM is written to the ringtones
            // folder.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file is named after the URI's last path segment, so items with the same file
            // name share one target, which FileOutputStream overwrites.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name);

            InputStream in;
            HttpURLConnection connection = null;
            // Asset paths are relative to the folder when one is given: folder "tones" and uri
            // "a.mp3" open "tones/a.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else {
                // Other items are fetched over HTTP; an error response makes getInputStream throw,
                // which ends in the ERROR broadcast.
                connection = (HttpURLConnection)new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // An earlier copy of the same file is replaced, not listed twice.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            // insert can return null; the default then points at the plain file URI instead.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri != null ? uri : Uri.fromFile(file));
        } catch (Exception e) {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }
}
