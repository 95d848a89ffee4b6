/*
 * Runs one file deletion on a background thread and hands the outcome to a listener on the main
 * thread, treating an already missing file as success.
 */
package com.lannerel.guccimane;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports on the main thread
 * whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread with true if the file was deleted or did not exist.
     */
    public interface Listener {
        void onFileDeleted(boolean deleted);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Deletes the file named by the first path. A missing or empty path counts as a failure.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return false;
        }
        File file = new File(paths[0]);
        // delete returns false for a file that is not there, and the exists check then turns that
        // case into success. A file that stays in place is a failure.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onFileDeleted(deleted != null && deleted);
        }
    }
}
