/*
 * Single-value enum that PodcastPreferences stores and reads by name under PLAY_MODE.
 */
package com.veltafen.hosni;

/**
 * How the player gets a track: STREAM plays it from its source.
 */
public enum PlayMode {
    STREAM
}
