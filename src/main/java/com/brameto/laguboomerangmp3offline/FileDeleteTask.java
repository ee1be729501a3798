/*
 * Runs File.delete on a background thread and hands the boolean result to the listener on the main
 * thread, where AsyncTask calls onPostExecute.
 */
package com.brameto.laguboomerangmp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread and reports whether it is
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when the file is missing or cannot be
        // removed, and also when the path is a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener is allowed, in which case the result is dropped.
        if (listener != null)
            listener.onFileDeleted(success);
    }
}
