/*
 * Stores per-user app install flags and per-app data in Android SharedPreferences, keyed by the
 * logged-in user's id. Install flags live in two preference files: one keyed by user, app code and
 * version, the other by user and app code only. The uninstall task writes false to both and clears
 * the per-app file. The versioned check also requires the app folder to exist under the apps cache
 * directory.
 */
package bingo.touch.link;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.module.ModuleApiManager;

import java.io.File;

public class BTSharedPreferences {
	
	/**
	 * 获取指定应用的 SharedPreferences 存储数据
	 * @param context
	 * @param appCode
	 * @return
	 */
	public static SharedPreferences getAppInfoSharedPreferences(Context context, String appCode) {
		// Each user gets a separate file per app, named userId_appCode, so two users on one device
		// never share app data.
		return context.getSharedPreferences(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + "_" + appCode , Context.MODE_PRIVATE);
	}
	
	
	/**
	 * 获取已安装应用列表的 SharedPreferences 存储数据
	 * @param context
	 * @return
	 */
	public static SharedPreferences getAppInstalledSharedPreferences(Context context) {
		return context.getSharedPreferences("bt_apps_exists" , Context.MODE_PRIVATE);
	}
	
	/**
	 * 忽略版本号 获取已安装应用列表的 SharedPreferences 存储数据
	 * @param context
	 * @return
	 */
	public static SharedPreferences getAppInstalledIgnoreVersionSharedPreferences(Context context) {
		return context.getSharedPreferences("bt_apps_ignore_version" , Context.MODE_PRIVATE);
	}
	
	
	
	/**
	 * 已安装应用列表 记录已安装应用
	 * @param context
	 */
	public static void installedApp(Context context, String appCode, String appVersionCode) {
		SharedPreferences sp = getAppInstalledSharedPreferences(context);
		// Key is userId_appCode_versionCode. commit() writes synchronously, so a check made right
		// after sees the new value.
		sp.edit().putBoolean(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + "_" + appCode + "_" + appVersionCode, true).commit();
	}
	/**
	 * 已安装应用列表 记录已卸载的应用, 在应用列表中将appValue赋值为false , 下次再判断时获取到的值为false
	 * @param context
	 */
	public static void uninstalledApp(Context context,String appCode, String appVersionCode) {
		SharedPreferences sp = getAppInstalledSharedPreferences(context);
		// Writes false instead of removing the key; since every check reads with default false, an
		// uninstalled entry and an absent one answer the same.
		sp.edit().putBoolean(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + "_" + appCode + "_" + appVersionCode, false).commit();
	}


	/**
	 * 已安装应用列表 已安装应用 忽略版本安装
	 * @param context
	 */
	public static void installedAppIngoreVersionCode(Context context, String appCode) {
		SharedPreferences sp = getAppInstalledIgnoreVersionSharedPreferences(context);
		sp.edit().putBoolean(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + "_" + appCode, true).commit();
	}
	/**
	 * 已安装应用列表 忽略版本安装 将appValue赋值为false , 下次再判断时获取到的值为false
	 * @param context
	 */
	public static void uninstalledAppIngoreVersionCode(Context context,String appCode) {
		SharedPreferences sp = getAppInstalledIgnoreVersionSharedPreferences(context);
		sp.edit().putBoolean(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + "_" + appCode, false).commit();
	}

	/**
	 * 根据 appCode 判断指定应用是否存在 忽略版本
	 * @param context
	 * @param appCode
	 * @return
	 */
	public static boolean checkExistApp(Context context, String appCode) {
		// Looks only at the version-less file, so any installed version of appCode makes this
		// true.
		return getAppInstalledIgnoreVersionSharedPreferences(context).getBoolean(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + "_" + appCode, false);
	}


	/**
	 * 判断是否已存在该应用
	 * @param context
	 * @param appCode
	 * @param appVersionCode
	 * @return
	 */
	public static boolean checkExistApp(Context context, String appCode, String appVersionCode) {
		boolean result = false;
		// 先判断文件夹是否存在
		File outputDir = ExternalStorage.getSDCacheDir(context, "apps");
		// Folder layout is apps/userId/appCode/versionCode under the SD cache, the same path the
		// uninstall task deletes.
		File app = new File(outputDir.getPath() + File.separator + ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + File.separator + appCode + File.separator + appVersionCode);
		// Both conditions are needed: a folder left without a true flag, or a flag whose folder
		// was deleted, reads as not installed.
		if(app.exists()){
			// 再判断是否记录了安装
			if(getAppInstalledSharedPreferences(context).getBoolean(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + "_" + appCode + "_" + appVersionCode, false)){
				result = true;
			}
		}
		return result;
	}
}
