/*
 * When a broadcast arrives and the auth module holds login info, starts the service registered for
 * ACTION_APNS_START_SERVICE, passing a channel tag and a device id generated from the context;
 * without login nothing is started.
 */
package com.quaviro.sled.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.LogPrint;

/**
 * 用于监听系统启动完成事件 
 *
 */
public class PhoneBootCompleteReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent){
		LogPrint.debug("PhoneBootCompleteReceiver");
		if(ModuleApiManager.getAuthApi().getLoginInfo() != null){
			String devid = DeviceUniqueIdFactory.generateDeviceUniqueId(context);
			final Intent intent_service = new Intent(CommonStatic.ACTION_APNS_START_SERVICE);
			// Limiting the intent to this app's package makes it explicit, which newer Android
			// releases require for startService.
			intent_service.setPackage(BaseApplication.Instance.getPackageName());
			intent_service.putExtra("ch", "android-co3");
			intent_service.putExtra("devId", devid);
			context.startService(intent_service);
		}
	}
}
