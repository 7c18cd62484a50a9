/*
 * Wraps another DownloadListener and passes each of the six callbacks on to it unchanged, doing
 * nothing when the wrapped listener is null. Subclasses can override single callbacks and call
 * super to keep the forwarding.
 */
package com.quaviro.sled.download;

public class ForwardDownloadListener extends DownloadListener {

    /**
     * May be null; every forwarding method checks it before calling.
     */
    protected DownloadListener downloadListener;

    public ForwardDownloadListener(final DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void downloadStart() {
        if(downloadListener != null)
            downloadListener.downloadStart();
    }

    @Override
    public void downloadUpdate(int progress) {
        if(downloadListener != null)
            downloadListener.downloadUpdate(progress);
    }

    @Override
    public void downloadSuccess() {
        if(downloadListener != null)
            downloadListener.downloadSuccess();
    }

    @Override
    public void downloadFail() {
        if(downloadListener != null)
            downloadListener.downloadFail();
    }

    @Override
    public void downloadCancel() {
        if(downloadListener != null)
            downloadListener.downloadCancel();
    }

    @Override
    public void downloadFinish() {
        if(downloadListener != null)
            downloadListener.downloadFinish();
    }
}
