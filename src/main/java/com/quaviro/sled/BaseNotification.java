/*
 * Notification subclass that keeps its own manager and a fixed id, so the same instance can be
 * shown with notifyTo and later removed with cancel.
 */
package com.quaviro.sled;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class BaseNotification extends Notification {

	protected static int NOTIFICATION_ID = 1;
	protected Context context;
	protected NotificationManager notificationManager;
	protected int notificationId;

	public BaseNotification(Context context) {
		super();
		this.context = context;
		notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each new instance takes the next value of the static counter, starting at 1, so every
		// instance gets a different id.
		this.notificationId = NOTIFICATION_ID++;
	}

	public void notifyTo(){
		try {
			notificationManager.notify(notificationId, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	public void cancel(){
		notificationManager.cancel(this.notificationId);
	};

}
