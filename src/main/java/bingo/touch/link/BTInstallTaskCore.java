/*
 * Installs an app package for the current user from a built-in asset or a download. onPreExecute
 * marks the app uninstalled. doInBackground may then point the download at a built-in package.
 * Under a lock shared by all instances, it either reports an existing install or downloads, unzips
 * and records the app in shared preferences. Progress goes to BtInstallingMap until onPostExecute
 * removes the entry, and _callCallbackObject carries the outcome and app details.
 */
package bingo.touch.link;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.bt.BtInstallingMap;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class BTInstallTaskCore
{
	/**
	 * Static, so only one existence check or download runs at a time across all tasks.
	 */
	public static Object startBingoTouchLock = new Object();
	public Context _context;
	public TaskObject _taskObject;
	public CallbackObject _callCallbackObject;
	public BTInstallTaskCore(Context context, TaskObject taskObject) {
		_context = context;
		_taskObject = taskObject;
		// For example, user u1, app crm and version 12 give directory u1/crm/12 and temp file
		// crm_12.zip.
		_taskObject.setAppDir(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + File.separator + taskObject.getAppId() + File.separator + taskObject.getAppVersionCode());
		_taskObject.setTempFileName(taskObject.getAppId() + "_" + taskObject.getAppVersionCode() + ".zip");
	}

	public void onPreExecute() {
		BTSharedPreferences.uninstalledAppIngoreVersionCode(_context, _taskObject.getAppId());
		onProgressUpdate(0);
	}
	
	public String doInBackground(String... params) {
		//如果存在内置程序，则使用内置程序代替下载安装
		installBefore();
		
		String url = _taskObject.getDownloadUrl();
		try{
			if (url != null && !url.isEmpty()) {
				BtInstallingMap.getInstance().put(_taskObject.getAppId(), 0);
				// An app already present counts as success without a download, and both branches
				// end progress at 100, even after a failed download.
				synchronized (startBingoTouchLock) {
					if (BTSharedPreferences.checkExistApp(_context,
							_taskObject.getAppId())) {
						
						_callCallbackObject = new CallbackObject();
						_callCallbackObject.setMode("ok");
						
						onProgressUpdate(100);
					} else {
						downloadAssets(url);
						onProgressUpdate(100);
					}

				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Records only the first value; BTInstallTask overrides this method to also forward the value.
	 */
	protected void onProgressUpdate(Integer... values) {
		BtInstallingMap.getInstance().put(_taskObject.getAppId(), values[0]);
	}

	public void onPostExecute(String result) {
		BtInstallingMap.getInstance().remove(_taskObject.getAppId());
	}

	protected void installBefore() {
		//服务器的版本<=内置应用的版本时，更新应用的信息，并改用内置应用安装
		try {
			// Each built-in entry is checked, and a later match overwrites the URL an earlier one
			// set. When the server version is not newer, the stored app record takes the built-in
			// version and the download comes from assets.
			for (HashMap<String, String> map : ATCompileUtil.ATApp.BUILT_IN_APPS) {
				String appCode = map.get("appCode");
				String builtinVersion = map.get("builtinVersion");
				if (_taskObject.getAppId().equals(appCode)
						&& compareVersionCode(_taskObject
								.getAppVersionCode(),
										builtinVersion) <= 0) {
					try {
						AppModel appModel = AppModel.getByCode(appCode);
						if (appModel != null) {
							appModel.setVersionCode(builtinVersion);
							appModel.save();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String builtinUrl = map.get("builtinUrl");
					_taskObject.setDownloadUrl("assets://builtinApps/" + builtinUrl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取某个应用的内置URL
	 * @param appModel
	 * @return
	 */
	public static String getBuiltinUrl(AppModel appModel) {
		// Uses the same matching as installBefore but changes nothing, returning the first
		// matching assets URL or null.
		try {
			for (HashMap<String, String> map : ATCompileUtil.ATApp.BUILT_IN_APPS) {
				String appCode = map.get("appCode");
				String builtinVersion = map.get("builtinVersion");
				if (appModel
						.getAppCode().equals(appCode)
						&& compareVersionCode(appModel.getVersionCode(),
										builtinVersion) <= 0) {
					String builtinUrl = map.get("builtinUrl");
					return "assets://builtinApps/" + builtinUrl;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Numeric codes compare as numbers, so 9 < 10. If either code fails to parse, they compare as
	 * text ignoring case, so 1.9 sorts after 1.10.
	 */
	private static int compareVersionCode(String a, String b) {
		try {
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	protected void downloadAssets(String url) {

		BTSharedPreferences.uninstalledAppIngoreVersionCode(_context,
				_taskObject.getAppId());
		_callCallbackObject = new CallbackObject();
		// Starts as fail and becomes ok only after every later step succeeds.
		_callCallbackObject.setMode("fail");

		File zipDir = ExternalStorage.getSDCacheDir(_context, "temp");
		String tempFilePath = _taskObject.getTempFileName();
		File zipFile = new File(zipDir.getPath() + "/" + tempFilePath);
		
		if (zipFile.exists()) {// 如果临时文件存在删除临时文件
			try {
				zipFile.delete();
				zipFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File outputDir = ExternalStorage.getSDCacheDir(_context,
				"apps/" + _taskObject.getAppDir());
		// Emptied first so that no files from an earlier install of the same version remain.
		BTUnistallTask.RecursionDeleteFile(outputDir);
		

		
		try {
			DownloadFile.downloadExec(url, _taskObject, zipFile, new Method.Action1<Integer>(){
				@Override
				public void invoke(Integer p) {
					BTInstallTaskCore.this.onProgressUpdate(p);
					BtInstallingMap.getInstance().put(_taskObject.getAppId(), p);
				}
			});
			
			// A cancel during the download aborts through the catch below, which deletes the
			// output folder.
			if(_taskObject.isCancel()) {
				//删除安装文件夹
				throw new Exception("cancel");
		    }
			
			DecompressZip decomp = new DecompressZip(zipFile.getPath(), outputDir.getPath()+File.separator);
			decomp.unzip();
			
			if(outputDir.list().length == 0){
				throw new Exception("zip content is empty");
			}
			

			BTSharedPreferences.installedApp(_context,
					_taskObject.getAppId(), _taskObject.getAppVersionCode());
			BTSharedPreferences.installedAppIngoreVersionCode(_context,
					_taskObject.getAppId());

			SharedPreferences sp = BTSharedPreferences
					.getAppInfoSharedPreferences(_context,
							_taskObject.getAppId());

			// appPath and startPage are the keys getRunPath reads to build the start URL.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("id", _taskObject.getAppId());
			editor.putString("versionName", _taskObject.getAppVersion());
			editor.putString("versionCode", _taskObject.getAppVersionCode());
			editor.putString("appPath", outputDir.getPath());
			editor.putString("appName", _taskObject.getAppName());
			editor.putString("startPage", _taskObject.getStartPage());
			editor.commit();

			_callCallbackObject.setMode("ok");
			
		} catch (Exception e) {
			e.printStackTrace();
			
			BTUnistallTask.RecursionDeleteFile(outputDir);
			
		} finally {
			zipFile.delete();

			_callCallbackObject.setAppPath(outputDir.getPath());
			_callCallbackObject.setAppId(_taskObject.getAppId());
			_callCallbackObject.setAppName(_taskObject.getAppName());
			_callCallbackObject.setAppVersion(_taskObject.getAppVersion());
			_callCallbackObject.setAppVersionCode(_taskObject.getAppVersionCode());
		}
	}
}
