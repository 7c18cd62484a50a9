/*
 * Base class for transfer progress listeners. Subclasses implement onProgress and may override the
 * empty lifecycle hooks, while progress and progressTransferred track the byte count and limit
 * onProgress to at most one call per intervalMs.
 */
package com.quaviro.sled.util;

public abstract class ProgressListener {
    protected long lastListened = 0;

    protected long intervalMs = 500;

    protected long transferred = 0;

    protected long transferTime;

    public abstract void onProgress(long transferred, long total);

    public void onSuccess() {

    }

    public void onFail() {

    }

    public void onCancel() {

    }

    public void onComplete() {

    }

    public void onSpeed(long speed) {

    }

    public void setOffset(long off) {
        transferred = off;
    }

    public void progress(int len, long total) {
        progressTransferred(transferred + len, total);
    }

    public void progressTransferred(long transferred, long total) {
        this.transferred = transferred;

        long now = System.currentTimeMillis();
        transferTime = (now - lastListened);

        // Example with intervalMs 500: a call 300 ms after the last report only stores the count,
        // while a call 600 ms after reports and resets lastListened. Setting intervalMs to 0
        // reports on every call.
        if (transferTime > intervalMs || intervalMs == 0) {
            lastListened = now;
            onProgress(this.transferred, total);
        }
    }

}
