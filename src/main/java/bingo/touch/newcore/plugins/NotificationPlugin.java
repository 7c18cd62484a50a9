/*
 * Posts a status-bar notification for the "notify" action; tapping it reopens the host activity
 * with the click action and its parameters as extras, and the notification can be cancelled again
 * after a delay.
 */
package bingo.touch.newcore.plugins;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.R;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class NotificationPlugin extends ExCordovaPlugin {
	/**
	 * Random value from 0 to 9999, drawn for each notification; a repeated id replaces the earlier
	 * notification.
	 */
	int NOTIFICATION_ID;
	Context cx;
	long disappearTime = 0;
	NotificationManager nm = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		cx = cordova.getActivity();
		if (action.equals("notify")) {
			// 显示通知
			addNotification(args, callbackContext);
		}

		return true;
	}

	@SuppressLint("NewApi")
	public void addNotification(JSONArray args, CallbackContext callbackContext) throws JSONException {
		Notification notify;
		// The id also serves as the PendingIntent request code, so under FLAG_UPDATE_CURRENT each
		// notification keeps its own extras.
		NOTIFICATION_ID = (int)(Math.random()*10000);
		try {
			// Argument positions: 0 title and ticker, 1 text, 2 auto-dismiss flag, 3 delay in ms,
			// 4 click action, 5 parameter object.
			nm = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(cx, cordova.getActivity().getClass());
			intent.putExtra("clickAction", args.getString(4));
			String clickActionParams = args.getJSONObject(5).toString();
			intent.putExtra("clickActionParams", clickActionParams);
			PendingIntent pIntent = PendingIntent.getActivity(cx, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Above API 15 the notification gets a title, text and auto-cancel; otherwise it has
			// only the icon, ticker and time.
			if (Build.VERSION.SDK_INT > 15) {
				notify = 
					new NotificationCompat.Builder(this.cx)
					.setAutoCancel(true)
					.setTicker(args.getString(0))
		    			.setSmallIcon(R.drawable.icon)
		    			.setContentTitle(args.getString(0))
		    			.setContentText(args.getString(1))
		    			.setWhen(System.currentTimeMillis())
					.setContentIntent(pIntent)
					.build();
			} else {
				notify = 
					new NotificationCompat.Builder(this.cx)
					.setSmallIcon(R.drawable.icon)
					.setTicker(args.getString(0))
		    			.setWhen(System.currentTimeMillis())
					.setContentIntent(pIntent)
					.build();
			}
			nm.notify(NOTIFICATION_ID, notify);
			
			if (args.getBoolean(2)) {
				// Captured so that a later notify, which changes the field, cannot change which
				// notification this timer cancels.
				final int cancelId = NOTIFICATION_ID;
				disappearTime = args.getLong(3);
				
				// The Handler uses the calling thread's Looper.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){  
					public void run() {  
						int ncId = cancelId;
						nm.cancel(ncId);
					}  
				}, disappearTime); 
			}
			callbackContext.success();
		} catch (JSONException e1) {
			e1.printStackTrace();
			callbackContext.error(e1.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
	
	/**
	 * Cancels only the most recently posted id.
	 */
	public void delNotification() {
		nm.cancel(NOTIFICATION_ID);
	}
}
