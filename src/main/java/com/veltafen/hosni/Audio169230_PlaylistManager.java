package com.veltafen.hosni;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.veltafen.hosni.Playlist.PlaylistBuilder;
import com.veltafen.hosni.Playlist.PlaylistBuilder.BuildState;
import com.veltafen.hosni.Playlist.PlaylistFile;
import com.veltafen.hosni.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to operate on an audio playlist as a background task on a worker thread.
 * 
 * Note that operations on Playlist files and objects within this class can exchange messages with 
 * the outside world only through Intents.  If you're trying to expand the playlist, you need to
 * send an intent with the expand action.
 * When the expanding is complete the service will send a "broadcast" intent (one that other
 * components can listen for) with the playlist expanded action.  If you want the playlist
 * to be automatically saved after expanding, include the extra SAVE_AFTER_EXPANDING = true in your
 * intent.  The playlist will be saved to the file indicated by extra FILENAME.
 * 
 * While an operation on a playlist is occuring in the background, the state of the operation
 * is recorded in shared preferences so that it can be read even if the service is closed/reopened.
 */
public class Audio169230_PlaylistManager extends IntentService {
    
    /**
     * Volatile because these fields are written on the main thread by onStartCommand and read on
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // last status saved to preferences
    private volatile PlaylistFile loader;                                   // file being loaded or saved, cancelled from onStartCommand
    private volatile PlaylistBuilder builder;                               // builder used for expanding, cancelled from onStartCommand
    /**
     * Never reset, so once set every later intent handled by this instance is treated as
     * cancelled.
     */
    private volatile boolean cancelled;                                     // true iff cancelled
    /**
     * Static so the playlist outlives each service instance and can be read by other components
     * while the process lives.
     */
    private static Playlist currentPlaylist;                                // the playlist loaded or saved by the service
    
    public Audio169230_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio169230_PlaylistManager");
    }
    
    /**
     * Gets the playlist currently loaded by the PlaylistManager.
     * @return the currently loaded playlist or null if none loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Loads the playlist indicated.
     * @param filename name of internal file containing playlist
     * @param maxAge if > 0 playlist will not be loaded if more than this many milliseconds old
     * @return the loaded playlist or null if not successful 
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the read, so the age does not include the time spent reading.
                long loadTime = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled or failed read saves no status here, so the status stays whatever
                // the caller last saved.
                if (!loader.isCancelled() && loader.state != FileState.FAILED) {
                    long age = loadTime - loader.timestamp;
                    // maxAge <= 0 turns the age check off. A negative age, from a timestamp later
                    // than loadTime, counts as stale. For example, with maxAge 86400000 and a file
                    // saved 90000000 ms before loadTime, the result is STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = new Playlist(loader, this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        saveStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the current playlist operation status from shared preferences.
     * @param context the context whose shared preferences are read
     * @return the playlist operation status (or PlaylistStatus.UNKNOWN if preference not set)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the preference file name and the "STATUS" key in saveStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.example.player.Audio169230.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }
    
    /**
     * Sets the current playlist without saving it.
     * @param playlist the playlist to set or null to clear it
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * saves the provided playlist to the indicated file.  if the playlist is null or fileName is null or empty, sends error broadcast instead of saving.
     * @param playlist the playlist to save
     * @param filename that indicates where to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected before any file is opened, so an empty name never creates a file.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        
        saveStatus(PlaylistStatus.SAVING);
        this.loader = new PlaylistFile(playlist);
        try {
            if (loader != null) {
                loader.state = FileState.SAVING;
                DataOutputStream out = null;
                try {
                    // create an output stream to write internal file - replaces the file if it already exists
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    loader.write(out);
                    loader.state = FileState.DONE;
                } catch (IOException e) {
                    loader.state = FileState.FAILED;
                    throw e; 
                }
                finally {
                    // A flush or close failure is rethrown to the outer catch, so it reports
                    // ERROR_SAVING even though the write itself finished. A failed flush still closes.
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                
                saveStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            }
            // On success this return skips the error reporting below; only an IOException reaches
            // it.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
    
    /**
     * Saves the current playlist operation status to shared preferences.
     * @param status the status to save
     */
    private void saveStatus(PlaylistStatus status) {
        // The field is updated before the preference write so sendErrorBroadcast reports this
        // status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.example.player.Audio169230.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends a broadcast to indicate an error in the PlaylistManager.
     * @param filename the name of the file on which an error occurred or null if not file-specific
     * @param playlistId the playlistId of the playlist on which the error occurred or null if not playlist-specific
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audio169230.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers save the matching status first and then send the
        // error.
        intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);            
        }
        sendBroadcast(intent);
    }
    
    /**
     * Checks whether the PlaylistManager is expanding a playlist.
     * @return true iff the PlaylistManager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks whether the PlaylistManager is loading or expanding a playlist.
     * @return true iff the PlaylistManager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the PlaylistManager is saving or expanding a playlist.
     * @return true iff the PlaylistManager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A load or save in progress is marked cancelled unless the status is SAVING, so a running
        // save is not flagged as cancelled.
        if ((((status != PlaylistStatus.SAVING) && (loader != null)) && ((loader.state == FileState.LOADING) || (loader.state == FileState.SAVING))) ) {
            loader.state = FileState.CANCELLED;
        }
        if ((builder != null) && ((builder.state == BuildState.READY) ||  (builder.state == BuildState.BUILDING))) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.player.Audio169230.PlaylistManager.action.LOAD".equals(action)) {
                // Saved before the filename is validated, so readers briefly see LOADING even for
                // a request that fails at once.
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver of PLAYLIST_LOADED already sees the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.example.player.Audio169230.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a concurrent setCurrentPlaylist cannot change
                // which playlist gets expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // 0 is not a valid resource ID, so all four array IDs must be supplied for
                    // getStringArray to succeed.
                    final int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    Playlist expanded = null;
                    if (cancelled) {
                        expanded = null;
                    }
                    else {
                        if (playlist == null) {
                            expanded = null;
                        }
                        else {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                builder = new PlaylistBuilder(playlist.id, playlist.name);
                                if (builder != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descsResId);
                                    final String[] types = resources.getStringArray(typesResId);
                                    builder.title = playlist.title;
                                    builder.author = playlist.author;
                                    builder.description = playlist.description;
                                    builder.artwork = playlist.artwork;
                                    expanded =  builder.
                                                    addTracks(files, titles, descriptions, types).
                                                    build();
                                }
                            }
                        }
                    }
                    // Checked before the null result, so a cancelled request or a build cancelled
                    // part way reports CANCELLED_EXPANDING (once) rather than ERROR_EXPANDING.
                    if (cancelled || ((builder != null) && (builder.isCancelled()))) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (expanded == null) {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (expanded != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.player.Audio169230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(broadcastIntent);
                        // Saving happens after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
                else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ("com.example.player.Audio169230.PlaylistManager.action.SAVE".equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.example.player.Audio169230.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel requests are going to be received via onStartCommand, not here
            }
        }
    }

    /* Note: method will be run on the main thread (not the background thread), so a cancel request
     * takes effect while an operation is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL flips the flags while the
        // worker thread is still busy; the intent then reaches onHandleIntent later, where it does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.player.Audio169230.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = FileState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // onDestroy runs after this and again cancels any load or build still marked as
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
