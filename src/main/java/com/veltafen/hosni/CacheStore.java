/*
 * Contract for the download cache keyed by source uri. Items are created by writes and read back
 * as empty items when absent. Status changes are pushed to one listener.
 */
package com.veltafen.hosni;

/** Cached audio files, looked up by the uri they were downloaded from. */
public interface CacheStore {

    /** Returns the item of uri, or an empty item when there is none. */
    CacheItem getItem(String uri);

    String getCacheDirectory();

    /**
     * The listener receives every status change made through setItemStatus or setItemStatusAt.
     */
    void setListener(CacheListener listener);

    void setItemProgress(String uri, int progress);

    /** Sets the status of uri to newStatus only when its current status has the ordinal requiredStatus. */
    void setItemStatusAt(String uri, int requiredStatus, CacheItem.ItemStatus newStatus);

    void setItemStatus(String uri, CacheItem.ItemStatus status);

    void setItemPath(String uri, String path);

    void setItemDownloaded(String uri, boolean downloaded);

    boolean hasItem(String uri);

    /** Returns true when uri has an item that is downloaded. */
    boolean isCached(String uri);

    CacheItem.ItemStatus getItemStatus(String uri);

    String getItemPath(String uri);

    /** Returns the file name part of the item's path. */
    String getItemName(String uri);

    /** Returns a path inside the cache directory that no file and no other item uses yet. */
    String generateItemPath(String uri);
}
