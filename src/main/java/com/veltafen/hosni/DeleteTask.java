/*
 * Runs one file deletion on a background thread and hands the outcome to a callback on the UI
 * thread.
 */
package com.veltafen.hosni;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the UI thread and reports the result on it. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means the file was absent or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
