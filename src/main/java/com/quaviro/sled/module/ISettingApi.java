package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface ISettingApi {
	/**
	 * 验证锁屏密码是否为默认密码
	 */
	void checkOldScreenPwd(Context mContext);

	/**
	 * 返回个人动态Intent
	 * @param context
	 */
	Intent getMyDynamicActivityintent(Context context);

	/**
	 * 跳转到个人动态界面
	 * @param context
	 */
	void goMyDynamicActivity(Context context);
	
	/**
	 * 同步系统配置数据
	 */
	void syncSystemConfigData() throws Exception;
	
	/**
	 * 是否提醒有新的人发圈子
	 */
	boolean getaPeopleState(Context context);
	
	/**
	 * Writes the flag read by getaPeopleState.
	 */
	void setaPeopleState(Context context,boolean whetherRemind);
	/**
	 * 获取动态推送提醒状态
	 * @param context
	 * @return
	 */
	boolean getDynamicRemindState(Context context);
	
	/**
	 * 设置动态推送提醒状态
	 * @param context
	 */
	void setDynamicRemindState(Context context, boolean whetherRemind);
	
	/**
	 * 是否开启接收聊天信息提示状态
	 * @param context
	 * @return
	 */
	boolean getChatMsgState(Context context);
	/**
	 * 设置接收聊天信息提示状态
	 * @param context
	 * @param vibrate
	 */
	void setChatMsgState(Context context, boolean vibrate);
	
	/**
	 * 获取系统通知状态
	 * @param context
	 * @return
	 */
	boolean getSysNotifyState(Context context);
	
	/**
	 * 设置系统通知状态
	 * @param context
	 * @param sound
	 */
	void setSysNotifyState(Context context, boolean sound);
	
	/**
	 * 设置声音模式状态
	 * @param context
	 * @param sound
	 */
	void setSoundState(Context context, boolean sound);
	
	/**
	 * 获取声音模式状态
	 * @param context
	 * @return
	 */
	boolean getSoundState(Context context);
	
	/**
	 * 设置震动模式状态
	 * @param context
	 * @param vibrate
	 */
	void setVibrateState(Context context, boolean vibrate);
	
	/**
	 * 获取振动模式状态
	 * @param context
	 * @return
	 */
	boolean getVibrateState(Context context);

	/**
	 * 获取设备绑定信息
	 */
	void goBindDevicesActivity(Context context);

	/**
	 * 跳转至消息提醒
	 */
	void goMessageAlertSettingActivity(Context context);

	/**
	 * 跳转到扫一扫二维码界面
	 */
	void goScanActivity(Context context);
	/**
	 * 跳转至帮助与反馈
	 */
	void goAdvicesActivity(Context context);
	
	/**
	 * Unlike the other getters, this one takes no Context.
	 */
	int getTextSize();
	
	/**
	 * 跳转至字体大小设置activity
	 */
	void goTextSizeSettingActivity(Context context);
	
	/**
	 * 获取手势锁屏使用状态
	 * @param context
	 * @return
	 */
	boolean isEnableGestureLock(Context context);
	
	/**
	 * 设置手势锁屏使用状态
	 * @param context
	 * @param enable
	 */
	void setEnableGestureLock(Context context, boolean enable);
	
	/**
	 * 获取手势密码
	 * @param context
	 * @return
	 */
	String getLockScreenPwd(Context context);
	
	/**
	 * 设置手势密码
	 * @param context
	 * @param pwd
	 */
	void setLockScreenPwd(Context context ,String pwd);
	
	/**
	 * 跳转到手势锁屏设置界面
	 * @param context
	 */
	void goLockScreenActivity(Context context);
	
	/**
	 * The isFromSettings flag tells the lock screen where it was opened from. The one-argument
	 * overload leaves that choice to the implementation.
	 */
	void goLockScreenActivity(Context context, boolean isFromSettings);
	
	/**
	 * 生成锁屏设置界面Intent
	 * @param isFrmoSetting
	 * @return
	 */
	Intent makeLockScreenIntent(Context context, boolean isFrmoSetting);
	
	/**
	 * 生成验证锁屏密码验证界面Intent
	 * @param needSetGestrue
	 * @return
	 */
	Intent makeCheckLockScreenIntent(Context context, boolean needSetGestrue);
	
	void goLockScreenSettingsActivity(Context context);
	
	Intent makeLockScreenSettingsIntent(Context context);
	
	void goChanagePwdActivity(Context context);
	
	/**
	 * The isFromLockScreen flag marks entry from the lock screen. The Activity is passed alongside
	 * the Context.
	 */
	void goChanagePwdActivity(Context context, Activity mActivity, boolean isFromLockScreen);

	/**
	 * 跳转到我的设置界面
	 */
	void goSyncActivity(Context context);
	
	/**
	 * 跳转到清理缓存界面
	 */
	void goClearCacheActivity(Context context);
	
	/**
	 * 跳转到换绑手机界面
	 */
	void goReplacePhoneActivity(Context context);
	
	/**
	 * 跳转到功能介绍界面
	 */
	void goFunctionActivity(Context context);
	
	/**
	 * 跳转到关于界面
	 * @param context
	 */
	void goAboutActivity(Context context);
	
	
	/**
	 * 跳转至个人信息
	 * @param context
	 */
	void goPersonalInfoActivity(Context context);

	/**
	 * 清空数据
	 * @param mContext
	 */
	void clearData(Context mContext);
}
