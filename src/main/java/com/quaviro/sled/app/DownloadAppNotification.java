/*
 * Builds and posts a status-bar notification for an app download, backed by one RemoteViews layout
 * that is also the notification's contentView. The constructor sets the icon, sound, lights and
 * flags, then posts the notification at once. The setters edit the layout, and only setProgress
 * posts it again.
 */
package com.quaviro.sled.app;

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

public class DownloadAppNotification extends BaseNotification {
	protected RemoteViews remoteViews;
	protected DownloadAppNotification(Context context) {
		super(context);
		this.remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_download_notify);
		this.icon = R.drawable.app_ic_down;
		this.defaults = Notification.DEFAULT_SOUND;
		this.defaults |= Notification.DEFAULT_LIGHTS;
		// Alert-once keeps each later post from setProgress silent, and auto-cancel removes the
		// notification when it is tapped.
		this.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		this.flags |= Notification.FLAG_AUTO_CANCEL;
		this.contentView = this.remoteViews;
		this.contentIntent = PendingIntent.getActivity(context, -1, new Intent(), 0);
		this.notifyTo();
	}
	
	protected void setAppName(String name)
	{
		tickerText = name;
		remoteViews.setTextViewText(R.id.title_view, name);
	}
	
	
	protected void setIcon(String uri)
	{	
		// The image loads asynchronously, and the bitmap is set on the views without posting
		// again, so it appears at the next notifyTo.
		ImageLoader.getInstance().loadImage(uri, new EmptyImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				remoteViews.setImageViewBitmap(R.id.icon, loadedImage);
			}
			
		});
	}
	
	protected void setIcon(int resourceId)
	{
		remoteViews.setImageViewResource(R.id.icon, resourceId);
	}
	
	protected void setProgress(int progress)
	{
		try
		{
			// The maximum is fixed at 100, so progress is a percentage: 42 draws the bar at 42/100
			// and the text 42%.
			this.contentView.setProgressBar(R.id.progressbar_view, 100, progress, false);
			this.contentView.setTextViewText(R.id.speed_view,  progress + "%");
			this.notifyTo();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
