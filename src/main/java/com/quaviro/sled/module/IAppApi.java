/*
 * Contract for finding, downloading, installing and launching apps described by AppModel, and for
 * opening the app market, app detail and desktop screens. Apps are told apart by three int kind
 * codes. Download progress for downloadApp is reported through the nested DownloadListener, which
 * has one callback each for start, progress update and completion.
 */
package com.quaviro.sled.module;

import android.content.Context;

import com.quaviro.sled.model.AppModel;

import java.util.HashMap;

public interface IAppApi {
	
	/**
	 * Interface fields are implicitly final, so these three distinct kind codes are constants even
	 * though final is not written.
	 */
	public static int NATIVE_APP = 1;
	public static int BINGO_TOUCH = 2;
	public static int WEB = 3;
	
	public AppModel getAppModel(Context context, String appId) throws Exception;
	
	/**
	 * Both gotoAppDetail forms open the same kind of screen; one takes only the id, the other an
	 * AppModel that is already loaded.
	 */
	public void gotoAppDetail(Context context, String appId);
	
	public void gotoAppDetail(Context context, AppModel app);
	
	public void startAppMarketActivity(Context context);
	
	public void startApp(Context context, AppModel app);
	
	/**
	 * extParams carries extra string key-value pairs into the launch; the two-argument startApp
	 * has no such map.
	 */
	public void startApp(Context context, AppModel app, HashMap<String, String> extParams);
	
	public void startBuiltinApp(Context context, String appId, String url, HashMap<String, String> extParams);
	
	public void startBingoTouchApp(Context context, String appId, String url, HashMap<String, String> extParams);
	
	public void startDesktopActivity(Context context);
	
	/**
	 * Takes com.quaviro.sled.download.DownloadListener. That is a different type from the nested
	 * IAppApi.DownloadListener used by downloadApp.
	 */
	public void startBingoTouchApp(Context context, String appId, String url, HashMap<String, String> extParams, boolean isEnableClose, com.quaviro.sled.download.DownloadListener listener);
	
	/**
	 * Differs from the six-argument overload only by the added isEnableShare flag.
	 */
	public void startBingoTouchApp(Context context, String appId, String url, HashMap<String, String> extParams, boolean isEnableClose, boolean isEnableShare, com.quaviro.sled.download.DownloadListener listener);
	
	public void downloadApp(Context context, AppModel app);
	
	/**
	 * This overload adds a nested IAppApi.DownloadListener; the overload without one takes no
	 * listener at all.
	 */
	public void downloadApp(Context context, AppModel app, DownloadListener downloadListener);
	
	public void installApp(Context context, AppModel app);
	
	public boolean isExistsApp(Context context, AppModel app);
	
	public boolean isExistsApp(Context context, String appId);
	
	public void preInstallApps(Context context);
	
	public String getNewAppNum();
	
	/**
	 * Callback type for downloadApp. It is not interchangeable with
	 * com.quaviro.sled.download.DownloadListener.
	 */
	public interface DownloadListener{
		
		public abstract void downloadStart();

		public abstract void downloadUpdate(int percent);

		public abstract void downloadComplete(boolean result, boolean isCtached, String message);
		
	}
}
