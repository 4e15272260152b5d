/*
 * Owns one MediaPlayer at a time and drives it from start commands. PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT move the shared Playlist's current index and the State field, and every state change is
 * mirrored into playlist.playerState and broadcast. play() releases the old player, announces the
 * new track and prepares asynchronously. onPrepared then starts playback, onCompletion advances or
 * stops, and onError stops and reports. Bound clients read state, position and duration through
 * the getters.
 */
package com.veltafen.hosni;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer: assets through their file descriptor, remote files and
 * live streams from their URL. Clients bind to it for its state and start it with the actions
 * below; it reports through the com.veltafen.hosni.broadcast.* broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.veltafen.hosni.audio.action.";
    private static final String BROADCAST_PREFIX = "com.veltafen.hosni.broadcast.";

    /**
     * Where the next prepared track starts, in milliseconds, while resume is enabled.
     */
    public int resumePosition;
    /**
     * Set through setResumeEnabled; while it is false, resumePosition is ignored.
     */
    private boolean resumeEnabled;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Null whenever nothing is loaded; releasePlayer frees it before a new one is made or the
     * service ends.
     */
    private MediaPlayer player;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (getPlayAction().equals(action)) {
            // A missing index gives -1, which is passed on to the checks below.
            int index = intent.getIntExtra("com.veltafen.hosni.extra.TRACK_INDEX", -1);
            // A paused player on the same track resumes where it stopped instead of preparing the
            // track again.
            if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(State.Playing);
            } else {
                // Any other case, including a different index while paused, prepares the track
                // anew.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // The playlist decides whether a previous track exists; when none exists, current
            // playback is left as it is.
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Starts preparing the track at index; it plays once prepared.
     */
    private void play(int index) {
        // With an invalid index or no playlist, the current player is left untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The previous player is released first, so two tracks never play at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title;
        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        // These broadcasts go out before preparation, so screens show the new title even if
        // preparing then fails.
        sendBroadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.addCategory(Intent.CATEGORY_DEFAULT);
        textChanged.putExtra("com.veltafen.hosni.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(textChanged);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // Asset uris are relative to the playlist folder: folder "audio" and uri "a.mp3"
                // open "audio/a.mp3". An empty or null folder opens the uri as it is.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer no longer needs the asset descriptor once setDataSource returns, so
                // it is closed here.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is announced before prepareAsync, which returns at once and later calls
            // onPrepared or onError.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure is handled like a player error: playback stops and ERROR is
            // broadcast with the track title.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltafen.hosni.extra.STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra("com.veltafen.hosni.extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A zero or negative position starts from the beginning even with resume on.
        if (resumeEnabled && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * An automatic playlist moves on as its repeat mode says (ONE_TRACK stays on the track, which
     * plays again); playback stops at the end of the list unless the playlist repeats all tracks.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.playbackMode == Playlist.PlaybackMode.AUTOMATIC
                && playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stopping first releases the player and broadcasts Stopped before the ERROR message goes
        // out.
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltafen.hosni.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText));
        sendBroadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist to play; it shows this service's state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist's copy of the state is synced at once, so it is correct even before the
            // next change.
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the player holds a prepared track, playing or paused.
     */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** The position in milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() {
        // Guarded by the state because player is null when stopped, and only a prepared player is
        // read.
        return (isPrepared() ? player.getCurrentPosition() : -1);
    }

    /** The duration in milliseconds, -1 when no track is prepared or it has none. */
    public int getDuration() {
        return (isPrepared() ? player.getDuration() : -1);
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // POSITION_CHANGED is sent only when a seek was actually issued.
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.veltafen.hosni.extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults SEQUENTIAL and OFF are reported.
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored while no playlist is set.
            playlist.repeatMode = repeatMode;
        }
    }
}
