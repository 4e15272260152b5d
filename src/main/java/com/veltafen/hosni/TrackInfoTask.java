/*
 * Base for background lookups: subclasses implement doInBackground, record the URI and return a
 * ShoutcastInfo, and onPostExecute passes both to the listener on the UI thread.
 */
package com.veltafen.hosni;

import android.os.AsyncTask;

/**
 * Fetches information about a track in the background and hands it to a listener on the UI
 * thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    public interface Listener {
        void trackInfoReceived(String uri, ShoutcastInfo info);
    }

    /**
     * Held strongly, so the listener stays reachable for as long as the task is.
     */
    private final Listener listener;
    /** The URI the info is fetched for; subclasses set it in doInBackground. */
    protected String uri;

    public TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.trackInfoReceived(uri, info);
    }
}
