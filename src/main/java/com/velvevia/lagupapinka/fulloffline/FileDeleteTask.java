/*
 * Runs the deletions on a background thread and reports one combined result on the UI thread
 * through FileDeleteCallback.
 */
package com.velvevia.lagupapinka.fulloffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the UI thread, then tells the callback whether all are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that already doesn't exist counts as deleted; only a failed delete of an
            // existing file makes the result false, and the loop still tries the remaining paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
