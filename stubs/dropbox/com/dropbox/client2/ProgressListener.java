/*
 * Stand-in for the maker's fork of the old Dropbox Android SDK (com.dropbox.client2), written from the app's calls:
 * told how far an upload or download has got, at most once per progressInterval() milliseconds.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);

    public long progressInterval() {
        return 500;
    }
}
