/*
 * Shows one download's progress in a status-bar notification. downloadStart creates the
 * notification, so it must run before any other callback. downloadUpdate moves the bar, success
 * and failure set the final text, and cancel removes the notification.
 */
package com.quaviro.sled.download;

import android.content.Context;

import com.quaviro.sled.common.R;

public class DefaultFileDownloadListener extends DownloadListener {

    protected DownloadNotification notification;
    protected Context context;
    protected String fileName;

    public DefaultFileDownloadListener(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public void downloadStart() {
        notification = new DownloadNotification(context);
        notification.setTitle(fileName);
        notification.setProgress(0);
    }
    long lastTimeMillis;

    public void downloadUpdate(int progress) {
        long currentTime = System.currentTimeMillis();
        // Limits redraws to one every 200 ms, but a progress of 100 always passes. lastTimeMillis
        // starts at 0, so the first update always passes. Example: with updates at 1000 ms and
        // 1150 ms, only the first is drawn.
        if(currentTime - lastTimeMillis < 200 && progress != 100)
            return;
        lastTimeMillis = currentTime;
        notification.setProgress(progress);
    }

    public void downloadSuccess() {
        notification.contentView.setTextViewText(R.id.speed_view, "打开文件！");
        notification.notifyTo();
    }

    @Override
    public void downloadFail() {
        notification.contentView.setTextViewText(R.id.speed_view, "下载失败！");
        notification.notifyTo();
    }

    @Override
    public void downloadCancel() {
        notification.cancel();
    }

    public void downloadFinish() {
    }
}
