/*
 * Produces track information for asset tracks: the background step only releases the descriptor
 * and returns empty info.
 */
package com.veltafen.hosni;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * An asset carries no stream data: the task closes the descriptor and reports
 * ShoutcastInfo.empty(), so the screen shows the item's own title and description.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        try {
            // Only the first descriptor is used; a failed close is printed and the empty result is
            // still returned.
            params[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ShoutcastInfo.empty();
    }
}
