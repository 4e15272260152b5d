/*
 * Reads the play mode from the default shared preferences under the key PLAY_MODE.
 */
package com.veltafen.hosni;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    /**
     * The stored play mode, STREAM when none is stored.
     */
    public static PlayMode getPlayMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAY_MODE", PlayMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlayMode constant.
        return PlayMode.valueOf(name);
    }
}
