/*
 * Android service that owns an APNSAgent and keeps its connection alive. Start commands connect
 * with a device id and channel, send a message, stop the service, or handle the heartbeat alarm.
 * start_check_state connects or sends a heartbeat, then sets a one-shot alarm 30 seconds ahead
 * that delivers ACTION_APNS_HEARTBEAT_SERVICE back here. That clears mChecking and calls it again,
 * so the alarms form a chain. start_check_state1 does the same check without an alarm and serves
 * sending, screen-on and reconnect after a disconnect. Network changes either start a check or
 * shut the connection, and notifications from the agent become local broadcasts.
 */
package com.quaviro.sled.apns;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;

import java.util.concurrent.Semaphore;

public class APNSService extends Service {

	public final static String ACTION_START_SERVICE = "com.apns.START_APNS_SERVICE";
	public final static String ACTION_STOP_SERVICE = "com.apns.STOP_APNS_SERVICE";
	public final static String ACTION_SEND_NOTIFICATION = "com.apns.APNS_SERVICE_SEND";
	public final static String ACTION_NOTIFICATION = "com.apns.APNS_SERVICE_NOTIFICATION";
	public final static String ACTION_NOTIFICATION_REP = "com.apns.APNS_SERVICE_NOTIFICATION_REP";
	public final static String ACTION_APNS_RECONNECT = "com.apns.APNS_SERVICE_RECONNECT";
	
	/**
	 * Delay before the next heartbeat alarm fires.
	 */
	private final static long CHECK_INTERVAL = 30 * 1000;

	private APNSAgent mApnsAgent;

	/**
	 * mutex serializes start_check_state and stop_check_state; mutex1 only guards
	 * start_check_state1, so the two paths can overlap.
	 */
	private final Semaphore mutex = new Semaphore(1);
	private final Semaphore mutex1 = new Semaphore(1);

	/**
	 * True while an alarm set here is counted as pending; it stops start_check_state from
	 * scheduling a second one.
	 */
	private boolean mChecking = false;

	private ConnectivityManager mConnMgr;

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		LogPrint.debug("apns service onCreate(): " + android.os.Process.myPid());

		mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mApnsAgent = new APNSAgent(getApplicationContext()) {
			// Set by onConnected; only while true does onDisconnect shut the agent down and post
			// the info broadcast.
			private boolean connected = false;

			@Override
			public void onNotifiy(boolean bSendRep, int sendResult, String id, MessageModel msg) {
				APNSService.this.onRecvNty(bSendRep, sendResult, id, msg);
			}

			public void onConnected() {
				connected = true;
			}

			@Override
			public void onDisconnect() {
				super.onDisconnect();
				LogPrint.debug("onDisconnect "+connected);
				if (connected) {
					super.shutdown(false);
					info("disconnected");
				}
				connected = false;
				
				if (ModuleApiManager.getAuthApi().getLoginInfo() != null) {
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(APNSService.this.isNetworkAvailable()) {
						APNSService.this.start_check_state1(true);
					}
				}
			}

			@Override
			public void info(String s) {
				LogPrint.debug("com.apns.Service", s);
				Intent intent = new Intent("com.apns.APNService.INFO");
				intent.putExtra("data", s);
				CMBaseApplication.Instance.sendLocalBroadcast(intent);
			}

			@Override
			public void err(Exception e) {
				Intent intent = new Intent("com.apns.APNService.ERR");
				intent.putExtra("data", e.getMessage());
				CMBaseApplication.Instance.sendLocalBroadcast(intent);
			}

			@Override
			public void onLimit() {
				LogPrint.debug("com.apns.Service", "reach channel limits");
				APNSService.this.stopSelf();
			}
		};

		// Both receivers are unregistered in stop().
		registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mScreenChanged, intentFilter);
		SharedPrefManager.getInstance(getApplicationContext()).getLoginUserId();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action is passed to the default handling.
		if (intent == null || intent.getAction() == null)
			return super.onStartCommand(intent, flags, startId);

		LogPrint.debug("apns service receive a action: "
				+ intent.getAction());

		if (intent.getAction().equals(CommonStatic.ACTION_APNS_START_SERVICE)) {
			String dev = intent.getStringExtra("devId");
			String channel = intent.getStringExtra("ch");
			LogPrint.debug("get dev id: " + dev + "; ch: " + channel);
			// Already connected: only a heartbeat is sent, and no alarm is set.
			if (mApnsAgent.connected()) {
				mApnsAgent.heartBeat();
				LogPrint.debug("com.apns.Service",
						"apns connected,send heartbeat, return.");
				return super.onStartCommand(intent, flags, startId);
			}
			// A failed start is reported through err, but the check and alarm still run.
			if (!mApnsAgent.doConnect(this.getApplicationContext(), channel, dev)) {
				mApnsAgent.err(new Exception("start failed"));
			}

			start_check_state();

		} else if (intent.getAction().equals(CommonStatic.ACTION_APNS_SEND_MSG)) {
			try {
				// Connects first if needed, without its own heartbeat; a heartbeat follows the
				// send, and any exception is logged and dropped.
				start_check_state1(false);

				MessageModel msg = intent.getParcelableExtra("msg");
				mApnsAgent.sendMessage(msg);
				mApnsAgent.heartBeat();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (intent.getAction().equals(CommonStatic.ACTION_APNS_STOP_SERVICE)) {
			LogPrint.debug("action stop service");
			stopSelf();
		} else if (intent.getAction().equals(CommonStatic.ACTION_APNS_HEARTBEAT_SERVICE)) {
			// The alarm has fired, so the flag is cleared before the next one is set, keeping the
			// 30-second cycle going.
			mChecking = false;
			start_check_state();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {
		super.onDestroy();
		LogPrint.debug("apns service destroy");
		stop();
	}

	/**
	 * bSendRep true broadcasts the send result keyed by id and is dropped with an error log if id
	 * is null or empty; otherwise msg is broadcast as a new message.
	 */
	protected void onRecvNty(boolean bSendRep, int sendResult, String id, MessageModel msg) {

		LogPrint.debug("onRecvNty: " + bSendRep + "; result: " + sendResult);
		if (bSendRep) {
			if (id != null && !id.equals("")) {
				Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_SEND_RESULT);
				intent.putExtra("data", id);
				intent.putExtra("sendResult", sendResult);
				intent.putExtra("model", msg);
				CMBaseApplication.Instance.sendLocalBroadcast(intent);
			} else {
				LogPrint.error("com.apns.Service", "onRecvNty id is null");
				LogPrint.error("onRecvNty id is null");
			}

		} else {
			Intent intent = new Intent(CommonStatic.ACTION_RECEIVE_NEW_MESSAGE);
			intent.putExtra("data", msg);
			CMBaseApplication.Instance.sendLocalBroadcast(intent);
		}
	}

	private boolean isNetworkAvailable() {
		if (mConnMgr == null) {
			mConnMgr = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);
		}

		NetworkInfo info = mConnMgr.getActiveNetworkInfo();
		// No active network counts as unavailable.
		return (info == null) ? false : info.isConnected();
	}

	/**
	 * Can run more than once, from onDestroy and from the exit paths; a failure to unregister a
	 * receiver is ignored for that reason.
	 */
	private synchronized void stop() {
		LogPrint.debug("com.apns.Service", "stop.");
		stop_check_state();
		mApnsAgent.terminate();
		if (mApnsAgent.connected()) {
			mApnsAgent.info("stopping ...");
			mApnsAgent.shutdown(true);
		}

		try {
			if (mConnMgr != null)
				unregisterReceiver(this.mConnectivityChanged);
			unregisterReceiver(this.mScreenChanged);
		} catch (Exception e) {
		}

	}

	private void stop_check_state() {
		try {
			mutex.acquire();

			Intent i = new Intent();
			i.setClass(this, APNSService.class);
			i.setAction(CommonStatic.ACTION_APNS_HEARTBEAT_SERVICE);
			// Same class, action and request code 0 as the alarm set in start_check_state, so
			// cancel removes that alarm.
			PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
			AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

			alarmMgr.cancel(pi);
			mApnsAgent.info("stop_check_state");
			mChecking = false;

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mutex.release();
		}
	}

	private void closeConnection() {
		mApnsAgent.shutdown(false);
	}

	/**
	 * stop() takes mutex through stop_check_state, and a Semaphore is not reentrant, so the exit
	 * flag delays stop() until after release.
	 */
	private void start_check_state() {
		boolean exit = false;
		try {
			mutex.acquire();

			long now = System.currentTimeMillis();
			try {
				if (mApnsAgent.getChannel() == null
						|| mApnsAgent.getDevId() == null) {
					mApnsAgent.info("exit with channel or dev is null...");
					exit = true;
					// The finally block still runs, releasing the mutex and then calling stop().
					return;
				}
				// Without a network nothing is attempted now, but the alarm below is still set.
				if (!mApnsAgent.connected() && isNetworkAvailable()) {
					mApnsAgent.doConnect(this.getApplicationContext(),
							mApnsAgent.getChannel(), mApnsAgent.getDevId());
				} else if (mApnsAgent.connected()) {
					mApnsAgent.heartBeat();
					LogPrint.debug("com.apns.Service",
							"start_check_state,send heartbeat, return.");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (!mChecking) {
				Intent i = new Intent();
				i.setClass(this, getClass());
				i.setAction(CommonStatic.ACTION_APNS_HEARTBEAT_SERVICE);
				PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
				AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

				// One-shot and wakes the device: a check at now gets its next at now + 30000 ms.
				alarmMgr.set(AlarmManager.RTC_WAKEUP, now + CHECK_INTERVAL, pi);

				mApnsAgent.info("start a check alarm.");
				mChecking = true;
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mutex.release();
			if (exit) {
				stop();
				mApnsAgent.info("start_check_state. return release!");
			}
		}
	}

	private void start_check_state1(boolean sendHeartBeat) {

		try {
			mutex1.acquire();

			if (mApnsAgent.getChannel() == null
					|| mApnsAgent.getDevId() == null) {
				mApnsAgent.info("exit with channel or dev is null...");
				// stop() takes only mutex, not mutex1, so calling it while holding mutex1 does not
				// block on it.
				stop();
				mApnsAgent.info("start_check_state1 return release.");
				return;
			}
			if (!mApnsAgent.connected()) {
				mApnsAgent.doConnect(this.getApplicationContext(),
						mApnsAgent.getChannel(), mApnsAgent.getDevId());
				LogPrint.debug("mApnsAgent.doConnect");
			} else if (sendHeartBeat) {
				mApnsAgent.heartBeat();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mutex1.release();
		}
	}

	private boolean hasConnectivity = false;

	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			LogPrint.debug("receive action android.net.conn.CONNECTIVITY_CHANGE");

			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(
					ConnectivityManager.EXTRA_NETWORK_INFO);
			// A missing network extra counts as no connectivity and closes the connection.
			hasConnectivity = (info != null) && info.isConnected();
			LogPrint.debug("hasConnectivity: " + hasConnectivity);
			if (hasConnectivity) {
				start_check_state();
			} else {
				closeConnection();
			}

		}
	};

	private BroadcastReceiver mScreenChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-on reconnects, or sends a heartbeat if already connected.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				LogPrint.debug("receive action Intent.ACTION_SCREEN_ON");
				start_check_state1(true);
			}
		}
	};
}
