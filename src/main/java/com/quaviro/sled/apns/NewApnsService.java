/*
 * An Android service that owns one NewApnsAgent connection and keeps it alive. A one-shot
 * AlarmManager alarm sends the heartbeat action back to onStartCommand. Each tick either sends a
 * heartbeat or, after three unreset heartbeats, calls reconnect, and then schedules the next
 * alarm. Screen-on broadcasts send an immediate heartbeat, and connectivity broadcasts with a live
 * network call reconnect. reconnect is throttled by isReconnecting and lastConnectedTime and runs
 * the agent's reconnect on mHandler two seconds later. The agent calls back receiveOneMessage and
 * clearUnrepHeartBeatCount.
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
import android.os.Handler;
import android.os.IBinder;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.util.LogPrint;

public class NewApnsService extends Service {
	
	/**
	 * Held by both stopHeartBeatAlarm and startHeartBeatAlarm so a cancel and a set of the
	 * heartbeat alarm cannot interleave.
	 */
	private Object checkStateLock = new Object();
	private ConnectivityManager mConnMgr;
	private NewApnsAgent mApnsAgent;
	private Handler mHandler;
	/**
	 * The first CONNECTIVITY_ACTION after registration is skipped, because registering for that
	 * sticky broadcast delivers the current state at once, which would otherwise trigger a
	 * reconnect right after onCreate.
	 */
	private boolean isSrvFirTimeCreate = true;
	/**
	 * Time of the last connect attempt; reconnect ignores calls made within 3 s of it.
	 */
	private static long lastConnectedTime = 0;
	private long lastHeartBeatTime = 0;
	private static final long CHECK_INTERVAL = 30 * 1000;         // 心跳检测的间隔
	private static final int HEART_BEAT_OT_COUNT = 3;
	/**
	 * Heartbeats sent since the counter was last reset; once it reaches HEART_BEAT_OT_COUNT the
	 * next alarm tick reconnects instead of sending.
	 */
	private int heartBeatUnrepCount = 0;
	
	private BroadcastReceiver screenNetworkChangeBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			
			String action = intent.getAction();
			LogPrint.debug("action: " + action);
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				LogPrint.debug("receive action Intent.ACTION_SCREEN_ON");
				if (mApnsAgent != null) {
					mApnsAgent.heartBeat();
				}
			} else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {      // 网络状态发生改变
				if (isSrvFirTimeCreate) {
					isSrvFirTimeCreate = false;
				} else {
					NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					boolean hasConnectivity = (networkInfo != null && networkInfo.isConnected()) ? true : false;
					LogPrint.debug("hasConnectivity: " + hasConnectivity);
					if (hasConnectivity) {
						reconnect();
					}
				}					
			} 
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mHandler = new Handler();
		// lastConnectedTime is set here too, so reconnect also ignores calls in the first 3 s
		// after creation.
		isReconnecting = true;      // 在连接建立期间，不能连接
		lastConnectedTime = System.currentTimeMillis();
		mApnsAgent = new NewApnsAgent(getApplicationContext(), this);
		isReconnecting = false;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
    	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);	
    	registerReceiver(screenNetworkChangeBR, filter);
    	startHeartBeatAlarm();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction() == null) {
			return START_STICKY;
		}
		
		String action = intent.getAction();
		if (action == null) return START_STICKY;
		
		LogPrint.debug("service recieve action: " + action);
		
		if (action.equals(CommonStatic.ACTION_APNS_SEND_MSG)) {
			MessageModel msg = intent.getParcelableExtra("msg");
			LogPrint.debug("发送消息：" + msg);
			if (mApnsAgent != null) {
				mApnsAgent.sendMessage(msg);
			}
		} else if (action.equals(CommonStatic.ACTION_APNS_STOP_SERVICE)) {
			LogPrint.debug("action stop service");
			stopSelf();
		} else if (action.equals(CommonStatic.ACTION_APNS_HEARTBEAT_SERVICE)) {
			// Ticks within 5 s of the last alarm-driven heartbeat do nothing but reschedule.
			// Example: with heartbeats at 0, 30 and 60 s and no reset, the count reaches 3, so the
			// tick at 90 s resets it and reconnects.
			if (System.currentTimeMillis() - lastHeartBeatTime > 1000 * 5) {
				if (heartBeatUnrepCount >= HEART_BEAT_OT_COUNT) {
					heartBeatUnrepCount = 0;
					reconnect();
				} else {
					heartBeatUnrepCount++;
					mApnsAgent.heartBeat();
					lastHeartBeatTime = System.currentTimeMillis();
				}
			}
			// The alarm is one-shot, so every heartbeat tick must schedule the next one.
			startHeartBeatAlarm();
		} else if (action.equals(CommonStatic.ACTION_APNS_RECONNECT_SERVICE)) {
			reconnect();
		} else if (action.equals(CommonStatic.ACTION_APNS_SEND_RPNTF_SERVICE)) {
			if (mApnsAgent != null) {
				String msgId = intent.getStringExtra("msgId");
				String[] reps = new String[]{msgId};
				APNSMessage msg = new APNSMessage((byte) 13, (byte) 0, reps);
				mApnsAgent.sendMessage(msg);
			}
		}
		
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenNetworkChangeBR);
		stopHeartBeatAlarm();
		if (mApnsAgent != null) {
			mApnsAgent.onDestroy();
			mApnsAgent = null;
		}
		
	}
	
	/**
	 * isReponse chooses between the send-result action and the new-message action. setPackage
	 * limits delivery to this app, and the broadcast is ordered so receivers run one at a time by
	 * priority.
	 */
	public void receiveOneMessage(final MessageModel msg, int sendState, boolean isReponse) {
		LogPrint.debug("onRecvNty: " + isReponse + "; result: " + sendState);
		msg.setSendStatus(sendState);
		
		Intent intent = null;
		if (isReponse) {
			intent = new Intent(CommonStatic.ACTION_MESSAGE_SEND_RESULT);
		} else {
			intent = new Intent(CommonStatic.ACTION_RECEIVE_NEW_MESSAGE);
		}
		intent.putExtra("msg_model", msg);
		intent.setPackage(getPackageName());
		sendOrderedBroadcast(intent, null);
	}
	
	public void connectSuccess() {
	}
	
	public void clearUnrepHeartBeatCount() {
		heartBeatUnrepCount = 0;
	}
	
	private boolean isReconnecting = false;
	public void reconnect() {
		LogPrint.debug("service reconnect");
		if (!hasNetworkConnect(this.mConnMgr)) {
			return;
		}
		
		// Example: after an attempt at t=10 s, a call at 12 s returns and a call at 13.5 s
		// proceeds.
		if (isReconnecting || System.currentTimeMillis() - lastConnectedTime <= 3 * 1000) {       // 短时间内不重复重连
			return;
		}
		
			// The connector is torn down now, but the new connection is made 2 s later on
			// mHandler. isReconnecting blocks further calls until that Runnable finishes.
			if (this.mApnsAgent != null) {
				this.mApnsAgent.destroyConnector();
			}
			
			isReconnecting = true;
			mHandler.postDelayed(new Runnable() { 		
				@Override
				public void run() {
					if (mApnsAgent != null) {		
						// The alarm is stopped during the agent reconnect and restarted
						// afterwards, so startHeartBeatAlarm picks its delay from the new
						// connection state.
						stopHeartBeatAlarm();
							mApnsAgent.reconnect();
							mApnsAgent.connectChanged(false);
							startHeartBeatAlarm();
					}
					
					lastConnectedTime = System.currentTimeMillis();						
					isReconnecting = false;
				}
			}, 2 * 1000);		
	}
	
	private void stopHeartBeatAlarm() {
		synchronized (checkStateLock) {
			Intent intent = new Intent();
			intent.setClass(this, getClass());
			intent.setAction(CommonStatic.ACTION_APNS_HEARTBEAT_SERVICE);
			PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
			AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmMgr.cancel(pi);
		}	
	}

	private void startHeartBeatAlarm() {
		synchronized (checkStateLock) {
			long delay = CHECK_INTERVAL;
			// Network up but agent not connected gives 5 s; every other case, including no
			// network, gives 30 s.
			if (hasNetworkConnect(this.mConnMgr) && this.mApnsAgent != null && !this.mApnsAgent.isConnected()) {        // 有网络但已经掉线，5 秒后进行心跳检测
				delay = 5 * 1000;
			}
			
			Intent intent = new Intent();
			intent.setClass(this, getClass());
			intent.setAction(CommonStatic.ACTION_APNS_HEARTBEAT_SERVICE);
			// Uses the same component, action and request code as stopHeartBeatAlarm, so cancel
			// there matches the PendingIntent set here. RTC does not wake the device.
			PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
			AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pi);
		}	
	}
	
	protected static boolean hasNetworkConnect(ConnectivityManager mConnMgr) {
		NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
}
