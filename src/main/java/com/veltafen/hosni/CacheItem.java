/*
 * Plain mutable record of one cache entry, written field by field by AudioCacheMap and by its
 * stream and parcel formats.
 */
package com.veltafen.hosni;

/**
 * One cached audio file: where it is stored, whether it is fully downloaded, its status and its
 * saved playback progress.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean downloaded;
    public ItemStatus status = ItemStatus.NONE;
    public int progress;

    /** An item with no path, not downloaded, status NONE and no progress. */
    public static CacheItem empty() {
        // A new instance each time, so callers may change it without affecting any other item.
        return new CacheItem();
    }
}
