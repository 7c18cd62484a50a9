/*
 * Builds a custom-layout notification for one download and posts it as soon as it is constructed.
 * The setters change the RemoteViews. Among them only setProgress reposts, so setTitle and setIcon
 * show up on the next notifyTo call.
 */
package com.quaviro.sled.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.quaviro.sled.BaseNotification;
import com.quaviro.sled.common.R;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadNotification extends BaseNotification {

    protected RemoteViews remoteViews;

    protected DownloadNotification(Context context) {
        super(context);

        remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notify);

        icon = R.drawable.ic_noti_download;
        defaults = Notification.DEFAULT_SOUND;
        defaults |= Notification.DEFAULT_LIGHTS;
        // FLAG_ONLY_ALERT_ONCE keeps the sound and lights set above from replaying on each
        // progress repost.
        flags = Notification.FLAG_ONLY_ALERT_ONCE;
        contentView = remoteViews;
        contentIntent = PendingIntent.getActivity(context, -1, new Intent(), 0);

        notifyTo();
    }

    protected void setTitle(String title) {
        tickerText = title;
        remoteViews.setTextViewText(R.id.title_view, title);
    }

    protected void setIcon(String url) {
        // The image loads asynchronously. The bitmap goes into the views when loading completes,
        // but the notification is not reposted here.
        ImageLoader.getInstance().loadImage(url, new EmptyImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                remoteViews.setImageViewBitmap(R.id.icon, loadedImage);
            }
        });
    }

    protected void setIcon(int resId) {
        remoteViews.setImageViewResource(R.id.icon, resId);
    }

    protected void setProgress(int progress) {
        try {
            // The bar's maximum is 100, so progress is a percent, and the same value is shown as
            // text such as 42%. Errors while reposting are logged and ignored.
            contentView.setProgressBar(R.id.progressbar_view, 100, progress, false);
            contentView.setTextViewText(R.id.speed_view, progress + "%");
            notifyTo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
