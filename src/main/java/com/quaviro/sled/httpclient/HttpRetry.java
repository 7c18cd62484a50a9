/*
 * Stores failed HTTP requests in a local table and replays them on a background HandlerThread for
 * the logged-in user. record saves one row, and startRetryThread runs a pass at once and then
 * every 20 seconds. A connectivity broadcast triggers an extra pass when the network state is not
 * UNABLE. The static retryHandler is shared between the thread and the receiver. Passes stop once
 * the logged-in user no longer matches the one the thread was started for.
 */
package com.quaviro.sled.httpclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.model.HttpRetryModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.NetworkUtil;

import java.util.List;
import java.util.UUID;

public class HttpRetry {
	
	/**
	 * Registered in the static block below, so it is active from the first use of this class.
	 */
	protected static BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(NetworkUtil.getNetworkState(BaseApplication.Instance) == NetworkUtil.NetworkState.UNABLE){
				return;
			}
			Handler retryHandler = HttpRetry.retryHandler;
			if(retryHandler != null){
				// Removing message 0 before sending folds a pending scheduled pass into one
				// immediate pass.
				retryHandler.removeMessages(0);
				retryHandler.sendEmptyMessage(0);
			}
		}
		
	};
	static{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		BaseApplication.Instance.registerReceiver(broadcastReceiver, filter);
	}
	
	/**
	 * Saves one request under a random id with its type name and param.toString(). Any failure,
	 * such as a null param, is printed and nothing is stored.
	 */
	public static void record(String code, String serverUrl, HttpRequest.HttpType type, Object param){
		try{
			HttpRetryModel retryModel = new HttpRetryModel();
			retryModel.setRetryId(UUID.randomUUID().toString());
			retryModel.setCode(code);
			retryModel.setServerUrl(serverUrl);
			retryModel.setType(type.name());
			retryModel.setParam(param.toString());
			retryModel.setCreateTime(System.currentTimeMillis());
			retryModel.save();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	protected static HandlerThread retryThread;
	protected static Looper retryLooper;
	protected static Handler retryHandler;
	
	
	/**
	 * Quits any previous thread first so only one retry loop runs, then starts a pass right away
	 * for userId.
	 */
	public synchronized static void startRetryThread(String userId){
		stopRetryThread();
		retryThread = new HandlerThread("HttpRetry");
		retryThread.start();
		retryLooper = retryThread.getLooper();
		retryHandler = new RetryHandler(userId, retryLooper);
		retryHandler.sendEmptyMessage(0);
	}
	
	public synchronized static void stopRetryThread(){
		if(retryLooper != null){
			retryLooper.quit();
			retryLooper = null;
		}
	}
	
	protected static class RetryHandler extends Handler{
		protected IAuthApi authApi = ModuleApiManager.getAuthApi();
		protected String userId;
		
		public RetryHandler(String userId, Looper looper){
			super(looper);
			this.userId = userId;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(checkUserId()){
				// Drops rows older than five days: 5*24*60*60*1000 is 432 000 000 ms, which still
				// fits in an int.
				new Delete().from(HttpRetryModel.class).where("createTime<?", System.currentTimeMillis() - 5 * 24 * 60 * 60 * 1000).execute();
				// Oldest first, so requests replay in the order they were recorded.
				List<HttpRetryModel> retryList = new Select().from(HttpRetryModel.class).orderBy("createTime asc").execute();
				for(HttpRetryModel model : retryList){
					try{
						// Rechecked for each row so a logout or user switch stops the pass midway.
						if(checkUserId()){
							String url = model.getServerUrl();
							HttpRequest.HttpType type = HttpRequest.HttpType.valueOf(model.getType());
							HttpRequestClient.doRequest(url, type, model.getParam(), null, 1, null, false);
							
							// A non-empty code is sent as a broadcast action once the replay
							// returns. The row is deleted only if the request did not throw, so a
							// failing row stays for the next pass.
							if(!TextUtils.isEmpty(model.getCode())){
								Intent intent = new Intent(model.getCode());
								CMBaseApplication.Instance.sendBroadcast(intent);
							}
							model.delete();
						}else{
							break;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// Next pass in 20 s. If the loop broke on a user change, that pass finds the
				// mismatch and quits the looper.
				sendEmptyMessageDelayed(0, 20000);
			}else{
				this.getLooper().quit();
			}
		}
		
		/**
		 * False when nobody is logged in, when the ids differ, or when reading the login info
		 * throws.
		 */
		protected boolean checkUserId(){
			try{
				if(authApi.getLoginInfo() != null && userId.equals(authApi.getLoginInfo().getUserId())){
					return true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return false;
		}
	}
	
}
