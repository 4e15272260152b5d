/*
 * Callback through which a cache store reports each status change of an item.
 */
package com.veltafen.hosni;

/** Told of every status a CacheStore gives an item. */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.ItemStatus status);
}
