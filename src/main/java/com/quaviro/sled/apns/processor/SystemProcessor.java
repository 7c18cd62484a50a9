/*
 * Handles system messages: after the base recall handling, a control message whose params name
 * this device's id becomes a local broadcast for unbind (2), lock (3) or lost (4), provided the
 * device security flag is set. onProcess returns true, so ProcessorBase.process never calls the
 * finish listener for these messages. Private helpers wrap local broadcasts, a throttle on the
 * shared CommonStatic.first timestamp, and background unbind and data-clear calls.
 */
package com.quaviro.sled.apns.processor;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemProcessor extends ProcessorBase {

	public SystemProcessor(Context context) {
		super(context);
	}
	
	@Override
	public boolean onProcess(MessageModel msg) {
		super.onProcess(msg);
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL){
			if(ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY) {
				LogPrint.debug(msg.getContent());
				System.currentTimeMillis();
				try {
					JSONObject json = new JSONObject(msg.getContent());
					JSONObject params = new JSONObject(json.getString("params"));
					String deviceId = params.getString("deviceId");
					LogPrint.debug("deviceId->" + deviceId);
					// Unlike the private processor, no server status is queried; the command alone
					// decides the broadcast.
					if(DeviceUniqueIdFactory.generateDeviceUniqueId(mContext).equals(deviceId)){
						int cmd = json.getInt("cmd");
						LogPrint.debug("cmd->" + cmd);
						switch (cmd) {
						case 2: //解绑
							sendBroadcast("action_unbind_toast");
							break;
						case 3: //锁定
							sendBroadcast("action_forbid_load_toast");
							break;
						case 4: //挂失
							sendBroadcast("action_device_lost_toast");
							break;
						default:
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	// 距上次发送超过 30 秒才允许再次发送
	private boolean sendCMD(long last){
		// diff measures the given time against the shared stamp: first 10000 and last 45000 give
		// 35000, so it returns true and resets first to the current time.
		long diff = last - CommonStatic.first;
		if(diff > 30000) {
			CommonStatic.first = System.currentTimeMillis();
			return true;
		}else return false;
	}
	
	private void sendBroadcast(String action) {
		Intent intent = new Intent(action);
		CMBaseApplication.Instance.sendLocalBroadcast(intent);
	}
	
	private void unbindDevice(){
		new Thread(){
			public void run() {
				super.run();
				// Cancellation runs only when the unbind request reports success.
				boolean result = HttpRequestClient.unbindDevice();
				if(result){ //解绑成功
					ModuleApiManager.getAuthApi().cancellation(mContext);
				}
			};
		}.start();
	}
	
	private void clearData(){
		new Thread(){
			public void run() {
				super.run();
				ModuleApiManager.getSettingApi().clearData(mContext);
			}
		}.start();
	}
	
}
