/*
 * Launches, installs, uninstalls and downloads apps of two kinds: NATIVE_APP (Android packages
 * started by component name) and BINGO_TOUCH (packages installed by BTInstallTask and run by
 * BTExecuteTask). The main path is startApp with an app code: it looks the app up in the local
 * database or among installed packages, then checks with AppVersionChecker whether it is installed
 * and current. If it is, startAppCore launches it at once. Otherwise a background thread fetches
 * the app record from the server and posts UI work that either downloads a BINGO_TOUCH app (after
 * a mobile-data prompt when needed) through downloadBingoTouchAndRun and
 * downloadBingoTouchAndRunCore, or hands a native app to DownloadManager. After a successful
 * download, saveAppModel replaces the stored record.
 */
package com.quaviro.sled.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import bingo.touch.link.BTExecuteTask;
import bingo.touch.link.BTInstallTask;
import bingo.touch.link.BTInstallTaskCore;
import bingo.touch.link.BTSharedPreferences;
import bingo.touch.link.BTUnistallTask;
import bingo.touch.link.BingoTouchHelper;
import bingo.touch.link.CallbackObject;
import bingo.touch.link.TaskListener;
import bingo.touch.link.TaskObject;

import com.activeandroid.query.Select;
import com.quaviro.link.business.PackageUtil;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.download.DownloadListener;
import com.quaviro.sled.download.ForwardDownloadListener;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SerializeUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.CommonDialog;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtil {

	public static void startApp(Context context, AppModel appModel){
		 startApp(context, appModel, null);
	}
	
	/**
	 * Goes through the full install and version check, not a direct launch, using the model's code
	 * and URL, with no progress dialog and no listener; takeScreenShot ends up true through the
	 * six-argument overload.
	 */
	public static void startApp(Context context, AppModel appModel, final HashMap<String, String> param){
		
		startApp(context, appModel.getAppCode(), appModel.getAppUrl(), param, false, null);
	}
	
	/**
	 * Launches with takeScreenShot set to true.
	 */
	public static void startAppCore(Context context, AppModel appModel, final HashMap<String, String> param){
		
		startAppCore(context, appModel, param, true);
	}
	
	/**
	 * Launches without any install or version check, so the caller must already know the app is
	 * present; an app type other than the two handled here does nothing.
	 */
	public static void startAppCore(Context context, AppModel appModel, final HashMap<String, String> param, boolean takeScreenShot){
		
		switch (appModel.getAppType()) {
            case AppModel.NATIVE_APP:
            	String activityName = null;
            	// With no appUrl, the launch activity is found by querying every ACTION_MAIN
            	// activity in the package and taking the first match; with an appUrl, that value
            	// is used as the activity class name.
            	if(TextUtils.isEmpty(appModel.getAppUrl())){
            		PackageManager packageManager = context.getPackageManager();  
                    Intent intent = new Intent();  
                    intent.setPackage(appModel.getAppCode()); 
                    intent.setAction(Intent.ACTION_MAIN);  
                    List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0); 
                    if(resolveInfoList != null && resolveInfoList.size() > 0){
                    	ResolveInfo resolveInfo = resolveInfoList.get(0);
                    	activityName = resolveInfo.activityInfo.name;
                    }
            	}
            	else{
            		activityName = appModel.getAppUrl();
            	}
                
                // A null or blank activity name means the app cannot be found locally, so only a
                // toast is shown.
                if(StringUtil.isNullOrWhiteSpace(activityName)){
                	CMBaseApplication.Instance.postToast("本地找不到该应用！", Toast.LENGTH_SHORT);
                }
                else{
                	// The name is trimmed because surrounding whitespace would stop the
                	// ComponentName from resolving.
                	activityName = activityName.trim();
                	try{
                		// Any exception here, such as missing login info or an activity that
                		// cannot be found, is caught and reported with a toast.
                		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
                		ComponentName componetName = new ComponentName(appModel.getAppCode(), activityName);
                		Intent appIntent = new Intent();
                		// NEW_TASK is needed because context is not required to be an Activity,
                		// and starting an activity from another kind of Context needs this flag.
                		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                		appIntent.setComponent(componetName);
	                	
                		// The target app receives an origin marker, the login id, the password
                		// passed through encryptPassword, the current access token and the
                		// caller's param map.
                		appIntent.putExtra("from","com.quaviro.link");
	                	appIntent.putExtra("loginId", loginInfo.getLoginId());
	                	appIntent.putExtra("password", BingoTouchHelper.encryptPassword(loginInfo.getPassWord()));
	                	appIntent.putExtra("accessToken", SharedPrefManager.getInstance(context).getAccessToken().token);
	                	appIntent.putExtra("param", param);
	                	context.startActivity(appIntent);
                	}
                	catch(Exception ex){
                		ex.printStackTrace();
                		CMBaseApplication.Instance.postToast("打开应用失败，请检查应用参数是否正确！", Toast.LENGTH_SHORT);
                	}
                }
                
                break;
            case AppModel.BINGO_TOUCH:
            	// Debug mode is on only for the app whose code is exactly "bingotouch"; the HTTP
            	// cookie store is passed along so the started app shares the current session
            	// cookies.
            	TaskObject taskObject = new TaskObject();
        		taskObject.setAppId(appModel.getAppCode());
            	taskObject.setStartPage(appModel.getAppUrl());
            	taskObject.setOauthCookieObject(HttpRequest.getCookieStore());
            	taskObject.setDebug(appModel.getAppCode().equals("bingotouch"));
            	taskObject.setParam(param);
            	
            	new BTExecuteTask(context, taskObject, takeScreenShot).execute();
            	break;
		}
	}
	
	/**
	 * Returns false for any app type other than the two handled here.
	 */
	public static boolean isExistsApp(Context context, AppModel appModel){
		boolean isExists = false;
		switch (appModel.getAppType()) {
		case AppModel.NATIVE_APP:
			isExists = PackageUtil.isExistsApp(context, appModel.getAppCode());
			break;
		case AppModel.BINGO_TOUCH:
			isExists = BTSharedPreferences.checkExistApp(context, appModel.getAppCode());
			break;
		}
		return isExists;
	}
	
	/**
	 * The callback runs after the uninstall screen returns or the uninstall task finishes,
	 * whatever the result code or CallbackObject says, so it cannot tell whether the app was
	 * really removed.
	 */
	public static void uninstall(final BaseActivity activity, final AppModel appModel, final com.quaviro.sled.util.Method.Action callback){
	
		switch (appModel.getAppType()) {
		case AppModel.NATIVE_APP:
			String packageName = appModel.getAppCode();
	        Uri packageURI = Uri.parse("package:" + packageName);
	        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
	        uninstallIntent.setData(packageURI);//设置从什么地方删除
	        activity.startActivityForResult(uninstallIntent, activity.new ActivityResultAction() {
				
				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {

					
					callback.invoke();
				}
			});
			break;
		case AppModel.BINGO_TOUCH:
			TaskObject taskObject = new TaskObject();
	    	taskObject.setAppId(appModel.getAppCode());
	    	taskObject.setAppVersion(appModel.getVersionName());
	    	taskObject.setAppVersionCode(appModel.getVersionCode());
	    	
	    	BTUnistallTask unistallTask = new BTUnistallTask(activity, taskObject, new TaskListener() {
				
				public void onTaskProgress(Integer... values) {
					
				}
				
				public void onTaskFinish(CallbackObject obj) {
					callback.invoke();
				}
				
				public void onTaskBegin() {
					
				}
			});
	    	unistallTask.execute();
			break;
		}
	}
	
	public static void updateApp(){
		
	}
	
	/**
	 * The stored record is updated only when the download reports success; start and progress
	 * events are ignored, and the app is not launched afterwards.
	 */
	public static void downloadApp(CMBaseActivity activity, final AppModel appModel){
		DownloadManager.downloadApp(activity, appModel, new IAppApi.DownloadListener() {
			
			public void downloadUpdate(int percent) {
				
			}
			
			public void downloadStart() {
				
			}
			
			public void downloadComplete(boolean isSuccess, boolean isCancel, String reaseon) {
				if(isSuccess){
					saveAppModel(appModel);
				}
			}
		});
	}
	
	/**
	 * The display order of an existing record with the same appCode is copied over first, because
	 * the deletes that follow remove that record. Deleting by both id and code leaves at most one
	 * stored row for the app after save.
	 */
	public static void saveAppModel(AppModel appModel){
		AppModel oldAppModel = new Select().from(AppModel.class).where("appCode=?", appModel.getAppCode()).executeSingle();
		if(oldAppModel != null){
			int order = oldAppModel.getOrder();
			appModel.setOrder(order);
		}
		
		AppModel.delete(appModel.getAppId());
		AppModel.deleteByCode(appModel.getAppCode());
		
		appModel.setMId(null);
		appModel.save();
	}
	
	/**
	 * Throws on request or JSON errors and returns null when the server gives an empty results
	 * array. Only the first result is used to fill the returned model.
	 */
	public static AppModel getRemoteAppModel(String appCode) throws Exception{
		AppModel remoteAppModel = new AppModel();
		String url = String.format("odata/$query?q=market.getApp&$inlinecount=allpages&x$verbose=1&supportPlat=%s&appCode=%s", Integer.valueOf(2), appCode);
		JSONObject jsonResult = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null);
		JSONArray appJsonArray = jsonResult.getJSONArray("results");
		if(appJsonArray.length() == 0){
			remoteAppModel = null;
		}
		else{
			JSONObject appJsonObject = appJsonArray.getJSONObject(0);
			ModelHelper.fill(remoteAppModel, appJsonObject);
		}
		return remoteAppModel;
	}
	
	public static void startApp(Context context, String appCode, String appUrl, final HashMap<String, String> param, final boolean withProgressDialog, DownloadListener listener){
		startApp(context, appCode, appUrl, param, true, withProgressDialog, listener);
	}
	
	/**
	 * A BINGO_TOUCH app installed through this code has a database record; a native app with no
	 * record but present on the device gets a temporary NATIVE_APP model carrying its versionCode,
	 * so the version check can still run.
	 */
	public static void startApp(Context context, String appCode, String appUrl, final HashMap<String, String> param, boolean takeScreenShot, final boolean withProgressDialog, DownloadListener listener){
		AppModel dbAppModel = AppModel.getByCode(appCode);
		if(dbAppModel == null){
			PackageInfo packageInfo = PackageUtil.getPackageInfo(context, appCode);
			if(packageInfo != null){
				dbAppModel = new AppModel();
				dbAppModel.setAppCode(appCode);
				dbAppModel.setAppType(AppModel.NATIVE_APP);
				dbAppModel.setVersionCode("" + packageInfo.versionCode);
			}
		}
		// The || that follows short-circuits when the app is not installed, so checkHasNews only
		// ever gets a non-null model. The first call to getInstance also starts the checker's
		// polling thread.
		final boolean installed = dbAppModel != null && AppUtil.isExistsApp(context, dbAppModel);
		// Not installed or outdated: fetch the remote app info and download before starting
		if(!installed
				|| AppVersionChecker.getInstance().checkHasNews(dbAppModel)){
			// Final copies let the anonymous thread and runnables below read these values.
			final DownloadListener finalListener = listener;
			final boolean isInstalled = installed;
			final boolean finalTakeScreenShot = takeScreenShot;
			// The server lookup runs off the UI thread, and every step that touches the UI is
			// posted back through uiHandler.
			new Thread(){
				public void run() {
					try{
						if(finalListener != null){
							finalListener.downloadStart();
						}
						final AppModel appModel = getRemoteAppModel(appCode);
						// An app code the server does not know produces a toast and
						// downloadCancel, not downloadFail.
						if(appModel == null){
							CMBaseApplication.Instance.postToast("该应用不存在", Toast.LENGTH_SHORT);
							if(finalListener != null){
								finalListener.downloadCancel();
							}
						}
						else{
							if(appModel.getAppType() == AppModel.BINGO_TOUCH){
								CMBaseApplication.uiHandler.post(new Runnable() {
									
									public void run() {
										
										// A built-in download URL or a silent-installation flag
										// skips the network check and the prompt entirely.
										String builtinUrl = BTInstallTaskCore.getBuiltinUrl(appModel);
										if(!TextUtils.isEmpty(builtinUrl) || appModel.isSilentInstallation()){
											
											downloadBingoTouchAndRun(context, appModel, appUrl, param, finalTakeScreenShot, withProgressDialog, finalListener);
										}
										else{
											// isWifi is false both when there is no active network
											// and when the active network is not Wi-Fi.
											ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
											NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
											boolean isWifi = true;
											if(netinfo == null || netinfo.getType() != android.net.ConnectivityManager.TYPE_WIFI){
												isWifi = false;
											}
											
											// Ask for confirmation before downloading over a mobile network
											if(!isWifi){
												String fileSize = FileUtil.getFileSize(appModel.getSize(), "M", "K", "B");
												String labelText = "";
												// The prompt text differs for an update of an
												// installed app and for a first download, and both
												// include the formatted package size.
												if(isInstalled){
													labelText = String.format("检测到新的版本，下载新版本将使用%s流量，你确定更新吗？", fileSize);
												}
												else{
													labelText = String.format("下载应用将使用%s流量，你确定下载吗？", fileSize);
												}
												
												String labelSure = "确定";
												String labelCancel = "取消";
												// By default, declining only tells the listener that
												// the download was cancelled.
												Method.Action callAction = new Method.Action() {
													
													public void invoke() {
														if(finalListener != null){
															finalListener.downloadCancel();
														}
													}
												};
												// For an optional update of an installed app,
												// declining also launches the version already
												// installed; for a forced update or a first install,
												// declining launches nothing.
												if(!appModel.isForceUpdate() && isInstalled){
													labelSure = "立即更新";
													labelCancel = "稍后更新";
													callAction = new Method.Action() {
														
														public void invoke() {
															if(finalListener != null){
																finalListener.downloadCancel();
															}
																
																startAppCore(context, appModel, param, finalTakeScreenShot);
														}
													};
												}
												// context must be an Activity for this cast to
												// succeed. The Action1 handler ignores the button
												// title and starts the download, and callAction is
												// passed as the dialog's other handler.
												new CommonDialog((Activity)context).showCommonDialog("提示", false, labelText, labelCancel, labelSure, new com.quaviro.sled.util.Method.Action1<String>() {
														
														public void invoke(String buttonTitle) {
															downloadBingoTouchAndRun(context, appModel, appUrl, param, finalTakeScreenShot, withProgressDialog, finalListener);
														}
													}, callAction);
											}
											else{
												downloadBingoTouchAndRun(context, appModel, appUrl, param, finalTakeScreenShot, withProgressDialog, finalListener);
											}
										}
									}
								});
							}
							else{
								// Native apps go to downloadApp, which needs context to be a
								// CMBaseActivity; they are not launched when the download
								// finishes.
								CMBaseApplication.uiHandler.post(new Runnable() {
									
									public void run() {
										
										downloadApp((CMBaseActivity)context, appModel);
									}
								});
							}
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
						if(finalListener != null){
							finalListener.downloadFail();
						}
					}
				};
			}.start();
		}
		else{
			// A non-empty appUrl overrides the stored start page for this launch only; the change
			// is not saved.
			if(!TextUtils.isEmpty(appUrl)){
				dbAppModel.setAppUrl(appUrl);
			}
			startAppCore(context, dbAppModel, param, takeScreenShot);
		}
	}
	
	/**
	 * Uses takeScreenShot set to true.
	 */
	protected static void downloadBingoTouchAndRun(final Context context, final AppModel appModel, final String appUrl, final HashMap<String, String> param, 
			final boolean withProgressDialog, final DownloadListener listener){
		downloadBingoTouchAndRun(context, appModel, appUrl, param, true, withProgressDialog, listener);
	}
	
	protected static void downloadBingoTouchAndRun(final Context context, final AppModel appModel, final String appUrl, final HashMap<String, String> param, 
			boolean takeScreenShot, final boolean withProgressDialog, final DownloadListener listener){
		try{
			// appUrl and the resolved download path are set on the clone; saveAppModel in
			// downloadSuccess stores appModel as it was passed in.
			AppModel clonedAppModel =  SerializeUtil.clone(appModel);
			if(!TextUtils.isEmpty(appUrl)){
				clonedAppModel.setAppUrl(appUrl);
			}
			String url = HttpRequestClient.getFileUrl(clonedAppModel.getDownloadPath());
			clonedAppModel.setDownloadPath(url);
			
			// Refreshes AppVersionChecker's list on a separate thread while the install goes
			// ahead.
			new Thread(){
				public void run() {
					AppVersionChecker.getInstance().load();
				}
			}.start();
			
			// ForwardDownloadListener is given the caller's listener; this override adds saving
			// the record after success has been passed on.
			downloadBingoTouchAndRunCore(context, clonedAppModel, appUrl, param, takeScreenShot, withProgressDialog, new ForwardDownloadListener(listener){
				@Override
				public void downloadSuccess() {
					
					super.downloadSuccess();
					saveAppModel(appModel);
				}
			});
		}
		catch(Exception ex){
			// An exception at this stage is only printed, and the listener receives no callback.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies the install-related fields of the model into a TaskObject; the app code becomes the
	 * task's app id and the app URL becomes the start page.
	 */
	public static TaskObject createTaskObjectFromAppModel(AppModel appModel){
		TaskObject taskObject = new TaskObject();
		taskObject.setAppId(appModel.getAppCode());
		taskObject.setAppName(appModel.getAppName());
		taskObject.setAppVersion(appModel.getVersionName());
		taskObject.setAppVersionCode(appModel.getVersionCode());
		taskObject.setStartPage(appModel.getAppUrl());
		taskObject.setDownloadUrl(appModel.getDownloadPath());
		taskObject.setSize(appModel.getSize());
		
		return taskObject;
		
	}
	
	/**
	 * Searches BUILT_IN_APPS for the first entry with this appCode and builds a BINGO_TOUCH model
	 * that uses the entry's builtinUrl as download path and builtinVersion as version. If that
	 * exact version is already present it starts at once; otherwise it is installed and then run.
	 * If no entry matches, nothing happens.
	 */
	public static void startBuiltinApp(Context context, String appCode, String appUrl, final HashMap<String, String> param){
		for (HashMap<String, String> builtinApp : ATCompileUtil.ATApp.BUILT_IN_APPS) {
			String builtinAppCode = builtinApp.get("appCode");
			String builtinVersion = builtinApp.get("builtinVersion");
			if(builtinAppCode.equals(appCode)){
				String builtinUrl = builtinApp.get("builtinUrl");
				
				AppModel appModel = new AppModel();
				appModel.setAppType(AppModel.BINGO_TOUCH);
				appModel.setAppCode(appCode);
				appModel.setDownloadPath(builtinUrl);
				appModel.setAppUrl(appUrl);
				appModel.setVersionCode(builtinVersion);
				
				boolean isExists = BTSharedPreferences.checkExistApp(context, appModel.getAppCode(), appModel.getVersionCode());
				if(!isExists){
					downloadBingoTouchAndRunCore(context, appModel, appUrl, param);
				}
				else{
					startAppCore(context, appModel, param);
				}
				
				break;
			}
		}
	}
	
	/**
	 * Shows a progress dialog, uses no listener and sets takeScreenShot to true.
	 */
	public static void downloadBingoTouchAndRunCore(final Context context, final AppModel appModel, final String appUrl, final HashMap<String, String> param){
		downloadBingoTouchAndRunCore(context, appModel, appUrl, param, true, null);
	}
	
	public static void downloadBingoTouchAndRunCore(final Context context, final AppModel appModel, final String appUrl, final HashMap<String, String> param, 
			final boolean withProgressDialog, final DownloadListener listener){
		downloadBingoTouchAndRunCore(context, appModel, appUrl, param, true, withProgressDialog, listener);
	}
	
	/**
	 * Installs the package with BTInstallTask and, when the install reports "ok", launches it
	 * through startAppCore.
	 */
	public static void downloadBingoTouchAndRunCore(final Context context, final AppModel appModel, final String appUrl, final HashMap<String, String> param, 
			final boolean takeScreenShot, final boolean withProgressDialog, final DownloadListener listener){
		try{
			// The activity in front at the start is kept so that onTaskFinish can tell whether the
			// user has moved on.
			final Activity startActivity = CMBaseApplication.currentActivity;
			ProgressDialog progressDialog = null;
			if(withProgressDialog){
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("加载中...");
				progressDialog.show();
			}
			
			// A non-empty appUrl is written into the passed model itself, so the caller sees the
			// change too.
			if(!TextUtils.isEmpty(appUrl)){
				appModel.setAppUrl(appUrl);
			}
			
    		TaskObject taskObject = createTaskObjectFromAppModel(appModel);
    		
    		final ProgressDialog finalProgressDialog = progressDialog;
    		BTInstallTask task = new BTInstallTask(context, taskObject, new TaskListener() {
				
				// Only the first progress value is passed to the listener.
				public void onTaskProgress(Integer... values) {
					if(listener != null){
						listener.downloadUpdate(values[0]);
					}
				}
				
				public void onTaskFinish(CallbackObject obj) {
					
					// Only start the app or show an error if the user is still on the activity that started the install
					boolean sameActivity = startActivity == CMBaseApplication.currentActivity;
					// Any mode other than "ok" counts as a failure; the listener is told about the
					// result even when the user has left the starting activity.
					if(obj.getMode().equals("ok")){
						if(sameActivity){
							startAppCore(context, appModel, param, takeScreenShot);
						}
						if(listener != null){
							listener.downloadSuccess();
						}
					}
					else{
						if(sameActivity){
							Toast.makeText(context, "应用打开失败！", Toast.LENGTH_LONG).show();
						}
						if(listener != null){
							listener.downloadFail();
						}
					}
					
					// The dialog is dismissed after either outcome, and only if it is still
					// showing.
					if(finalProgressDialog != null && finalProgressDialog.isShowing()){
						finalProgressDialog.dismiss();
					}
				}
				
				public void onTaskBegin() {
					if(listener != null){
						listener.downloadUpdate(0);
					}
				}
			});
    		
    		task.execute();
		}
		catch(Exception ex){
			ex.printStackTrace();
			CMBaseApplication.Instance.postToast("应用打开失败！", Toast.LENGTH_LONG);
		}
	}
}
