/*
 * Runs app downloads and installs and reports their lifecycle to the rest of the app through local
 * broadcasts on DOWNLOAD_BROADCAST, each with a START, PROGRESS or COMPLETE type and the url as
 * the key. One shared instance holds the list of active DownloadContext entries, which is how
 * duplicates are refused and how cancel finds a running download. Plain downloads run in an
 * AsyncTask that streams the response to savePath. downloadApp chooses by app type between that
 * path, followed by the package installer, and a BTInstallTask whose callbacks drive the same
 * broadcasts and a progress notification. APP_CHANGED_BROADCAST follows an install.
 */
package com.quaviro.sled.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import bingo.touch.link.BTInstallTask;
import bingo.touch.link.CallbackObject;
import bingo.touch.link.TaskListener;
import bingo.touch.link.TaskObject;

import com.quaviro.link.business.PackageUtil;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager{
	/**
	 * Holds the active downloads, matched by url. An entry is added before work starts and removed
	 * in onPostExecute, by cancel, or in the non-cancel branch of onTaskFinish.
	 */
	protected List<DownloadContext> downloadContextList;
	public DownloadManager()
	{
		downloadContextList = new ArrayList<DownloadContext>();
	}
	
	public static final String DOWNLOAD_BROADCAST = AppGlobal.packageName + ".DOWNLOAD_BROADCAST";
	public static final String APP_CHANGED_BROADCAST = AppGlobal.packageName + ".APP_CHANGE_BROADCAST";
	public static final int DOWNLOAD_START = 0;
	public static final int DOWNLOAD_PROGRESS = 1;
	public static final int DOWNLOAD_COMPLETE = 2;
	
	public static DownloadManager instance;
	
	/**
	 * Creates the shared instance on the first call, and every later call returns that same
	 * object.
	 */
	public static DownloadManager getInstance()
	{
		if(instance == null)
		{
			instance = new DownloadManager();
		}
		return instance;
	}
	
	public boolean hasDownloadContext(String url) {
		return getDownloadContext(url) != null;
	}
	
	/**
	 * Scans the list in order and returns the first context whose url is equal. A null url never
	 * matches, so hasDownloadContext reports it as absent.
	 */
	public DownloadContext getDownloadContext(String url) {
		for(DownloadContext d : downloadContextList) {
			if(url != null && url.equals(d.url))
				return d;
		}
		return null;
	}
	
	/**
	 * A url already in the list gets only a toast, with no broadcast and no listener call.
	 * Otherwise the context is registered before the task starts. The listener may be null.
	 */
	public void download(final DownloadContext downloadContext, final IAppApi.DownloadListener downloadListener) {
		if(hasDownloadContext(downloadContext.url)) {
			Toast.makeText(CMBaseApplication.Instance, "该文件下载已添加到队列中！", Toast.LENGTH_LONG).show();
			return;
		}
		downloadContextList.add(downloadContext);
		AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>(){
			boolean isSuccess = false;
			// The outcome is kept in fields of the task instance, so onPostExecute can report what
			// doInBackground found.
			File saveFile = new File(downloadContext.savePath);
			String msg;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Creates the parent directory if it is missing and deletes any earlier file at
				// savePath, so the new download starts from an empty file.
				File dir = saveFile.getParentFile();
				if(!dir.exists())
					dir.mkdir();
				if(saveFile.exists())
					saveFile.delete();
				
				Intent intent = new Intent(DOWNLOAD_BROADCAST);
				intent.putExtra("type", DOWNLOAD_START);
				intent.putExtra("url", downloadContext.url);
				CMBaseApplication.Instance.sendLocalBroadcast(intent);
				if(downloadListener != null)
					downloadListener.downloadStart();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				int progress = values[0];
				
				Intent intent = new Intent(DOWNLOAD_BROADCAST);
				intent.putExtra("type", DOWNLOAD_PROGRESS);
				intent.putExtra("url", downloadContext.url);
				intent.putExtra("progress", progress);
				CMBaseApplication.Instance.sendLocalBroadcast(intent);
				if(downloadListener != null)
					downloadListener.downloadUpdate(progress);
			}

			@Override
			protected Void doInBackground(Void... params) {
				InputStream is = null;
				FileOutputStream fos = null;
				try
				{
					RequestContext requestContext = HttpRequestClient.createRequestContext();
					requestContext.setUrl(downloadContext.url);
					HttpRequest request = new HttpRequest();
					ResponseContext responseContext = request.request(requestContext);
					// A size set by the caller wins. Otherwise the response's content length
					// becomes the denominator for the percentages.
					if(downloadContext.size == null) {
						downloadContext.size = responseContext.getContentLength();
					}
					is = responseContext.getData();
					fos = new FileOutputStream(this.saveFile);
					byte[] buffer = new byte[1024];
					int length;
					int size = 0;
					int progress = 0;
					while((length = is.read(buffer)) != -1)
					{
						// Cancel is checked once per 1024-byte chunk. Returning here leaves
						// isSuccess false, and onPostExecute reads isCancel from the flag.
						if(downloadContext.cancel)
						{
							fos.flush();
							fos.close();
							return null;
						}
						fos.write(buffer, 0, length);
						size += length;
						// Gives the percentage of bytes written: 512000 of 2048000 gives 25. A
						// value is published only when it differs from the last one, so repeated
						// values never reach the UI thread.
						int loadingProgress = (int) (100.0 * size / downloadContext.size);
						if(progress != loadingProgress)
						{
							progress = loadingProgress;
							this.publishProgress(progress );
						}
					}
					fos.flush();
					fos.close();
					isSuccess = true;
				}catch(Exception e)
				{
					// Any exception ends the transfer, and its message is passed on as msg to the
					// COMPLETE broadcast and the listener.
					msg = e.getMessage();
					e.printStackTrace();
				}finally
				{
					// Closes both streams on every exit path, including exceptions thrown before
					// or during the loop.
					FileUtil.closeQuietly(fos);
					FileUtil.closeQuietly(is);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Removing the entry lets the same url be downloaded again. COMPLETE carries
				// isSuccess, isCancel and msg.
				downloadContextList.remove(downloadContext);
				
				Intent intent = new Intent(DOWNLOAD_BROADCAST);
				intent.putExtra("type", DOWNLOAD_COMPLETE);
				intent.putExtra("url", downloadContext.url);
				intent.putExtra("isSuccess", isSuccess);
				intent.putExtra("isCancel", downloadContext.cancel);
				intent.putExtra("msg", msg);
				CMBaseApplication.Instance.sendLocalBroadcast(intent);
				if(downloadListener != null)
					downloadListener.downloadComplete(isSuccess, downloadContext.cancel, msg);
			}
		};
		task.execute();
	}
	
	/**
	 * Marks the first context with this url as cancelled and drops it from the list at once, so
	 * the url can be requested again while the old work is still stopping. Both paths poll the
	 * flag: the AsyncTask loop on each chunk, and the install task's progress callback.
	 */
	public void cancel(String url)
	{
		DownloadContext downloadContext = null;
		for(DownloadContext dCont : downloadContextList)
		{
			if(dCont.url.equals(url))
			{
				dCont.cancel = true;
				downloadContext = dCont;
				break;
			}
		}
		if(downloadContext != null)
		{
			downloadContextList.remove(downloadContext);
			// The notification is present only if a start callback attached one.
			if(downloadContext.getNotification() != null)
			{
				downloadContext.getNotification().cancel();
			}
		}
	}
	
	public static void downloadApp(final CMBaseActivity activity, final AppModel appModel)
	{
		downloadApp(activity, appModel, null);
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symlinks, against the folder path with a
	 * trailing separator. So a sibling such as MARKET_APKS_X is not counted as inside. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String base = folder.getCanonicalPath();
			if(!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		}catch(IOException e)
		{
			return false;
		}
	}
	
	public static void downloadApp(final CMBaseActivity activity,final AppModel appModel, final IAppApi.DownloadListener downloadListener)
	{
		// Version data reloads on a separate thread alongside the download, and nothing here waits
		// for it.
		new Thread(){

			@Override
			public void run() {
				AppVersionChecker.getInstance().load();
			}
			
		}.start();
		final int appType = appModel.getAppType();
        
        switch (appType) {
        case AppModel.NATIVE_APP:
        	// The installed versionCode is compared as a string with the model's code, ignoring
        	// case. On a match only the broadcast is sent, and the caller's listener is not
        	// called.
        	PackageInfo packageInfo = PackageUtil.getPackageInfo(activity, appModel.getAppCode());
        	// Same version already installed: report completion without downloading
        	if(packageInfo != null && StringUtil.isEqualsNoCaseEmptyOrNull("" + packageInfo.versionCode, appModel.getVersionCode())) {
        		Intent intent = new Intent(DownloadManager.DOWNLOAD_BROADCAST);
				intent.putExtra("type", DownloadManager.DOWNLOAD_COMPLETE);
				intent.putExtra("url", appModel.getAppUrl());
				intent.putExtra("isSuccess", true);
				intent.putExtra("isCancel", false);
				intent.putExtra("msg", "");
				CMBaseApplication.Instance.sendLocalBroadcast(intent);
        	}
        	else {
	            final DownloadContext downloadContext = new DownloadContext();
	            downloadContext.url = HttpRequestClient.getFileUrl(appModel.getDownloadPath());
	            // The size comes from the model, so doInBackground does not fall back to the
	            // content length.
	            downloadContext.size = (long) appModel.getSize();
	            // The app code is appended to the directory path. The check below rejects a code
	            // whose canonical path leaves MARKET_APKS, such as one containing ../, and reports
	            // a failed COMPLETE to the broadcast and the listener instead of downloading.
	            downloadContext.savePath = AppGlobal.sdcardDir + "MARKET_APKS/" + appModel.getAppCode();
	            if(!isInsideFolder(new File(AppGlobal.sdcardDir + "MARKET_APKS/"), new File(downloadContext.savePath))) {
	            	Intent intent = new Intent(DownloadManager.DOWNLOAD_BROADCAST);
					intent.putExtra("type", DownloadManager.DOWNLOAD_COMPLETE);
					intent.putExtra("url", downloadContext.url);
					intent.putExtra("isSuccess", false);
					intent.putExtra("isCancel", false);
					intent.putExtra("msg", (String) null);
					CMBaseApplication.Instance.sendLocalBroadcast(intent);
					if(downloadListener != null)
						downloadListener.downloadComplete(false, false, null);
					return;
	            }
	            DownloadManager.getInstance().download(downloadContext, new IAppApi.DownloadListener() {
	            	// Per-download state of the wrapping listener: the notification created at
	            	// start, and the time progress was last shown.
	            	DownloadAppNotification notification;
	                long lastTimeMillis;
	                @Override
	                public void downloadStart() {
	                	notification = new DownloadAppNotification(activity);
	                    notification.setAppName(appModel.getAppName());
	                    notification.setIcon(HttpRequestClient.getFileUrl(appModel.getSmallIcon()));
	                    notification.setProgress(0);
	                    downloadContext.setNotification(notification);
	                    if(downloadListener != null)
	        				downloadListener.downloadStart();
	                }
	
	                @Override
	                public void downloadUpdate(int progress) {
	                    long currentTimeMillis = System.currentTimeMillis();
	                    // Allows at most one update per 200 ms but always lets 100 through.
	                    // Updates at t, t+150 and t+260 ms show only t and t+260.
	                    if (currentTimeMillis - lastTimeMillis >= 200 || progress == 100) {
	                        lastTimeMillis = currentTimeMillis;
	                        notification.setProgress(progress);
	                        if(downloadListener != null)
	            				downloadListener.downloadUpdate(progress);
	                    }
	                }
	
	                @Override
	                public void downloadComplete(boolean isSuccess, boolean isCancel, String msg) {
	                	notification.contentView.setTextViewText(R.id.speed_view,  "安装完毕！");
	                    if (isSuccess) {
	                        // On success the file is handed to the package installer by its file
	                        // Uri. When that activity returns, APP_CHANGED_BROADCAST is sent
	                        // whatever the result code.
	                        Intent intent = new Intent(Intent.ACTION_VIEW);
	                        String savePath = downloadContext.savePath;
	                        intent.setDataAndType(Uri.fromFile(new File(savePath)), "application/vnd.android.package-archive");
	                        activity.startActivityForResult(intent, activity.new ActivityResultAction(){
								@Override
								public void run(Integer requestCode,
										Integer resultCode, Intent data) {
									Intent intent = new Intent(APP_CHANGED_BROADCAST);
				                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
								}
	                        	
	                        });
	                    } else {
	                        // A cancelled download returns here, with no toast and no call to the
	                        // caller's listener.
	                        if (isCancel) {
	                        	return;
	                        }
	                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	                    }
	                    if(downloadListener != null)
	        				downloadListener.downloadComplete(isSuccess, isCancel, msg);
	                }
	            });
        	}
            break;
        case AppModel.BINGO_TOUCH:
        	// url and dlContext.url are computed the same way. The context serves only duplicate
        	// detection and cancellation, while the task does the transfer.
        	String url = HttpRequestClient.getFileUrl(appModel.getDownloadPath());
        	final DownloadContext dlContext = new DownloadContext();
            dlContext.url = HttpRequestClient.getFileUrl(appModel.getDownloadPath());
            if(getInstance().hasDownloadContext(dlContext.url)) {
    			Toast.makeText(CMBaseApplication.Instance, "该文件下载已添加到队列中！", Toast.LENGTH_LONG).show();
    			return;
    		}
            // The context is registered directly because this path bypasses download().
            getInstance().downloadContextList.add(dlContext);
            final TaskObject taskObject = new TaskObject();
            taskObject.setAppId(appModel.getAppCode());
            taskObject.setAppName(appModel.getAppName());
            taskObject.setAppVersion(appModel.getVersionName());
            taskObject.setAppVersionCode(appModel.getVersionCode());
            taskObject.setStartPage(appModel.getAppUrl());
            taskObject.setDownloadUrl(url);
            taskObject.setSize(appModel.getSize());
            taskObject.setCancel(false);
            BTInstallTask appInstallTask = new BTInstallTask(activity, taskObject, new TaskListener() {
            	DownloadAppNotification notification;
                long lastTimeMillis;
                @Override
                public void onTaskBegin() {
                	// Mirrors the AsyncTask path: a START broadcast, a notification at 0%, and the
                	// notification attached to the context so cancel() can remove it.
                	Intent intent = new Intent(DownloadManager.DOWNLOAD_BROADCAST);
    				intent.putExtra("type", DownloadManager.DOWNLOAD_START);
    				intent.putExtra("url", url);
    				CMBaseApplication.Instance.sendLocalBroadcast(intent);
                	notification = new DownloadAppNotification(activity);
                    notification.setAppName(appModel.getAppName());
                    notification.setIcon(HttpRequestClient.getFileUrl(appModel.getSmallIcon()));
                    notification.setProgress(0);
                    dlContext.setNotification(notification);
                    if(downloadListener != null)
        				downloadListener.downloadStart();
                }

                @Override
                public void onTaskFinish(CallbackObject obj) {
                	// A cancelled task only broadcasts COMPLETE with isCancel set. cancel() has
                	// already removed the context, and the caller's listener is not called.
                	if(dlContext.cancel)
                	{
                		Intent intent = new Intent(DownloadManager.DOWNLOAD_BROADCAST);
        				intent.putExtra("type", DownloadManager.DOWNLOAD_COMPLETE);
        				intent.putExtra("url", taskObject.getDownloadUrl());
        				intent.putExtra("isSuccess", false);
        				intent.putExtra("isCancel", true);
        				CMBaseApplication.Instance.sendLocalBroadcast(intent);
                	}
                	else
                	{
                		getInstance().downloadContextList.remove(dlContext);
                		boolean	isSuccess = false;
        				boolean isCancel = false;
        				
	                	// The mode "ok" counts as success and anything else as failure, and the
	                	// result is shown in the notification text. This COMPLETE broadcast has no
	                	// msg extra, and the listener receives null.
	                	if("ok".equals(obj.getMode()))
	                	{
	                		isSuccess = true;
	        				isCancel = false;
	                		
	        				notification.contentView.setTextViewText(R.id.speed_view,  "安装完毕！");
	                		notification.notifyTo();
	                	}
	                	else
	                	{
	                		notification.contentView.setTextViewText(R.id.speed_view,  "安装失败！");
	                		notification.notifyTo();
	                	}
	                	Intent intent = new Intent(DownloadManager.DOWNLOAD_BROADCAST);
	    				intent.putExtra("type", DownloadManager.DOWNLOAD_COMPLETE);
	    				intent.putExtra("url", taskObject.getDownloadUrl());
	    				intent.putExtra("isSuccess", isSuccess);
	    				intent.putExtra("isCancel", isCancel);
	    				CMBaseApplication.Instance.sendLocalBroadcast(intent);
	    				// Success here means the app is installed, so the app-changed broadcast
	    				// follows at once, while the native path waits for the installer activity
	    				// to return.
	    				if(isSuccess) {
	    					Intent intent1 = new Intent(APP_CHANGED_BROADCAST);
		                    CMBaseApplication.Instance.sendLocalBroadcast(intent1);
	    				}
	    				if(downloadListener != null)
	        				downloadListener.downloadComplete(isSuccess, isCancel, null);
	                	
                	}
                }

				@Override
				public void onTaskProgress(Integer... values) {
					// Cancellation reaches the task through its TaskObject, and no progress is
					// reported after cancel.
					if(dlContext.cancel)
						taskObject.setCancel(true);
					else
					{
						long currentTimeMillis = System.currentTimeMillis();
	                    // Uses the same 200 ms throttle as the native path. At 100 the
	                    // notification shows an installing message instead of a percentage. Both
	                    // branches then send the PROGRESS broadcast and update the listener.
	                    if (currentTimeMillis - lastTimeMillis >= 200 || values[0] == 100) {
	                        lastTimeMillis = currentTimeMillis;
	                        if(values[0] == 100)
	                        {
	                        	try {
	                        		notification.contentView.setProgressBar(R.id.progressbar_view, 100, values[0], false);
	                        		notification.contentView.setTextViewText(R.id.speed_view,  "正在安装！");
		                        	notification.notifyTo();
								} catch (Exception e) {
									e.printStackTrace();
								}
	                        }
	                        else
	                			notification.setProgress(values[0]);
	                        Intent intent = new Intent(DownloadManager.DOWNLOAD_BROADCAST);
	        				intent.putExtra("type", DownloadManager.DOWNLOAD_PROGRESS);
	        				intent.putExtra("url", taskObject.getDownloadUrl());
	        				intent.putExtra("progress", values[0]);
	        				CMBaseApplication.Instance.sendLocalBroadcast(intent);
	                        if(downloadListener != null)
	            				downloadListener.downloadUpdate(values[0]);
	                    }
					}
				}
                
            });
            appInstallTask.execute();
            
            break;
        }
	}
}
