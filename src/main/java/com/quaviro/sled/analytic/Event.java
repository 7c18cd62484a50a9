/*
 * Holds one user-behaviour log record and turns it into a JSON object that EventLogHelper appends
 * as one line. EventIntentService fills the per-event fields from intent extras. Device id, device
 * type and operator are static, so all events share them. toJSON overwrites the operator fields
 * from the current login on each call, so the last login seen is what later events carry.
 */
package com.quaviro.sled.analytic;

import android.os.Build;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONException;
import org.json.JSONObject;

//用户行为日志分析数据模型
public class Event {

	/**
	 * These static fields are evaluated once, when the class loads. Login info must exist then;
	 * the operator fields are read again in toJSON from the current login info, if any (an event
	 * logged just before a logout is written after it).
	 */
	protected static String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);

	protected static String deviceType = DeviceUniqueIdFactory.getPhoneModel();

	protected static String operatorId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();

	protected static String operatorName = ModuleApiManager.getAuthApi()
			.getLoginInfo().getUserModel().getName();

	protected String moduleCategory;

	protected String moduleName;

	protected String eventType;

	protected String eventEntry;

	protected String eventParams;

	protected String eventTime;

	protected String targetId;

	protected String targetName;

	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		// When there is no login info, the previous static operator values stay. The event is then
		// attributed to the last known user.
		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		if (loginInfo != null) {
			operatorId = loginInfo.getUserId();
			operatorName = loginInfo.getUserModel().getName();
		}
		try {
			json.put("deviceId",deviceId);

			json.put("deviceType",deviceType);

			// deviceName comes from Build.MODEL, apart from deviceType, which the id factory
			// supplies.
			json.put("deviceName", Build.MODEL);

			json.put("moduleCategory", moduleCategory);

			json.put("moduleName", moduleName);

			json.put("eventType", eventType);

			json.put("eventTime", eventTime);

			json.put("eventEntry", eventEntry);

			json.put("eventParams", eventParams);

			json.put("targetId", targetId);

			json.put("targetName", targetName);

			json.put("operatorId", operatorId);

			json.put("operatorName", operatorName);


		} catch (JSONException e) {
			// On a JSONException the keys put before the failure remain, and the partly filled
			// object is still returned.
			LogPrint.error("Got exception converting an Event to JSON");
		}
		return json;
	}

	/**
	 * Each constant carries a Chinese label. EventIntentService sends the label, not the enum
	 * name, so the label is what reaches the JSON and the server.
	 */
	public enum ModuleCategory {
		Service("企业服务"),
		ServiceAccount("服务号"),
		Login("登陆"),
		SignIn("签到"),
		Device("设备管理"),
		Organization("用户组织"),
		Group("群组"),
		MicroBlog("动态"),
		APP("应用");

		protected String value;

		ModuleCategory(String value){
			this.value = value;
		}
	}



}
