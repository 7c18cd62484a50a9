/*
 * Keeps one timestamp in private shared preferences: setCurDate writes it and checkdLauncherPage
 * compares a given date against it.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.atcompile.BaseApplication;

import java.util.Date;

public class AppSettings {
	protected static SharedPreferences appSp = BaseApplication.Instance.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
	protected static final String launcherKey = "LauncherPage";
	public static boolean checkdLauncherPage(Long curDate){
		Long date = appSp.getLong(launcherKey, 0L);
		// Zero is the stored default, so a key that was never set always passes.
		if(date == 0L){
			return true;
		}
		Date d = DateUtil.longToDate(date);
		Date d2 = DateUtil.longToDate(curDate);
		if(d.before(d2)){
			return true;
		}
		else{
			return false;
		}
	}
	
	public static void setCurDate(Long date){
		appSp.edit().putLong(launcherKey, date).commit();
	}
}
