/*
 * Values are stored by their names, so a stored name that no longer matches a constant cannot be
 * read back with valueOf.
 */
package com.veltafen.hosni;

/**
 * The last playlist operation of the playlist manager and how it ended; stored by name in
 * shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
