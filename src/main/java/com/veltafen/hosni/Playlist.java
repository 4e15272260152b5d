/*
 * Holds a track list with a current index and moves through it in sequential or shuffled order
 * under a repeat mode. PlaylistBuilder makes playlists from track arrays, and PlaylistFile reads
 * them back from JSON. Both fill a private empty instance, and the public constructor copies a
 * file's data. The navigation methods change position and, in shuffle mode, keep shuffleOrder the
 * same length as items. playerState sits alongside for TrackListAdapter to display, but it is
 * neither copied nor saved.
 */
package com.veltafen.hosni;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position, a play order (sequential or shuffled) and a
 * repeat mode.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track finished playing. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String ownerClassName;
    /** Asset folder of the tracks; "" means the assets root. */
    public String folder = "";
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indices in shuffled play order. */
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    /** Index of the current item, -1 for none. */
    public int position = -1;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
    /**
     * copy() leaves this field out, so a playlist made from a PlaylistFile always starts as
     * Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Private so that only PlaylistBuilder and PlaylistFile create empty instances and fill them.
     */
    private Playlist() {
    }

    /** Builds the playlist read into the file; the context is not needed for that. */
    public Playlist(PlaylistFile file, Context context) {
        // Copies file.data rather than keeping it, so later changes to this playlist's lists do
        // not reach the file's snapshot.
        copy(file.data);
    }

    /**
     * The lists are copied into new ArrayLists, so adding or removing tracks on one playlist
     * leaves the other alone; the AudioItem objects themselves are shared.
     */
    private void copy(Playlist p) {
        id = p.id;
        name = p.name;
        title = p.title;
        author = p.author;
        description = p.description;
        artwork = p.artwork;
        ownerClassName = p.ownerClassName;
        folder = p.folder;
        items = new ArrayList<AudioItem>(p.items);
        shuffleOrder = new ArrayList<Integer>(p.shuffleOrder);
        position = p.position;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        playbackMode = p.playbackMode;
    }

    /** Nothing to prepare: playlists are compared field by field. Kept for callers. */
    public static void prepareComparison() {
    }

    public static boolean isExpandable(Context context) {
        // Decided by the R.bool.playlist_expandable resource, not by the content of any playlist.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Valid indices run from 0 to size()-1; with no items no index is valid, and -1 is never
        // valid.
        return index >= 0 && index < size();
    }

    /** Returns the item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Returns null both for an index out of range and for an item whose uri is null.
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        // No range check: any value is stored, and getCurrentItem then returns null for an index
        // outside the list.
        position = index;
    }

    public boolean isCurrentIndex(int index) {
        // False for position -1 even when index is -1, because the index must first be valid.
        return isValidIndex(index) && index == position;
    }

    /** Same playlist: equal id and owner class. */
    public boolean isSameAs(Playlist other) {
        // Compares only the identity fields, so two instances with different items or positions
        // still count as the same playlist.
        return other != null && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /** Makes a new random play order of all items. */
    public void shuffle() {
        // Builds 0..size()-1 and permutes it, so each item index appears exactly once; an empty
        // playlist gets an empty order.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** True when moves follow shuffleOrder; an order that does not fit the items is made anew. */
    private boolean followsShuffle() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A null order, or one whose length differs from the item count (for example after items
        // change), is rebuilt; an order of the right length is kept as it is.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Moves to the next track in play order. A finished track is repeated under ONE_TRACK; past
     * the last track only ALL_TRACKS wraps to the first.
     * @return false if there is no next track; the position then stays.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Only an automatic advance repeats: it returns true without moving. A manual skip still
        // moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(position)) {
            return true;
        }
        boolean shuffled = followsShuffle();
        // Steps are counted in play order; in shuffle mode that is position's place within
        // shuffleOrder. indexOf gives -1 when position is -1 or absent, so the step is 0, the
        // first track in play order. Example: shuffleOrder [2,0,1] and position 0 give place 1,
        // step 2, and then position 1.
        int step = (shuffled ? shuffleOrder.indexOf(position) : position) + 1;
        // Example: 3 tracks, sequential, position 2 gives step 3. OFF, and ONE_TRACK on a manual
        // skip, return false and keep position; ALL_TRACKS wraps to step 0.
        if (step >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        // In shuffle mode the step is mapped back to an item index through shuffleOrder.
        position = shuffled ? shuffleOrder.get(step) : step;
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first only ALL_TRACKS wraps to the
     * last.
     * @return false if there is no previous track; the position then stays.
     */
    public boolean moveToPrevious() {
        if (size() == 0) {
            return false;
        }
        boolean shuffled = followsShuffle();
        // Position -1 gives step -2, both sequentially and in shuffle mode (indexOf returns -1),
        // so it takes the wrap branch: it returns false unless the mode is ALL_TRACKS.
        int step = (shuffled ? shuffleOrder.indexOf(position) : position) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last step in play order, which in shuffle mode is the last entry of
            // shuffleOrder.
            step = size() - 1;
        }
        position = shuffled ? shuffleOrder.get(step) : step;
        return true;
    }

    /**
     * Builds a playlist from track arrays. build() is cancellable from another thread.
     */
    public static class PlaylistBuilder {
        public enum BuildState { READY, BUILDING, FROM_RESOURCES, DONE, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public String ownerClassName;
        public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Where the tracks come from, such as FROM_RESOURCES; for information only. */
        public BuildState buildState = BuildState.READY;
        /** Progress: READY, BUILDING, then DONE or CANCELLED. */
        public volatile BuildState state = BuildState.READY;
        /**
         * Volatile so that a cancel() from another thread is seen by the loop in addTracks and by
         * the check at the end of build().
         */
        private volatile boolean cancelled;
        /**
         * Collects tracks across addTracks calls; build() copies the list, so tracks added later
         * do not change a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /** The caller sets the id and other fields; the context gives nothing the build needs. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        private static String at(String[] values, int i) {
            // A null or shorter array gives "" for the missing entry; callers only pass indices
            // counting up from 0.
            return (values != null && i < values.length) ? values[i] : "";
        }

        /**
         * Adds one track per file; types hold AudioItem.Type names. Missing titles and
         * descriptions are taken as "".
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = BuildState.BUILDING;
            // Once cancelled, the loop stops before the next track and keeps the tracks added so
            // far. types needs an entry for every file, and an unknown type name throws
            // IllegalArgumentException.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(AudioItem.normalizeUri(files[i]), at(titles, i), at(descriptions, i),
                        null, null, null, AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /** Returns the playlist, or null if cancelled. A SHUFFLE playlist gets a shuffle order. */
        public Playlist build() {
            state = BuildState.BUILDING;
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            p.author = author;
            p.description = description;
            p.artwork = artwork;
            p.ownerClassName = ownerClassName;
            p.items = new ArrayList<AudioItem>(items);
            p.playbackMode = playbackMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            // Checked only after the playlist is made, so a cancel that arrives any time before
            // this line still yields null.
            if (cancelled) {
                return null;
            }
            state = BuildState.DONE;
            return p;
        }

        public void cancel() {
            cancelled = true;
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist saved as JSON (UTF-8) in the app's private files. The player state is not saved.
     */
    public static class PlaylistFile {
        public enum FileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can read progress, or set CANCELLED, while read() runs.
         */
        public volatile FileState state;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        /**
         * The snapshot that read() fills and write() writes. read() replaces it only after every
         * field has parsed, so a failed read leaves the previous data in place.
         */
        private Playlist data = new Playlist();

        public PlaylistFile() {
        }

        /** Takes a snapshot of the playlist to write. */
        public PlaylistFile(Playlist playlist) {
            data.copy(playlist);
        }

        /**
         * Reads the named file.
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or its content is corrupt
         */
        public void read(Context context, String name) throws IOException {
            state = FileState.LOADING;
            try {
                // The buffer is sized from the file's length and filled completely, so the whole
                // file is parsed as one JSON text.
                DataInputStream in = new DataInputStream(context.openFileInput(name));
                byte[] bytes = new byte[(int) context.getFileStreamPath(name).length()];
                try {
                    in.readFully(bytes);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                Playlist p = new Playlist();
                // optString with a null fallback gives null for an absent key, which is how
                // write() leaves out null text fields.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.artwork = json.optString("artwork", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                // Unlike the text fields, these are required: folder, items, each item's type,
                // shuffleOrder, position, the three modes and timestamp. A missing one throws
                // JSONException.
                p.folder = json.getString("folder");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    p.items.add(new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), o.optString("album", null),
                            o.optString("localizedAlbum", null), o.optString("year", null),
                            AudioItem.Type.valueOf(o.getString("type"))));
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
                p.position = json.getInt("position");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
                timestamp = json.getLong("timestamp");
                data = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // Only LOADING becomes DONE, so a state that another thread set during the read, such
            // as CANCELLED, is kept.
            if (state == FileState.LOADING) {
                state = FileState.DONE;
            }
        }

        /** Writes the playlist as JSON, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp is taken before writing and stays in this object even if the write
            // fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : data.items) {
                    // org.json's put removes the key when the value is null, so null fields are
                    // left out of the file; read() turns them back into null.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("localizedAlbum", item.localizedAlbum).put("year", item.year)
                            .put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", data.id).put("name", data.name).put("title", data.title)
                        .put("author", data.author).put("description", data.description)
                        .put("artwork", data.artwork).put("ownerClassName", data.ownerClassName)
                        .put("folder", data.folder).put("items", items)
                        .put("shuffleOrder", new JSONArray(data.shuffleOrder))
                        .put("position", data.position).put("shuffleMode", data.shuffleMode.name())
                        .put("repeatMode", data.repeatMode.name())
                        .put("playbackMode", data.playbackMode.name());
                // The bytes go straight to the caller's stream, which this method does not close.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so that callers of write(), like those of read(), handle only
                // IOException.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
