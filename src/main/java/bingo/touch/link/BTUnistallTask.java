/*
 * Runs an uninstall on a background thread: it deletes the app's version folder, resets its
 * install flags and clears its per-app preferences. The listener gets onTaskBegin, progress 0 and
 * 100, and then onTaskFinish with a CallbackObject. That object's mode is "ok" when the folder
 * existed and "fail" otherwise. Preferences are reset in both cases.
 */
package bingo.touch.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quaviro.sled.module.ModuleApiManager;

import java.io.File;

public class BTUnistallTask extends AsyncTask<String, Integer, String> {


	/** 安装包对象 */
	private TaskObject _taskObject;
	/** 数据监听接口 */
	private TaskListener _taskListener;
	/** 当前上下文*/
	private Context _context;


	/** 回调参数对象 */
	private CallbackObject _callCallbackObject;

	/**
	 * 删除已安装应用、显示卸载进度
	 * @param context
	 * @param app
	 * @param listener
	 */
	public BTUnistallTask(Context context, TaskObject app, TaskListener listener){
		this._context = context;
		this._taskListener = listener;
		this._taskObject = app;
		// Sets the relative folder userId/appId/versionCode (where BTInstallTaskCore installs) that
		// getInstallAppPath resolves under the apps cache directory.
		this._taskObject.setAppDir(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + File.separator + this._taskObject.getAppId() + File.separator + this._taskObject.getAppVersionCode());

	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		// publishProgress posts to the main thread, so when execute is called there the listener
		// sees onTaskBegin before onTaskProgress(0).
		publishProgress(0);
		this._taskListener.onTaskBegin();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		this._taskListener.onTaskProgress(progress);
	}


	/**
	 * 获取已安装应用存储文件夹 SD/apps/50/1.0.0/
	 * @return
     */
	private String getInstallAppPath() {
		// An empty string means the folder is missing; doInBackground compares against it to
		// choose between ok and fail.
		String result = "";
		File outputDir = ExternalStorage.getSDCacheDir(this._context, "apps");
		File app = new File(outputDir.getPath() + File.separator + this._taskObject.getAppDir());
		if(app.exists()){
			result = app.getPath();
		}
		return result;
	}

	@Override
   protected String doInBackground(String... params) {
		// 创建返回对象
		this._callCallbackObject = new CallbackObject();

		String appPath = getInstallAppPath();

		if(appPath != ""){
			// 存在 先删除文件
			File file = new File(appPath);
			RecursionDeleteFile(file);

			this._callCallbackObject.setMode("ok");
		}else {
			this._callCallbackObject.setMode("fail");
		}

		// The callback copies the task's identity fields in both outcomes. appPath is empty on
		// fail.
		this._callCallbackObject.setAppName(this._taskObject.getAppName());
		this._callCallbackObject.setAppId(this._taskObject.getAppId());
		this._callCallbackObject.setAppPath(appPath);
		this._callCallbackObject.setAppVersion(this._taskObject.getAppVersion());
		this._callCallbackObject.setAppVersionCode(this._taskObject.getAppVersionCode());

		publishProgress(100);

		//已安装应用列表 记录已卸载的应用, 在应用列表中将appValue赋值为false , 下次再判断时获取到的值为false
		BTSharedPreferences.uninstalledApp(this._context, this._taskObject.getAppId(), this._taskObject.getAppVersionCode());
		//已安装应用列表 忽略版本安装 将appValue赋值为false , 下次再判断时获取到的值为false
		BTSharedPreferences.uninstalledAppIngoreVersionCode(this._context, this._taskObject.getAppId());
		//清空指定应用的 SharedPreferences 存储数据
		SharedPreferences sp = BTSharedPreferences.getAppInfoSharedPreferences(this._context, this._taskObject.getAppId());
		android.content.SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		// Clears the userId_appId preferences file, leaving that app's stored data empty for this
		// user.
		editor.commit();


		return null;
	}

	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		// Runs on the main thread with the object built in doInBackground. The String result is
		// always null and unused.
		this._taskListener.onTaskFinish(this._callCallbackObject);
	}

	/**
	 * 递归删除文件夹
	 * @param file
     */
	public static void RecursionDeleteFile(File file){
		// Deletes depth-first because File.delete removes only empty directories. A null listing
		// still attempts the delete. A path that is neither a file nor a directory is left alone.
		// Delete results are not checked.
		if(file.isFile()){
			file.delete();
			return;
		}
		if(file.isDirectory()){
			File[] childFile = file.listFiles();
			if(childFile == null || childFile.length == 0){
				file.delete();
				return;
			}
			for(File f : childFile){
				RecursionDeleteFile(f);
			}
			file.delete();
		}
	}

}
