/*
 * doInBackground makes no network access at all; it only records params[0] as the URI reported to
 * the listener with the empty info.
 */
package com.veltafen.hosni;

/**
 * A remote file carries no stream data: the task reports ShoutcastInfo.empty(), so the screen
 * shows the item's own title and description.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        uri = params[0];
        return ShoutcastInfo.empty();
    }
}
