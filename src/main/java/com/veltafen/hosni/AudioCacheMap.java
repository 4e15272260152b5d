/*
 * Keeps the download cache state in one HashMap from source uri to CacheItem, shared by every
 * CacheStore method. Writes that may create an entry go through obtainItem. Reads go through
 * getItem, which returns a fresh empty item for unknown uris, so callers never see null. Status
 * changes are reported to the single listener. The map travels between components as a Parcelable
 * and is stored on disk through write and read, which must keep the same field order.
 */
package com.veltafen.hosni;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.veltafen.hosni.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * CacheStore keeping its items in a map by uri. An item appears when it is first given a status
 * or a path; progress and the downloaded flag are set only on items that exist. The listener is
 * not parceled or saved.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are uri strings exactly as given, so two spellings of one address are separate entries.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /**
     * Creates and stores an item the first time a uri is written, so later lookups return that
     * same instance.
     */
    private CacheItem obtainItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets a new empty item, so changing that item does not touch the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // A folder named AudioCache directly under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null)
            item.progress = progress;
    }

    @Override
    public void setItemStatusAt(String uri, int requiredStatus, ItemStatus newStatus) {
        // The status is compared by ordinal. With requiredStatus 2 an item moves only while
        // DOWNLOADING. A missing item counts as NONE (0), so requiredStatus 0 creates it.
        if (getItemStatus(uri).ordinal() == requiredStatus)
            setItemStatus(uri, newStatus);
    }

    @Override
    public void setItemStatus(String uri, ItemStatus status) {
        // The item is created if needed before the listener hears of the change, so the listener
        // can query the new status at once.
        obtainItem(uri).status = status;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public void setItemPath(String uri, String path) {
        obtainItem(uri).path = path;
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        CacheItem item = items.get(uri);
        if (item != null)
            item.downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public ItemStatus getItemStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemName(String uri) {
        // Uses the last name part of the stored path; an item without a path has "" and yields "".
        return new File(getItemPath(uri)).getName();
    }

    /** Names the file after the uri's last path segment, adding "-1", "-2"... until it is unused. */
    @Override
    public String generateItemPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // A leading dot (dot 0), as in ".mp3", is not split, so any suffix goes after the whole
        // name.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++)
            file = new File(getCacheDirectory(), base + "-" + i + extension);
        return file.getPath();
    }

    /**
     * Scans every item, so each candidate path costs one pass over the map.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path))
                return true;
        }
        return false;
    }

    /** Writes the items for read: their count, then uri, path, status name, downloaded, progress. */
    void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow; writeUTF throws an
        // IOException for a string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote. A corrupt stream throws IOException or, for an unknown
     * status, IllegalArgumentException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Without this check a negative count would skip the loop and a damaged file would load as
        // an empty map.
        int count = in.readInt();
        if (count < 0)
            throw new IOException("Negative item count " + count);
        for (int i = 0; i < count; i++) {
            // A repeated uri in the stream reuses its entry, so the last record for it wins.
            CacheItem item = map.obtainItem(in.readUTF());
            item.path = in.readUTF();
            // valueOf throws IllegalArgumentException for a status name this enum lacks.
            item.status = ItemStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Same field order as write, and CREATOR reads it back field by field; downloaded travels
        // as 1 or 0.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the stored size; a zero or negative size gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.obtainItem(in.readString());
                item.path = in.readString();
                item.status = ItemStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
